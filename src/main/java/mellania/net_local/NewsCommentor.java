/*
 * Posts a comment on a stored news article as a chain of asynchronous steps. comment first runs a
 * Login with the saved credentials. _loginListener passes login steps and failures to the caller
 * and, on success, starts doPrepare, which builds the comment page URL from the article's post id
 * and channel name read from the database. _prepareHandler takes the first form's action URL, and
 * doPost sends the text to it. _postHandler hands the reply HTML to NewsReplyRefresher for
 * _header_id and then reports onSuccess. Each step calls onStep first, and any failure ends the
 * chain with onFailure.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.HeaderTable;
import mellania.net.NetProcessListener;

public class NewsCommentor {

    public static final String TAG = "NewsCommentor";
    public static final String PREPARE_URL = "http://www.wenxuecity.com/news/index.php?act=comment&postid=";

    private int _header_id;
    private String _text;
    private NetProcessListener _listener;
    /**
     * Only this listener's onSuccess moves the chain forward; its steps and failures go straight
     * to the caller's listener.
     */
    private NetProcessListener _loginListener = new NetProcessListener() {
        @Override
        public void onSuccess() {
            doPrepare();
        }
        @Override
        public void onStep(String step) {
            if (_listener != null) {
                _listener.onStep(step);
            }
        }
        @Override
        public void onFailure(String reason) {
            if (_listener != null) {
                _listener.onFailure(reason);
            }
        }
    };
    /**
     * Kept as a field because _prepareHandler needs it as the base URI when it resolves the form's
     * action.
     */
    private String _prepare_url;

    public void comment(int header_id, int comment_id, String comment, NetProcessListener listener) {
        _header_id = header_id;
        _text = comment;
        _listener = listener;

        if (_listener != null) {
            _listener.onStep(PApp.instance().getString(R.string.comment_test_login));
        }

        //  we need login first
        Login login = new Login();
        login.testAndLogin(Util.instance().getPref("USERNAME",""),
                Util.instance().getPref("PASSWORD",""),
                _loginListener);
    }

    private void doPrepare() {
        _prepare_url = PREPARE_URL;
        // The header row gives its category_id, and that category row gives the _ename used as the
        // channel.
        int category_id = DB.instance().getInt(DB._header, "category_id", _header_id);
        String english_name = DB.instance().getString(DB._category, "_ename", category_id);
        String url = DB.instance().getString(DB._header, "_url", _header_id);
        String postID = HeaderTable.getPostId(english_name, url);
        // With post id 123 and channel news, the URL ends in "postid=123&channel=news".
        _prepare_url += postID;
        _prepare_url += "&channel=";
        _prepare_url += english_name;

        if (_listener != null) {
            _listener.onStep(PApp.instance().getString(R.string.comment_comment_prepare));
        }
        Util.instance().getAsyncHttpClient().get(_prepare_url, _prepareHandler);
    }

    private AsyncHttpResponseHandler _prepareHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            try {
                String s = new String(responseBody);
                Document document = Jsoup.parse(s, _prepare_url);
                // Only the first form on the page is used. A page with none fails this step and
                // reports the prepare status code.
                Element form = document.select("form").first();

                if (form == null) {
                    throw new Exception("Could not find post form");
                }

                // absUrl resolves the action against _prepare_url, so a relative action still
                // yields a full URL for doPost.
                String url = form.absUrl("action");
                LogDog.i(TAG, "Form url:" + url);
                doPost(url);

            } catch (Exception e) {
                LogDog.e(TAG, e.getMessage());
                if (_listener != null) {
                    _listener.onFailure("Prepare failed with code " + statusCode);
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            LogDog.e(TAG, "Prepare failed: code=" + statusCode);
            if (_listener != null) {
                _listener.onFailure("Prepare failed with code " + statusCode);
            }
        }
    };

    private void doPost(String url) {
        RequestParams params = new RequestParams();
        // The comment text is the only field posted to the form's action.
        params.put("msgbody", _text);

        if (_listener != null) {
            _listener.onStep(PApp.instance().getString(R.string.comment_comment_start));
        }

        Util.instance().getAsyncHttpClient().post(url, params, _postHandler);
    }

    private AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            String html = new String(responseBody);

            // The reply is parsed into reply rows for this header before the listener's onSuccess
            // is called.
            NewsReplyRefresher sync =  new NewsReplyRefresher();
            sync.parse(html, _header_id);

            if (_listener != null) {
                _listener.onSuccess();
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            LogDog.e(TAG, "doPost failed: code=" + statusCode);
            if (_listener != null) {
                _listener.onFailure("Post failed with code " + statusCode);
            }
        }
    };

}
