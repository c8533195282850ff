/*
 * Fetches one forum category listing page and turns each post link on it into a row of the header
 * table, tagged with the category id given to run. run stores that id and the page URL in fields,
 * then hands this handler to the shared synchronous client, so onSuccess reads those fields.
 * onSuccess parses the HTML, inserts the sticky links from the post list, then walks the odd and
 * even lead blocks. Both parse methods reuse one ContentValues buffer, so calls on one instance
 * must not overlap. A constraint failure on insert is taken to mean the post is already stored,
 * and that post is skipped.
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
 * refresh one category page in bbs
 */
public class BBSCategoryRefresher extends AsyncHttpResponseHandler {
	/**
	 * Written into the category_id column of every inserted row; run must set it before the
	 * request.
	 */
	private int _category_id;
	/**
	 * Also serves as the base URI, so abs:href can resolve relative links against it.
	 */
	private String _url;

    /**
     * Reused row buffer. Each insert or update clears it first, so values from the previous post
     * never leak into the next row.
     */
    private ContentValues _cv = new ContentValues();

    /**
     * Three slash-separated digit runs; combined with the time match below to build the timestamp
     * text.
     */
    private Pattern _pdate = Pattern.compile("[0-9]+/[0-9]+/[0-9]+");
    private Pattern _ptime = Pattern.compile("[0-9]+:[0-9]+:[0-9]+");

    public static final String TAG = "BBSCategoryRefresher";

    @Override
	public void onSuccess(int statusCode, Header []headers, byte []responseBody) {
		try {
			// The body is decoded as UTF-8 whatever the response headers say.
			Document doc = Jsoup.parse(new String(responseBody,"UTF-8"), _url);
	        
	        // note: there may be multiple ul under postlist.
	        Elements uls = doc.select("div#postlist > ul");
	        // sticky
	        for (int u=0; u<uls.size(); u++) {
		        // Only direct li children carrying an a.sticky link are taken. Regular leads are
		        // handled separately below.
		        Elements aSticky = uls.get(u).select("li > a.sticky");
		        for (int i=0; i<aSticky.size(); i++) {
		        	parseSticky(aSticky.get(i));
		        }
	        }
	        
	        // regular posts
            Elements oddsLead = doc.select("div.odd");
            Elements evensLead = doc.select("div.even");
	        // The loop walks from the last index down, taking odd i and then even i. With 3 odds
	        // and 2 evens the order is odd2, odd1, even1, odd0, even0.
	        int total=oddsLead.size(); // extra evens are ignored
            for (int i = total-1; i>=0; i--) {
                // parsing lead
                parseRegularLead(oddsLead.get(i));
                if (i<evensLead.size()) parseRegularLead(evensLead.get(i));
            }
        }
        catch (Exception e) {
            // Any exception ends parsing of the rest of the page, but rows already inserted stay
            // in the database.
            LogDog.e(TAG, "Error:"+e.getMessage());
        }
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
    	// Only logs; no row is written or changed on a failed request.
    	LogDog.e(TAG, "Fail:"+error.getMessage());
    }

    public void run(int cid, String url) {
    	_category_id = cid;
    	_url = url;
    	// The synchronous client runs the request on the calling thread, so onSuccess or onFailure
    	// has finished by the time run returns.
    	Util.instance().getSyncHttpClient().get(_url, this);
    }
    
	/**
	 * The first insert sets status 1 and sticky 1. The zeroed image and read counters are written
	 * by a second update, and only when the insert created a new row.
	 */
	private void parseSticky(Element header) {
        String url = header.attr("abs:href");

        _cv.clear();
        _cv.put("category_id",_category_id);
        _cv.put("_url", url);
        _cv.put("_title", header.text());
        _cv.put("_status", 1);
        _cv.put("_sticky", 1);
        try {
            // insertOrThrow returns the new rowid, which the update below needs. A constraint
            // violation throws before the defaults step, so existing rows keep their counters and
            // read flag.
            int n = (int)DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
            // add defaults
            LogDog.i(TAG, "New sticky post "+header.text());
            _cv.clear();
            _cv.put("_imagepending",0);
            _cv.put("_imagebad", 0);
            _cv.put("_imagegood", 0);
            _cv.put("_read", 0);
            DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+n, null);
        }
        catch (SQLiteConstraintException e) {
            // already have this one, skip
        }
	}

	/**
	 * Returns false when no lead link is found or when a non-sticky post is too old. It returns
	 * true otherwise, including when the row already existed.
	 */
	private boolean parseRegularLead(Element eHeader) {
        boolean isSticky = true;
        // An a.sticky link takes precedence; a.post is only tried when no sticky link exists.
        Element lead = eHeader.select("p > a.sticky").first();
        if (lead==null) {
            isSticky = false;
            lead = eHeader.select("p > a.post").first();
        }
        if (lead==null) {
            LogDog.e(TAG, "Neither a.sticky nor a.post is found:");
            return false;
        }
        _cv.clear();
        _cv.put("category_id", _category_id);
        String url = lead.attr("abs:href");
        _cv.put("_url", url);
        _cv.put("_title", lead.text());
        LogDog.i(TAG, "Processing " + lead.text());
        // The selector matches any a.b descendant of a p, while the time selector below needs
        // small to be a direct child of p.
        Element eSource = eHeader.select("p a.b").first();
        if (eSource!=null)
            _cv.put("_source", eSource.text());
        Element eTime = eHeader.select("p > small").first();
        if (eTime!=null) {
            String s=eTime.text();
            Matcher mdate = _pdate.matcher(s);
            Matcher mtime = _ptime.matcher(s);
            // Both matches are required. Otherwise no _time is stored, the age check is skipped
            // and the post is kept.
            if (mdate.find() && mtime.find()) {
                // add time stamp
                s = mdate.group() + " " + mtime.group();
                long ts = Util.instance().getTimestamp(s);

                // skip really old post, except sticky post
                if (ts<Util.instance().timeStampLimitBBS() && !isSticky) {
                    LogDog.i(TAG, "Skip because old and not sticky");
                    return false;
                }
                _cv.put("_time",ts);
            }
        }
        // add defaults
        _cv.put("_status", 1);
        // Unlike parseSticky, the defaults go into the same insert, so no second update is needed.
        _cv.put("_imagepending",0);
        _cv.put("_imagebad", 0);
        _cv.put("_imagegood", 0);
        _cv.put("_read", 0);
        _cv.put("_sticky",isSticky?1:0);
        try {
            // On a duplicate, the existing row is left untouched, including its status and sticky
            // flag.
            DB.instance().getWritableDatabase().insertOrThrow(DB._header._T, null, _cv);
            LogDog.i(TAG, "new regular post added, sticky="+(isSticky?1:0));
        }
        catch (SQLiteConstraintException e) {
            // already have this one, skip
        }
        return true;
	}
}
