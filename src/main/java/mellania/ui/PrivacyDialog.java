/*
 * Shows a dialog titled with the app name and the d_privacy layout; its OK button, the only
 * listener set, just dismisses it.
 */
package mellania.ui;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.Button;

import mellania.app.R;

public class PrivacyDialog extends Dialog implements View.OnClickListener {

    public PrivacyDialog(@NonNull Context context) {
        super(context);
        setTitle(R.string.app_name);
        setContentView(R.layout.d_privacy);

        Button btn = findViewById(R.id.btn_ok);
        btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        this.dismiss();
    }
}
