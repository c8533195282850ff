package mellania.net;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net_local.BlogCategoryRefresher;
import mellania.net_local.BlogFocusRefresher;
import mellania.net_local.BlogHeaderRefresher;
import mellania.net_local.MyBlogVerifier;

/**
 * Refreshes blog categories and their articles with comments in the background. The last text
 * refresher of a chain. Only the most recently constructed instance runs; an older one stops at
 * its next loop check.
 */
public class BlogRefresher extends AsyncTask<Void, Void, Void> {
	static final String TAG = "WXC.BlogRefresher";
	static BlogRefresher _instance;

	private boolean _showToast;
	private int _arg_category_id = -1;
	/** Set when a lost network ended the run. */
	private boolean _terminated = false;

	public BlogRefresher(boolean showToast, int aCategoryId) {
		_instance = this;
		_showToast = showToast;
		_arg_category_id = aCategoryId;
	}

	synchronized public void kickOff() {
		// The constructor claims _instance, so a task superseded before kickOff never starts.
		if (_instance != this) {
			LogDog.i(TAG, "stop because newer instance is created");
			return;
		}
		LogDog.i(TAG, "Start BlogRefresher");
		if (_showToast) {
			Util.instance().showToast(R.string.refresh_blog_start_text);
		}
		// The pool executor lets this run alongside other tasks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			this.execute(null, null, null);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (_instance == this) {
			_instance = null;
		}
		if (_showToast) {
			Util.instance().showToast(R.string.refresh_blog_end_text);
		}

		// A full run that the network did not cut short records its end; MainActivity shows it.
		if (_arg_category_id <= 0 && !_terminated) {
			Util.instance().setPref("LAST_UPDATE", Util.instance().getTimeString());
		}

		// Images follow the last text refresher. ImageDownloader releases the wake lock that
		// NewsTextRefresher took; without it, it is released here.
		if (Util.instance().networkOk(2)) {
			ImageDownloader d = new ImageDownloader(_showToast);
			d.kickOff();
		} else {
			Util.instance().releaseWakeLock();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		String cond = "_type=3";
		String[] args = null;
		// A positive id limits the run to that one blog category; -1 means all of them.
		if (_arg_category_id > 0) {
			cond = "_type=3 AND _id=?";
			args = new String[] { String.valueOf(_arg_category_id) };
		}
		SQLiteDatabase db = DB.instance().getReadableDatabase();
		Cursor cur = db.query(DB._category._T, null, cond, args, null, null, "_id");
		BlogFocusRefresher focusRefresher = new BlogFocusRefresher();
		MyBlogVerifier myBlogVerifier = new MyBlogVerifier();
		BlogCategoryRefresher catRefresher = new BlogCategoryRefresher();

		while (cur.moveToNext()) {
			// Check every loop for a reliable termination
			if (_instance != this) {
				break;
			}
			// Losing the network ends the whole run and records PREF_TERMINATED_ON_NET.
			if (!Util.instance().networkOk(1)) {
				cur.close();
				Util.instance().setPref("PREF_TERMINATED_ON_NET", true);
				_terminated = true;
				return null;
			}

			int id = cur.getInt(cur.getColumnIndex("_id"));
			if (cur.getInt(cur.getColumnIndex("_subscribed")) == 0) {
				continue;
			}

			String ename = cur.getString(cur.getColumnIndex("_ename"));
			String url = PApp.instance().getCategoryUrl(3, ename);
			LogDog.i(TAG, "Updating " + cur.getString(cur.getColumnIndex("_name")));

			if (ename.equals("focus")) {
				focusRefresher.run(id, url);
			} else if (ename.equals("0")) {
				// Finds the user's own blog, names the category after it and refreshes it.
				myBlogVerifier.run(id, url);
			} else {
				catRefresher.run(id, url, ename);
			}

			BBSTextRefresher.categoryUpdated(id, false);
		}
		cur.close();

		// Clean up old items
		DB.instance().autoCleanup(3);

		// Refresh the headers still waiting for their text and comments. BlogHeaderRefresher
		// tells the visible header list about each one.
		String q = "_status=1 AND category_id IN ( SELECT _id FROM " + DB._category._T + " WHERE "
				+ cond + " AND _subscribed!=0 )";
		cur = db.query(DB._header._T, null, q, args, null, null, "_id DESC");

		BlogHeaderRefresher hdrRefresher = new BlogHeaderRefresher();
		while (cur.moveToNext()) {
			// Check every loop for a reliable termination
			if (_instance != this) {
				break;
			}

			if (!Util.instance().networkOk(1)) {
				cur.close();
				Util.instance().setPref("PREF_TERMINATED_ON_NET", true);
				_terminated = true;
				return null;
			}

			hdrRefresher.runSync(cur.getInt(cur.getColumnIndex("_id")),
					cur.getString(cur.getColumnIndex("_url")));
		}
		cur.close();
		LogDog.i(TAG, "No more blog headers, exiting");

		return null;
	}
}
