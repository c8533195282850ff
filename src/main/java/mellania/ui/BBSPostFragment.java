/*
 * Lets the user compose a forum post, or a reply to a stored reply, from a subject, a column of
 * text fields and picked pictures, then logs in and sends it. checkLogin validates the subject and
 * starts a login, and the login listener resets _htmlPost and _nextStep. doNextStep then walks
 * _edits in order, turning text into paragraphs and pausing at each picture until
 * _fileUploadListener reports its address and resumes the walk. After the last entry an optional
 * signature is added and BBSPoster sends the HTML; _postListener then refreshes the affected list
 * and pops the fragment. _progress is shared by all these callbacks and is cleared on every path
 * that ends the send.
 */
package mellania.ui;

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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net.BBSTextRefresher;
import mellania.net.NetProcessListener;
import mellania.net_local.BBSHeaderRefresher;
import mellania.net_local.BBSPoster;
import mellania.net_local.FileUploader;
import mellania.net_local.Login;

public class BBSPostFragment extends Fragment implements View.OnClickListener {

    public static final String TAG = "BBSPostFragment" ;
    /**
     * Request code for the gallery pick; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int SELECT_PHOTO = 100 ;

    private View _root ;
    private LinearLayout _container ;
    /**
     * Text fields and picture views in on-screen order. The list always starts with one text
     * field, and each added picture is followed by a new one.
     */
    private ArrayList<View> _edits = new ArrayList<>() ;
    private int _category_id ;
    /**
     * A value above 0 means replying to that reply row; otherwise this is a new post in
     * _category_id.
     */
    private int _reply_id ;

    /**
     * Offers the same two actions as the on-screen buttons handled in onClick, chosen by the title
     * resource of the picked entry.
     */
    private MenuDialog.MenuListener _menuListener = new MenuDialog.MenuListener() {
        @Override
        public void menuSelectd(int position, int icon, int title) {
            switch(title) {
                case R.string.post_send:
                    checkLogin() ;
                    break ;
                case R.string.post_add_picture:
                    Intent photoGallery = new Intent(Intent.ACTION_PICK);
                    photoGallery.setType("image/*");
                    startActivityForResult(photoGallery, SELECT_PHOTO);
                    break ;
            }
        }
    } ;

    /**
     * The arguments carry the ids through fragment re-creation, and onCreateView reads them back.
     * For example, newInstance(5, 0) opens a new post in category 5.
     */
    static Fragment newInstance(int category_id, int reply_id) {

        Fragment f = new BBSPostFragment() ;

        Bundle args = new Bundle() ;
        args.putInt(PApp.ARG_CATEGORY_ID, category_id) ;
        args.putInt(PApp.ARG_REPLY_ID, reply_id) ;
        f.setArguments(args) ;

        return f ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        _category_id = getArguments().getInt(PApp.ARG_CATEGORY_ID) ;
        _reply_id = getArguments().getInt(PApp.ARG_REPLY_ID) ;

        _root = inflater.inflate(R.layout.f_post_bbs, container, false) ;

        _container = (LinearLayout) _root.findViewById(R.id.container) ;

        _root.findViewById(R.id.ib_add_image).setOnClickListener(this) ;
        _root.findViewById(R.id.tv_add_image).setOnClickListener(this) ;
        _root.findViewById(R.id.ib_submit).setOnClickListener(this) ;
        _root.findViewById(R.id.tv_submit).setOnClickListener(this) ;

        ((MainActivity)getActivity()).getSupportActionBar().setTitle(
                DB.instance().getString(DB._category, "_name", _category_id)) ;

        // For a reply, shows the replied user plus a label and title chosen by whether that reply
        // row has a floor.
        if (_reply_id > 0) {

            ((TextView)_root.findViewById(R.id.tv_uname_label)).setText(R.string.post_bbs_reply) ;
            String user = DB.instance().getString(DB._reply, "_user", _reply_id) ;
            ((TextView)_root.findViewById(R.id.tv_uname)).setText(user) ;

            String floor = DB.instance().getString(DB._reply, "_floor", _reply_id) ;
            ((TextView)_root.findViewById(R.id.tv_re_title_label)).setText(
                    floor.isEmpty() ? R.string.post_bbs_reply_header : R.string.post_bbs_reply_reply) ;

            String title ;
            // With an empty floor the title is read from the header the reply belongs to.
            // Otherwise the text of the reply's first article row (_sequence=1) is shown.
            if (floor.isEmpty()) {

                int header_id = DB.instance().getInt(DB._reply, "_header_id", _reply_id) ;
                title = DB.instance().getString(DB._header, "_title", header_id) ;
            }
            else {

                title = DB.instance().getString(DB._article,
                        "_text",
                        "reply_id=" + _reply_id + " AND _sequence=1") ;
            }
            ((TextView)_root.findViewById(R.id.tv_re_title)).setText(title) ;
        }
        else {

            _root.findViewById(R.id.tv_re_title_label).setVisibility(View.GONE) ;
            _root.findViewById(R.id.tv_re_title).setVisibility(View.GONE) ;
        }

        // Every form starts with one text field in the container.
        addEditText() ;

        EditText eo = (EditText) _root.findViewById(R.id.edit_owner) ;
        // Fills in the signature name last saved by doNextStep, or the default owner text when
        // none was saved.
        String owner = Util.instance().getPref("PREF_SEND_FROM_OWNER",
                PApp.instance().getString(R.string.comment_send_from_owner)) ;
        eo.setText(owner) ;

        return _root ;
    }

    @Override
    public void onDestroy() {

        super.onDestroy() ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState) ;
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true) ;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.main, menu) ;
        super.onCreateOptionsMenu(menu, inflater) ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Whichever options item was chosen, the same two-entry menu opens. The icon and title
        // lists are read in parallel, so entries must be added in pairs.
        ArrayList<Integer> icons = new ArrayList<Integer>() ;
        ArrayList<Integer> titles = new ArrayList<Integer>() ;
        icons.add(android.R.drawable.ic_menu_add) ;
        titles.add(R.string.post_send) ;

        icons.add(android.R.drawable.ic_menu_gallery) ;
        titles.add(R.string.post_add_picture) ;

        MenuDialog dialog = new MenuDialog(
                getActivity(),
                R.layout.d_list,
                Util.instance().list2IntArray(icons),
                Util.instance().list2IntArray(titles),
                R.layout.r_op_menu,
                R.id.iv_item,
                R.id.tv_item) ;
        dialog.setTitle(R.string.op_title) ;
        dialog.setListener(_menuListener) ;
        dialog.show() ;

        return super.onOptionsItemSelected(item) ;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ib_submit:
            case R.id.tv_submit:
                checkLogin() ;
                break ;
            case R.id.ib_add_image:
            case R.id.tv_add_image:
                Intent photoGallery = new Intent(Intent.ACTION_PICK) ;
                photoGallery.setType("image/*");
                startActivityForResult(photoGallery, SELECT_PHOTO) ;
                break ;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or another request code is ignored.
        if (requestCode == SELECT_PHOTO && resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData() ;
            View v = getActivity().getLayoutInflater().inflate(R.layout.s_post_bbs_iv, _container, false) ;
            ImageView iv = (ImageView)v.findViewById(R.id.iv) ;
            iv.setImageURI(uri) ;

            String path = null ;
            // A content URI is resolved to a file path through the MediaStore DATA column, and a
            // null cursor or an empty result leaves path null. Other schemes use the URI path
            // directly.
            if ("content".equals(uri.getScheme())) {

                Cursor cursor = PApp.instance().getContentResolver().query(
                        uri,
                        new String[] { MediaStore.Images.ImageColumns.DATA },
                        null,
                        null,
                        null) ;
                if (cursor != null) {

                    if (cursor.moveToFirst()) path = cursor.getString(0) ;
                    cursor.close() ;
                }
            }
            else {

                path = uri.getPath() ;
            }
            // A picture with no file to upload is not added.
            if (path == null) {

                Util.instance().showToast(R.string.e_failure) ;
                return ;
            }

            // The file path rides on the view tag, and doNextStep reads it back to build the
            // upload File.
            iv.setTag(path) ;
            _edits.add(iv) ;
            _container.addView(v, _container.getChildCount()) ;

            // A new text field follows each picture so the user can keep writing below it.
            addEditText() ;
        }
    }

    /**
     * Appends at the end of the container and records the field in _edits in the same order.
     */
    private void addEditText() {

        View v = getActivity().getLayoutInflater().inflate(R.layout.s_post_bbs_edit, _container, false) ;
        _edits.add(v.findViewById(R.id.edit_text)) ;
        _container.addView(v, _container.getChildCount()) ;
    }

    /**
     * Kept in a field because the post is sent only after login and uploads complete
     * asynchronously.
     */
    private String _title ;
    private void checkLogin() {

        // An empty subject stops here, before any progress dialog or network call.
        _title = ((EditText)_container.findViewById(R.id.edit_subject)).getText().toString() ;
        if (_title.isEmpty()) {

            Util.instance().showToast(R.string.e_subject) ;
            return ;
        }

        _progress = ProgressDialog.show(
                getActivity(),
                PApp.instance().getString(R.string.app_name),
                PApp.instance().getString(R.string.post_step_login)) ;

        String username = Util.instance().getPref("USERNAME", "") ;
        String password = Util.instance().getPref("PASSWORD", "") ;
        // Credentials come from saved preferences; empty strings are passed when none were stored.
        new Login().testAndLogin(username, password, _loginListener) ;
    }

    private NetProcessListener _loginListener = new NetProcessListener() {
        @Override
        public void onSuccess() {

            // Reset on every successful login so that a second send rebuilds the body from the
            // first entry.
            _htmlPost = new StringBuffer() ;
            _nextStep = 0 ;
            doNextStep() ;
        }

        @Override
        public void onStep(String text) {

            _progress.setMessage(text) ;
        }

        @Override
        public void onFailure(String text) {

            Util.instance().showToast(R.string.e_login) ;
            _progress.dismiss() ;
            _progress = null ;
        }
    } ;

    private StringBuffer _htmlPost ;
    private int _nextStep ;
    private ProgressDialog _progress ;
    /**
     * Recurses synchronously over text fields and returns at each picture, to be resumed by
     * _fileUploadListener.onStep. For example, _edits of [text 'a\nb', picture, empty text] gives
     * '<p>a<br />b</p>', then after the upload '<p><img border="0" src=ADDRESS /></p>'; the empty
     * text adds nothing, and the end branch runs.
     */
    private void doNextStep() {

        if (_nextStep < _edits.size()) {

            View v = _edits.get(_nextStep ++) ;
            if (v instanceof EditText) {

                String text = ((EditText)v).getText().toString() ;
                // Line breaks become <br /> inside one paragraph, and empty fields add nothing.
                if (!text.isEmpty()) {

                    _htmlPost.append("<p>") ;
                    _htmlPost.append(text.replaceAll("\n", "<br />")) ;
                    _htmlPost.append("</p>") ;
                }

                doNextStep() ;
            }
            else if (v instanceof ImageView) {

                File file = new File((String)v.getTag()) ;
                _progress.setMessage(PApp.instance().getString(R.string.post_step_uploading)) ;
                // The walk stops here and continues only when the upload listener's onStep fires.
                new FileUploader().upload(2, file, _fileUploadListener) ;
            }
        }
        else {

            // With the box checked, a signature paragraph is appended: the two comment_send_from
            // strings placed around the owner name.
            CheckBox cb = (CheckBox) _root.findViewById(R.id.cb_attach) ;
            if (cb.isChecked()) {

                _htmlPost.append("<p>(") ;
                _htmlPost.append(PApp.instance().getString(R.string.comment_send_from_1)) ;
                EditText et = (EditText) _root.findViewById(R.id.edit_owner) ;
                String owner = et.getText().toString() ;
                // An empty name falls back to the default owner text without saving it; a typed
                // name is saved for the next form.
                if (owner.isEmpty()) {

                    owner = PApp.instance().getString(R.string.comment_send_from_owner) ;
                }
                else {

                    Util.instance().setPref("PREF_SEND_FROM_OWNER", owner) ;
                }
                _htmlPost.append(owner) ;
                _htmlPost.append(PApp.instance().getString(R.string.comment_send_from_2)) ;
                _htmlPost.append(")</p>") ;
            }

            // This check comes after the signature, so a checked box alone makes the body
            // non-empty and it is sent.
            if (_htmlPost.length() == 0) {

                Util.instance().showToast(R.string.e_msgbody) ;
                _progress.dismiss() ;
                _progress = null ;
                return ;
            }

            // Sends the subject captured in checkLogin with the built HTML; the outcome arrives in
            // _postListener.
            new BBSPoster(_category_id, _reply_id).post(_title, _htmlPost.toString(), _postListener) ;
        }
    }

    /**
     * onSuccess does nothing. onStep carries the uploaded picture's address, which is inserted
     * unquoted as the img src before the walk resumes.
     */
    private NetProcessListener _fileUploadListener = new NetProcessListener() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onStep(String text) {

            _htmlPost.append("<p><img border=\"0\" src=") ;
            _htmlPost.append(text) ;
            _htmlPost.append(" /></p>") ;

            doNextStep() ;
        }

        @Override
        public void onFailure(String text) {

            // A failed upload ends the send, and the body built so far is discarded at the next
            // login.
            Util.instance().showToast(text) ;
            _progress.dismiss() ;
            _progress = null ;
        }
    } ;

    private NetProcessListener _postListener = new NetProcessListener() {
        @Override
        public void onSuccess() {

            // A reply waits for its header thread to refresh before leaving the form. A new post
            // starts the category text refresh and leaves at once without waiting for it.
            if (_reply_id > 0) {

                int header_id = DB.instance().getInt(DB._reply, "_header_id", _reply_id) ;
                LogDog.i(TAG, "Post done, refreshing header " + header_id) ;
                new BBSHeaderRefresher().runAsync(
                        header_id,
                        DB.instance().getString(DB._header, "_url", header_id),
                        new NetProcessListener() {
                            @Override
                            public void onSuccess() {
                                ((MainActivity)getActivity()).popFragment() ;
                                _progress.dismiss() ;
                                _progress = null ;
                            }

                            @Override
                            public void onStep(String text) {

                            }

                            @Override
                            public void onFailure(String text) {
                                LogDog.e(TAG, "Failure") ;
                                // The post was sent and only the refresh failed, so the form stays
                                // open.
                                Util.instance().showToast(R.string.e_failure) ;
                                _progress.dismiss() ;
                                _progress = null ;
                            }
                        }) ;
            }
            else {

                new BBSTextRefresher(true, _category_id).kickOff() ;
                _progress.dismiss() ;
                _progress = null ;
                ((MainActivity)getActivity()).popFragment() ;
            }
        }

        @Override
        public void onStep(String text) {

            // Shows the poster's intermediate progress text in the dialog.
            _progress.setMessage(text) ;
        }

        @Override
        public void onFailure(String text) {

            Util.instance().showToast(R.string.e_failure) ;
            _progress.dismiss() ;
            _progress = null ;
        }
    } ;
}
