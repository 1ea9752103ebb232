package lorlato.DEV.NowUNited.Pack56;

/**
 * How the audio player plays tracks at a URL.
 */
public enum PlayerType {
    STREAM
}
