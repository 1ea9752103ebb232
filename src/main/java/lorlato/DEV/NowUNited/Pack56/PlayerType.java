package lorlato.DEV.NowUNited.Pack56;

/**
 * How tracks at a URL are played: streamed, or downloaded into the cache first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
