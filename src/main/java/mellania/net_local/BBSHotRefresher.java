/*
 * Fetches the hot-topic page and stores each listed post as a header row flagged hot, in the
 * category taken from the link's path. run sets the URL field and hands this handler to the shared
 * synchronous client. onSuccess selects the day items, and parseHot looks up each link's category
 * in the category table. It inserts a new row with default counters or, on a constraint conflict,
 * re-flags the existing row as hot and active. Items whose category is not in the table are
 * skipped.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;

/**
 * refresh hot posts from the hot topic page.
 */
public class BBSHotRefresher extends AsyncHttpResponseHandler {
	private String _url;

    private ContentValues _cv = new ContentValues();

    private Pattern _ptime = Pattern.compile("[0-9]+:[0-9]+:[0-9]+");
    /**
     * Dates on this page are dash-separated, unlike the slash form the other refreshers match.
     */
    private Pattern _pHotDate = Pattern.compile("[0-9]+-[0-9]+-[0-9]+");

    public static final String TAG = "BBSHotRefresher";

    public void run(String url) {
        _url = url;
        Util.instance().getSyncHttpClient().get(_url, this);
    }

    @Override 
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            Document doc = Jsoup.parse(new String(responseBody,"UTF-8"), _url);

            // Only items under the day wrapper are read.
            Elements hots = doc.select("div#hottopic > div#day.wrapper > div.item");
            parseHot(hots);
        }
        catch (Exception e) {
            LogDog.e(TAG,e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        LogDog.e(TAG,error.getMessage());
    }

    private void parseHot(Elements hots) {
        for (int i=0; i<hots.size(); i++) {
            Element a = hots.get(i).select("div.content > div.title > a").first();
            // Items without a title link are skipped.
            if (a==null) continue;
            _cv.clear();
            String url = a.attr("abs:href");
            // category ename is the path segment before the last one
            int last = url.lastIndexOf('/');
            // For a link ending in /abc/123.html, last is the slash before 123.html and the
            // earlier slash is the one before abc, so ename is abc.
            String ename = url.substring(url.lastIndexOf('/', last-1)+1, last);
            // Single quotes are doubled so the name stays a valid SQL literal. A result of 0 is
            // treated as no matching category.
            int cid = DB.instance().getInt(DB._category, "_id", "_ename='"+ename.replace("'", "''")+"'");
            if (cid==0) {
                LogDog.i(TAG, "Unknown category "+ename);
                continue;
            }
            _cv.put("category_id", cid);
            _cv.put("_url", url);
            _cv.put("_title", a.text());
            Element eUser = hots.get(i).select("div.content > p > span.user > a").first();
            if (eUser!=null)
                _cv.put("_source", eUser.text());
            Element eTime = hots.get(i).select("div.content > p > span.time").first();
            if (eTime!=null) {
                String s=eTime.text();
                Matcher mdate = _pHotDate.matcher(s);
                Matcher mtime = _ptime.matcher(s);
                // Both matches are required; otherwise the row is stored without _time.
                if (mdate.find() && mtime.find()) {
                    // add time stamp
                    s = mdate.group() + " " + mtime.group();
                    _cv.put("_time",Util.instance().getTimestamp(s));
                }
            }
            // add defaults
            _cv.put("_status", 1);
            _cv.put("_imagepending",0);
            _cv.put("_imagebad", 0);
            _cv.put("_imagegood", 0);
            _cv.put("_read", 0);
            _cv.put("_sticky",0);
            // The post is stored as hot and not sticky, regardless of how it appears on category
            // pages.
            _cv.put("_hot",1); // hot
            try {
                DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
                LogDog.i(TAG, "new hot post "+a.text());
            }
            catch (SQLiteConstraintException e) {
                // already have this one, skip insert step, but mark as hot
                _cv.clear();
                _cv.put("_status", 1);
                _cv.put("_sticky",0);
                _cv.put("_hot",1);
                // mark active unless status is 3 or 5
                DB.instance().getWritableDatabase().update(DB._header._T, _cv,
                        "category_id="+cid+" AND _status!=3 AND _status!=5 AND _url=?", new String[]{url});
            }
        }
    }

}
