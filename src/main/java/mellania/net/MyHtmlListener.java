/*
 * Turns the parser's element callbacks for one reply into ordered article rows, and at the end
 * records how many images were stored as pending on the reply and its header. startReply must run
 * first for each reply, setting the ids and resetting the sequence and image count. Each onText,
 * onImage and onURL call inserts one row with the next _sequence, and onFinish writes the totals.
 */
package mellania.net;

import android.content.ContentValues;
import android.database.sqlite.SQLiteConstraintException;

import mellania.common.HtmlElementParser;
import mellania.common.Util;
import mellania.data.DB;

public class MyHtmlListener implements HtmlElementParser.Listener {
    public static final String TAG = "WXC.MyHtmlListener";
    /**
     * Reused for every insert, so each callback clears it first.
     */
    private ContentValues _cv = new ContentValues();
    private int _reply_id;
    private int _header_id;
    private int _sequence;
    private int _images;

    public void startReply(int header_id, int id) {
        _header_id = header_id;
        _reply_id = id;
        _sequence = 0;
        _images=0;
    }

    @Override
    public void onFinish(){
        _cv.clear();
        // Sets the reply's count but adds to the header's. Example: text, image, image, link gives
        // sequences 1 to 4 and _images 2.
        _cv.put("_imagepending", _images);
        DB.instance().getWritableDatabase().update(DB._reply._T, _cv, "_id=" + _reply_id, null);
        if(_images>0) DB.instance().getWritableDatabase().execSQL(
                "UPDATE " + DB._header._T + " SET _imagepending=_imagepending+" + _images + " WHERE _id=" + _header_id);
    }

    @Override
    public void onText(String text) {
        _cv.clear();
        _cv.put("reply_id", _reply_id);
        _cv.put("_sequence", ++_sequence);
        _cv.put("_mime", HtmlElementParser.MIME_TYPE_TEXT);
        _cv.put("_text", text);
        _cv.put("_imagestatus", 0);
        try {
            DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, _cv);
        }catch(SQLiteConstraintException e) {}
    }

    @Override
    public void onImage(int mime_type, String src) {
        _cv.clear();
        _cv.put("reply_id", _reply_id);
        _cv.put("_sequence", ++_sequence);
        _cv.put("_mime", mime_type);
        _cv.put("_text", src);
        // ImageDownloader.schedule picks up both 2 and 4.
        _cv.put("_imagestatus", Util.instance().getPref("PREF_WIFI_IMAGE", false)
                ? 2
                : 4);
        try {
            DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, _cv);
            // Counted only when the insert succeeds, so a row rejected by a constraint adds
            // nothing to pending, though it still used a sequence number.
            _images++;
        }catch(SQLiteConstraintException e) {}
    }

    @Override
    public void onURL(String text, String url) {
        _cv.clear();
        _cv.put("reply_id", _reply_id);
        _cv.put("_sequence", ++_sequence);
        _cv.put("_mime", HtmlElementParser.MIME_TYPE_URL);
        // Link text and URL share one column, joined by "*****".
        _cv.put("_text", text + "*****" + url);
        _cv.put("_imagestatus", 0);
        try {
            DB.instance().getWritableDatabase().insertOrThrow(DB._article._T, null, _cv);
        }catch(SQLiteConstraintException e) {}
    }
}
