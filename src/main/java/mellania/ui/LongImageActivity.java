/*
 * Shows a tall local image as a vertical list of slices, so rows are decoded as the list asks for
 * them instead of as one huge bitmap. onCreate opens a BitmapRegionDecoder on the path passed in
 * PApp.ARG_LOCAL_FILE and calls calculateList, which sets the slice size and count. onStart
 * attaches the adapter, whose getView decodes one slice per row, and onDestroy recycles the
 * decoder. If opening fails, calculateList is skipped, _count stays 0 and the list stays empty, so
 * getView never reaches the null decoder.
 */
package mellania.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;

import mellania.app.PApp;
import mellania.app.R;
import mellania.common.LogDog;
import mellania.common.Util;

public class LongImageActivity extends Activity {
    private String TAG = "LongImageActivity";
    private String _fileName;
    private BitmapRegionDecoder _decoder;
    private ListView _list;
    private int _count = 0;
    /**
     * _full is the image size reported by Util.getBitmapSize; _region is one slice, full image
     * width by a height scaled to the screen's shape.
     */
    private Point _full, _region = new Point();

    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views are built with the dark style when
        // PREF_THEME is 1.
        int theme = Util.instance().getPref("PREF_THEME", 0);
        if (theme == 1) {
            setTheme(R.style.AppTheme_Dark);
        }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.f_header);

        _list = findViewById(android.R.id.list);

        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        _fileName = getIntent().getStringExtra( PApp.ARG_LOCAL_FILE );

        try {
            _decoder = BitmapRegionDecoder.newInstance(_fileName, true);
            LogDog.i(TAG, "full: " + _decoder.getWidth() + "," + _decoder.getHeight());

            calculateList();

        } catch (IOException e) {
            LogDog.e(TAG, e.getMessage());
            _decoder = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        _list.setAdapter(new LongImageAdapter());
    }

    @Override
    protected void onDestroy() {
        // Frees the decoder's native memory; it is null when opening the file failed.
        if (_decoder != null) _decoder.recycle();
        super.onDestroy();
    }

    // Splits the image into screen-shaped slices of full image width
    private void calculateList() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        File file = new File(_fileName);
        _full = Util.instance().getBitmapSize(file);

        _region.x = _full.x;
        // Slice height follows the screen's aspect ratio: a 1080x5000 image on a 1080x1920 screen
        // gives a 1080x1920 region.
        _region.y = _region.x * size.y / size.x;

        // This is integer division plus one for any remainder: 5000/1920 gives 2, and the
        // remainder of 1160 adds a third, shorter slice.
        _count = _full.y / _region.y;
        if ((_full.y % _region.y) > 0) _count++;

        LogDog.i(TAG, "Full:" + _full + ", region:" + _region + ", count=" + _count);
    }

    private class LongImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return _count;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.r_long_image, viewGroup, false);
                // The holder is kept as the row's tag so recycled rows skip findViewById.
                view.setTag(new LongImageVH(view));
            }

            LongImageVH vh = (LongImageVH) view.getTag();
            ImageView img = vh._iv_image;

            Rect rect = new Rect();
            rect.left = 0;
            rect.right = _region.x;
            rect.top = _region.y * position;
            rect.bottom = _region.y * (position + 1);
            // Clips the last slice to the image bottom: row 2 in the example would span 3840..5760
            // and is cut to 3840..5000.
            if (rect.bottom > _full.y) rect.bottom = _full.y;

            LogDog.i(TAG, "Rect: " + rect);

            // Each call decodes a new bitmap for the row's rectangle, so scrolling back to a row
            // decodes it again.
            Bitmap src = _decoder.decodeRegion(rect, null);
            img.setImageBitmap(src);

            return view;
        }
    }

    private class LongImageVH {
        private ImageView _iv_image;

        LongImageVH(View v) {
            _iv_image = v.findViewById(R.id.iv_image);
        }
    }
}
