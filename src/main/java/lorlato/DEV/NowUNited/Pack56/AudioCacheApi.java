package lorlato.DEV.NowUNited.Pack56;

// what clients ask of the audio cache: its items by key (the download url), downloads and deletes
public interface AudioCacheApi {

	// told of each change of an item's status
	interface StatusListener {
		void onStatusChange(String key, CacheItem.CacheStatus status);
	}

	CacheItem getItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	boolean download(String url);

	boolean deleteCache(String fromUri);
}
