/*
 * Asks the user how to handle ad removal through three radio choices and saves the answer as
 * preferences when OK is pressed. The later choice also records the current time under
 * PREF_ADREMOVE_LAST_REMIND. The paid choice first checks that the email contains '@' and that the
 * amount parses as an int. On a bad value it shows a toast and keeps the dialog open without
 * saving anything. If no radio button is checked, OK just dismisses the dialog.
 */
package mellania.ui;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import mellania.app.R;
import mellania.common.Util;

class AdRemoveDialog extends Dialog {

    private RadioButton _rbNoChange ;
    private RadioButton _rbLater ;
    private RadioButton _rbPaid ;
    private EditText _email ;
    private EditText _amount ;

    static final String PREF_ADREMOVE_CHOICE = "PREF_ADREMOVE_CHOICE1" ;
    static final String PREF_ADREMOVE_LAST_REMIND = "PREF_ADREMOVE_LAST_REMIND" ;
    static final String PREF_PAID_EMAIL = "PREF_PAID_EMAIL" ;
    static final String PREF_PAID_AMOUNT = "PREF_PAID_AMOUNT" ;
    /**
     * These values are stored under PREF_ADREMOVE_CHOICE.
     */
    static final int CHOICE_NOCHANGE = 1 ;
    static final int CHOICE_LATER = 2 ;
    static final int CHOICE_PAID = 3 ;

    private View.OnClickListener _okClicker = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (_rbNoChange.isChecked()) {

                Util.instance().setPref(PREF_ADREMOVE_CHOICE, CHOICE_NOCHANGE) ;
            }
            else if (_rbLater.isChecked()) {

                Util.instance().setPref(PREF_ADREMOVE_CHOICE, CHOICE_LATER) ;
                Util.instance().setPref(PREF_ADREMOVE_LAST_REMIND, System.currentTimeMillis()) ;
            }
            else if (_rbPaid.isChecked()) {

                String email = _email.getText().toString() ;
                if (email.isEmpty() || ! email.contains("@")) {
                    Util.instance().showToast(R.string.adremove_e_email) ;
                    return ;
                }

                String amount = _amount.getText().toString() ;
                try {
                    // The amount is parsed only to validate it and is stored as the typed string.
                    // Empty text, '12.5' or a value beyond int range all throw here and reach the
                    // toast.
                    Integer.parseInt(amount) ;
                }
                catch(Exception e) {
                    Util.instance().showToast(R.string.adremove_e_amount) ;
                    return ;
                }

                Util.instance().setPref(PREF_ADREMOVE_CHOICE, CHOICE_PAID) ;
                Util.instance().setPref(PREF_PAID_EMAIL, email) ;
                Util.instance().setPref(PREF_PAID_AMOUNT, amount) ;
            }

            dismiss() ;
        }
    } ;

    AdRemoveDialog(@NonNull Context context) {
        super(context);

        setTitle(R.string.app_name) ;

        // The layout must be set before findViewById, which would otherwise find none of these
        // views.
        setContentView(R.layout.d_ad_remove) ;

        _rbNoChange = (RadioButton) findViewById(R.id.rb_adremove_1) ;
        _rbLater = (RadioButton) findViewById(R.id.rb_adremove_2) ;
        _rbPaid = (RadioButton) findViewById(R.id.rb_adremove_3) ;
        _email = (EditText) findViewById(R.id.et_3_email) ;
        _amount = (EditText) findViewById(R.id.et_3_amount) ;

        findViewById(R.id.btn_ok).setOnClickListener(_okClicker) ;
    }
}
