/*
 * Downloads one article image to a local file and keeps the image counters on the article, its
 * reply and its header in step. `doInBackground` either marks the image failed at once or enqueues
 * an asynchronous OkHttp call whose callback does the rest. A redirect starts a fresh task for the
 * `Location` URL, and that task settles the counters. A saved file sets `_imagestatus=1` and moves
 * one count from pending to good, while every failure path goes through `markFailure` and moves
 * one count to bad. The listener is called only after a successful save.
 */
package mellania.net;

import android.content.ContentValues;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import mellania.common.LogDog;
import mellania.common.MyOkHttpClient;
import mellania.data.DB;

class ImageDownloadTask extends AsyncTask<Void, Void, Void> {
	public static final String TAG = "ImageDownloadTask";

	private String _url;
	private String _file;
	private int _articleId;
	private int _headerId;
	private InPlaceImageDownloader.DownloadListener _listener;

	ImageDownloadTask(int headerId, int articleId, String url, String file, InPlaceImageDownloader.DownloadListener listener) {
		_headerId = headerId;
		_articleId = articleId;
		// Trimmed because surrounding whitespace in a URL makes `URI.create` throw.
		_url = url.trim();
		_file = file;
		_listener = listener;
	}

	/**
	 * Sets the article's `_imagestatus` to 3, then moves one count from `_imagepending` to
	 * `_imagebad` on both its reply and its header. The reply id is read from the article row.
	 */
	private static void markFailure(int headerId, int articleId) {
		ContentValues cv = new ContentValues();
		cv.put("_imagestatus", 3);
		DB.instance().getWritableDatabase().update(DB._article._T, cv, "_id=" + articleId, null);
		int replyId = DB.instance().getInt(DB._article, "reply_id", articleId);
		DB.instance().getWritableDatabase().execSQL(
				"UPDATE " + DB._reply._T + " SET _imagebad=_imagebad+1, _imagepending=_imagepending-1 WHERE _id="
						+ replyId);
		DB.instance().getWritableDatabase().execSQL(
				"UPDATE " + DB._header._T + " SET _imagebad=_imagebad+1, _imagepending=_imagepending-1 WHERE _id="
						+ headerId);
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Such urls are not downloaded; they are just marked as failed.
		if (ImageDownloader.isQQImage(_url)||_url.isEmpty()) {
			markFailure(_headerId, _articleId);
		} else {
			try {
				// Catch invalid characters which causes crash
				URI.create(_url);

				Request request = new Request.Builder().url(_url)
						.addHeader("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1").build();
				// `enqueue` returns at once. The outcome arrives on an OkHttp thread in the
				// callback, not in this task.
				MyOkHttpClient.instance().getHttpClient().newCall(request).enqueue(new ImageDownloadCallback(_headerId, _articleId, _file, _listener));

			} catch (Exception e) {
				LogDog.e(TAG, "Error:" + e.getMessage());
				markFailure(_headerId, _articleId);
			}

		}
		return null;

	}

	public static class ImageDownloadCallback implements Callback {
		private String _file;
		private int _articleId;
		private int _headerId;
		private InPlaceImageDownloader.DownloadListener _listener;

		ImageDownloadCallback(int headerId, int articleId, String file, InPlaceImageDownloader.DownloadListener listener) {
			_headerId = headerId;
			_articleId = articleId;
			_file = file;
			_listener = listener;

		}

		@Override
		public void onFailure(Call call, IOException e) {
			LogDog.e(TAG, "Failed for articleId " + _articleId + ":" + e.getMessage());

			markFailure(_headerId, _articleId);

		}

		@Override
		public void onResponse(Call call, Response response) throws IOException {
			// No counters change here. The follow-up task for the `Location` URL updates them once
			// it finishes.
			if (response.isRedirect()) {
				String url = response.header("Location");
				LogDog.i(TAG, "Redirect (" + response.code() + ") to " + url);
				response.close();
				new ImageDownloadTask(_headerId, _articleId, url, _file, _listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
			}

			LogDog.i(TAG, "Saving to file");

			// The whole body is read into memory before writing. An error status or a failed write
			// counts as a failure.
			try (Response r = response) {
				if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
				try (FileOutputStream stream = new FileOutputStream(_file)) {
					stream.write(r.body().bytes());
				}
			} catch (IOException e) {
				// Reuses `onFailure`, so an HTTP error or write error updates the counters exactly
				// once.
				onFailure(call, e);
				return;
			}

			LogDog.i(TAG, "Downloaded " + _file);

			// Success counterpart of `markFailure`: article status 1, and one count moved from
			// pending to good on the reply and on the header.
			ContentValues cv = new ContentValues();
			cv.put("_imagestatus", 1);
			DB.instance().getWritableDatabase().update(DB._article._T, cv, "_id=" + _articleId, null);
			int replyId = DB.instance().getInt(DB._article, "reply_id", _articleId);
			DB.instance().getWritableDatabase().execSQL(
					"UPDATE " + DB._reply._T + " SET _imagegood=_imagegood+1, _imagepending=_imagepending-1 WHERE _id="
							+ replyId);
			DB.instance().getWritableDatabase().execSQL(
					"UPDATE " + DB._header._T + " SET _imagegood=_imagegood+1, _imagepending=_imagepending-1 WHERE _id="
							+ _headerId);

			// The listener is optional and is not notified on failure.
			if (_listener != null) {
				_listener.downloaded();
			}
		}

	}
}
