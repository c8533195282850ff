/*
 * Downloads one article page and stores its body and its replies as reply rows for a header. run
 * fetches through the synchronous client with this object as the handler. onSuccess reads the
 * source and time from div#postmeta, inserts the body as a reply row and feeds div#articleContent
 * through HtmlElementParser. It then does the same for each div.reply, paired with the div.summary
 * at the same index. Last, it sets the header row to status 2, with the source and time when
 * found, and tells a visible HeaderFragment the header changed. _listener and _parser are shared
 * across every row, and startReply tells the listener which reply the next parse belongs to.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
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
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class NewsHeaderRefresher extends AsyncHttpResponseHandler {

    public static final String TAG = "NewsHeaderRefresher";

    private int _header_id;
    private String _url;
    private ContentValues _cv = new ContentValues();

    private MyHtmlListener _listener = new MyHtmlListener();
    private HtmlElementParser _parser = new HtmlElementParser(_listener,null);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            String content = new String(responseBody,"UTF-8");

            Document document = Jsoup.parse(content,_url);

            Element info = document.select("div#postmeta > span").first();
            String source = null;
            if (info != null) {
                source = info.text();
            }

            // Stays 0 when there is no time element, and the header update below then leaves _time
            // unchanged.
            long timestamp = 0;
            Element time = document.select("div#postmeta > time").first();
            if (time != null) {
                String timeText = time.text();
                timestamp = Util.instance().getTimestamp(timeText);
            }

            Element div = document.select("div#articleContent").first();
            // Without the body container nothing is stored and the header keeps its old status.
            if (div == null) {
                throw new Exception("Incorrect div#articleContent");
            }
            int reply_id;
            {
                // the article body is stored as a reply with floor "zzzzz"
                _cv.clear();
                _cv.put("_header_id",_header_id);
                _cv.put("_floor","zzzzz");
                _cv.put("_time",timestamp);
                _cv.put("_user",source);
                _cv.put("_imagepending",0);
                _cv.put("_imagebad",0);
                _cv.put("_imagegood",0);
                // -1 marks a failed insert. A constraint clash leaves it at -1, so the body is
                // parsed only when a new row was created.
                reply_id = -1;
                try {
                    // insertOrThrow returns the new rowid as a long, which is narrowed to int
                    // here.
                    reply_id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
                } catch (SQLiteConstraintException e) {
                    // ignore
                }
                if (reply_id >= 0) {
                    _listener.startReply(_header_id, reply_id);
                    _parser.parse(div);
                }
            }

            Elements reply_divs = document.select("div.reply");
            Elements summaries = document.select("div.summary");
            // Replies and summaries are matched by position. If there are more reply divs than
            // summaries, the loop stops at the first unmatched one and later replies are not
            // stored.
            for (int i=0;i<reply_divs.size();i++) {
                if (i>= summaries.size()) {
                    LogDog.e(TAG,"reply doesnot match summary");
                    break;
                }
                String reply_user = reply_divs.get(i).select("strong").text();
                // The time element's text serves both as the floor key and, through getTimestamp,
                // as the reply time.
                String reply_floor = reply_divs.get(i).select("time").text();
                long reply_timestamp = Util.instance().getTimestamp(reply_floor);

                _cv.clear();
                _cv.put("_header_id",_header_id);
                _cv.put("_floor",reply_floor);
                _cv.put("_user",reply_user);
                _cv.put("_time",reply_timestamp);
                _cv.put("_imagepending",0);
                _cv.put("_imagebad",0);
                _cv.put("_imagegood",0);
                int id = -1;
                try {
                    id = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
                } catch (SQLiteConstraintException e) {
                    // ignore
                }
                if (id >= 0) {
                    _listener.startReply(_header_id, id);
                    // startReply is called just before each parse so the parsed content is
                    // attributed to the row just inserted.
                    _parser.parse(summaries.get(i));
                }

            }

            // The reused ContentValues is cleared so reply columns stay out of the header update.
            // Status 2 is written whenever the body container was found, even when no reply rows
            // were inserted.
            _cv.clear();
            _cv.put("_status",2);
            if (source != null) {
                _cv.put("_source",source);
            }
            if (timestamp > 0) {
                _cv.put("_time",timestamp);
            }
            DB.instance().getWritableDatabase().update(DB._header._T,_cv,"_id="+_header_id,null);

            //  check active fragment
            if (MainActivity._instance != null) {
                Fragment frag = MainActivity._instance.getCurrentFragment();
                // Only a HeaderFragment is notified; any other current fragment gets no refresh
                // call.
                if (frag != null && frag instanceof HeaderFragment) {
                    HeaderFragment fragment = (HeaderFragment)frag;
                    fragment.onHeaderUpdated(_header_id);
                }
            }

        } catch (Exception e) {
            LogDog.e(TAG, "Error doHeader "+_header_id+":"+e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        LogDog.e(TAG, "Error doHeader "+_header_id+":"+error.getMessage());
    }

    public void run(int header_id, String url)
    {
        _header_id = header_id;
        _url = url;

        Util.instance().getSyncHttpClient().get(url,this);

    }

}
