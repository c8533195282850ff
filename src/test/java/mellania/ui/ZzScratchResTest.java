package mellania.ui;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class ZzScratchResTest {
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    void shot(MainActivity a, String name) throws Exception {
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 360, 640);
        Bitmap b = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream("/tmp/res_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    void shotView(View v, String name) throws Exception {
        v.measure(View.MeasureSpec.makeMeasureSpec(340, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 340, v.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(340, Math.max(1, v.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b); cv.drawColor(0xFF00FF00); v.draw(cv);
        try (FileOutputStream o = new FileOutputStream("/tmp/res_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }

    @Test public void both() throws Exception { run(0); DB.instance().getWritableDatabase().delete("Header", null, null); run(1); }

    void run(int theme) throws Exception {
        Util.instance().setPref("PREF_THEME", theme);
        // some headers in category 1
        String[] t = {"A waiting header", "A read header", "A failed header", "A bookmarked sticky one"};
        int[] st = {1, 2, 6, 5};
        for (int i = 0; i < 4; i++) {
            ContentValues cv = new ContentValues();
            cv.put("category_id", 1); cv.put("_url", "http://x/" + i + ".html"); cv.put("_title", t[i]);
            cv.put("_source", "Source " + i); cv.put("_time", System.currentTimeMillis()); cv.put("_status", st[i]);
            cv.put("_read", i == 1 ? 1 : 0); cv.put("_sticky", i == 3 ? 1 : 0); cv.put("_imagepending", 1); cv.put("_imagegood", 2);
            DB.instance().getWritableDatabase().insert("Header", null, cv);
        }
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // the notice dialog
        android.app.Dialog notice = ShadowDialog.getLatestDialog();
        assertNotNull(notice);
        shotView(notice.getWindow().getDecorView(), "notice" + theme);
        notice.findViewById(R.id.btn_ok).performClick();
        idle();
        shot(a, "main" + theme);
        RecyclerView rv = a.findViewById(R.id.rv);
        assertTrue(rv.getParent() instanceof SwipeRefreshLayout);
        assertEquals(4, rv.getAdapter().getItemCount());

        // menu
        HeaderFragment hf = (HeaderFragment) a.getCurrentFragment();
        android.view.MenuItem mi = new org.robolectric.fakes.RoboMenuItem(R.id.action_menu);
        hf.onOptionsItemSelected(mi);
        idle();
        android.app.Dialog md = ShadowDialog.getLatestDialog();
        ListView lv = md.findViewById(android.R.id.list);
        assertEquals(3, lv.getAdapter().getCount());
        shotView(md.getWindow().getDecorView(), "menu" + theme);
        md.dismiss();

        // inflate every own layout
        int[] layouts = {R.layout.a_image, R.layout.d_ad_140_swipe_delete, R.layout.d_ad_56, R.layout.d_ad_57, R.layout.d_ad_63, R.layout.d_ad_65,
            R.layout.d_ad_remove, R.layout.d_blog_subscribe, R.layout.d_category_select, R.layout.d_list, R.layout.d_login, R.layout.d_privacy,
            R.layout.d_reply_news, R.layout.f_config, R.layout.f_header, R.layout.f_header2, R.layout.f_header2_pull_refresh, R.layout.f_post_bbs,
            R.layout.f_post_blog, R.layout.r_blogger_refresh, R.layout.r_category_select, R.layout.r_header, R.layout.r_long_image, R.layout.r_op_menu,
            R.layout.s_adview, R.layout.s_post_bbs_edit, R.layout.s_post_bbs_iv, R.layout.s_sixcolor};
        FrameLayout parent = new FrameLayout(a);
        for (int l : layouts) a.getLayoutInflater().inflate(l, parent, false);
        View sa = a.getLayoutInflater().inflate(R.layout.s_adview, parent, false);
        assertTrue(sa.findViewById(R.id.adview2) instanceof com.google.android.gms.ads.AdView);
        assertTrue(a.getLayoutInflater().inflate(R.layout.f_header, parent, false).findViewById(android.R.id.list) instanceof ListView);
        assertTrue(a.getLayoutInflater().inflate(R.layout.r_long_image, parent, false).findViewById(R.id.iv_image) instanceof ImageView);

        // dialogs
        CategorySelectDialog csd = new CategorySelectDialog(a); csd.show(); idle();
        csd.findViewById(R.id.radio_blog).performClick(); idle();
        shotView(csd.getWindow().getDecorView(), "catsel" + theme);
        csd.dismiss();
        LoginDialog ld = new LoginDialog(a, null); ld.show(); shotView(ld.getWindow().getDecorView(), "login" + theme); ld.dismiss();
        AdRemoveDialog ad = new AdRemoveDialog(a); ad.show(); shotView(ad.getWindow().getDecorView(), "adremove" + theme); ad.dismiss();
        PrivacyDialog pd = new PrivacyDialog(a); pd.show(); pd.findViewById(R.id.btn_ok).performClick();
        mellania.ui_local.SubscribeDialog sd = new mellania.ui_local.SubscribeDialog(a); sd.show(); shotView(sd.getWindow().getDecorView(), "subscribe" + theme); sd.dismiss();

        // fragments
        a.addFragment(ConfigFragment.newInstance()); idle();
        shot(a, "config" + theme);
        a.popFragment(); idle();
        int bbs = DB.instance().getInt(DB._category, "_id", "_ename='chat'");
        Util.instance().setPref("USERNAME", "alice");
        a.addFragment(BBSPostFragment.newInstance(bbs, 0)); idle();
        shot(a, "postbbs" + theme);
        ((BBSPostFragment) a.getCurrentFragment()).onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.action_menu));
        ShadowDialog.getLatestDialog().dismiss();
        a.popFragment(); idle();
        int blog = DB.instance().getInt(DB._category, "_id", "_ename='0'");
        a.addFragment(mellania.ui_local.BlogPostFragment.newInstance(blog)); idle();
        shot(a, "postblog" + theme);
        Spinner s = a.findViewById(R.id.spinner_blogcatsub);
        assertNotNull(s.getAdapter());
        assertEquals(2, s.getAdapter().getCount());
        Spinner sb = a.findViewById(R.id.spinner_bbs);
        assertEquals(2, sb.getAdapter().getCount());
        a.popFragment(); idle();
    }
}
