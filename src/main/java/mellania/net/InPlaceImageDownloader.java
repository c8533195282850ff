package mellania.net;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.AsyncTask;

import mellania.common.LogDog;
import mellania.data.ArticleTable;
import mellania.data.DB;

/**
 * Downloads one article's image now, for the article screen, to the article's local file.
 */
public class InPlaceImageDownloader {
    public static final String TAG = "InPlaceImageDownloader";

    /**
     * Called on the HTTP client's thread once the image is saved; not called on a failure.
     */
    public interface DownloadListener {
        void downloaded();
    }

    public void download(int articleId, DownloadListener listener) {
        Cursor cursor = DB.instance().getReadableDatabase().query(DB._article._T, null, "_id=?",
                new String[]{String.valueOf(articleId)}, null, null, null);
        cursor.moveToFirst();
        String url = cursor.getString(cursor.getColumnIndex("_text"));
        String file = ArticleTable.getLocalFileName(cursor);
        int replyId = cursor.getInt(cursor.getColumnIndex("reply_id"));
        cursor.close();
        int headerId = DB.instance().getInt(DB._reply, "_header_id", replyId);
        LogDog.i(TAG, "Download image " + file + " from " + url);

        // Status 5, as in ImageDownloader, keeps the background download from fetching it too.
        ContentValues cv = new ContentValues();
        cv.put("_imagestatus", 5);
        DB.instance().getWritableDatabase().update(DB._article._T, cv, "_id=?",
                new String[]{String.valueOf(articleId)});

        new ImageDownloadTask(headerId, articleId, url, file, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
