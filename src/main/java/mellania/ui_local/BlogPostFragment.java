/*
 * Builds and submits a blog post from a column of text boxes and picked images, with an option to
 * copy it to a forum category. onCreateView fills the category spinners from the local database
 * and adds the first text box. Each picked image is appended with a fresh text box after it, and
 * _edits keeps both kinds of view in screen order. Submitting checks the subject and logs in; then
 * doNextStep walks _edits, appending HTML to _htmlPost and pausing at each image until its upload
 * returns a URL. At the end it adds the optional signature and posts the form, and the progress
 * dialog opened at login is dismissed on each success or failure path.
 */
package mellania.ui_local;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.BlogRefresher;
import mellania.net.NetProcessListener;
import mellania.net_local.FileUploader;
import mellania.net_local.Login;
import mellania.ui.MainActivity;

public class BlogPostFragment extends Fragment implements View.OnClickListener {
	public static final String TAG = "BlogPostFragment";
	public static final boolean ENABLED = true;
	/**
	 * Request code for the image picker, which both the buttons and the menu open;
	 * onActivityResult ignores any other code.
	 */
	private static final int SELECT_PHOTO = 100;
	private LinearLayout _container;
	/**
	 * Holds EditText and ImageView entries in the same order as the screen, and each image view
	 * carries its file path in its tag. Entries are only ever added, never removed.
	 */
	private ArrayList<View> _edits = new ArrayList<View>();
	private ProgressDialog _progress;
	/**
	 * HTML body of the post being submitted; it is recreated after each successful login, so an
	 * abandoned attempt leaves nothing behind.
	 */
	private StringBuffer _htmlPost;
	private String _title;
	/**
	 * Index into _edits of the next entry to turn into HTML.
	 */
	private int _nextStep;
	/**
	 * This and the next two fields hold the row ids reported by the cursor-backed spinners, or 0
	 * when nothing is selected; doPostBlog turns them into server values through DB lookups.
	 */
	private int _blog_copybbs = 0;
	private int _blogcat = 0;
	private int _blogcatsub = 0;
	private SimpleCursorAdapter _adapter_copybbs;
	private SimpleCursorAdapter _adapter_blogcat;
	private SimpleCursorAdapter _adapter_blogcatsub;
	private int _category_id;
	private View _root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Arguments must be set, as newInstance does; without them getArguments returns null and
		// this line throws.
		_category_id = getArguments().getInt(PApp.ARG_CATEGORY_ID);
		_root = inflater.inflate(R.layout.f_post_blog, container, false);
		// _root must already be set, because setSpinnerBBS looks up its spinners in it.
		setSpinnerBBS();
		_container = (LinearLayout) _root.findViewById(R.id.container);
		_root.findViewById(R.id.ib_add_image).setOnClickListener(this);
		_root.findViewById(R.id.ib_submit).setOnClickListener(this);
		_root.findViewById(R.id.tv_add_image).setOnClickListener(this);
		_root.findViewById(R.id.tv_submit).setOnClickListener(this);
		((MainActivity) getActivity()).getSupportActionBar().setTitle(R.string.category_my_blog);
		// The post always starts with one text box before any image can be added.
		addEditText();
		((EditText) _root.findViewById(R.id.edit_owner)).setText(
				Util.instance().getPref("PREF_SEND_FROM_OWNER", PApp.instance().getString(R.string.comment_send_from_owner)));
		return _root;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// changeCursor(null) closes each adapter's current cursor when the fragment goes away.
		if (_adapter_copybbs != null) {
			_adapter_copybbs.changeCursor(null);
		}
		if (_adapter_blogcat != null) {
			_adapter_blogcat.changeCursor(null);
		}
		if (_adapter_blogcatsub != null) {
			_adapter_blogcatsub.changeCursor(null);
		}
	}

	private void setSpinnerBBS() {
		// Forum categories of type 2, excluding the one with ename 'hot', feed the copy-to-forum
		// spinner.
		Cursor c = DB.instance().query(DB._category, "_type=2 AND _ename!='hot'");
		_adapter_copybbs = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, c, new String[] { "_name" }, new int[] {
				android.R.id.text1, }, 0);
		_adapter_copybbs.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		Spinner spinner = (Spinner) _root.findViewById(R.id.spinner_bbs);
		spinner.setAdapter(_adapter_copybbs);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
				_blog_copybbs = (int) selectedId;
				LogDog.i(TAG, "copybbs=" + _blog_copybbs);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				_blog_copybbs = 0;
				LogDog.i(TAG, "copybbs=" + _blog_copybbs);
			}
		});
		// Selecting a blog category fills the subcategory spinner through _blogcatListener.
		Cursor blogcatCursor = DB.instance().query(DB._blogcat, null);
		_adapter_blogcat = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, blogcatCursor, new String[] { "_name" }, new int[] {
				android.R.id.text1, }, 0);
		spinner = (Spinner) _root.findViewById(R.id.spinner_blogcat);
		spinner.setAdapter(_adapter_blogcat);
		spinner.setOnItemSelectedListener(_blogcatListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The two lists are parallel, so icon i pairs with string id i, and _menuListener switches
		// on that string id. Any options item opens the same dialog.
		ArrayList<Integer> icons = new ArrayList<Integer>();
		ArrayList<Integer> ids = new ArrayList<Integer>();
		icons.add(android.R.drawable.ic_menu_add);
		ids.add(R.string.post_send);
		icons.add(android.R.drawable.ic_menu_gallery);
		ids.add(R.string.post_add_picture);
		MenuDialog menuDialog = new MenuDialog(getActivity(), R.layout.d_list, Util.instance().list2IntArray(icons), Util.instance().list2IntArray(ids),
				R.layout.r_op_menu, R.id.iv_item, R.id.tv_item);
		menuDialog.setTitle(R.string.op_title);
		menuDialog.setListener(_menuListener);
		menuDialog.show();
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_add_image:
			case R.id.tv_add_image: {
				Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
				photoPickerIntent.setType("image/*");
				startActivityForResult(photoPickerIntent, SELECT_PHOTO);
				break;
			}
			case R.id.ib_submit:
			case R.id.tv_submit: {
				checkLogin();
				break;
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {
			// With RESULT_OK the picker is expected to return data carrying a URI.
			Uri uri = data.getData();
			View layout = getActivity().getLayoutInflater().inflate(R.layout.s_post_bbs_iv, _container, false);
			ImageView imageView = (ImageView) layout.findViewById(R.id.iv);
			imageView.setImageURI(uri);
			String path = null;
			// Content URIs are resolved to a file path through the MediaStore DATA column, and
			// other schemes use the URI path directly.
			if ("content".equals(uri.getScheme())) {
				Cursor cursor = PApp.instance().getContentResolver().query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) path = cursor.getString(0);
					cursor.close();
				}
			} else {
				path = uri.getPath();
			}
			// A picture with no file to upload is not added.
			if (path == null) {
				Util.instance().showToast(R.string.e_failure);
				return;
			}
			// doNextStep later builds the upload File from this tag.
			imageView.setTag(path);
			_edits.add(imageView);
			_container.addView(layout, _container.getChildCount());
			// Adding a text box after each image lets text follow it and keeps _edits aligned with
			// the container's order.
			addEditText();
		}
	}

	private void addEditText() {
		View layout = getActivity().getLayoutInflater().inflate(R.layout.s_post_bbs_edit, _container, false);
		_edits.add(layout.findViewById(R.id.edit_text));
		_container.addView(layout, _container.getChildCount());
	}

	private void checkLogin() {
		// The subject field is found inside _container, while the owner and signature fields are
		// looked up in _root.
		_title = ((EditText) _container.findViewById(R.id.edit_subject)).getText().toString();
		if (_title.isEmpty()) {
			Util.instance().showToast(R.string.e_subject);
			return;
		}
		_progress = ProgressDialog.show(getActivity(), PApp.instance().getString(R.string.app_name), PApp.instance().getString(R.string.post_step_login));
		// Empty strings are passed when no credentials have been saved.
		String username = Util.instance().getPref("USERNAME", "");
		String password = Util.instance().getPref("PASSWORD", "");
		new Login().testAndLogin(username, password, new NetProcessListener() {
			@Override
			public void onSuccess() {
				_htmlPost = new StringBuffer();
				_nextStep = 0;
				doNextStep();
			}

			@Override
			public void onStep(String step) {
				_progress.setMessage(step);
			}

			@Override
			public void onFailure(String reason) {
				Util.instance().showToast(R.string.e_login);
				_progress.dismiss();
				_progress = null;
			}
		});
	}

	/**
	 * Recursive walk: a text entry recurses at once, while an image entry returns and resumes from
	 * _fileUploadListener.onStep. For example, [text "a\nb", image, text ""] gives "<p>a<br
	 * />b</p>", then waits for the upload, then appends the img paragraph, skips the empty text
	 * and finishes.
	 */
	private void doNextStep() {
		if (_nextStep < _edits.size()) {
			// The index is advanced before any recursion or upload, so the call resumed after an
			// upload moves on to the next entry.
			View v = _edits.get(_nextStep ++);
			if (v instanceof EditText) {
				String content = ((EditText) v).getText().toString();
				if (!content.isEmpty()) {
					_htmlPost.append("<p>");
					_htmlPost.append(content.replaceAll("\n", "<br />"));
					_htmlPost.append("</p>");
				}
				doNextStep();
			} else if (v instanceof ImageView) {
				File file = new File((String) v.getTag());
				// The upload runs asynchronously; this call chain ends here and continues in
				// _fileUploadListener.
				new FileUploader().upload(3, file, _fileUploadListener);
			}
		} else {
			// Send from
			boolean send_from = ((CheckBox) _root.findViewById(R.id.cb_attach)).isChecked();
			if (send_from) {
				_htmlPost.append("<p>(");
				_htmlPost.append(PApp.instance().getString(R.string.comment_send_from_1));
				String owner = ((EditText) _root.findViewById(R.id.edit_owner)).getText().toString();
				// An empty owner falls back to the default text and is not saved; a non-empty
				// owner is saved and prefilled next time.
				if (owner.isEmpty()) {
					owner = PApp.instance().getString(R.string.comment_send_from_owner);
				} else {
					Util.instance().setPref("PREF_SEND_FROM_OWNER", owner);
				}
				_htmlPost.append(owner);
				_htmlPost.append(PApp.instance().getString(R.string.comment_send_from_2));
				_htmlPost.append(")</p>");
			}
			// The body is empty only when every text box is empty, no image was added and the
			// signature box is unchecked.
			if (_htmlPost.length() == 0) {
				Util.instance().showToast(R.string.e_msgbody);
				_progress.dismiss();
				_progress = null;
				return;
			} else {
				doPostBlog();
			}
		}
	}

	private void doPostBlog() {
		RequestParams params = new RequestParams();
		params.add("action", "process");
		params.put("title", _title);
		params.put("catid", 0);
		params.put("category", "");
		// Both category values go under the same array key, blog category first and then
		// subcategory, each read from the _blogcat_id or _blogcatsub_id column of the row the
		// spinner selected.
		params.add("blogcat_id[]", String.valueOf(DB.instance().getInt(DB._blogcat, "_blogcat_id", _blogcat)));
		params.add("blogcat_id[]", String.valueOf(DB.instance().getInt(DB._blogcatsub, "_blogcatsub_id", _blogcatsub)));
		params.put("commentstatus", "1");
		params.put("content", _htmlPost.toString());
		params.put("Submit", "发布博客文章");
		String subId = "";
		// subId stays empty unless the copy box is checked and a forum row is selected, in which
		// case it holds that row's _ename.
		if (((CheckBox) _container.findViewById(R.id.cb_copybbs)).isChecked()) {
			if (_blog_copybbs > 0) {
				subId = DB.instance().getString(DB._category, "_ename", _blog_copybbs);
			}
		}
		params.put("subId", subId);
		LogDog.i(TAG, "Submitting new post");
		_progress.setMessage(PApp.instance().getString(R.string.post_step_sending));
		// The outcome arrives in _postHandler.
		Util.instance().getAsyncHttpClient().post("http://blog.wenxuecity.com/blog/blogctl.php?act=articleAdd", params, _postHandler);
	}

	/**
	 * onStep receives the uploaded image's URL and continues the walk; onSuccess does nothing here
	 * because each step drives the next one.
	 */
	private NetProcessListener _fileUploadListener = new NetProcessListener() {
		@Override
		public void onStep(String fileUrl) {
			_htmlPost.append("<p><img border=\"0\" src=");
			_htmlPost.append(fileUrl);
			_htmlPost.append(" /></p>");
			doNextStep();
		}

		@Override
		public void onFailure(String error) {
			// An upload failure abandons the whole submit, and the partial body is dropped at the
			// next login.
			Util.instance().showToast("File upload failure");
			_progress.dismiss();
			_progress = null;
		}

		@Override
		public void onSuccess() {
		}
	};
	AsyncHttpResponseHandler _postHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
			Util.instance().showToast(R.string.post_step_sent);
			// The blog list for this fragment's category is refreshed before the fragment is
			// popped.
			new BlogRefresher(true, _category_id).kickOff();
			_progress.dismiss();
			_progress = null;
			LogDog.i(TAG, "Finish");
			((MainActivity)getActivity()).popFragment();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
			LogDog.e(TAG, "Failure:" + statusCode + ", " + error.getMessage());
			Util.instance().showToast(R.string.e_failure);
			_progress.dismiss();
			_progress = null;
		}
	};
	/**
	 * Each blog category selection queries its subcategories again. The first time, this creates
	 * the adapter and wires the subcategory spinner; after that, changeCursor swaps in the new
	 * cursor and closes the old one.
	 */
	private AdapterView.OnItemSelectedListener _blogcatListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
			_blogcat = (int) selectedId;
			LogDog.i(TAG, "blogcat=" + _blogcat);
			// Subcategory rows are matched on their _blogcat_id column against the selected row
			// id.
			Cursor subCursor = DB.instance().query(DB._blogcatsub, "_blogcat_id=" + _blogcat);
			if (_adapter_blogcatsub == null) {
				_adapter_blogcatsub = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_spinner_item, subCursor, new String[] { "_name" },
						new int[] { android.R.id.text1 }, 0);
				Spinner spinner = (Spinner) _root.findViewById(R.id.spinner_blogcatsub);
				spinner.setAdapter(_adapter_blogcatsub);
				spinner.setOnItemSelectedListener(_blogcatsubListener);
			} else {
				_adapter_blogcatsub.changeCursor(subCursor);
			}
		}

		public void onNothingSelected(AdapterView<?> parent) {
			// The subcategory spinner is left unchanged when nothing is selected.
			_blogcat = 0;
			LogDog.i(TAG, "blogcat=" + _blogcat);
		}
	};

	private AdapterView.OnItemSelectedListener _blogcatsubListener = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
			_blogcatsub = (int) selectedId;
			LogDog.i(TAG, "blogcatsub=" + _blogcatsub);
		}

		public void onNothingSelected(AdapterView<?> parent) {
			_blogcatsub = 0;
			LogDog.i(TAG, "blogcatsub=" + _blogcatsub);
		}
	};

	/**
	 * Gives the dialog entries the same actions as the on-screen buttons in onClick.
	 */
	private MenuDialog.MenuListener _menuListener = new MenuDialog.MenuListener() {
		@Override
		public void menuSelectd(int position, int iconId, int stringId) {
			switch (stringId) {
				case R.string.post_add_picture: {
					Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
					photoPickerIntent.setType("image/*");
					startActivityForResult(photoPickerIntent, SELECT_PHOTO);
					break;
				}
				case R.string.post_send: {
					checkLogin();
					break;
				}
			}
		}
	};

	/**
	 * Use this to create the fragment, because onCreateView reads the category id from these
	 * arguments.
	 */
	public static Fragment newInstance(int categoryId) {
		Fragment fragment = new BlogPostFragment();
		Bundle args = new Bundle();
		args.putInt(PApp.ARG_CATEGORY_ID, categoryId);
		fragment.setArguments(args);
		return fragment;
	}
}
