package lorlato.DEV.NowUNited.Pack56;

/**
 * Compares values that may be null.
 */
public class Comparator {

    // Lists are equal item by item
    public static boolean isEqual(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
