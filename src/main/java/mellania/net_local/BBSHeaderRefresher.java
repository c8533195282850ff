/*
 * Fetches one forum thread page and stores what it finds. The opening message becomes a reply row
 * at the empty floor, and each listed reply becomes its own row with a dotted floor path derived
 * from its indentation. The header's author, time and status are updated as well. runSync and
 * runAsync both set the header id and URL fields and hand this handler to the shared synchronous
 * client. runAsync does this inside a background task, then repeatedly hands the lowest-floor
 * reply still at status 1 to BBSReplyRefresher until none remain, and finally reports the _failed
 * flag to the listener on the main thread. A header whose status is 5 never has its status
 * overwritten here.
 */
package mellania.net_local;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.AsyncTask;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

public class BBSHeaderRefresher extends AsyncHttpResponseHandler {
	private int _header_id;
    private String _url;

    private ContentValues _cv = new ContentValues();
    /**
     * Receives the output of _parser. startReply must be called on it before each parse so the
     * output is attributed to the right reply.
     */
    private MyHtmlListener _htmlListener = new MyHtmlListener();
    private HtmlElementParser _parser = new HtmlElementParser(_htmlListener,null);

    private Pattern _pdate = Pattern.compile("[0-9]+/[0-9]+/[0-9]+");
    private Pattern _ptime = Pattern.compile("[0-9]+:[0-9]+:[0-9]+");

    /**
     * Null when started through runSync, so onPostExecute then reports nothing.
     */
    private NetProcessListener _listener;
    /**
     * Written by onSuccess and onFailure during the request, and read afterwards in onPostExecute.
     */
    private boolean _failed;

    public static final int FLOOR_LENGTH = 6; // digits plus separation char
    /**
     * Zero-pads to FLOOR_LENGTH-1 digits so that text ordering of _floor matches numeric order.
     * For example, 7 becomes 000007, and its last five characters give 00007.
     */
    private String formatFloor(int x) {
        String result = "00000"+x;
        return result.substring(result.length()-(FLOOR_LENGTH-1));
    }
    
    public static final String TAG = "BBSHeaderRefresher";

    /**
     * Fetches and parses the page on the calling thread only. Pending replies are not refreshed
     * and no listener is called.
     */
    public void runSync(int hid, String url) {
    	_header_id = hid;
    	_url = url;
        _listener = null;
    	Util.instance().getSyncHttpClient().get(_url, this);
    }

    /**
     * refresh header and replies, async.
     * will refresh all pending replies as well.
     */
    public void runAsync(int hid, String url, NetProcessListener listener) {
        _header_id = hid;
        _url = url;
        _listener = listener;

        // launch an async task to refresh this page
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... v) {
                // Runs synchronously inside the background thread, so the header and reply rows
                // exist before the pending query below.
                Util.instance().getSyncHttpClient().get(_url, BBSHeaderRefresher.this);
                // Ordered by floor, so the empty main floor sorts first if its status is still 1.
                Cursor c = DB.instance().query(DB._reply, "_header_id="+_header_id + " AND _status=1", "_floor");
                BBSReplyRefresher replyParser = new BBSReplyRefresher();
                // process replies serially
                while (c.moveToFirst()) {
                    // save this one and close cursor before lengthy process
                    int rid = c.getInt(c.getColumnIndex("_id"));
                    String url = c.getString(c.getColumnIndex("_url"));
                    // The cursor is closed before the lengthy fetch, so it is not held open while
                    // that fetch runs.
                    c.close();

                    replyParser.run(_header_id, rid, url);

                    // skip to next
                    c = DB.instance().query(DB._reply, "_header_id=" + _header_id + " AND _status=1", "_floor");
                }
                c.close();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Runs on the main thread after doInBackground has finished.
                if (_listener!=null)
                    if (_failed) _listener.onFailure("Failed");
                    else _listener.onSuccess();
            }
        }.execute();
    }

	@Override
    public void onSuccess(int statusCode, Header []headers, byte []responseBody) {
        LogDog.i(TAG,"HeaderParser " + _header_id);

        // add an empty reply first, so main content is at the empty floor
        int rid=0;
        _cv.clear();
        _cv.put("_header_id",_header_id);
        _cv.put("_floor", "");
        // The main reply's URL is copied from the header row's URL.
        _cv.put("_url", DB.instance().getString(DB._header, "_url", _header_id));
        _cv.put("_status", 1);
        try {
            // add this one to db
            rid = (int) DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
        }
        catch (SQLiteConstraintException e) {
            // already have this one, skip insert step
            rid = DB.instance().getInt(DB._reply, "_id", "_header_id="+_header_id+" AND _floor=''");
        }

        try {
	        Document doc = Jsoup.parse(new String(responseBody,"UTF-8"), _url);

            // update info for header
            _cv.clear();
            Element aAuthor = doc.select("div#content div#postmeta a.username span").first();
            if (aAuthor!=null) {
                _cv.put("_source", aAuthor.text());
            }
            Element eTime = doc.select("div#content div#postmeta span.date").first();
            if (eTime!=null) {
                _cv.put("_time",Util.instance().getTimestamp(eTime.text()));
            }
            // The update is skipped when neither author nor time was found, since
            // SQLiteDatabase.update rejects empty values.
            if (_cv.size()>0)
                DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+_header_id, null);

            // update info for reply
            _cv.clear();
            if (aAuthor!=null) {
                _cv.put("_user", aAuthor.text());
            }
            if (eTime!=null) {
                _cv.put("_time",Util.instance().getTimestamp(eTime.text()));
            }
            if (_cv.size()>0)
                DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id="+rid, null);

	        // A missing body throws into the catch below. That sets _failed but leaves the header
	        // status as it was.
	        Element content = doc.select("div#msgbodyContent").first();
	        if (content==null)
	        	throw new Exception("doHeader cant find msgbodyContent");
	        
	        // Must come before parse so the parsed content is stored under this header and reply.
	        _htmlListener.startReply(_header_id, rid);
	        _parser.parse(content);
            // update reply status to done
            _cv.clear();
            // Only the main reply is marked done here. Replies inserted by parseReply stay at
            // status 1 for the runAsync loop.
            _cv.put("_status", 2);
            DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id="+rid, null);
	        
	        // parse replies
	        Element replies = doc.select("div#comment div#postlist").first();
	        // When there is no reply section, only the main message is stored.
	        if (replies!=null)
	        	parseReply(replies);
	        
	        // Cleared only after the main content and the replies have been stored.
	        _failed = false;

            // mark header done unless its status is 5
            if (DB.instance().getInt(DB._header, "_status", _header_id)!= 5) {
                _cv.clear();
                _cv.put("_status", 2);
                DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+_header_id, null);
            }
        }
        catch (Exception e) {
        	// An ordinary exception leaves both header and reply statuses as they were.
        	LogDog.e(TAG,"Error doHeader "+_header_id+":"+e.getMessage());
        	_failed = true;
        }
        catch (StackOverflowError e) {
            // StackOverflowError is an Error, not an Exception, so it needs its own catch. Here
            // the header is marked 4, even if its status is 5.
            LogDog.e(TAG,"StackOverflow doHeader "+_header_id);
            // mark header failed
            _cv.clear();
            _cv.put("_status", 4);
            DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+_header_id, null);
            _failed = true;
        }
	}

	@Override 
	public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
		LogDog.e(TAG,"Failure doHeader "+_header_id+":"+error.getMessage());
        // Status 5 is kept; any other status becomes 4.
        if (DB.instance().getInt(DB._header, "_status", _header_id)!= 5) {
            _cv.clear();
            _cv.put("_status", 4);
            DB.instance().getWritableDatabase().update(DB._header._T, _cv, "_id="+_header_id, null);
        }
        _failed = true;
	}

	/**
	 * parse the reply list, deriving floor names from the indention of each entry.
	 */
	private void parseReply(Element replies) {
		// Each p element is treated as one reply entry, and its style attribute carries the
		// indentation.
		Elements ps = replies.select("p");
		
		// stack push/pop used here for tracking size (stack size) and level (element in stack). 
		Stack<Integer> floorCounts = new Stack<Integer>();
		Stack<String> floorNames = new Stack<String>();
		
		// These sentinels sit at the bottom of the stacks so that climbing back to depth 0
		// restores the empty prefix and a count of 0.
		floorNames.push("");
		floorCounts.push(0); // sentinel
		String fnBegin="";
		int dep=0, n=0;

		for (int i=0; i<ps.size(); i++) {
			Element p = ps.get(i);
			String style = p.attr("style");
			// The fourth space-separated token holds the indentation. A non-numeric value throws
			// NumberFormatException out to onSuccess's catch.
			String []tokens = style.split(" ");
			if (tokens.length<4) {
				LogDog.e(TAG,"Could not tell indention with style "+style);
				continue;
			}
			// The last three characters are dropped: a token such as 40px; gives 40, and dividing
			// by 20 gives depth 2.
			int l = Integer.parseInt(tokens[3].substring(0,tokens[3].length()-3));
			l /= 20; // 20 unit for indention
			// Worked trace for depths 0,1,1,0. The first entry at depth 0 gives .00001. Going
			// deeper saves the prefix and count, so the next two give .00001.00001 and
			// .00001.00002. Returning to depth 0 pops back the empty prefix and count 1, so the
			// fourth entry gives .00002.
			if (l>dep) { // go deeper
				floorNames.push(fnBegin); // save current level's for returning later
				floorCounts.push(n); // same as above
				fnBegin = fnBegin+"."+formatFloor(n); // stem for children
				dep = l;
				n=0;
			}
			else if (l<dep) { // go up
				// Pops one saved level per step until dep equals l, restoring that level's prefix
				// and sibling count.
				do {
					fnBegin = floorNames.pop();	// const prefix
					n = floorCounts.pop(); // number of children had
				} while(--dep>l);
			}
			// else same level, move to next
			n++;
			String floor = fnBegin+"."+formatFloor(n);

			// The a.post link supplies the reply URL and the text written to the log.
			Element a = p.select("a.post").first();

			// parse and store in db
			_cv.clear();
			_cv.put("_header_id", _header_id);
			_cv.put("_floor", floor);
			_cv.put("_url", a.attr("abs:href"));
			Element eUser = p.select("a.b").first();
			// When no a.b link is found, a.nickname is used as the user; if neither exists, _user
			// is left unset.
			if (eUser==null) {
				eUser = p.select("a.nickname").first();
			}
			if (eUser!=null) {
                String s = eUser.text();
				_cv.put("_user", s);
			}
            String s = p.select("small").first().text();
            Matcher mdate = _pdate.matcher(s);
            Matcher mtime = _ptime.matcher(s);
            if (mdate.find() && mtime.find()) {
                // add time stamp
                s = mdate.group() + " " + mtime.group();
                long ts = Util.instance().getTimestamp(s);
                _cv.put("_time", ts);
            }
			// Status 1 marks the reply as pending, for the loop in runAsync.
			_cv.put("_status", 1);
			try {
                // add this one to db
			    DB.instance().getWritableDatabase().insertOrThrow(DB._reply._T, null, _cv);
			    LogDog.i(TAG, "new reply for header "+_header_id+floor+":"+a.text());
			}
			catch (SQLiteConstraintException e) {
	            // already have this one, skip
			}

		}
	}
}
