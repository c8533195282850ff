/*
 * Submits a new thread or a reply to the forum as a chain of asynchronous requests. post stores
 * the title, body and listener, then sends a pre-check request. Only when that response contains
 * noerror does the check handler continue, to doPostNew if the reply id is 0 or to doPostReply
 * otherwise. Both send to the category's post URL using the shared post handler, which reports the
 * result. The listener gets a step message before each request and then one final onSuccess or
 * onFailure, and may be null. The category's _ename from the database appears in both the URLs and
 * the form fields.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NetProcessListener;

/**
 * posts a new header or a reply to the bbs
 */
public class BBSPoster {
    public static final String TAG = "BBSPost";

    private int _category_id;
    /**
     * A value of 0 selects a new thread; any other value is the row id of the reply being
     * answered.
     */
    private int _reply_id;
    private String _title, _message;
    private NetProcessListener _listener;

    /**
     * Only records the ids; nothing is sent until post is called.
     */
    public BBSPoster(int category_id, int reply_id) {
        _category_id = category_id;
        _reply_id = reply_id;
    }

    /**
     * start posting; the result is reported to the listener.
     * posts a new header if reply id is 0, otherwise a reply.
     */
    public void post(String title, String msgBody, NetProcessListener listener) {
        _title = title;
        _message = msgBody;
        _listener = listener;
        // Returns immediately; the chain continues in _jqueryHandler once the check response
        // arrives.
        doJQueryCheck();
    }

    private void doJQueryCheck() {
        RequestParams rp = new RequestParams();
        String ename = DB.instance().getString(DB._category, "_ename", _category_id);

        // The stored username is sent, or an empty string if none is saved.
        rp.put("username", Util.instance().getPref("USERNAME",""));
        rp.put("title", _title);
        rp.put("msgbody", _message);
        rp.put("subid", ename);

        LogDog.i(TAG, "JQuery checking");
        if (_listener!=null)
            _listener.onStep(PApp.instance().getString(R.string.post_step_checking));

        // The asynchronous client returns at once, and _jqueryHandler runs later.
        Util.instance().getAsyncHttpClient().post("http://bbs.wenxuecity.com/include/plugins/jquery.php?app=bbs,checkpost&sess=true&func=checkpost"
        , rp, _jqueryHandler);
    }

    private AsyncHttpResponseHandler _jqueryHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            // Decoded with the platform default charset, unlike the UTF-8 decoding used by the
            // refreshers.
            String s = new String(responseBody);
            // check passed if the response contains "noerror"
            if (s.contains("noerror")) {
                if (_reply_id==0)
                    doPostNew();
                else
                    doPostReply();
            }
            else {
                LogDog.i(TAG, "JQueryCheck return:"+s);
                if (_listener!=null) _listener.onFailure("JQuery check error");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            LogDog.e(TAG, "JQuery check failure:" + statusCode + ", " + error.getMessage());
            // A failed check ends the chain; no post request is sent.
            if (_listener!=null) _listener.onFailure(error.getMessage());
        }
    };

    /**
     * post a new header
     */
    private void doPostNew() {
        String url, ename;
        RequestParams rp = new RequestParams();

        ename = DB.instance().getString(DB._category, "_ename", _category_id);
        // New threads and replies are posted to the same category URL; the form fields tell them
        // apart.
        url = "http://bbs.wenxuecity.com/"+ename+"/post/?backSubid=&backPage=";

        rp.put("title", _title);
        rp.put("msgbody", _message);
        rp.put("select_subid", ename);
        rp.put("postid", "0"); // always 0, posting new header
        rp.put("copyToBlog", "");
        // Points back to the category listing page.
        rp.put("reurl", "http://bbs.wenxuecity.com/"+ename+"/");
        rp.put("post_add", "1");
        rp.put("subid", ename);
        rp.put("postUsername", Util.instance().getPref("USERNAME",""));

        LogDog.i(TAG, "Submitting new post");
        if (_listener!=null)
            _listener.onStep(PApp.instance().getString(R.string.post_step_sending));
        Util.instance().getAsyncHttpClient().post(url, rp, _postHandler);
    }

    /**
     * post a reply
     * note: uses subid_reply instead of select_subid.
     */
    private void doPostReply() {
        String url, ename;
        RequestParams rp = new RequestParams();

        ename = DB.instance().getString(DB._category, "_ename", _category_id);
        url = "http://bbs.wenxuecity.com/"+ename+"/post/?backSubid=&backPage=";

        rp.put("type","post");
        // subject id, last part of reply url. /3/9.html => 9
        String reurl = DB.instance().getString(DB._reply,"_url",_reply_id);
        // Worked case: for /3/9.html, j is the index of the dot and i is the slash before it, so
        // sid is 9.
        int j=reurl.lastIndexOf(".");
        int i=reurl.lastIndexOf("/",j);
        String sid = reurl.substring(i+1,j);
        // The reply's url is rebuilt as a category-relative path from ename and sid.
        rp.put("reurl", "/"+ename+"/"+sid+".html");

        rp.put("subid_reply", ename);
        rp.put("title", _title);
        rp.put("msgbody", _message);
        rp.put("msgtype", "text");

        // The same sid is sent as the post id.
        rp.put("subjectID", sid); // post id
        rp.put("subid", ename); // same as subid_reply

        LogDog.i(TAG, "Submitting reply");
        if (_listener!=null)
            _listener.onStep(PApp.instance().getString(R.string.post_step_sending));
        Util.instance().getAsyncHttpClient().post(url, rp, _postHandler);
    }

    /**
     * Shared by doPostNew and doPostReply. Any response the library treats as success is reported
     * as success, whatever the body says.
     */
    AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header []headers, byte []responseBody) {
            LogDog.i(TAG, "Finish");
            if (_listener!=null)
                _listener.onSuccess();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            LogDog.e(TAG, "Failure:"+error.getMessage());
            if (_listener!=null)
                _listener.onFailure(error.getMessage());
        }

    };

}
