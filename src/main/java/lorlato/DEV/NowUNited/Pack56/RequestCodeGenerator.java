package lorlato.DEV.NowUNited.Pack56;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for pending intents.
 */
public class RequestCodeGenerator {

    private static final AtomicInteger lastCode = new AtomicInteger();

    // a new request code at each call
    public static int next() {
        return lastCode.incrementAndGet();
    }
}
