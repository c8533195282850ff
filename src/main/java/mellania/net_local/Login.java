/*
 * Signs a user in over HTTP and reports progress and the result through a NetProcessListener.
 * testAndLogin first fetches the passport front page. If that page contains the
 * login_check_failure string, doLogin posts the username, password and autologin flag; any other
 * page counts as already logged in. The post only succeeds when its reply contains both the
 * welcome string and the username. Each path ends in returnSuccess, which saves the username to
 * preferences, or in returnFail.
 */
package mellania.net_local;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.net.NetProcessListener;

public class Login {

    public static final String TAG = "Login";

    private final static String URL_LOGIN_TESTER = "http://passport.wenxuecity.com/";
    private final static String LOGIN_URL = "http://passport.wenxuecity.com/members/passport.php?act=topbar_post&iframe=1";
    private final static String NAME_REDIRECT = "redirect";
    private final static String VALUE_REDIRECT = "http://passport.wenxuecity.com/members/script/members.php?iframe=true";
    private final static String NAME_USERNAME = "username";
    private final static String NAME_PASSWORD = "password";
    private final static String NAME_AUTOLOGIN = "autologin";

    /**
     * These hold the credentials and listener between the asynchronous steps. A second
     * testAndLogin call on the same instance before the first finishes replaces them for both.
     */
    private String _uname;
    private String _pass;
    private NetProcessListener _listener;

    public void testAndLogin(String uname, String pass, NetProcessListener listener) {
        _listener = listener;
        _uname = uname;
        _pass = pass;
        LogDog.i(TAG, "Check login status "+URL_LOGIN_TESTER);
        if (_listener != null) {
            // The caller is told the check has started before any network work begins.
            _listener.onStep(PApp.instance().getString(R.string.login_do));
        }

        Util.instance().getAsyncHttpClient().get(URL_LOGIN_TESTER, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String content = new String(responseBody,"UTF-8");
                    // The failure text means the current session is not logged in, so a real login
                    // post is needed.
                    if (content.contains(PApp.instance().getString(R.string.login_check_failure))) {
                        doLogin();
                    } else {
                        returnSuccess();
                    }
                } catch (Exception e) {
                    // A decoding error is handled the same way as a network failure.
                    LogDog.i(TAG, "Error:"+e.getMessage());
                    returnFail();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogDog.e(TAG, "Failed because "+error.getMessage());
                returnFail();
            }
        });
    }

    private void returnSuccess() {
        LogDog.i(TAG, "Login successfully");
        // The username is saved under the key USERNAME only on success. NewsCommentor and
        // MyBlogVerifier read that key back.
        Util.instance().setPref("USERNAME", _uname);
        if (_listener != null) {
            _listener.onSuccess();
        }
    }

    private void returnFail() {
        LogDog.i(TAG, "Login failed");
        if (_listener != null) {
            // The caller always gets the same localized message; the underlying cause appears only
            // in the log.
            _listener.onFailure(PApp.instance().getString(R.string.e_login));
        }
    }

    private void doLogin() {
        LogDog.i(TAG, "Login to "+LOGIN_URL);
        RequestParams params = new RequestParams();
        params.put(NAME_REDIRECT, VALUE_REDIRECT);
        params.put(NAME_USERNAME, _uname);
        params.put(NAME_PASSWORD, _pass);
        // autologin is set to 1 on every login post.
        params.put(NAME_AUTOLOGIN, "1");

        Util.instance().getAsyncHttpClient().post(LOGIN_URL,params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String html = new String(responseBody,"UTF-8");
                    // Both checks must pass. Matching the welcome text alone would accept a reply
                    // that does not name this user.
                    if (html.contains(PApp.instance().getString(R.string.comment_welcome))
                            && html.contains(_uname)) {
                        returnSuccess();
                    } else {
                        LogDog.e(TAG,"Couldn't find welcome message in html:"+html);
                        returnFail();
                    }
                } catch (Exception e) {
                    LogDog.e(TAG, "Error:"+e.getMessage());
                    returnFail();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                LogDog.e(TAG,"Failure:"+error.getMessage());
                returnFail();
            }
        });
    }

}
