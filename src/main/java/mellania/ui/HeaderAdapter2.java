/*
 * Feeds a RecyclerView from a header cursor and inserts an ad slot at every adapter position that
 * is a positive multiple of AD_ROWS, sometimes showing a promo row in that slot instead.
 * getItemCount and onBindViewHolder convert between adapter positions and cursor rows.
 * getItemViewType picks the layout that onCreateViewHolder inflates into a VHHeader. Full binds
 * read the cursor, while rows flagged through onHeaderUpdate, and every rebind that carries a
 * payload, are re-read from the database by bindDB. _boundVH maps header ids to holders so those
 * targeted rebinds can find a position, and setCursor resets both maps whenever the data is
 * replaced.
 */
package mellania.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.HashSet;
import java.util.List;

import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

public class HeaderAdapter2 extends RecyclerView.Adapter<HeaderAdapter2.VHHeader>
{
	private static final String PREF_SIXCOLOR_DENIED  = "PREF_SIXCOLOR_DENIED";
	private static final String PREF_PROGRAM_START    = "PREF_PROGRAM_START";
	/**
	 * Adapter positions 20, 40, 60 and so on are promo slots; position 0 never is.
	 */
	private static final int AD_ROWS  = 20;

	/**
	 * Owned by the adapter: setCursor closes the previous cursor before adopting a new one.
	 */
	private Cursor _cursor = null;	
	/**
	 * Column indexes cached by setCursor so full binds skip name lookups; they are valid only for
	 * the current cursor.
	 */
	private int _index_id;
	private int _index_sticky;
	private int _index_status;
	private int _index_title;
	private int _index_read;
	private int _index_source;
	private int _index_time;
	private int _index_image_pending;
	private int _index_image_good;
	private int _index_image_bad;
		
	private Activity _activity;
	
	/**
	 * True when the denial pref is set or the probed package is installed; in either case every
	 * promo slot shows an ad.
	 */
	private boolean _hasSixColor;
	/**
	 * Counts the getItemViewType calls that qualify for a promo row and drives the 13-step cycle
	 * there.
	 */
	private int _sixcolor_count = 0;
	private int _fontSize;
	private boolean _isDarkTheme;
	
	private AdRequest.Builder _adBuilder = new AdRequest.Builder();
	private AdRequest _adRequest = _adBuilder.build();
	/**
	 * Header id to the holder last bound to it; an entry can go stale once that holder is recycled
	 * for another row, which onHeaderUpdate checks.
	 */
	private LongSparseArray<VHHeader> _boundVH = new LongSparseArray<VHHeader>();
	/**
	 * Ids whose cursor data is out of date; full binds for these ids go through bindDB instead of
	 * the cursor.
	 */
	private HashSet<Long> _updatedHeader = new HashSet<Long>();
	
	HeaderAdapter2(Activity a, Cursor cursor)
	{
		_activity  = a;
		
		if(Util.instance().getPref(PREF_SIXCOLOR_DENIED, false))
			_hasSixColor = true;
		else
		{
			try
			{
				// getPackageInfo throws when the package is absent, and the catch turns that into
				// false.
				_activity.getPackageManager().getPackageInfo("six.color", PackageManager.GET_META_DATA);
				_hasSixColor = true;
			}
			catch (Exception e)
			{
				_hasSixColor = false;
			}			
		}
		
		_fontSize  = Util.instance().getPref("FONT_SIZE", 14);
		_isDarkTheme = Util.instance().isDarkTheme();
		
		setCursor(cursor);
	}
	/**
	 * Rebinds every tracked holder with a payload, which routes to bindDB, where the new _fontSize
	 * is applied to the title.
	 */
	void onFontSizeChange()
	{
		_fontSize = Util.instance().getPref("FONT_SIZE", 14);
		for(int i = _boundVH.size() -1; i >= 0; i--)
		{
			VHHeader vh = _boundVH.valueAt(i);
			if(vh == null) continue;
			notifyItemChanged(vh._boundPosition, vh._headerId);
		}
	}
	/**
	 * Marks the id so that later full binds bypass the stale cursor, then rebinds the holder in
	 * place if one is still showing that id.
	 */
	void onHeaderUpdate(long headerId)
	{
		_updatedHeader.add(headerId);
		VHHeader vh = _boundVH.get(headerId);
		if(vh == null)
			return;
		// The stored holder may have been recycled to a different header since it was registered.
		if(vh._headerId != headerId)
			return;
		notifyItemChanged(vh._boundPosition, headerId);	
	}
	
	/**
	 * Adopts a new data snapshot; a null argument leaves _cursor null. Both maps are cleared
	 * because old positions and update flags no longer match the new data.
	 */
	void setCursor(Cursor cursor)
	{
		if(_cursor != null)
		{
			_cursor.close();
			_cursor = null;
		}
		
		if(cursor != null)
		{
			_cursor = cursor;
		
			_index_id       = _cursor.getColumnIndex("_id");
			_index_sticky   = _cursor.getColumnIndex("_sticky");
			_index_status   = _cursor.getColumnIndex("_status");
			_index_title    = _cursor.getColumnIndex("_title");
			_index_read     = _cursor.getColumnIndex("_read");
			_index_source   = _cursor.getColumnIndex("_source");
			_index_time     = _cursor.getColumnIndex("_time");
			
			_index_image_pending = _cursor.getColumnIndex("_imagepending");
			_index_image_good    = _cursor.getColumnIndex("_imagegood");
			_index_image_bad     = _cursor.getColumnIndex("_imagebad");
		}
		
		_boundVH.clear();
		_updatedHeader.clear();
	}
	/**
	 * Before any start time is stored, the first promo slot reached stores the current time and
	 * shows an ad. Once more than a day has passed, each qualifying call increments
	 * _sixcolor_count, and the promo layout is returned when the count is 5, 18, 31 and so on
	 * (count % 13 == 5). All other slots are ads.
	 */
	@Override
    public int getItemViewType(int position)
	{
		if(position > 0 && (position % AD_ROWS == 0))
		{
			if(!_hasSixColor)
			{
				long programStartTime = Util.instance().getPref(PREF_PROGRAM_START, 0L);
				if(programStartTime == 0)
					Util.instance().setPref(PREF_PROGRAM_START, System.currentTimeMillis());
				else
				{
					long elapse = System.currentTimeMillis() - programStartTime;
					// one day in milliseconds
					if(elapse > 86400000L)
					{
						_sixcolor_count++;
						if(_sixcolor_count % 13 == 5)
							return R.layout.s_sixcolor;
					}
				}
			}
		 
			return R.layout.s_adview;
		}
		else
		{
			return R.layout.r_header;
		}
	}	
	@NonNull 
    @Override
    public VHHeader onCreateViewHolder(@NonNull ViewGroup parent, int layout)
    {
		// Header rows open their article on click and promo rows open a browser view; ad rows get
		// no listener.
		View v = _activity.getLayoutInflater().inflate(layout, parent, false);
		if (layout == R.layout.r_header)
			v.setOnClickListener(_rowClicker);
		else if (layout == R.layout.s_sixcolor)
			v.setOnClickListener(_sixColorClicker); 
        return new VHHeader(layout, v);
    }
	/**
	 * Re-reads one header by id with a fresh query instead of the adapter cursor, so changed rows
	 * show current values. If the row no longer exists, the holder keeps its old contents. The
	 * query cursor is closed here.
	 */
	private void bindDB(VHHeader vh)
	{
		Cursor c = DB.instance().query(DB._header, "_id=" + vh._headerId);
		if (c.moveToNext()) 
		{
			int sticky = c.getInt(c.getColumnIndex("_sticky"));
			if(sticky == 0)
				vh._iv_sticky.setImageDrawable(null);
			else  
				vh._iv_sticky.setImageResource(R.drawable.ding);
			
			final int status = c.getInt(c.getColumnIndex("_status"));
			
			if(status == 5)
				vh._iv_bookmark.setImageResource(R.drawable.bookmark);
			else
				vh._iv_bookmark.setImageDrawable(null);
			
			vh._tv_title.setTextSize(_fontSize);
			vh._tv_title.setText(c.getString(c.getColumnIndex("_title")));
			
			int readCount = c.getInt(c.getColumnIndex("_read"));
			int colorType =  (readCount > 0)?
				(_isDarkTheme)? R.color.dk_read:R.color.lt_read :
				(_isDarkTheme)? R.color.dk_unread:R.color.lt_unread;
			
			vh._tv_title.setTextColor(_activity.getResources().getColor(colorType));
			
			vh._tv_user.setText(c.getString(c.getColumnIndex("_source")));
			
			long time = c.getLong(c.getColumnIndex("_time"));
			vh._tv_time.setText(Util.instance().getTimeString(time));

			vh._tv_image_pending.setText(String.valueOf(c.getInt(c.getColumnIndex("_imagepending"))));
			vh._tv_image_good.setText(String.valueOf(c.getInt(c.getColumnIndex("_imagegood"))));
			vh._tv_image_bad.setText(String.valueOf(c.getInt(c.getColumnIndex("_imagebad"))));
			
			// Status 4 or 6 gets the error background, status 1 gets the themed waiting
			// background, and any other status gets the ready background.
			int backColorType = 
				(status == 4 || status == 6)? R.color.back_error :
				(status == 1)? 
					(_isDarkTheme)? R.color.dk_back_waiting : R.color.lt_back_waiting :
					R.color.back_ready;
			vh.itemView.setBackgroundColor(_activity.getResources().getColor(backColorType));
		}
		c.close();
	}
	/**
	 * A non-empty payload comes from onFontSizeChange or onHeaderUpdate and means only the data
	 * needs refreshing, which is done from the database; an empty list falls back to the full
	 * bind.
	 */
	@Override
	public void onBindViewHolder(@NonNull VHHeader vh, int position, @NonNull List<Object> payloads)
	{
		if(payloads.size() == 0)
			onBindViewHolder(vh, position);
		else
			bindDB(vh);
	}
	@Override
    public void onBindViewHolder(@NonNull VHHeader vh, int position)
    {
		// Stored for onFontSizeChange and onHeaderUpdate, which notify by position.
		vh._boundPosition = position;
		
		if (vh._layout == R.layout.s_adview)
		{
			vh._adView.loadAd(_adRequest);
			// A new request is built after each load, so no AdRequest is handed to two ad views.
			_adRequest = _adBuilder.build();			
			return;
		}
		else if (vh._layout == R.layout.s_sixcolor)
			return;
		
		// skip the ad rows to get the cursor position
		position = position - position / AD_ROWS;
		// For example, adapter position 41 maps to cursor row 41 - 2 = 39, because slots 20 and 40
		// are ads.
		_cursor.moveToPosition(position);
		
		vh._headerId = _cursor.getLong(_index_id);
		// Registered before the update check, so targeted rebinds can find this holder whichever
		// path binds it.
		_boundVH.put(vh._headerId, vh);
		
		if(_updatedHeader.contains(vh._headerId))
		{
			bindDB(vh);
			return;
		}
		
		int sticky      = _cursor.getInt(_index_sticky);
		if(sticky == 0)
			vh._iv_sticky.setImageDrawable(null);
		else  
			vh._iv_sticky.setImageResource(R.drawable.ding);
		
		final int status = _cursor.getInt(_index_status);
		
		if(status == 5)
			vh._iv_bookmark.setImageResource(R.drawable.bookmark);
		else
			vh._iv_bookmark.setImageDrawable(null);
				
		vh._tv_title.setTextSize(_fontSize);
		vh._tv_title.setText(_cursor.getString(_index_title));
		
		int readCount = _cursor.getInt(_index_read);
		int colorType =  (readCount > 0)?
			(_isDarkTheme)? R.color.dk_read:R.color.lt_read :
			(_isDarkTheme)? R.color.dk_unread:R.color.lt_unread;
		
		vh._tv_title.setTextColor(_activity.getResources().getColor(colorType));
		
		vh._tv_user.setText(_cursor.getString(_index_source));
		
		long time = _cursor.getLong(_index_time);
		vh._tv_time.setText(Util.instance().getTimeString(time));

		vh._tv_image_pending.setText(String.valueOf(_cursor.getInt(_index_image_pending)));
		vh._tv_image_good.setText(String.valueOf(_cursor.getInt(_index_image_good)));
		vh._tv_image_bad.setText(String.valueOf(_cursor.getInt(_index_image_bad)));
		
		int backColorType = 
				(status == 4 || status == 6)? R.color.back_error :
				(status == 1)? 
					(_isDarkTheme)? R.color.dk_back_waiting : R.color.lt_back_waiting :
					R.color.back_ready;
		vh.itemView.setBackgroundColor(_activity.getResources().getColor(backColorType));
    }
	
    @Override
    public int getItemCount()
	{
		// Adds one slot per full group of twenty rows. For example, 45 cursor rows give 45 + 2 =
		// 47 items, with ads at 20 and 40, and 40 rows give 42 items, with the last slot (41)
		// mapping back to row 39.
		int count = _cursor.getCount();
		count += count/AD_ROWS;
        return count;
    }
	private View.OnClickListener _rowClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The holder was attached as the view's tag in the VHHeader constructor.
			VHHeader vh = (VHHeader)v.getTag();			
			((MainActivity)_activity).addFragment(ArticleFragment.newInstance((int)vh._headerId));
		}
	};
	private View.OnClickListener _sixColorClicker = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Hands the promo link to whichever activity handles ACTION_VIEW.
			Intent intent =  new Intent(Intent.ACTION_VIEW,  
					Uri.parse("https://www.promo-site.example/index.html"));
            ContextCompat.startActivity(_activity, intent, null);				
		}
	};
	/**
	 * Holds the views of one row. Which fields are set depends on the layout, and the others stay
	 * null; _layout lets the adapter and the swipe callback tell row kinds apart.
	 */
	static class VHHeader extends RecyclerView.ViewHolder
	{
		int _boundPosition;
		long _headerId;
		int _layout;
		
		ImageView _iv_sticky;
		ImageView _iv_bookmark;
		
		TextView _tv_title;
		TextView _tv_user;
		TextView _tv_time;
		
		TextView _tv_image_pending;
		TextView _tv_image_good;
		TextView _tv_image_bad;
		
		AdView   _adView; 

		VHHeader(int layout, @NonNull View itemView)
		{
			super(itemView);
			_layout = layout;
			if(_layout == R.layout.r_header)
			{
				_iv_sticky     = (ImageView)itemView.findViewById(R.id.iv_sticky);
				_iv_bookmark   = (ImageView)itemView.findViewById(R.id.iv_bookmark);

				_tv_title      = (TextView)itemView.findViewById(R.id.tv_title);
				_tv_user       = (TextView)itemView.findViewById(R.id.tv_user);
				_tv_time       = (TextView)itemView.findViewById(R.id.tv_time);
				
				_tv_image_pending  =  (TextView)itemView.findViewById(R.id.tv_image_pending);
				_tv_image_good     =  (TextView)itemView.findViewById(R.id.tv_image_good);
				_tv_image_bad      =  (TextView)itemView.findViewById(R.id.tv_image_bad);
			}
			else if(_layout == R.layout.s_adview)
			{
				_adView  = (AdView) itemView.findViewById(R.id.adview2);
			}
			
			// Lets the click listeners recover the holder from the clicked view.
			itemView.setTag(this);
		}
	};	
}
