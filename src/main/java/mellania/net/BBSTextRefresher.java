/*
 * Runs one background BBS refresh and then starts the next task. The static `_instance` marks the
 * newest refresher, and each loop checks it so that a superseded task stops early. The background
 * pass refreshes the subscribed type-2 categories (or one given id), handles "hot" once through
 * its own refresher, runs `autoCleanup(2)`, and then refreshes each active header and its status-1
 * replies, notifying the visible `HeaderFragment`. If the network check fails,
 * `PREF_TERMINATED_ON_NET` is set and the pass ends. Once it finishes, a single-category run
 * chains to `ImageDownloader` and a full run chains to `BlogRefresher`.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net_local.BBSCategoryRefresher;
import mellania.net_local.BBSHeaderRefresher;
import mellania.net_local.BBSHotRefresher;
import mellania.net_local.BBSReplyRefresher;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class BBSTextRefresher extends AsyncTask<Void, Void, Void> {
	static final String TAG = "WXC.BBSRefresher";
	/**
	 * Creating a refresher replaces this, so older tasks leave at their next loop check.
	 * `onPostExecute` clears it only while it still points to the finishing task.
	 */
	static BBSTextRefresher _instance;

	private boolean _showToast;
	/**
	 * A positive id limits the run to that category, and a value of 0 or less means all BBS
	 * categories.
	 */
	private int _arg_category_id = -1;

	private ContentValues _cv = new ContentValues();

	public BBSTextRefresher(boolean showToast, int aCategoryId) {
		_instance = this;
		_showToast = showToast;
		_arg_category_id = aCategoryId;
	}

	// All we need to do is getting the headers and replies, store them into DB
	// and let it exit.
	synchronized public void kickOff() {
		// A task replaced between construction and `kickOff` is never executed.
		if (_instance != this) {
			LogDog.i(TAG, "stop because newer instance is created");
			return;
		} else {

			LogDog.i(TAG, "Start BBSRefresher");
			if (_showToast) {
				Util.instance().showToast(R.string.refresh_bbs_start_text);
			}
			// From Honeycomb on, `execute` runs tasks one after another, so the thread pool is
			// picked explicitly to let this task run alongside others.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				this.execute(null, null, null);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		if (_instance == this) {
			_instance = null;
		}
		if (_showToast) {
			Util.instance().showToast(R.string.refresh_bbs_end_text);
		}

		if (_arg_category_id > 0) {
			if (Util.instance().networkOk(2)) {
				ImageDownloader d = new ImageDownloader(_showToast);
				d.kickOff();
			}
		} else {
			BlogRefresher r = new BlogRefresher(_showToast, -1);
			r.kickOff();
		}

	}

	@Override
	protected Void doInBackground(Void... params) {
		String cond = "_type=2";
		if (_arg_category_id > 0) {
			cond = "_type=2 AND _id=" + _arg_category_id;
		}
		Cursor cur = DB.instance().query(DB._category, cond, "_id");
		// "hot" is not refreshed inside the loop. It is remembered and handled once after all
		// regular categories.
		boolean hot = false;
		BBSCategoryRefresher catRefresher = new BBSCategoryRefresher();

		while (cur.moveToNext()) {
			// Check every loop for a reliable termination
			if (_instance != this) {
				break;
			}
			if (!Util.instance().networkOk(1)) {
				cur.close();
				Util.instance().setPref("PREF_TERMINATED_ON_NET", true);
				return null;
			}

			int id = cur.getInt(cur.getColumnIndex("_id"));
			int sub = cur.getInt(cur.getColumnIndex("_subscribed"));

			// Unsubscribed categories are skipped and never trigger the "hot" refresh.
			if (sub == 0) {
				continue;
			}

			String ename = cur.getString(cur.getColumnIndex("_ename"));

			if (ename.equals("hot")) {
				hot = true;
			} else {
				LogDog.i(TAG, "Updating " + cur.getString(cur.getColumnIndex("_name")));

				catRefresher.run(id, PApp.instance().getCategoryUrl(cur.getInt(cur.getColumnIndex("_type")), ename));
				categoryUpdated(id, false);
			}
		}
		cur.close();

		if (hot) {
			BBSHotRefresher hotRefresher = new BBSHotRefresher();
			hotRefresher.run(PApp.URL_PREFIX_BBS);
			// Id 0 with `hot=true` tells the fragment that the hot lists changed, not a particular
			// category.
			categoryUpdated(0, true);
		}

		// Clean up old items
		DB.instance().autoCleanup(2);

		// Refresh header
		String q = "_status IN (1,4,6) AND (category_id IN ( SELECT _id FROM " + DB._category._T + " WHERE "
				+ cond + " AND _subscribed!=0 ) ";

		if (hot) {
			q += " OR _hot=1";
		}
		q += " )";

		// Newest header ids are refreshed first.
		cur = DB.instance().query(DB._header, q, "_id DESC ");

		BBSHeaderRefresher hdrRefresher = new BBSHeaderRefresher();
		while (cur.moveToNext()) {
			// Check every loop for a reliable termination
			if (_instance != this) {
				break;
			}

			if (!Util.instance().networkOk(1)) {
				cur.close();
				Util.instance().setPref("PREF_TERMINATED_ON_NET", true);
				return null;
			}

			int id = cur.getInt(cur.getColumnIndex("_id"));
			hdrRefresher.runSync(id, cur.getString(cur.getColumnIndex("_url")));

			doAllReply(id);

			// Tell the visible header list about the update, except for status 5.

			if (cur.getInt(cur.getColumnIndex("_status")) != 5) {
				if (MainActivity._instance != null) {
					Fragment f = MainActivity._instance.getCurrentFragment();
					if (null != f) {
						if (f instanceof HeaderFragment) {
							((HeaderFragment) f).onHeaderUpdated(id);
						}
					}
				}
			}

		}
		cur.close();
		LogDog.i(TAG, "No more replies, exiting");

		return null;
	}

	/**
	 * Tells the visible header list about a category's new headers; hot reaches the hot lists.
	 */
	static void categoryUpdated(int categoryId, boolean hot) {
		if (MainActivity._instance != null) {
			Fragment f = MainActivity._instance.getCurrentFragment();
			if (f instanceof HeaderFragment) {
				((HeaderFragment) f).onCategoryUpdated(categoryId, hot);
			}
		}
	}

	/**
	 * Re-queries after each reply and takes the first row again, so the loop ends only once this
	 * header has no reply left with `_status=1`. The cursor is closed before each network fetch.
	 */
	private void doAllReply(int headerID) {
		Cursor cur = DB.instance()
				.query(DB._reply, "_header_id=" + headerID + " AND _status=1",
						"_floor");

		BBSReplyRefresher rRefresher = new BBSReplyRefresher();
		while (cur.moveToFirst()) {
			if (!Util.instance().networkOk(1)) {
				cur.close();
				return;
			}
			int id = cur.getInt(cur.getColumnIndex("_id"));
			String url = cur.getString(cur.getColumnIndex("_url"));
			cur.close();
			rRefresher.run(headerID, id, url);
			cur = DB.instance().query(DB._reply, "_header_id=" + headerID + " AND _status=1",
					"_floor");
		}
		cur.close();
	}
}
