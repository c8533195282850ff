/*
 * Posts a comment on a blog article through a chain of callbacks, reporting progress and the
 * result to an optional NetProcessListener. comment stores the header id, text and listener, then
 * logs in with saved credentials; a successful login fetches the article page, copies the named
 * inputs of its comment form, adds the text and posts it; a successful post fetches the page again
 * and stores its content and comments through BlogHeaderRefresher.parse. A failure at any step
 * goes to the listener's onFailure and ends the chain, and only the final refresh calls onSuccess.
 * The steps share fields, so one instance should handle one comment at a time.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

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
import mellania.net.NetProcessListener;

public class BlogCommentor {
    public static final String TAG = "BlogCommentor";
    public static final String POST_URL = "http://www.wenxuecity.com/blog/index.php?act=commentAdd";
    private int _header_id;
    private String _text;

    /**
     * Bridges the login result into the chain: success moves on to doPrepare, while steps and
     * failures are forwarded to the caller's listener.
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
        public void onFailure(String error) {
            if (_listener != null) {
                _listener.onFailure(error);
            }
        }
    };

    private AsyncHttpResponseHandler _prepareHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            String htmlText = new String(bytes);
            Document doc = Jsoup.parse(htmlText, "http://www.wenxuecity.com");
            // Storing the page here is best-effort: a parse error is only logged, and the post
            // still goes ahead as long as the form is found.
            try {
                BlogHeaderRefresher jsoupheaderparser = new BlogHeaderRefresher();
                jsoupheaderparser.parse(_header_id, doc);
            } catch (Exception ex) {
                LogDog.e(TAG, "Error:" + ex.getMessage());
            }
            Element commentdiv = doc.select("div#addComment").first();
            // The form is looked up only inside div#addComment; a missing div or form ends the
            // chain with a failure.
            Element form = commentdiv == null ? null : commentdiv.select("form").first();
            if (form != null) {
                doPost(form);
            } else if (_listener != null) {
                _listener.onFailure("JSoup error, no form found");
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            LogDog.e(TAG, throwable.getMessage());
            if (_listener != null) {
                _listener.onFailure(throwable.getMessage());
            }
        }
    };

    private AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            // Any successful HTTP response to the post counts; its body is not inspected, and
            // success is reported only after the refresh.
            doRefresh();
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            if (_listener != null) {
                _listener.onFailure(throwable.getMessage());
            }
        }
    };

    private AsyncHttpResponseHandler _refreshHandler = new AsyncHttpResponseHandler() {
        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
            try {
                String htmlText = new String(bytes);
                Document doc = Jsoup.parse(htmlText, "http://www.wenxuecity.com");
                BlogHeaderRefresher jsoupheaderparser = new BlogHeaderRefresher();
                jsoupheaderparser.parse(_header_id, doc);
                if (_listener != null) {
                    _listener.onSuccess();
                }
            } catch (Exception ex) {
                LogDog.e(TAG, "Error: " + ex.getMessage());
                if (_listener != null) {
                    _listener.onFailure(ex.getMessage());
                }
            }
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
            if (_listener != null) {
                _listener.onFailure(throwable.getMessage());
            }
        }
    };
    /**
     * Set in comment and read by every handler above at call time, so it may be null and each use
     * checks for that.
     */
    private NetProcessListener _listener;

    public BlogCommentor() {
    }

    public void comment(int header_id, String text, NetProcessListener listener) {
        _header_id = header_id;
        _text = text;
        _listener = listener;
        if (_listener != null) {
            _listener.onStep(PApp.instance().getString(R.string.comment_test_login));
        }

        Login login = new Login();
        Util util = Util.instance();
        // Credentials are read from preferences on every call, so a change there applies to the
        // next comment.
        String user = util.getPref("USERNAME", "");
        String pass = util.getPref("PASSWORD", "");
        login.testAndLogin(user, pass, _loginListener);
    }

    private void doPrepare() {
        if (_listener != null) {
            _listener.onStep(PApp.instance().getString(R.string.comment_comment_prepare));
        }
        DB db = DB.instance();
        // The article URL is read from the header row for _header_id, so that row must already be
        // stored.
        String url = db.getString(DB._header, "_url", _header_id);
        Util.instance().getAsyncHttpClient().get(url, _prepareHandler);
    }

    private void doPost(Element form) {
        if (_listener != null) {
            _listener.onStep(PApp.instance().getString(R.string.comment_comment_start));
        }
        RequestParams params = new RequestParams();
        Elements inputs = form.select("input");
        // Every input that has a name is sent with its current value, which carries along whatever
        // fields the form holds; postcomments is put afterwards, so the text replaces a form field
        // of that name if there is one.
        for (int i=0;i<inputs.size();++i) {
            Element ele = inputs.get(i);
            if (ele.hasAttr("name")) {
                params.put(ele.attr("name"), ele.attr("value"));
            }
        }
        params.put("postcomments", _text);
        Util.instance().getAsyncHttpClient().post(POST_URL, params, _postHandler);
    }

    private void doRefresh() {
        DB db = DB.instance();
        // Fetches the same article URL again so the stored replies include the new comment.
        String url = db.getString(DB._header, "_url", _header_id);
        Util.instance().getAsyncHttpClient().get(url, _refreshHandler);
    }
}
