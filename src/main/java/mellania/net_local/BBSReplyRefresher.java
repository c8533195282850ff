/*
 * Fetches one forum reply page, feeds its title and message body to an HTML listener under the
 * given header and reply ids, and records the outcome in the reply row's _status. run stores the
 * ids and URL in fields and issues a GET with this object as handler; onSuccess and onFailure read
 * those fields back, so one instance should serve one request at a time. A parsed page sets
 * _status to 2, while a parse error, a stack overflow or a failed request sets it to 4.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.MyHtmlListener;

public class BBSReplyRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "BBSReplyRefresher";
    private ContentValues _cv = new ContentValues();
    private MyHtmlListener _listener = new MyHtmlListener();
    /**
     * The parser reports to _listener, so the title passed to _listener.onText and the text
     * produced by _parser.parse land in the same reply opened by startReply.
     */
    private HtmlElementParser _parser = new HtmlElementParser(_listener, null);
    private int _header_id;
    private int _reply_id;
    private String _url;

    public BBSReplyRefresher(){}

    public void run(int header_id, int reply_id, String url) {
        _header_id = header_id;
        _reply_id = reply_id;
        _url = url;
        Util.instance().getSyncHttpClient().get(_url, this);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        SQLiteDatabase db;
        try {
            String htmlText = new String(bytes, "UTF-8");
            Document doc = Jsoup.parse(htmlText, _url);

            Element title = doc.select("div#content h1.title").first();
            Element topic = doc.select("div#msgbodyContent").first();
            // The message body is required, and a page lacking it ends with _status 4 like any
            // parse failure; the title is optional and is simply left out when absent.
            if (topic == null) {
                throw new Exception("doHeader cant find msgbodyContent");
            }

            // startReply must run before onText and parse so that both are recorded under this
            // header and reply.
            _listener.startReply(_header_id, _reply_id);
            if (title != null) {
                _listener.onText(title.text().trim());
            }
            _parser.parse(topic);

            _cv.clear();
            _cv.put("_status", 2);
            db = DB.instance().getWritableDatabase();
            db.update(DB._reply._T, _cv, "_id=" + _reply_id, null);
        } catch (Exception ex) {
            LogDog.e(TAG, "Error doReply " + _reply_id + ":" + ex.getMessage());
            _cv.clear();
            _cv.put("_status", 4);
            db = DB.instance().getWritableDatabase();
            db.update(DB._reply._T, _cv, "_id=" + _reply_id, null);
        } catch (StackOverflowError err) {
            LogDog.e(TAG, "StackOverflow doReply " + _reply_id);
            _cv.clear();
            _cv.put("_status", 4);
            db = DB.instance().getWritableDatabase();
            db.update(DB._reply._T, _cv, "_id=" + _reply_id, null);
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, "Error doReply " + _reply_id + ":" + throwable.getMessage());
        SQLiteDatabase db;
        _cv.clear();
        _cv.put("_status", 4);
        db = DB.instance().getWritableDatabase();
        db.update(DB._reply._T, _cv, "_id=" + _reply_id, null);
    }
}
