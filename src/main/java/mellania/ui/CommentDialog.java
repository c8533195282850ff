/*
 * A dialog for writing a comment on a header, either a new post (aid 0) or a reply to article aid,
 * which prefills a quoted excerpt. Posting checks that the text is non-empty, optionally shows the
 * loaded interstitial ad and optionally appends a "sent from" signature. It then shows a progress
 * dialog and picks NewsCommentor for category type 1 or BlogCommentor for type 3. _postListener
 * updates the progress message, and on success it closes both dialogs and requeries the article
 * fragment.
 */
package mellania.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.NetProcessListener;
import mellania.net_local.BlogCommentor;
import mellania.net_local.NewsCommentor;

public class CommentDialog extends Dialog implements View.OnClickListener {

	public static final String	TAG = "ReplyNewsDialog";
	
	private MainActivity 	_activity;
	private ArticleFragment _articleFragment;
	/**
	 * Stays 0 for a new post. For a reply it comes from the article's reply_id, and only
	 * NewsCommentor receives it.
	 */
	private int				_reply_id = 0;
	private int				_header_id;
	
	public CommentDialog(MainActivity activity, ArticleFragment articleFragment, int hid, int aid) {
		super(activity);
		_activity = activity;
		_articleFragment = articleFragment;
		_header_id = hid;
		
		this.setContentView(R.layout.d_reply_news);
		this.setTitle(aid == 0 ? 
				R.string.comment_post :
				R.string.comment_reply);
		
		if (aid > 0) {
		
			_reply_id = DB.instance().getInt(DB._article, "reply_id", aid);
			String floor = DB.instance().getString(DB._reply, "_floor", _reply_id);
			
			// With no floor, or a floor equal to "zzzzz", no quote is inserted and the text box
			// starts empty.
			if (floor != null && !floor.equals("zzzzz")) {
				
				int category_id = DB.instance().getInt(DB._header, "category_id", hid);
				DB.instance().getInt(DB._category, "_type", category_id);
				String user = DB.instance().getString(DB._reply, "_user", _reply_id);
				
				String body = DB.instance().getString(DB._article, "_text", aid);
				// A 150-character body becomes its first 100 characters plus "...", 103 in all.
				// The trailing newline makes the closing dashes start on their own line.
				if (body.length() > 100) {
					body = body.substring(0, 100) + "...";
				}
				if (!body.endsWith("\n")) {
					body += "\n";
				}
				
				String quote =
						PApp.instance().getString(R.string.comment_reply) + " " + 
		        		user + 
		        		 " -----------\n" +
		        		body +
		        		 "-----------------\n";
				((EditText)this.findViewById(R.id.edit_text)).setText(quote);
			}
		}
		
		((EditText)this.findViewById(R.id.edit_owner)).setText(
				Util.instance().getPref("PREF_SEND_FROM_OWNER", 
						PApp.instance().getString(R.string.comment_send_from_owner)));
		
		// Both buttons route to onClick, which tells them apart by view id.
		this.findViewById(R.id.btn_post).setOnClickListener(this);
		this.findViewById(R.id.btn_cancel).setOnClickListener(this);
		
		_cb_show_ad = (CheckBox)findViewById(R.id.cb_show_ad);
		// The ad box is offered only when an interstitial is already loaded. Otherwise a load
		// starts (there is no ad when ads were removed) and the box stays disabled for this dialog.
		if (_activity._interstitialAd != null && _activity._interstitialAd.isLoaded()) {
			_cb_show_ad.setChecked(true);
		} else {
			_cb_show_ad.setEnabled(false);
			if (_activity._interstitialAd != null) _activity._interstitialAd.loadAd(_activity._adRequest);
		}		
	}

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		
		if (id == R.id.btn_cancel) {
			this.dismiss();
		} else if (id == R.id.btn_post) {
			post();
		}
	}
	
	private ProgressDialog _progress;
	
	private void post() {
		
		String text = ((EditText)this.findViewById(R.id.edit_text)).getText().toString();
		
		if (text.isEmpty()) {
			Util.instance().showToast(R.string.e_msgbody);
			return;
		}
		
		// _showingAd makes onStep also toast each progress message while the interstitial is
		// shown.
		if (_cb_show_ad.isChecked()) {
			_showingAd = true;
			_activity._interstitialAd.show();
		}
		
		
		// The result is text + "\n(" + send_from_1 + owner + send_from_2 + ")". A non-empty owner
		// is saved as the new default, and an empty one falls back to the built-in string without
		// being saved.
		if (((CheckBox)this.findViewById(
				R.id.cb_attach)).isChecked()) {
			
			text += "\n(";
			
			text += PApp.instance().getString(
					R.string.comment_send_from_1);
			
			String sendFromOwner = ((EditText)this.findViewById(R.id.edit_owner)).
					getText().toString();
			
			if (sendFromOwner.isEmpty()) {
				sendFromOwner = PApp.instance().getString(
						R.string.comment_send_from_owner);
			} else {
				Util.instance().setPref("PREF_SEND_FROM_OWNER", sendFromOwner);
			}
			
			text += sendFromOwner;
					
			text += PApp.instance().getString(
					R.string.comment_send_from_2);
			
			text += ")";
		}
		
		
		_progress = ProgressDialog.show(_activity,
				PApp.instance().getString(R.string.app_name),
				PApp.instance().getString(R.string.comment_login));
		
		// The category type is reached through the header's category_id. Type 1 sends the reply id
		// along, and type 3 posts to the blog without one.
		int category_id = DB.instance().getInt(DB._header, "category_id", _header_id);
		int ctype = DB.instance().getInt(DB._category, "_type", category_id);
		
		
		
		if (ctype == 1) {
			(new NewsCommentor()).comment(_header_id, _reply_id, text, _postListener);
		} else if (ctype == 3) {
			(new BlogCommentor()).comment(_header_id, text, _postListener);
		}
	}
	
	/**
	 * Callbacks for the commentor started in post(). Each outcome dismisses and clears _progress,
	 * and only success closes this dialog and reloads the article without its own dialog.
	 */
	private NetProcessListener _postListener = new NetProcessListener() {
		@Override
		public void onSuccess() {
			_progress.dismiss();
			_progress = null;
			dismiss();
			
			Util.instance().showToast(R.string.comment_comment_done);
			_articleFragment.requery(false);
		}

		@Override
		public void onStep(String message) {
			if (_showingAd) {
				Util.instance().showToast(message);
			}
			_progress.setMessage(message);
		}

		@Override
		public void onFailure(String message) {
			Util.instance().showToast(message);
			_progress.dismiss();
			_progress = null;
		}
	};
	
	private boolean _showingAd = false;
	private CheckBox _cb_show_ad;
}
