/*
 * Turns one header into a flat list of rows: for each reply, a title row followed by one text,
 * image or link row per article in _sequence order. onCreateView resolves the header's category
 * and type and marks the header read, and onStart builds the rows and attaches the adapter. Later
 * rebuilds are posted through _handler after an on-demand image download or a refresh reported
 * through _refreshListener, and they only notify the adapter. Taps open links or saved images,
 * long presses reply or quote, and the options menu opens a MenuDialog whose string ids pick the
 * action in _menuListener.
 */
package mellania.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.File;
import java.util.ArrayList;

import cz.msebera.android.httpclient.Header;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.HtmlElementParser;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.ArticleTable;
import mellania.data.DB;
import mellania.net.InPlaceImageDownloader;
import mellania.net.NetProcessListener;
import mellania.net_local.BBSHeaderRefresher;
import mellania.net_local.BlogHeaderRefresher;
import mellania.net_local.NewsReplyRefresher;
import mellania.ui_local.SubscribeDialog;

/**
 * Shows one header: the main post and its replies, each with its text, pictures and links.
 */
public class ArticleFragment extends Fragment
{
	public static final String TAG = "ArticleFragment";
	
	/**
	 * The row kinds double as adapter view types, so they must stay 0 to 3 to fit
	 * getViewTypeCount's 4.
	 */
	private static final int ROW_TITLE = 0;
	private static final int ROW_TEXT  = 1;
	private static final int ROW_IMAGE = 2;
	private static final int ROW_LINK  = 3;
	
	private int _header_id;
	private int _category_id;
	/**
	 * The category's _type: refresh and the menu branch on 1, 2 (BBS) and 3.
	 */
	private int _category_type;
	private boolean _isBBS;
	/**
	 * Re-read from FONT_SIZE on each requery, with a default of 14, so a font change shows on the
	 * next rebuild.
	 */
	private int _fontSize;
	
	private ListView _lv;
	private ArticleAdapter _adapter = new ArticleAdapter();
	/**
	 * Adapter positions index straight into this list, as there are no header views, so the click
	 * listeners look rows up by position.
	 */
	private ArrayList<Row> _rows = new ArrayList<Row>();
	
	/**
	 * Made without a looper, the Handler binds to the thread that creates the fragment, so posted
	 * requeries run there rather than on the download or refresh thread.
	 */
	private Handler _handler = new Handler();
	/**
	 * Posted to _handler, since downloads and refreshes report on other threads.
	 */
	private Runnable _requeryRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			// requery calls getString and touches the list view, which need an attached fragment;
			// a post that lands after detach is dropped.
			if(isAdded())
				requery(false);
		}
	};
	
	/**
	 * One list row. Every row of a reply carries the reply and the id of its first article, which
	 * a long press quotes.
	 */
	private static class Row
	{
		int _type;
		int _replyId;
		/**
		 * 0 when the reply has no articles.
		 */
		int _quoteId;
		int _articleId;
		String _title;
		String _user;
		String _time;
		String _text;
		String _url;
		String _file;
		/**
		 * 1 means the file is saved locally: the tap opens the viewer and getView loads the file.
		 */
		int _imageStatus;
	}
	
	/**
	 * The id travels in the arguments bundle, so a fragment recreated by the FragmentManager still
	 * finds it in onCreateView.
	 */
	static ArticleFragment newInstance(int headerId)
	{
		ArticleFragment f = new ArticleFragment();
		Bundle args = new Bundle();
		args.putInt(PApp.ARG_HEADER_ID, headerId);
		f.setArguments(args);
		return f;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState)
	{
		_header_id = getArguments().getInt(PApp.ARG_HEADER_ID);
		// The header gives the category id, and the category gives the type that decides BBS
		// layout, refresh path and menu entries.
		_category_id = DB.instance().getInt(DB._header, "category_id", _header_id);
		_category_type = DB.instance().getInt(DB._category, "_type", _category_id);
		_isBBS = (_category_type == 2);
		
		((MainActivity)getActivity()).getSupportActionBar().setTitle(
				DB.instance().getString(DB._category, "_name", _category_id));
		
		// The header is marked read as soon as its view is created, before any rows load.
		ContentValues cv = new ContentValues();
		cv.put("_read", 1);
		updateHeader(cv);
		
		View v = inflater.inflate(R.layout.f_article, container, false);
		_lv = (ListView)v.findViewById(android.R.id.list);
		_lv.setOnItemClickListener(_rowClicker);
		_lv.setOnItemLongClickListener(_rowLongClicker);
		return v;
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// Every start rebuilds the rows and reattaches the adapter; rebuilds posted later pass
		// false.
		requery(true);
	}
	@Override
	public void onResume()
	{
		super.onResume();
		// Tells the cleanup which header is open.
		Util.instance().setPref("PREF_READING_HEADER", _header_id);
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// Without this, onCreateOptionsMenu is never called for this fragment.
		setHasOptionsMenu(true);
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}
	private void updateHeader(ContentValues cv)
	{
		DB.instance().getWritableDatabase().update(DB._header._T, cv, "_id=?",
				new String[]{String.valueOf(_header_id)});
	}
	/**
	 * Re-reads the replies in the order DB.extractText uses, each followed by its articles.
	 */
	void requery(boolean setAdapter)
	{
		_fontSize = Util.instance().getPref("FONT_SIZE", 14);
		_rows.clear();
		
		SQLiteDatabase db = DB.instance().getReadableDatabase();
		Cursor r = db.query(DB._reply._T, null, "_header_id=?",
				new String[]{String.valueOf(_header_id)}, null, null, _isBBS? "_floor" : "_floor DESC ");
		while(r.moveToNext())
		{
			int replyId = r.getInt(r.getColumnIndex("_id"));
			String floor = r.getString(r.getColumnIndex("_floor"));
			
			Row title = new Row();
			title._type = ROW_TITLE;
			// The main post sits at floor "" on BBS and "zzzzz" elsewhere.
			if((_isBBS && floor.equals("")) || (!_isBBS && floor.equals("zzzzz")))
			{
				title._title = DB.instance().getString(DB._header, "_title", _header_id);
				title._user = getString(R.string.article_source)
						+ DB.instance().getString(DB._header, "_source", _header_id);
				title._time = Util.instance().getTimeString(DB.instance().getLong(DB._header, "_time", _header_id));
			}
			else
			{
				title._user = r.getString(r.getColumnIndex("_user"));
				title._time = Util.instance().getTimeString(r.getLong(r.getColumnIndex("_time")));
			}
			// Index of this reply's title row, so the loop below can stamp the reply's ids on all
			// its rows.
			int first = _rows.size();
			_rows.add(title);
			
			Cursor a = db.query(DB._article._T, null, "reply_id=?",
					new String[]{String.valueOf(replyId)}, null, null, "_sequence");
			while(a.moveToNext())
			{
				Row row = new Row();
				row._articleId = a.getInt(a.getColumnIndex("_id"));
				row._text = a.getString(a.getColumnIndex("_text"));
				int mime = a.getInt(a.getColumnIndex("_mime"));
				if(mime == HtmlElementParser.MIME_TYPE_TEXT)
					row._type = ROW_TEXT;
				else if(mime == HtmlElementParser.MIME_TYPE_URL)
				{
					// Stored as "text*****url".
					row._type = ROW_LINK;
					int star = row._text.indexOf("*****");
					// For example "abc*****def" gives _text "abc" and _url "def"; the 5 skips the
					// marker itself.
					row._url = row._text.substring(star + 5);
					row._text = row._text.substring(0, star);
				}
				else
				{
					// Any mime other than text or URL is shown as an image.
					row._type = ROW_IMAGE;
					row._imageStatus = a.getInt(a.getColumnIndex("_imagestatus"));
					row._file = ArticleTable.getLocalFileName(a);
				}
				_rows.add(row);
			}
			a.close();
			
			// If the title sits at index 5 and the reply has articles, quoteId is the article id
			// at index 6; a reply with no articles leaves size equal to first + 1 and gets 0.
			int quoteId = (_rows.size() > first + 1)? _rows.get(first + 1)._articleId : 0;
			for(int i = first; i < _rows.size(); i++)
			{
				_rows.get(i)._replyId = replyId;
				_rows.get(i)._quoteId = quoteId;
			}
		}
		r.close();
		
		// Reattaching the adapter rebinds the whole list, which is only needed on start.
		if(setAdapter)
			_lv.setAdapter(_adapter);
		else
			_adapter.notifyDataSetChanged();
	}
	/**
	 * A placeholder is fetched on a tap only when the current network's on-demand setting is on.
	 */
	private boolean imageOnDemand()
	{
		// False when there is no connected network; Wi-Fi reads its own setting, and every other
		// network type reads the mobile one, both defaulting to true.
		ConnectivityManager cm = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		if(ni == null || !ni.isConnected())
			return false;
		if(ni.getType() == ConnectivityManager.TYPE_WIFI)
			return Util.instance().getPref("PREF_WIFI_IMAGE_ON_DEMAND", true);
		return Util.instance().getPref("PREF_MOBILE_IMAGE_ON_DEMAND", true);
	}
	private AdapterView.OnItemClickListener _rowClicker = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			Row row = _rows.get(position);
			if(row._type == ROW_LINK)
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(row._url)));
			else if(row._type == ROW_IMAGE)
			{
				// Any status but 1 is a placeholder: it is fetched only if on-demand is allowed,
				// and otherwise the tap does nothing.
				if(row._imageStatus == 1)
				{
					Intent i = new Intent(getActivity(), ViewImageActivity.class);
					i.putExtra(PApp.ARG_LOCAL_FILE, row._file);
					startActivity(i);
				}
				else if(imageOnDemand())
				{
					LogDog.i(TAG, "Download on demand " + row._articleId);
					new InPlaceImageDownloader().download(row._articleId, new InPlaceImageDownloader.DownloadListener()
					{
						@Override
						public void downloaded()
						{
							// The listener runs on the HTTP client's thread, so the rebuild is
							// posted rather than run here.
							_handler.post(_requeryRunnable);
						}
					});
				}
			}
		}
	};
	private AdapterView.OnItemLongClickListener _rowLongClicker = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
		{
			Row row = _rows.get(position);
			// On BBS the row's reply id opens a reply screen; elsewhere the comment dialog quotes
			// the reply's first article, or 0 for a reply with no articles.
			if(_isBBS)
				((MainActivity)getActivity()).addFragment(BBSPostFragment.newInstance(_category_id, row._replyId));
			else
				new CommentDialog((MainActivity)getActivity(), ArticleFragment.this, _header_id, row._quoteId).show();
			return true;
		}
	};
	private NetProcessListener _refreshListener = new NetProcessListener()
	{
		@Override
		public void onSuccess()
		{
			_handler.post(_requeryRunnable);
		}
		@Override
		public void onStep(String message)
		{
		}
		@Override
		public void onFailure(String message)
		{
			// The failure message is dropped and a generic toast is shown.
			Util.instance().showToast(R.string.e_failure);
		}
	};
	private void refresh()
	{
		String url = DB.instance().getString(DB._header, "_url", _header_id);
		// News headers refresh by header id through an HTTP handler that is forwarded to
		// _refreshListener; BBS and blog headers also pass the stored URL, and any other type does
		// nothing.
		if(_category_type == 1)
			new NewsReplyRefresher().runAsync(_header_id, new AsyncHttpResponseHandler()
			{
				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
				{
					_refreshListener.onSuccess();
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
				{
					_refreshListener.onFailure(String.valueOf(error));
				}
			});
		else if(_isBBS)
			new BBSHeaderRefresher().runAsync(_header_id, url, _refreshListener);
		else if(_category_type == 3)
			new BlogHeaderRefresher().runAsync(_header_id, url, _refreshListener);
	}
	/**
	 * Only the main post's title row has _title set, so this finds the main reply; 0 if the rows
	 * hold no main post.
	 */
	private int mainReplyId()
	{
		for(Row row : _rows)
			if(row._type == ROW_TITLE && row._title != null)
				return row._replyId;
		return 0;
	}
	private MenuDialog.MenuListener _menuListener = new MenuDialog.MenuListener()
	{
		public void menuSelectd(int position, int icon, int id)
		{
			// Shared by the two bookmark cases, which each set one value.
			ContentValues cv = new ContentValues();
			switch(id)
			{
			case R.string.header_refresh:
				refresh();
				break;
			case R.string.comment_post:
				new CommentDialog((MainActivity)getActivity(), ArticleFragment.this, _header_id, 0).show();
				break;
			case R.string.article_reply_thread:
				((MainActivity)getActivity()).addFragment(BBSPostFragment.newInstance(_category_id, mainReplyId()));
				break;
			case R.string.article_bookmark:
				// Status 5 is what onOptionsItemSelected reads as bookmarked; unbookmarking sets
				// it back to 2.
				cv.put("_status", 5);
				updateHeader(cv);
				break;
			case R.string.article_unbookmark:
				cv.put("_status", 2);
				updateHeader(cv);
				break;
			case R.string.article_share:
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_SUBJECT, DB.instance().getString(DB._header, "_title", _header_id));
				share.putExtra(Intent.EXTRA_TEXT, DB.instance().extractText(_header_id, false));
				startActivity(Intent.createChooser(share, getResources().getText(R.string.op_share_from)));
				break;
			case R.string.article_speak:
				((MainActivity)getActivity())._mytts.speak(DB.instance().extractText(_header_id, true));
				break;
			case R.string.article_speak_stop:
				((MainActivity)getActivity())._mytts.stop();
				break;
			case R.string.article_subscribe:
				SubscribeDialog.subscribeFromHeader(_header_id);
				break;
			}
		}
	};
	/**
	 * Any item opens the same dialog, since the inflated menu's items are not told apart.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// icons and titles are paired by index.
		ArrayList<Integer> icons  = new ArrayList<Integer>();
		ArrayList<Integer> titles = new ArrayList<Integer>();
		icons.add(android.R.drawable.ic_menu_rotate);
		titles.add(R.string.header_refresh);
		icons.add(android.R.drawable.sym_action_chat);
		// This slot leads to a thread reply on BBS and to a new comment elsewhere.
		titles.add(_isBBS? R.string.article_reply_thread : R.string.comment_post);
		
		boolean bookmarked = DB.instance().getInt(DB._header, "_status", _header_id) == 5;
		icons.add(bookmarked? android.R.drawable.btn_star_big_on : android.R.drawable.btn_star_big_off);
		titles.add(bookmarked? R.string.article_unbookmark : R.string.article_bookmark);
		icons.add(android.R.drawable.ic_menu_share);
		titles.add(R.string.article_share);
		
		// Speak and stop are added together, so the icon and title lists keep the same length.
		if(Util.instance().getPref("PREF_SHOW_VOISE", true))
		{
			icons.add(android.R.drawable.ic_lock_silent_mode_off);
			titles.add(R.string.article_speak);
			icons.add(android.R.drawable.ic_media_pause);
			titles.add(R.string.article_speak_stop);
		}
		// Subscribing from a header is offered for blogs only.
		if(_category_type == 3)
		{
			icons.add(android.R.drawable.ic_menu_add);
			titles.add(R.string.article_subscribe);
		}
		
		MenuDialog dlg = new MenuDialog(getActivity(),
				R.layout.d_list,
				Util.instance().list2IntArray(icons),
				Util.instance().list2IntArray(titles),
				R.layout.r_op_menu, R.id.iv_item, R.id.tv_item);
		dlg.setTitle(R.string.op_title);
		dlg.setListener(_menuListener);
		dlg.show();
		
		return super.onOptionsItemSelected(item);
	}
	private class ArticleAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return _rows.size();
		}
		@Override
		public Object getItem(int position)
		{
			return _rows.get(position);
		}
		@Override
		public long getItemId(int position)
		{
			return position;
		}
		@Override
		public int getViewTypeCount()
		{
			return 4;
		}
		@Override
		public int getItemViewType(int position)
		{
			return _rows.get(position)._type;
		}
		@Override
		public View getView(int position, View v, ViewGroup parent)
		{
			// Reusing v is safe because getItemViewType returns the row type, so a recycled view
			// always comes from the same layout.
			Row row = _rows.get(position);
			LayoutInflater inflater = getActivity().getLayoutInflater();
			switch(row._type)
			{
			case ROW_TITLE:
				if(v == null)
					v = inflater.inflate(R.layout.r_article_title, parent, false);
				TextView title = (TextView)v.findViewById(R.id.tv_title);
				// Reply rows have no title, so the field collapses and only user and time show.
				title.setVisibility(row._title == null? View.GONE : View.VISIBLE);
				title.setText(row._title);
				((TextView)v.findViewById(R.id.tv_user)).setText(row._user);
				((TextView)v.findViewById(R.id.tv_time)).setText(row._time);
				break;
			case ROW_TEXT:
				if(v == null)
					v = inflater.inflate(R.layout.r_article_text, parent, false);
				TextView text = (TextView)v.findViewById(R.id.tv_text);
				text.setTextSize(_fontSize);
				text.setText(row._text);
				break;
			case ROW_LINK:
				if(v == null)
					v = inflater.inflate(R.layout.r_article_link, parent, false);
				TextView link = (TextView)v.findViewById(R.id.tv_link);
				link.setTextSize(_fontSize);
				link.setText(row._text);
				break;
			case ROW_IMAGE:
				if(v == null)
					v = inflater.inflate(R.layout.r_article_image, parent, false);
				ImageView iv = (ImageView)v.findViewById(R.id.iv_image);
				if(row._imageStatus == 1)
					Glide.with(ArticleFragment.this).load(new File(row._file)).into(iv);
				else
				{
					// Clearing stops a pending load for a recycled view from putting an earlier
					// row's picture over the placeholder.
					Glide.with(ArticleFragment.this).clear(iv);
					iv.setImageResource(R.drawable.image_placeholder);
				}
				break;
			}
			return v;
		}
	}
}
