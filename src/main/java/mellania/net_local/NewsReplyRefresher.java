/*
 * Fetches the comment page for one stored news header, stores each comment as a reply row, and can
 * pass the raw response on to a caller's handler. runAsync and runSync both build the request from
 * the header's category and URL and register this object as the response handler. The header id
 * and listener are kept in fields and read back in onSuccess and onFailure, so one instance serves
 * one request at a time. onSuccess stores the replies before forwarding, so the caller's handler
 * sees the database already updated.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.net.MyHtmlListener;

public class NewsReplyRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "wxc.NewsReplyRefresher" ;

    private int _header_id ;
    private AsyncHttpResponseHandler _listener ;

    public void runAsync(int header_id, AsyncHttpResponseHandler listener) {
        _header_id = header_id ;
        _listener = listener ;

        int category_id = DB.instance().getInt(DB._header, "category_id", _header_id) ;
        String ename = DB.instance().getString(DB._category, "_ename", category_id) ;
        String referer = DB.instance().getString(DB._header, "_url", _header_id) ;

        // The post id is taken from the header's stored URL, which is also sent as the Referer
        // header, and the channel parameter is the category's _ename.
        String url = "http://www.wenxuecity.com/news/index.php?act=comment&postid=" + HeaderTable.getPostId(ename, referer) ;
        url += "&channel=" ;
        url += ename ;

        AsyncHttpClient client = Util.instance().getAsyncHttpClient() ;
        client.addHeader("Referer", referer) ;
        client.get(url, this) ;
    }

    public void runSync(int header_id){

        _header_id = header_id ;
        // No listener is kept here. With the synchronous client the handler callbacks run before
        // get returns, so the replies are already stored when runSync ends.
        _listener = null ;

        int category_id = DB.instance().getInt(DB._header, "category_id", _header_id) ;
        String ename = DB.instance().getString(DB._category, "_ename", category_id) ;
        String referer = DB.instance().getString(DB._header, "_url", _header_id) ;

        String url = "http://www.wenxuecity.com/news/index.php?act=comment&postid=" + HeaderTable.getPostId(ename, referer) ;
        url += "&channel=" ;
        url += ename ;

        SyncHttpClient client = Util.instance().getSyncHttpClient() ;
        client.addHeader("Referer", referer) ;
        client.get(url, this) ;
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

        // The bytes are decoded with the platform default charset.
        String html = new String(responseBody) ;
        parse(html, _header_id) ;

        if (_listener != null) {

            _listener.onSuccess(statusCode, headers, responseBody) ;
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

        if (_listener != null) {

            _listener.onFailure(statusCode, headers, responseBody, error) ;
        }
    }

    public void parse(String html, int header_id){

        try {

            Document doc = Jsoup.parse(html) ;

            // Meta and body blocks are paired by position. If there are more meta blocks than
            // bodies, the loop stops at the first meta block without a body.
            Elements commentmeta = doc.select("div.commentmeta") ;
            Elements commentbody = doc.select("div.commentbody") ;

            ContentValues cv = new ContentValues() ;
            MyHtmlListener htmlListener = new MyHtmlListener() ;
            HtmlElementParser parser = new HtmlElementParser(htmlListener, null) ;

            for (int i = 0; i < commentmeta.size(); i ++) {

                if (i >= commentbody.size()) {

                    LogDog.e(TAG, "commentmeta not equal to commentbody") ;
                    break ;
                }

                String uname = commentmeta.get(i).select("strong").text() ;
                String timestring = commentmeta.get(i).text().trim() ;
                // Keeps the last 19 characters of the meta text. A shorter text throws, and the
                // outer catch turns that into one log line that ends the whole parse, including
                // the error-message check below.
                timestring = timestring.substring(timestring.length() -19) ;
                LogDog.i(TAG, "user:" + uname + " timestring:" + timestring) ;

                long timestamp = Util.instance().getTimestamp(timestring) ;

                // One ContentValues is reused, so it is cleared for each comment. The trailing
                // time text goes into _floor as well as being converted for _time, and all three
                // image counters start at 0.
                cv.clear() ;
                cv.put("_header_id", header_id) ;
                cv.put("_floor", timestring) ;
                cv.put("_user", uname) ;
                cv.put("_time", timestamp) ;
                cv.put("_imagepending", 0) ;
                cv.put("_imagebad", 0) ;
                cv.put("_imagegood", 0) ;

                try{

                    // The listener gets the new row id before the parser walks this comment's body
                    // element.
                    int reply_id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, cv) ;
                    htmlListener.startReply(header_id, reply_id) ;

                    parser.parse(commentbody.get(i)) ;
                }
                catch(SQLiteConstraintException e){

                    // Reply already stored, skip it
                }
            }

            // Error message
            Element errele = doc.select("strong").first() ;
            // Only the first strong element on the page is checked, and it is toasted only when it
            // starts with the e_post_consecutive text.
            if (errele != null) {

                String text = errele.text() ;
                if (text.startsWith(PApp.instance().getString(R.string.e_post_consecutive))) {

                    Util.instance().showToast(text) ;
                }
            }
        }
        catch(Exception e){

            LogDog.e(TAG, "Error in parsing html:" + e.getMessage()) ;
        }
    }
}
