/*
 * Shows a login form, prefilling the username and password from saved preferences and locking the
 * username field when one was saved. On the login button it checks that both fields are filled,
 * then saves or clears the password depending on the checkbox. It then opens a progress dialog and
 * runs Login.testAndLogin. Step messages update the progress text, and the final success or
 * failure closes it and is passed on to the caller's listener.
 */
package mellania.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.net.NetProcessListener;
import mellania.net_local.Login;

/**
 * 登录输入对话框
 */
public class LoginDialog extends Dialog implements View.OnClickListener {
    public final static String TAG = "LoginDialog";


    /**
     * Caller's listener, told only of the final outcome and not of intermediate steps; it may be
     * null, which every use checks.
     */
    private NetProcessListener  _externalListener;
    /**
     * Non-null only from the login click until the success or failure callback clears it.
     */
    private ProgressDialog      _progress;

    public LoginDialog(Context context, NetProcessListener netlistener) {
        super(context);
        _externalListener = netlistener;
        setContentView(R.layout.d_login);
        setTitle(R.string.app_name);
        // 取得上次输入的用户名,如不为空该控件设成no-editable
        String username = Util.instance().getPref("USERNAME","");
        // An empty stored name, including the "" default when nothing was saved, leaves the field
        // editable for the first entry.
        if(!username.isEmpty()) {
            EditText edt_uname = (EditText)findViewById(R.id.edit_uname);
            edt_uname.setText(username);
            edt_uname.setInputType(InputType.TYPE_NULL);//enable=false
        }
        // 取得上次输入的密码
        EditText edt_passwd = (EditText)findViewById(R.id.edit_passwd);
        edt_passwd.setText(Util.instance().getPref("PASSWORD", ""));

        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    public void onClick(View v){
        if(v.getId() == R.id.btn_cancel) {
            dismiss();
        } else {
            String username = ((EditText)findViewById(R.id.edit_uname)).getText().toString();
            String passwd   = ((EditText)findViewById(R.id.edit_passwd)).getText().toString();
            // Username is checked before password, so with both empty only the username toast
            // appears.
            if(username.isEmpty()) {
                Util.instance().showToast(R.string.e_uname);
            } else if(passwd.isEmpty()) {
                Util.instance().showToast(R.string.e_passwd);
            } else {
                // 勾选记住密码时保存密码,否则清除已保存的密码
                if (((CheckBox)findViewById(R.id.cb_passwd_remember)).isChecked()) {
                    Util.instance().setPref("PASSWORD", passwd);
                } else {
                    Util.instance().setPref("PASSWORD", "");
                }
                // Attached to MainActivity._instance rather than this dialog's context, so that
                // activity must exist when login starts.
                _progress = ProgressDialog.show(MainActivity._instance,
                        PApp.instance().getString(R.string.app_name),
                        PApp.instance().getString(R.string.comment_test_login));
                // 开启LOGIN进程
                Login login = new Login();
                login.testAndLogin(username,passwd, new NetProcessListener() {
                    @Override
                    public void onSuccess() {
                        _progress.dismiss();
                        _progress = null;
                        // 退出对话框画面
                        LoginDialog.this.dismiss();
                        // 通知调用者
                        if (_externalListener != null) {
                            _externalListener.onSuccess();
                        }
                    }
                    @Override
                    public void onStep(String comment) {
                        _progress.setMessage(comment);
                    }
                    @Override
                    public void onFailure(String reason) {
                        // Unlike success, failure leaves the login dialog open so the user can
                        // correct the input and retry.
                        _progress.dismiss();
                        _progress = null;
                        // 通知调用者
                        if (_externalListener != null) {
                            _externalListener.onFailure(reason);
                        }
                    }
                });
            }
        }
    }
}
