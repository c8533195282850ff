/*
 * Shows a dialog built from a layout chosen by the caller, which must hold a btn_ok view. Pressing
 * that button dismisses the dialog first and then calls the OkListener, if one was given.
 */
package mellania.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import mellania.app.R;

public class AdvertiseDialog extends Dialog implements View.OnClickListener {

    private OkListener _listener ;

    public interface OkListener {

        void okClicked() ;
    }

    public AdvertiseDialog(Context context, int resid, OkListener listener) {
        super(context);
        setContentView(resid) ;

        _listener = listener ;

        setTitle(R.string.app_name) ;
        findViewById(R.id.btn_ok).setOnClickListener(this) ;
    }

    @Override
    public void onClick(View v) {

        dismiss() ;
        if (_listener != null) {

            _listener.okClicked() ;
        }
    }
}
