/*
 * Shows a local image full screen, taking its path from PApp.ARG_LOCAL_FILE. onCreate uses
 * isAnimatedGif to choose between a plain GIF view and a zoomable TouchImageView, then loads the
 * file with Glide. Tapping either view opens a MenuDialog built by _clicker. _menuListener then
 * handles the chosen item: save, share, or reopening the same path in LongImageActivity.
 */
package mellania.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.MenuDialog;
import mellania.common.TouchImageView;
import mellania.common.Util;
import mellania.data.ArticleTable;

public class ViewImageActivity extends Activity {
    public static final String TAG = "WXC.ViewImageActivity";
    private String _fileName;
    private TouchImageView _tiv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        int theme = Util.instance().getPref("PREF_THEME", 0);
        if (theme == 1) {
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_image);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        _fileName = getIntent().getStringExtra( PApp.ARG_LOCAL_FILE );

        ImageView gif = findViewById(R.id.gif);
        gif.setOnClickListener(_clicker);

        _tiv = findViewById(R.id.tiv);
        _tiv.setOnClickListener(_clicker);
        // Caps pinch zoom at six times the base size.
        _tiv.setMaxZoom(6.f);

        File file = new File(_fileName);
        // Animated GIFs go through Glide's GIF path into the plain ImageView, which is shown while
        // the zoomable view is hidden. Other images load as bitmaps at the size from calcGlideSize
        // and reach _tiv through ASimpleTarget.
        if (isAnimatedGif(file)) {
            gif.setVisibility(View.VISIBLE);
            _tiv.setVisibility(View.INVISIBLE);
            Glide.with(this).asGif().load(file).into(gif);
        } else {
            Point pt = Util.instance().calcGlideSize(file);
            RequestOptions options = RequestOptions.overrideOf( pt.x, pt.y );
            Glide.with(this)
                    .setDefaultRequestOptions( options )
                    .asBitmap().load(file).into(new ASimpleTarget());
        }
    }

    /**
     * Checks only names ending in .gif or .pic. It reads the whole file into memory and treats the
     * file as animated when Movie can decode it. Any error is logged and returns false, so the
     * file takes the bitmap path.
     */
    private boolean isAnimatedGif(File file) {
        try {
            if (file.getName().endsWith(".gif") || file.getName().endsWith(".pic")) {
                RandomAccessFile f = new RandomAccessFile(file, "r");
                byte[] data = new byte[(int) f.length()];
                f.readFully(data);
                f.close();
                Movie movie = Movie.decodeByteArray(data, 0, data.length);
                return (movie != null);
            }
        } catch (Exception e) {
            LogDog.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Hands the decoded bitmap to the zoomable view once Glide finishes.
     */
    private class ASimpleTarget extends SimpleTarget<Bitmap> {

        @Override
        public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
            _tiv.setImageBitmap(resource);
        }
    }

    private View.OnClickListener _clicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Icons and titles are parallel lists: entry n of each forms one menu row, so they
            // must be added in step.
            ArrayList<Integer> icons = new ArrayList<>();
            ArrayList<Integer> titles = new ArrayList<>();

            icons.add(android.R.drawable.ic_menu_save);
            titles.add(R.string.image_save);
            icons.add(android.R.drawable.ic_menu_share);
            titles.add(R.string.image_share);
            icons.add(android.R.drawable.ic_menu_more);
            titles.add(R.string.image_long);

            MenuDialog dialog = new MenuDialog(ViewImageActivity.this,
                    R.layout.d_list,
                    Util.instance().list2IntArray(icons),
                    Util.instance().list2IntArray(titles),
                    R.layout.r_op_menu,
                    R.id.iv_item,
                    R.id.tv_item
            );
            dialog.setTitle(R.string.op_title);
            dialog.setListener(ViewImageActivity.this._menuListener);
            dialog.show();
        }
    };

    private MenuDialog.MenuListener _menuListener = new MenuDialog.MenuListener() {
        @Override
        public void menuSelectd(int position, int icon, int itemId) {
            // The cases use the same string ids that were put into titles in _clicker.
            switch (itemId) {
                case R.string.image_save: {
                    // A non-empty name from getExternalFileName is reported in a toast; an empty
                    // one shows nothing.
                    String imageFileName = ArticleTable.getExternalFileName(_fileName);
                    if (!imageFileName.isEmpty())
                        Util.instance().showToast("Exported as " + imageFileName);
                }
                break;
                case R.string.image_share:
                    String imageFileName = ArticleTable.getExternalFileName(_fileName);
                    // Shares the file at that name through a chooser as image/jpeg, using a file
                    // Uri.
                    if (!imageFileName.isEmpty()) {
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/jpeg");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFileName)));
                        startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.op_share_from)));
                    }
                    break;
                case R.string.image_long:
                    Intent i = new Intent(ViewImageActivity.this, LongImageActivity.class);
                    i.putExtra(PApp.ARG_LOCAL_FILE, _fileName);
                    startActivity(i);
                    // Finishing makes the long view take this viewer's place on the activity
                    // stack.
                    finish();
                    break;
            }
        }
    };
}
