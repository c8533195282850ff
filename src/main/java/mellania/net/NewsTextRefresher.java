/*
 * Refreshes news text in the background. For every subscribed type-1 category, or only the one
 * given, it syncs the category's header list, then refreshes each header with status 1 in those
 * categories. kickOff checks the instance and the network, takes the wake lock and runs
 * doInBackground off the main thread. onPostExecute then starts ImageDownloader for a single
 * category or hands off to BBSTextRefresher for a full run. A new instance replaces the static
 * current one, which makes an older one stop between rows.
 */
package mellania.net;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net_local.NewsCategoryRefresher;
import mellania.net_local.NewsHeaderRefresher;

public class NewsTextRefresher extends AsyncTask<Void, Void, Void> {
    private static NewsTextRefresher _instance;
    private boolean _showToast;
    /**
     * Above zero, this limits the run to that category and picks the image-download path
     * afterwards; -1 means all categories.
     */
    private int _arg_category_id = -1;

    public NewsTextRefresher(boolean show_toast,int category_id) {
        _instance = this;
        _showToast = show_toast;
        _arg_category_id = category_id;
    }


    static final String TAG = "WXC.NewsRefresher";

    public synchronized void kickOff() {
        if (_instance != this) {
            LogDog.i(TAG, "Stop because newer instance is created");
            return;
        }
        if (!Util.instance().networkOk(1)) {
            if (_showToast)
                Util.instance().showToast(R.string.e_no_network);
            LogDog.i(TAG, "Stop because network not available");
            return;
        }
        // This class releases the lock only when onPostExecute skips the image download for lack
        // of network.
        Util.instance().acquireWakeLock();
        LogDog.i(TAG, "Start NewsRefresher");
        if(_showToast)
            Util.instance().showToast(R.string.refresh_news_start_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            this.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            this.execute(null, null, null);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        if (_instance == this)
            _instance = null;

        LogDog.i(TAG, "Finished texts, will start downloading images");
        if(_showToast)
            Util.instance().showToast(R.string.refresh_news_end_text);


        // Runs even when doInBackground stopped early for lack of network, so the network is
        // checked again before downloading.
        if(_arg_category_id>0){
            if(Util.instance().networkOk(2)){
                new ImageDownloader(_showToast).kickOff();
            }else {
                Util.instance().releaseWakeLock();
            }
        }else {
            new BBSTextRefresher(_showToast, -1).kickOff();
        }
    }

    /**
     * Iterate over all subscribed news categories and sync header list with server,
     * then refresh the new headers.
     */
    @Override
    protected Void doInBackground(Void... params) {
        DB.instance().autoCleanup(1);

        String where_news = "_type=1";
        if(_arg_category_id>0){
            // Example: category 7 gives "_type=1 AND _id=7", and the header query below reuses
            // this filter in its subquery.
            where_news += (" AND _id=" + _arg_category_id);
        }
        Cursor cursor = DB.instance().query(
                DB._category,
                where_news,
                "_id"
        );

        // Stops when a newer refresher has replaced this one, though onPostExecute still runs and
        // chains on.
        while (cursor.moveToNext() && _instance == this) {
            if (!Util.instance().networkOk(1)) {
                cursor.close();
                // Records the stop and ends both passes; onPostExecute still runs.
                Util.instance().setPref("PREF_TERMINATED_ON_NET",true);
                return null;
            }
            if (cursor.getInt(cursor.getColumnIndex("_subscribed")) == 0)
                continue;
            doCategory(cursor.getInt(cursor.getColumnIndex("_id")),
                    PApp.instance().getCategoryUrl(
                            cursor.getInt(cursor.getColumnIndex("_type")),
                            cursor.getString(cursor.getColumnIndex("_ename"))
                    ));
        }
        cursor.close();

        cursor = DB.instance().query(
                DB._header,
                                "_status=1 AND " +
                                "category_id IN ( SELECT _id FROM " + DB._category._T + " WHERE " + where_news + " ) ",
                "_id DESC "
        );
        NewsHeaderRefresher nhr = new NewsHeaderRefresher();
        while (cursor.moveToNext() && _instance == this) {
            if (!Util.instance().networkOk(1)) {
                cursor.close();
                Util.instance().setPref("PREF_TERMINATED_ON_NET",true);
                return null;
            }
            nhr.run(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("_url"))
            );
        }
        cursor.close();

        return null;
    }

    private void doCategory(int id, String url) {
        LogDog.i(TAG, "doCategory " + id + " " + url);
        try {
            // Errors are logged and swallowed, so one bad category does not end the loop.
            if (url.isEmpty())
                throw new Exception("Category url is empty");
            NewsCategoryRefresher cr = new NewsCategoryRefresher();
            cr.run(id, url);
        } catch (Exception e) {
            LogDog.e(TAG, e.getMessage());
        }
    }
}
