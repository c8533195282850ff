/*
 * Refreshes one news category by scraping its listing page and adding each new article link as a
 * header row. run stores the category id and URL, then fetches through the synchronous client with
 * this object as the handler. onSuccess pairs the n-th link in div#contentList with the n-th span
 * as its date. It skips links older than the timestamp limit or outside the news host, and inserts
 * the rest with status 1 and zeroed image and read flags. Finally, if the current fragment is a
 * HeaderFragment, it is told the category changed.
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

import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;

public class NewsCategoryRefresher extends AsyncHttpResponseHandler {

    public static final String TAG = "NewsCategoryRefresher";

    private ContentValues _cv = new ContentValues();
    private int _category_id;
    private String _url;

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            Document document = Jsoup.parse(new String(responseBody,"UTF-8"),_url);

            Elements content = document.select("div#contentList");
            // Exactly one container is required. With none or several, the refresh ends with only
            // a log line.
            if (content.size() != 1) {
                throw new Exception("ContentList not found");
            }

            Elements items = content.first().select("a");

            Elements times = content.first().select("span");
            // The loop walks from the last link to the first, so rows are inserted in reverse page
            // order. A link whose index has no matching span is skipped.
            for (int i=items.size()-1;i>=0;i--) {
                if (i >= times.size()) {
                    continue;
                }

                Element item = items.get(i);
                String time = times.get(i).text();
                // The span holds only a date, so a zero time of day is appended to give
                // getTimestamp a full date-time, producing "<date> 00:00:00".
                time += " 00:00:00";

                long timeStamp = Util.instance().getTimestamp(time);
                if (timeStamp < Util.instance().timeStampLimit()) {
                    continue;
                }
                // The abs: prefix resolves the href against _url, so relative links also pass the
                // host check below.
                String url = item.attr("abs:href");
                if (!url.startsWith("http://www.wenxuecity.com")) {
                    continue;
                }
                _cv.clear();
                _cv.put("category_id",_category_id);
                _cv.put("_url",url);
                _cv.put("_title",item.text());
                _cv.put("_time",timeStamp);
                _cv.put("_status",1);
                _cv.put("_imagepending",0);
                _cv.put("_imagebad",0);
                _cv.put("_imagegood",0);
                _cv.put("_read",0);
                try {
                    SQLiteDatabase db = DB.instance().getWritableDatabase();
                    // insertOrThrow turns a constraint clash into an exception that is skipped for
                    // that row alone, so the loop carries on with the remaining links.
                    db.insertOrThrow(DB._header._T,null,_cv);
                } catch (SQLiteConstraintException e) {
                    // already stored, ignore
                }
            }

            // MainActivity._instance may be null when no activity exists. The rows are stored
            // either way, and only the UI notice is skipped.
            if (MainActivity._instance != null) {
                Fragment frag = MainActivity._instance.getCurrentFragment();
                if (frag != null && frag instanceof HeaderFragment) {
                    HeaderFragment fragment = (HeaderFragment)frag;
                    fragment.onCategoryUpdated(_category_id,false);
                }
            }

        } catch (Exception e) {
            LogDog.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        LogDog.e(TAG,"Failure:"+error.getMessage());
    }

    public void run(int category_id, String url)
    {
        _category_id = category_id;
        _url = url;
        LogDog.i(TAG,"Run "+url);

        Util.instance().getSyncHttpClient().get(url,this);

    }

}
