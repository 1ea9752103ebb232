package lorlato.DEV.NowUNited.Pack56;

import android.os.Environment;

// the state of external storage
public class StorageHelper {

	// external storage is mounted writable
	public static boolean isWritable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
