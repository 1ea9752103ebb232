package lorlato.DEV.NowUNited.Pack56;

/**
 * Where the playlist manager is with the playlist.
 */
public enum PlaylistStatus {
    /**
     * Each of loading, expanding and saving has its own status for running and for each outcome.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
