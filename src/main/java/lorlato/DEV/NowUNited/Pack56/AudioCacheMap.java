package lorlato.DEV.NowUNited.Pack56;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

// the audio cache's items by key (the download url); kept in a cache file by AudioCacheSaver and AudioCacheLoader
public class AudioCacheMap {

	// reports the files the map deletes itself
	public interface DeleteListener {
		void onDeleteResult(String itemKey, String path, boolean ret);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	AudioCacheApi.StatusListener statusListener;

	DeleteListener deleteListener;

	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			CacheItem other = items.putIfAbsent(key, item);
			if (other != null) {
				item = other;
			}
		}
		return item;
	}

	public boolean contains(String key) {
		return items.containsKey(key);
	}

	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.empty();
	}

	// the item has a file
	public boolean isCached(String key) {
		return getFilePath(key).length() > 0;
	}

	public CacheItem.CacheStatus getStatus(String key) {
		return getItem(key).status;
	}

	public void setStatus(String key, CacheItem.CacheStatus status) {
		obtain(key).status = status;
		if (statusListener != null) {
			statusListener.onStatusChange(key, status);
		}
	}

	public String getFilePath(String key) {
		return getItem(key).filePath;
	}

	// a file in place of the one the item had deletes that one
	public void setFilePath(String key, String path) {
		CacheItem item = obtain(key);
		String oldPath = item.filePath;
		item.filePath = path;
		if ( (oldPath.length() > 0) && !oldPath.equals(path) && new File(oldPath).exists() ) {
			boolean ret = new File(oldPath).delete();
			if (deleteListener != null) {
				deleteListener.onDeleteResult(key, oldPath, ret);
			}
		}
	}

	// a new file in the cache folder for a download of url
	public String newFilePath(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		String name = UUID.randomUUID().toString() + ( (extension != null && extension.length() > 0) ? "." + extension : "" );
		return new File(getDirectory(), name).getPath();
	}

	// the cache folder on external storage
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(),
			"Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	public void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}

	public void setEvictable(String key, boolean evictable) {
		obtain(key).downloaded = evictable;
	}

	// takes the items of other that this map doesn't hold
	public void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			if (!items.containsKey(entry.getKey())) {
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	// the cache file: the item count, then each item's key, file path, status, downloaded flag and progress
	void write(DataOutputStream out) throws IOException {
		Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
		out.writeInt(snapshot.size());
		for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
			CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			out.writeUTF(item.filePath);
			out.writeUTF(item.status.name());
			out.writeBoolean(item.downloaded);
			out.writeInt(item.progress);
		}
	}

	void read(DataInputStream in) throws IOException {
		int count = in.readInt();
		for (int i = 0; i < count; i++) {
			String key = in.readUTF();
			CacheItem item = new CacheItem();
			item.filePath = in.readUTF();
			try {
				item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Not a cache file", e);
			}
			item.downloaded = in.readBoolean();
			item.progress = in.readInt();
			items.put(key, item);
		}
	}
}
