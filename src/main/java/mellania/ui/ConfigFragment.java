/*
 * A settings screen backed by preferences: onCreateView loads each checkbox and number field from
 * its preference key with a default, and onStop writes them all back. The refresh interval is
 * shown in hours but stored in milliseconds, and Monitor.setInterval is called only when the
 * entered value differs from the stored one. Number fields that fail to parse leave their
 * preference unchanged. The retry-picture checkbox also counts toggles, turning on file logging at
 * the tenth and copying the database out at the twentieth.
 */
package mellania.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Monitor;
import mellania.common.Util;
import mellania.data.DB;

public class ConfigFragment extends Fragment 
		implements CompoundButton.OnCheckedChangeListener {

	private CheckBox _cb_mobile_image;
	private CheckBox _cb_mobile_text;
	private CheckBox _cb_wifi_image;
	private CheckBox _cb_pull_refresh;
	private CheckBox _cb_bbs_refresh_old;
	private CheckBox _cb_sd_card;
	private CheckBox _cb_retry_picture;
	private CheckBox _cb_local_time;
	private CheckBox _cb_mobile_image_on_demand;
	private CheckBox _cb_wifi_image_on_demand;
	private CheckBox _cb_show_voise;
	private CheckBox _cb_tts_continue;
	private CheckBox _cb_swipe_delete;
	private EditText _edit_interval;
	private EditText _edit_keep_days_news;
	private EditText _edit_keep_days_blog;
	private EditText _edit_keep_days_bbs;
	
	public static Fragment newInstance() {
		return new ConfigFragment();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, 
			ViewGroup container, Bundle savedInstanceState) {
		
		((MainActivity)getActivity()).getSupportActionBar().setTitle(R.string.app_name);
		
		View v = inflater.inflate(R.layout.f_config, container, false);
		
        _cb_mobile_text = (CheckBox) v.findViewById(R.id.cb_mobile_text);
        _cb_mobile_text.setChecked(Util.instance().getPref("PREF_MOBILE_TEXT", true));
       
        _cb_mobile_image = (CheckBox) v.findViewById(R.id.cb_mobile_image);
        _cb_mobile_image.setChecked(Util.instance().getPref("PREF_MOBILE_IMAGE", false));
        
        _cb_wifi_image = (CheckBox) v.findViewById(R.id.cb_wifi_image);
        _cb_wifi_image.setChecked(Util.instance().getPref("PREF_WIFI_IMAGE", false));
        
        _cb_mobile_image_on_demand = (CheckBox) v.findViewById(R.id.cb_mobile_image_on_demand);
        _cb_mobile_image_on_demand.setChecked(Util.instance().getPref("PREF_MOBILE_IMAGE_ON_DEMAND", true));
        
        _cb_wifi_image_on_demand = (CheckBox) v.findViewById(R.id.cb_wifi_image_on_demand);
        _cb_wifi_image_on_demand.setChecked(Util.instance().getPref("PREF_WIFI_IMAGE_ON_DEMAND", true));
        
        _cb_swipe_delete = (CheckBox) v.findViewById(R.id.cb_swipe_delete);
        _cb_swipe_delete.setChecked(Util.instance().getPref("PREF_SWIPE_DELETE", true));
        
        _edit_interval = (EditText)v.findViewById(R.id.edit_interval);
        // Milliseconds to whole hours by integer division. The default of one hour shows "1", and
        // a stored 90 minutes would show "1".
        int interval = (int)(Util.instance().getPref("INTERVAL",
        		DateUtils.HOUR_IN_MILLIS) / DateUtils.HOUR_IN_MILLIS);
        _edit_interval.setText(Integer.toString(interval));
        
        _edit_keep_days_news = (EditText)v.findViewById(R.id.edit_keep_days_news);
        // The defaults are 1 day for news, 2 for BBS and 5 for blogs, and must match whatever
        // other code reads these keys.
        _edit_keep_days_news.setText(Integer.toString(Util.instance().getPref("KEEP_DAYS", 1)));
             
        _edit_keep_days_bbs = (EditText)v.findViewById(R.id.edit_keep_days_bbs);
        _edit_keep_days_bbs.setText(Integer.toString(Util.instance().getPref("KEEP_DAYS_BBS", 2)));
        
        _edit_keep_days_blog = (EditText)v.findViewById(R.id.edit_keep_days_blog);
        _edit_keep_days_blog.setText(Integer.toString(Util.instance().getPref("KEEP_DAYS_BLOG", 5)));
        
        _cb_sd_card = (CheckBox) v.findViewById(R.id.cb_sd_card);
        _cb_sd_card.setChecked(Util.instance().getPref("SAVE_TO_SD", true));
       
        _cb_local_time = (CheckBox) v.findViewById(R.id.cb_local_time);
        _cb_local_time.setChecked(Util.instance().getPref("SHOW_LOCAL_TIME", true));
        
        _cb_retry_picture = (CheckBox) v.findViewById(R.id.cb_retry_picture);
        _cb_retry_picture.setChecked(Util.instance().getPref("RETRY_PICTURE", true));
        // The listener is attached after setChecked, so loading the saved value does not count as
        // a toggle. This is the only box that has a listener.
        _cb_retry_picture.setOnCheckedChangeListener(this);
        
        _cb_pull_refresh = (CheckBox) v.findViewById(R.id.cb_pull_refresh);
        _cb_pull_refresh.setChecked(Util.instance().getPref("PREF_PULL_REFRESH", true));
        
        _cb_bbs_refresh_old = (CheckBox) v.findViewById(R.id.cb_bbs_refresh_old);
        _cb_bbs_refresh_old.setChecked(Util.instance().getPref(PApp.PREF_BBS_REFRESH_OLD, true));
        
        _cb_show_voise = (CheckBox) v.findViewById(R.id.cb_show_voise);
        _cb_show_voise.setChecked(Util.instance().getPref("PREF_SHOW_VOISE", true));
        
        _cb_tts_continue = (CheckBox) v.findViewById(R.id.cb_tts_continue);
        _cb_tts_continue.setChecked(Util.instance().getPref("PREF_TTS_CONTINUE", true));
        
        return v;
	}
	
	@Override
	public void onStop() {
		
		// The base onStop runs first, and every preference is written afterwards from the views
		// created in onCreateView.
		super.onStop();
		
		Util.instance().setPref("PREF_MOBILE_IMAGE", _cb_mobile_image.isChecked());
		Util.instance().setPref("PREF_MOBILE_TEXT", _cb_mobile_text.isChecked());
		Util.instance().setPref("PREF_WIFI_IMAGE", _cb_wifi_image.isChecked());
		
		try {
			// Hours to milliseconds, kept as a long.
			long interval = Integer.parseInt(_edit_interval.getText().toString())
					* DateUtils.HOUR_IN_MILLIS;
			// The stored value is compared using a default of 3,600,000 ms, one hour. Entering "3"
			// gives 10,800,000 and triggers setInterval only if that differs. Non-numeric text
			// throws, is caught, and changes nothing.
			if (interval != Util.instance().getPref("INTERVAL", (long)(60 * 60 * 1000))) {
				Monitor.setInterval(PApp.instance(), interval);
			}
		} catch (Exception e) {
		}
		
		try {
			// Empty or non-numeric text leaves KEEP_DAYS as it was, while any number that parses,
			// even zero or negative, is stored as typed.
			int keepDays = Integer.parseInt(_edit_keep_days_news.getText().toString());
			Util.instance().setPref("KEEP_DAYS", keepDays);
		} catch (Exception e) {
		}
		
		try {
			int keepDays = Integer.parseInt(_edit_keep_days_bbs.getText().toString());
			Util.instance().setPref("KEEP_DAYS_BBS", keepDays);
		} catch (Exception e) {
		}
		
		try {
			int keepDays = Integer.parseInt(_edit_keep_days_blog.getText().toString());
			Util.instance().setPref("KEEP_DAYS_BLOG", keepDays);
		} catch (Exception e) {
		}
		
		// Checkbox values have no parse step and are always written, whether or not they changed.
		Util.instance().setPref("SAVE_TO_SD", _cb_sd_card.isChecked());
		Util.instance().setPref("RETRY_PICTURE", _cb_retry_picture.isChecked());
		Util.instance().setPref("SHOW_LOCAL_TIME", _cb_local_time.isChecked());
		
		Util.instance().setPref("PREF_WIFI_IMAGE_ON_DEMAND", 
				_cb_wifi_image_on_demand.isChecked());
		
		Util.instance().setPref("PREF_MOBILE_IMAGE_ON_DEMAND", 
				_cb_mobile_image_on_demand.isChecked());
		
		Util.instance().setPref("PREF_PULL_REFRESH", 
				_cb_pull_refresh.isChecked());
		
		Util.instance().setPref(PApp.PREF_BBS_REFRESH_OLD, 
				_cb_bbs_refresh_old.isChecked());
		
		Util.instance().setPref("PREF_SHOW_VOISE", 
				_cb_show_voise.isChecked());
		
		Util.instance().setPref("PREF_TTS_CONTINUE", 
				_cb_tts_continue.isChecked());
		
		Util.instance().setPref("PREF_SWIPE_DELETE", 
				_cb_swipe_delete.isChecked());
	
	}
	
	// debug mode: toggling the retry checkbox enough times enables file logging, then copies the DB out
	private int _count = 0;
	
	@Override
	public void onCheckedChanged(CompoundButton v, boolean checked) {
		
		// The count lives as long as this fragment instance. Only the exact 10th and 20th toggles
		// act, and later toggles do nothing more.
		_count++;
		
		if (_count == 10) {
			
			LogDog.instance().enableFile(true);
		
		} else if (_count == 20){
		
			// The copy uses the activity as context, and the toast reports the database name that
			// was copied.
			DB.instance().copyOut(getActivity(),
					DB.instance().getDatabaseName());
			
			Util.instance().showToast("DB copy to " +
					DB.instance().getDatabaseName());
		}	
	}

}
