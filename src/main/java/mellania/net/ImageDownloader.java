/*
 * Downloads the images that stored article rows point to, at most five at a time, and keeps each
 * row's status and the pending, good and bad counts on its reply and header in step. A caller
 * builds an instance, which becomes the current one, and calls kickOff; this may re-queue failed
 * rows and then runs schedule. schedule claims pending rows, marks them in flight and enqueues
 * OkHttp calls. Each MyCallback ends in the failure or success updates and then finishTask, which
 * frees the slot and schedules again, so downloads refill until none are pending. The wake lock is
 * then released and the current instance cleared.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.v4.app.Fragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MyOkHttpClient;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

/**
 * Search for images and try to download.
 */
public class ImageDownloader {
    private final static String TAG = "ImageDownloader";
    /**
     * The constructor overwrites this, so an older instance fails its checks against it, starts
     * nothing new and only lets its in-flight calls finish.
     */
    private static ImageDownloader _instance;
    /**
     * Number of downloads currently in flight.
     */
    private int _runningTasks = 0;
    /**
     * Cap on concurrent downloads, compared with _runningTasks in the schedule loop.
     */
    private static final int LIMIT = 5;

    public static boolean isQQImage(String link){
        return link.startsWith("http://mmbiz.qpic.cn/mmbiz")||link.startsWith("https://mmbiz.qpic.cn/mmbiz");
    }


    ImageDownloader(boolean showToast) {
        _instance = this;
        _showToast = showToast;
    }

    private boolean _showToast;


    /**
     * A replaced instance returns here before touching the database.
     */
    synchronized void kickOff() {
        if (_instance != this) return;

        if (Util.instance().getPref("RETRY_PICTURE", true)) {
            // Put previously failed images back into the pending state
            ContentValues cv = new ContentValues();
            // markFailure writes 3 and schedule picks up 2, so when RETRY_PICTURE is on (default
            // true) every earlier failure is tried again.
            cv.put("_imagestatus", 2);
            DB.instance().getWritableDatabase().update(
                    DB._article._T,
                    cv,
                    "_imagestatus=3", null);
        }

        schedule();
        // With nothing started no finishTask() comes, so the wake lock is released here.
        if (_runningTasks == 0) Util.instance().releaseWakeLock();
    }

    /**
     * Runs on the OkHttp callback thread once per enqueued call, under the same lock as schedule.
     * Example: five running, one finishes, leaving four, and schedule may start one more to reach
     * five again; when the last one ends and no pending rows are left, the count is zero and the
     * run ends.
     */
    private synchronized void finishTask() {
        _runningTasks--;
        schedule();
        if (_runningTasks == 0) {
            Util.instance().releaseWakeLock();
            LogDog.i(TAG, "No more pending downloads, terminate");
            _instance = null;
        }
    }

    /**
     * The whole schedule logic must be atomic.
     */
    private synchronized void schedule() {
        if (_instance != this) return;
        if (!Util.instance().networkOk(2)) {
            if (_showToast)
                Util.instance().showToast(R.string.e_terminate_on_network);
            Util.instance().setPref("PREF_TERMINATED_ON_NET", true);
            LogDog.i(TAG, "Network not available to download images");
            // Clearing the instance stops all later scheduling, but calls already enqueued still
            // end in finishTask.
            _instance = null;
            return;
        }

        // Rows set to 5 below are left out, so an in-flight image is not requested again when this
        // re-runs after each completion; newest rows come first.
        Cursor cursor = DB.instance().query(
                DB._article,
                "_mime IN (1,3,2,5)  AND _imagestatus IN (2,4)",
                "_id DESC "
        );
        LogDog.i(TAG, "Images left:" + cursor.getCount());
        int idx_text = cursor.getColumnIndex("_text");
        int idx_id = cursor.getColumnIndex("_id");
        int idx_rid = cursor.getColumnIndex("reply_id");
        // Starts at most LIMIT minus the calls already running; the other rows wait for the next
        // finishTask.
        while (cursor.moveToNext() && _runningTasks < LIMIT) {
            String url = cursor.getString(idx_text);
            int article_id = cursor.getInt(idx_id);
            File f = new File(ArticleTable.getLocalFileName(cursor));
            LogDog.i(TAG, "Download image " + f.getName() + " from " + url);

            try {
                // Validates the URL; malformed ones end up in the catch below
                URI.create(url);


                //跳过qq的图片文件
                if(isQQImage(url)){
                    markFailure(article_id);
                    continue;
                }


                // The header's page URL, reached through the reply, is sent as the Referer.
                int rid = cursor.getInt(idx_rid);
                int hid = DB.instance().getInt(DB._reply, "_header_id", rid);
                String referer_link = DB.instance().getString(DB._header, "_url", hid);


                ContentValues cv = new ContentValues();
                // Status 5 marks the row as in flight before the call is enqueued, and the
                // callback replaces it with 1 or 3.
                cv.put("_imagestatus", 5);
                DB.instance().getWritableDatabase().update(
                        DB._article._T,
                        cv,
                        "_id=" + article_id,
                        null);

                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("User-Agent","Mozilla/5.0 (Windows NT 6.1; WOW64; rv:40.0) Gecko/20100101 Firefox/40.1")
                        .addHeader("Referer",referer_link)
                        .build();

                MyOkHttpClient.instance().getHttpClient().newCall(request).enqueue(new MyCallback(f,article_id));
                // Counted only after the enqueue, so an exception above never holds a slot.
                _runningTasks++;

            }catch (Exception e) {
                LogDog.e(TAG, "Exception in URL " + url + " :" + e.getMessage());
                markFailure(article_id);
            }
        }
        cursor.close();
    }
    /**
     * Sets status 3 and moves one count from pending to bad on the owning reply and its header,
     * undoing the pending counts that MyHtmlListener.onFinish added.
     */
    private void markFailure(int article_id) {
        ContentValues cv = new ContentValues();
        cv.put("_imagestatus", 3);
        DB.instance().getWritableDatabase().update(
                DB._article._T,
                cv,
                "_id=" + article_id,
                null);
        int rid = DB.instance().getInt(DB._article, "reply_id", article_id);
        DB.instance().getWritableDatabase().execSQL(
                "UPDATE " + DB._reply._T + " SET _imagebad=_imagebad+1, _imagepending=_imagepending-1 WHERE _id=" + rid);
        int hid = DB.instance().getInt(DB._reply, "_header_id", rid);
        DB.instance().getWritableDatabase().execSQL(
                "UPDATE " + DB._header._T + " SET _imagebad=_imagebad+1, _imagepending=_imagepending-1 WHERE _id=" + hid);
    }

    /**
     * One instance per request, holding the target file and row id, so either outcome updates
     * exactly that article and then calls finishTask.
     */
    private class MyCallback implements Callback{

        private File _file;
        private int _article_id;

        MyCallback(File file,int article_id){
            _file = file;
            _article_id = article_id;
        }
        @Override
        public void onFailure(Call call, IOException e) {
            LogDog.e(TAG, "Failed to download image for " + _article_id);
            markFailure(_article_id);
            finishTask();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // Writes the whole body in one call, then sets status 1 and moves one count from
            // pending to good on the reply and header. An error status or a failed write counts
            // as a failure.
            try (Response r = response) {
                if (!r.isSuccessful()) throw new IOException("HTTP " + r.code());
                try (FileOutputStream outputStream = new FileOutputStream(_file)) {
                    outputStream.write(r.body().bytes());
                }
            } catch (IOException e) {
                // Reuses the failure path so the counts and the slot are handled only once; the
                // return skips the success updates.
                onFailure(call, e);
                return;
            }

            LogDog.i(TAG, "Downloaded image for " + _article_id);
            ContentValues cv = new ContentValues();
            cv.put("_imagestatus", 1);
            DB.instance().getWritableDatabase().update(
                    DB._article._T,
                    cv,
                    "_id=" + _article_id,
                    null);
            int rid = DB.instance().getInt(DB._article, "reply_id", _article_id);
            DB.instance().getWritableDatabase().execSQL(
                    "UPDATE " + DB._reply._T + " SET _imagegood=_imagegood+1, _imagepending=_imagepending-1 WHERE _id=" + rid);
            int hid = DB.instance().getInt(DB._reply, "_header_id", rid);
            DB.instance().getWritableDatabase().execSQL(
                    "UPDATE " + DB._header._T + " SET _imagegood=_imagegood+1, _imagepending=_imagepending-1 WHERE _id=" + hid);

            // Only a HeaderFragment that is on screen is told about the header whose counts just
            // changed.
            if(MainActivity._instance!=null) {
                Fragment fragment = MainActivity._instance.getCurrentFragment();
                if (fragment != null) {
                    if (fragment instanceof HeaderFragment) {
                        DB.instance().getInt(DB._header, "category_id", hid);
                        ((HeaderFragment) fragment).onHeaderUpdated(hid);
                    }
                }
            }
            finishTask();
        }
    }

}
