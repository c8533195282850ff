/*
 * Fetches a list of bloggers and adds each one as a category row of _type 3 with _subscribed 0.
 * kickOff issues the GET; the handler turns each username link into a name plus an ename taken
 * from the link's last path segment, inserts the row, then reports to the listener given to the
 * constructor.
 */
package mellania.net_local;

import android.content.ContentValues;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NetProcessListener;

public class BloggerRefresher {
    public static final String TAG = "BloggerRefresher";
    private static final String URL = "http://blog.wenxuecity.com/blog/?act=moreHotBlogger";
    private NetProcessListener _listener;

    private AsyncHttpResponseHandler _handler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            try {
                String html = new String(bytes, "UTF-8");
                Document doc = Jsoup.parse(html, URL);
                Elements blogger_s = doc.select("div.maincontent ul li span.username a");
                ContentValues cv = new ContentValues();
                for (Element blogger : blogger_s) {
                    // Each blogger is guarded separately, so a failed insert or a bad link is
                    // dropped silently and the loop goes on.
                    try {
                        cv.clear();
                        cv.put("_type", 3);
                        cv.put("_name", blogger.text());
                        String blog_url = blogger.absUrl("href");
                        // Example: a link ending in "/blog/abc" puts p at the last slash and gives
                        // ename "abc"; a link with no slash after index 0 is skipped.
                        int p = blog_url.lastIndexOf('/');
                        if (p > 0) {
                            String ename = blog_url.substring(p + 1);
                            LogDog.i(TAG, "Blogger " + blogger.text() + ":" + ename);
                            cv.put("_ename", ename);
                            cv.put("_subscribed", 0);
                            DB.instance().getWritableDatabase().insertOrThrow(DB._category._T, null, cv);
                        }
                    } catch (Exception ex) {
                    }
                }
                // Success is reported even when every row was skipped.
                if (_listener != null) {
                    _listener.onSuccess();
                }
            } catch (Exception ex) {
                LogDog.e(TAG, "Exception:" + ex.getMessage());
                if (_listener != null) {
                    _listener.onFailure(ex.getMessage());
                }
            }
        }
        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            LogDog.e(TAG, "Failure:" + throwable.getMessage());
            _listener.onFailure(throwable.getMessage());
        }
    };

    public BloggerRefresher(NetProcessListener listener) {
        _listener = listener;
    }

    public void kickOff () {
        LogDog.i(TAG, "Get blogger from "+URL);
        Util.instance().getAsyncHttpClient().get(URL, _handler);
    }
}
