/*
 * Shows a login form from a bundled HTML page in a WebView, fills it with the saved credentials
 * once the page loads, and takes the submitted values back through a JavaScript bridge named
 * "control". onLogin validates and saves the input, then runs Login.testAndLogin on the UI thread.
 * Success dismisses the dialog and calls the caller's onSuccess; failure calls onFailure and
 * allows another try. _running prevents overlapping attempts.
 */
package mellania.ui_local;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;
import mellania.net.NetProcessListener;
import mellania.net_local.Login;
import mellania.ui.MainActivity;

public class LoginDialog extends Dialog {
	public static final String TAG = "LoginDialog";
	private WebView _webView;
	/**
	 * Counts taps on the warning text. Only the tenth tap clears cookies and empties the form, and
	 * the count is never reset, so this happens once per dialog.
	 */
	private int _clearCount = 0;
	private View.OnClickListener _clearClicker = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			_clearCount ++;
			if (_clearCount == 10) {
				Util.instance().clearCookies();
				Util.instance().showToast("Cleared");
				_webView.loadUrl("javascript:setValues('', '')");
			}
		}
	};
	private NetProcessListener _externalListener;
	private ProgressDialog _progress;
	/**
	 * Set when an attempt starts and cleared when validation or login fails; it stays set after
	 * success because the dialog is then dismissed.
	 */
	private boolean _running = false;
	private Handler _handler = new Handler();
	/**
	 * Posted through _handler so that the dismissal and the caller's onSuccess run as a separate
	 * message after the login callback returns.
	 */
	private Runnable _finisher = new Runnable() {
		@Override
		public void run() {
			dismiss();
			if (_externalListener != null) {
				_externalListener.onSuccess();
			}
		}
	};
	
	public LoginDialog(Context context, NetProcessListener listener) {
		super(context);
		_externalListener = listener;
		this.setContentView(R.layout.d_login);
		this.setTitle(R.string.app_name);
		
		_webView = (WebView) this.findViewById(R.id.webview);
		_webView.getSettings().setJavaScriptEnabled(true);
		_webView.addJavascriptInterface(new JsInteration(), "control");
		_webView.setWebChromeClient(new WebChromeClient() {});
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The page's setValues function only exists once the page has loaded, so the form
				// is filled here.
				setValues();				
			}
		});
		_webView.loadUrl("file:///android_asset/login.html");
		this.findViewById(R.id.tv_warning).setOnClickListener(_clearClicker);
	}
	
	private void setValues() {
		String un = jsEscape(Util.instance().getPref("USERNAME", ""));
		String pw = jsEscape(Util.instance().getPref("PASSWORD", ""));
		String url = "javascript:setValues('" + un + "', '" + pw + "')";
		_webView.loadUrl(url);
	}

	// Escapes a value for use inside a single-quoted JavaScript string literal
	private static String jsEscape(String value) {
		// Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
		// again: a'b\ becomes a\'b\\, whereas the reverse order would give a\\'b\\ and end the
		// literal early.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	private class JsInteration {
		@JavascriptInterface
		public void onLogin(String username, String password, String value) {
			if (_running) {
				return;
			}
			_running = true;
			if (username.isEmpty()) {
				Util.instance().showToast(R.string.e_uname);
				_running = false;
				return;
			}
			// Emptiness is checked on value rather than password, and an empty value shows the
			// password error.
			if (value.isEmpty()) {
				Util.instance().showToast(R.string.e_passwd);
				_running = false;
				return;
			}
			// Credentials are saved before the login runs, so they stay saved even if it fails.
			Util.instance().setPref("USERNAME", username);
			Util.instance().setPref("PASSWORD", password);
			// Inserts run from the highest index down, so each index refers to a position in the
			// unmodified value. value needs at least 32 characters, or the first insert throws
			// StringIndexOutOfBoundsException.
			StringBuilder sb = new StringBuilder(value);
			sb.insert(32, 'G');
			sb.insert(28, 't');
			sb.insert(24, 'f');
			sb.insert(20, 'g');
			sb.insert(16, 'X');
			sb.insert(12, '1');
			sb.insert(8, '4');
			sb.insert(4, 'x');
			// This method runs on the WebView's bridge thread; the dialogs and the login callbacks
			// belong on the UI thread.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog uses MainActivity._instance as its context, not this
					// dialog's context.
					_progress = ProgressDialog.show(MainActivity._instance, PApp.instance().getString(R.string.app_name), PApp.instance().getString(R.string.comment_test_login));
					LogDog.i(TAG, "Login 1");
					new Login().testAndLogin(username, sb.toString(), new NetProcessListener() {
						@Override
						public void onSuccess() {
							_progress.dismiss();
							_progress = null;
							LogDog.i(TAG, "Login 2");
							_handler.post(_finisher);
						}
						@Override
						public void onStep(String info) {
							_progress.setMessage(info);
						}
						@Override
						public void onFailure(String reason) {
							_progress.dismiss();
							_progress = null;
							LogDog.i(TAG, "Login 3");
							_running = false;
							if (_externalListener != null) {
								_externalListener.onFailure(reason);
							}
						}
					});
				}
			});
		}
	}
}
