package lorlato.DEV.NowUNited.Pack56;

import android.os.AsyncTask;

import java.io.File;

// deletes a file off the main thread and reports the result on it
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteFinished(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		callback.onDeleteFinished(success);
	}
}
