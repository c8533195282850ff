/*
 * Downloads a blog article page and stores it: the article time onto its header row, the article
 * body as a reply, and each reader comment as a further reply, with the text handed to an HTML
 * parser under each reply id. parse does the work on an already parsed Document and is also called
 * directly by other classes; runSync and runAsync fetch a URL first and route the result through
 * onSuccess, which calls parse and informs the optional listener. After a full pass the header's
 * _status becomes 2 and a HeaderFragment currently shown is told to update.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.MyHtmlListener;
import mellania.net.NetProcessListener;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class BlogHeaderRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "BlogHeaderRefresher";
    private NetProcessListener _listener = null;
    private ContentValues _cv = new ContentValues();
    private int _header_id;
    private String _url;
    private MyHtmlListener _htmlListener = new MyHtmlListener();
    private HtmlElementParser _parser = new HtmlElementParser(_htmlListener, null);

    public BlogHeaderRefresher() {
    }

    /**
     * Throws when column_2, BLK_containerBody or the title time span is missing, and in that case
     * nothing is written.
     */
    public void parse(int header_id, Document doc) throws Exception {
        Element column2 = doc.select("div#column_2").first();
        if (column2 == null) {
            throw new Exception("column_2 not found");
        }
        Element contentRoot = column2.select("div.BLK_containerBody").first();
        if (contentRoot == null) {
            throw new Exception("BLK_containerBody not found");
        }

        Element time = contentRoot.select("div.articalTitle div.titleInfo span").first();
        if (time == null) {
            throw new Exception("div.articalTitle div.titleInfo span not found");
        }
        // Takes the 18 characters at indexes 1 to 18 of the time span text; shorter text throws
        // StringIndexOutOfBoundsException.
        String timedes = time.text().substring(1, 19);
        long ts = Util.instance().getTimestamp(timedes);
        _cv.clear();
        _cv.put("_time", ts);
        SQLiteDatabase db = DB.instance().getWritableDatabase();
        db.update(DB._header._T, _cv, "_id=" + header_id, null);

        String nickname = DB.instance().getString(DB._header, "_source", header_id);
        _cv.clear();
        _cv.put("_header_id", header_id);
        // The body row takes a fixed floor value and uses the header's stored _source as its user.
        _cv.put("_floor", "zzzzz");
        _cv.put("_time", ts);
        _cv.put("_user", nickname);
        _cv.put("_status", 2);
        _cv.put("_imagepending", 0);
        _cv.put("_imagebad", 0);
        _cv.put("_imagegood", 0);
        try {
            db = DB.instance().getWritableDatabase();
            // The new row id becomes the reply id the parser writes under; if the insert hits a
            // constraint, the body is not parsed again, and comments are still processed.
            int reply_id = (int) db.insertOrThrow(DB._reply._T, null, _cv);

            Element contentDiv = contentRoot.select("div.articalContent").first();
            _htmlListener.startReply(header_id, reply_id);
            _parser.parse(contentDiv);
        } catch (SQLiteConstraintException ex) {
            // body already exists
        }

        Element commentsdiv = contentRoot.select("div#comments").first();
        // A page without div#comments returns here, so the header's _status is left unchanged and
        // no fragment is notified.
        if (commentsdiv == null) {
            return;
        }
        Elements comments = commentsdiv.select("div.comment");
        for (int index = 0; index < comments.size(); ++index) {
            Element comment = comments.get(index);
            // A comment without div.comment-r makes the next line throw, which ends parse for the
            // remaining comments.
            Element commentright = comment.select("div.comment-r").first();
            String user = commentright.select("span.comment_username").text().trim();
            // The dateline text serves both as the floor value and, once converted, as the reply
            // time.
            String floor = commentright.select("span.comment_dateline em").text().trim();
            long ts2 = Util.instance().getTimestamp(floor);
            _cv.clear();
            _cv.put("_header_id", header_id);
            _cv.put("_floor", floor);
            _cv.put("_time", ts2);
            _cv.put("_user", user);
            _cv.put("_status", 2);
            _cv.put("_imagepending", 0);
            _cv.put("_imagebad", 0);
            _cv.put("_imagegood", 0);
            try {
                db = DB.instance().getWritableDatabase();
                int reply_id = (int) db.insertOrThrow(DB._reply._T, null, _cv);

                Element messagebody = commentright.select("span.comment_msgbody").first();
                _htmlListener.startReply(header_id, reply_id);
                _parser.parse(messagebody);
            } catch (SQLiteConstraintException ex) {
                // comment already exists
            }
        }
        _cv.clear();
        _cv.put("_status", 2);
        db = DB.instance().getWritableDatabase();
        db.update(DB._header._T, _cv, "_id=" + header_id, null);
        // MainActivity._instance may be null; only the current fragment, and only when it is a
        // HeaderFragment, gets onHeaderUpdated.
        if (MainActivity._instance != null) {
            Fragment fragment = MainActivity._instance.getCurrentFragment();
            if (fragment != null && fragment instanceof HeaderFragment) {
                HeaderFragment headerfragment = (HeaderFragment)fragment;
                headerfragment.onHeaderUpdated(header_id);
            }
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            String htmlText = new String(bytes, "UTF-8");
            Document doc = Jsoup.parse(htmlText, _url);
            parse(_header_id, doc);
            if (_listener != null) {
                _listener.onSuccess();
            }
        } catch (Exception ex) {
            LogDog.e(TAG, "Error:" + ex.getMessage());
            if (_listener != null) {
                _listener.onFailure(ex.getMessage());
            }
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, "Failed to parse header " + _header_id);
        if (_listener != null) {
            _listener.onFailure(throwable.getMessage());
        }
    }

    /**
     * Uses the client from getSyncHttpClient and leaves _listener as it was, so unless runAsync
     * set one earlier, no listener is told.
     */
    public void runSync(int header_id, String url) {
        LogDog.i(TAG, "doHeaderJsoup " + header_id + ":" + url);
        _header_id = header_id;
        _url = url;
        Util.instance().getSyncHttpClient().get(_url, this);
    }

    /**
     * Same as runSync but uses the async client and a listener that receives onSuccess or
     * onFailure from the handlers.
     */
    public void runAsync(int header_id, String url, NetProcessListener listener) {
        LogDog.i(TAG, "doHeaderJsoup " + header_id + ":" + url);
        _header_id = header_id;
        _url = url;
        _listener = listener;
        Util.instance().getAsyncHttpClient().get(_url, this);
    }
}
