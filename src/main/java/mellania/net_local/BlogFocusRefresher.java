/*
 * Reads a listing page and stores each listed blog article as a header row under one category. run
 * records the category and URL and issues a GET with this object as the handler; onSuccess walks
 * every li under each ul in div.maincontent and hands it to parseListItem, which inserts the row.
 * Errors are only logged, and no status or listener is updated.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;

public class BlogFocusRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "BlogFocusRefresher";
    private ContentValues _cv = new ContentValues();
    private int _category_id;
    private String _url;

    public void run(int category_id, String url) {
        _category_id = category_id;
        _url = url;
        LogDog.i(TAG, "BlogFocusRefresher: " + _url);
        Util.instance().getSyncHttpClient().get(_url, this);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            String htmlText = new String(bytes, "UTF-8");
            Document doc = Jsoup.parse(htmlText, _url);

            Elements content_s = doc.select("div.maincontent ul");
            LogDog.i(TAG, "ulList size:" + content_s.size());
            for (Element content : content_s) {
                Elements lis = content.select("li");
                for (Element li : lis) {
                    // Items are handled one at a time, so an item that is skipped or rejected does
                    // not stop the rest.
                    parseListItem(li);
                }
            }
        } catch (Exception ex) {
            LogDog.e(TAG, ex.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, throwable.getMessage());
    }

    /**
     * Needs both a title link and a user link, and skips the item if either is missing. The row
     * gets the article's absolute URL, its title and author name, _status 1 and zeroed image
     * counters, but no _time.
     */
    private void parseListItem(Element li) {
        Element blogtitle_a = li.select("span.blogtitle a").first();
        if (blogtitle_a == null) {
            LogDog.i(TAG, "titleLink not found");
            return;
        }
        Element username_a = li.select("span.username a").first();
        if (username_a == null) {
            LogDog.i(TAG, "userLink not found");
            return;
        }
        try {
            _cv.clear();
            String blogurl = blogtitle_a.absUrl("href");
            String title = blogtitle_a.text();
            String nickname = username_a.text();
            Log.i(TAG, "new blog by " + nickname + ":" + title + "/" + blogurl);
            _cv.clear();
            _cv.put("category_id", _category_id);
            _cv.put("_source", nickname);
            _cv.put("_url", blogurl);
            _cv.put("_title", title);
            _cv.put("_status", 1);
            _cv.put("_read", 0);
            _cv.put("_imagepending", 0);
            _cv.put("_imagebad", 0);
            _cv.put("_imagegood", 0);
            SQLiteDatabase db = DB.instance().getWritableDatabase();
            db.insertOrThrow(DB._header._T, null, _cv);
        } catch (SQLiteConstraintException ex) {
            LogDog.e(TAG, ex.getMessage());
        }
    }
}
