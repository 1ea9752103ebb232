package lorlato.DEV.NowUNited.Pack56;

// an entry of the audio cache: the file a url is downloaded to and where it is at
public class CacheItem {

	// the cache's statuses and the player's, which the audio screen shows for an item
	public enum CacheStatus {
		NONE,
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR,
		PLAYING,
		STREAMING,
		PAUSED,
		STOPPED
	}

	private static final CacheItem EMPTY = new CacheItem();

	public CacheStatus status = CacheStatus.NONE;

	// path of the downloaded file, "" while there is none
	public String filePath = "";

	// the file is there in full and may be evicted
	public boolean downloaded;

	// playback position within the file
	public int progress;

	// the item of a key the cache doesn't hold
	public static CacheItem empty() {
		return EMPTY;
	}
}
