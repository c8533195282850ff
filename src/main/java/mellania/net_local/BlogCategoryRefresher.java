/*
 * Pulls a blogger's article list page by page, inserting each listed article into the header table
 * under one category and filling in the category's name when it still starts with a placeholder.
 * run fetches the given URL, then keeps requesting further list pages while onSuccess leaves a
 * positive _nextPage. onSuccess both stores rows and picks the next page from the paging links;
 * any error or failed request sets _nextPage to 0 and ends the loop.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;

public class BlogCategoryRefresher extends AsyncHttpResponseHandler {
    public static final String TAG = "BlogCategoryRefresher";
    private ContentValues _cv = new ContentValues();
    private int _category_id;
    private String _url;
    /**
     * Page number to fetch next, where 0 means stop; written by the callbacks and read by the loop
     * in run.
     */
    private int _nextPage;

    public void run (int category_id, String url, String ename) {
        _category_id = category_id;
        _url = url;
        _nextPage = 0;
        LogDog.i(TAG, "Get blog list from " + _url);
        Util.instance().getSyncHttpClient().get(_url, this);

        // The loop reads _nextPage right after get returns, so it only advances if the client has
        // already called onSuccess or onFailure by then.
        while (_nextPage > 0) {
            _url = "http://blog.wenxuecity.com/blog/frontend.php?page=" + _nextPage + "&act=articleList&blogId=" + ename;
            LogDog.i(TAG, "Get blog list from " + _url);
            Util.instance().getSyncHttpClient().get(_url, this);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
        try {
            String htmlText = new String(bytes, "UTF-8");
            Document doc = Jsoup.parse(htmlText, _url);

            Elements articles = doc.select("div#module_articleList > div.BLK_containerBody > div.article_blk > div.articleList > div.articleCell");
            if (articles.size() == 0) {
                LogDog.e(TAG, "BlogListParser got list 0");
            }
            String blogger = DB.instance().getString(DB._category, "_name", _category_id);
            // A category name beginning with the placeholder string resource is replaced by the
            // page title minus its last six characters; a title shorter than six characters throws
            // here and, through the outer catch, ends paging without inserting this page's
            // articles.
            if (blogger.startsWith(PApp.instance().getString(R.string.subscribe_unknown))) {
                Elements title_s = doc.select("head > title");
                Element title = title_s.first();
                String pageTitle = title.text().trim();
                blogger = pageTitle.substring(0, pageTitle.length() - 6);
                _cv.clear();
                _cv.put("_name", blogger);
                SQLiteDatabase db = DB.instance().getWritableDatabase();
                db.update(DB._category._T, _cv, "_id=" + _category_id, null);
            }
            for (Element article : articles) {
                Element atc_main = article.select("p.atc_main > span.atc_title > a").first();
                // Cells without a title link are skipped, but a cell without the time span throws
                // below and abandons the rest of the page and the paging.
                if (atc_main == null) {
                    continue;
                }

                String title = atc_main.text().trim();
                LogDog.i(TAG, "new blog " + title);
                _cv.clear();
                _cv.put("_title", title);
                _cv.put("_url", atc_main.absUrl("href"));
                _cv.put("category_id", _category_id);
                _cv.put("_status", 1);
                _cv.put("_source", blogger);
                _cv.put("_read", 0);
                _cv.put("_imagepending", 0);
                _cv.put("_imagebad", 0);
                _cv.put("_imagegood", 0);

                Element time = article.select("p.atc_info > span.atc_tm").first();
                String timestamp = time.text().trim();
                long ts = Util.instance().getTimestamp(timestamp);
                _cv.put("_time", ts);
                try {
                    SQLiteDatabase db = DB.instance().getWritableDatabase();
                    // A constraint violation is swallowed, so an already stored row is left as is
                    // and the remaining cells are still processed.
                    db.insertOrThrow(DB._header._T, null, _cv);
                } catch (SQLiteConstraintException ex) {
                    // entry already exists
                }
            }

            Elements paging = doc.select("div#module_articleList > div.BLK_containerBody > div.article_blk > div.paging > div.page > a");
            // Only a link to exactly the next page counts. Example: after the first fetch
            // _nextPage is 0, so waitNext is 1; a link whose href contains "page=1&" parses to 1
            // and sets _nextPage to 1, and run then requests page 1. If no link matches, _nextPage
            // stays 0 and run stops.
            int waitNext = _nextPage + 1;
            _nextPage = 0;
            for (Element page : paging) {
                String nextUrl = page.absUrl("href");
                int idx = nextUrl.indexOf("page=");
                if (idx > 0) {
                    // The number runs from just after "page=" up to the next "&"; an href with no
                    // "&" after it makes indexOf return -1, substring throws, and the catch ends
                    // paging. The idx > 0 check skips hrefs without "page=".
                    int pageId = Integer.parseInt(nextUrl.substring(idx + 5, nextUrl.indexOf("&", idx + 5)));
                    if (pageId == waitNext) {
                        _nextPage = pageId;
                        break;
                    }
                }

            }

        } catch (Exception ex) {
            LogDog.e(TAG, "Error:" + ex.getMessage());
            _nextPage = 0;
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
        LogDog.e(TAG, "Fail:" + throwable.getMessage());
        _nextPage = 0;
    }
}
