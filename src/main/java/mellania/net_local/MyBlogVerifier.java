/*
 * Derives a blog's short name from a fetched page and records it on a category row. run fetches
 * the page with the synchronous client and this object as the handler. onSuccess takes the first
 * blog navigation link, stores the name derived from it and the saved username in the category,
 * then starts BlogCategoryRefresher on the category URL built for that name. Parse errors,
 * database errors and HTTP failures are only logged.
 */
package mellania.net_local;

import android.content.ContentValues;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import mellania.app.PApp;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;

public class MyBlogVerifier extends AsyncHttpResponseHandler {

    public static final String TAG = "BBSSelfVerifier";

    private ContentValues _cv = new ContentValues();
    private int _category_id;
    private String _url;

    public void run(int category_id, String url)
    {
        _category_id = category_id;
        _url = url;
        Util.instance().getSyncHttpClient().get(url,this);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        try {
            Document document = Jsoup.parse(new String(responseBody,"UTF-8"), _url);
            // first() returns null when no link matches; the resulting exception is caught below
            // and the category row stays unchanged.
            Element a = document.select("div.blognavInfo > a").first();
            String pathended_url = a.absUrl("href");
            // the blog's english name is the last path segment before the trailing slash
            int slash = pathended_url.lastIndexOf("/");
            slash = pathended_url.lastIndexOf("/",slash-1);
            String ename = pathended_url.substring(slash+1,pathended_url.lastIndexOf("/"));

            // Clearing the reused ContentValues keeps values from an earlier run on this instance
            // out of the update.
            _cv.clear();
            _cv.put("_ename",ename);
            _cv.put("_name",Util.instance().getPref("USERNAME",""));
            DB.instance().getWritableDatabase().update(DB._category._T,_cv,"_id="+_category_id,null);

            String url = PApp.instance().getCategoryUrl(3, ename);
            BlogCategoryRefresher sync = new BlogCategoryRefresher();
            sync.run(_category_id, url, ename);

        } catch (Exception e) {
            LogDog.e(TAG, "Error "+e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        LogDog.e(TAG, "Failure "+error.getMessage());
    }

}
