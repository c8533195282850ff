/*
 * UI tests that drive MainActivity through Robolectric: logging in from the drawer dialog, posting
 * BBS threads and replies, posting blog articles, commenting, and the failure toasts, with
 * TestHost.startSite's site answering requests. Gallery is registered under the "gallery"
 * authority, so a picker result Uri resolves to a real file path. Helpers find views in the
 * current fragment, tap drawer rows by label, choose entries from a fragment's menu dialog, and
 * poll the main looper with waitFor until a toast, row or dialog state appears. Prefs and database
 * rows persist within a test across activity restarts made with start().
 */
package mellania.post;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.TextHttpResponseHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import cz.msebera.android.httpclient.Header;
import mellania.TestHost;
import mellania.app.PApp;
import mellania.app.R;
import mellania.common.Util;
import mellania.data.DB;
import mellania.net_local.BlogCommentor;
import mellania.ui.ArticleFragment;
import mellania.ui.BBSPostFragment;
import mellania.ui.HeaderFragment;
import mellania.ui.MainActivity;
import mellania.ui_local.BlogPostFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Log in, post and comment through the screens against the stand-in site. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class LoginPostTest {
    /** The gallery as a picker answers: a content: Uri whose DATA column is the picture's file; it has no /gone. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            if (!u.getPath().equals("/gone")) c.addRow(new Object[]{u.getPath()});
            return c;
        }
        public String getType(Uri u) { return "image/png"; }
        /**
         * Writes are no-ops; only query is used.
         */
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Replaced by start(), so after a restart the helpers reach the new activity.
     */
    private ActivityController<MainActivity> _c;

    @Before
    public void setUp() {
        TestHost.startSite();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        // The subscriptions are written before start(), so the activity is built with them in
        // place.
        DB.instance().getWritableDatabase().execSQL(
                "UPDATE Category SET _subscribed=1 WHERE _ename IN ('chat','travel','focus','0')");
        start();
    }

    private void start() {
        // setup runs the activity through create, start and resume; idling then runs whatever was
        // posted.
        _c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier cond) {
        TestHost.idleUntil(cond, 30000);
    }

    private static String str(int id) {
        return PApp.instance().getString(id);
    }

    /**
     * Resetting after a match keeps a later expectToast with the same text from matching this
     * toast again.
     */
    private static void expectToast(String text) {
        waitFor(() -> ShadowToast.showedToast(text));
        ShadowToast.reset();
    }

    private Fragment frag() {
        return _c.get().getCurrentFragment();
    }

    private <T extends View> T view(int id) {
        return frag().getView().findViewById(id);
    }

    /**
     * A row matches by equality of its adapter item with label. performItemClick is given a null
     * view, and the looper is idled so the new screen is in place on return.
     */
    private void tap(String label) {
        ListView list = (ListView) _c.get().getDrawer().getView();
        for (int i = 0; i < list.getCount(); i++)
            if (label.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no drawer row " + label);
    }

    /** Opens the fragment's menu dialog and picks the entry titled titleId. */
    private static void menu(Fragment f, int titleId) {
        // A blank RoboMenuItem is enough to open the fragment's menu dialog, which the next line
        // takes as the latest dialog.
        f.onOptionsItemSelected(new RoboMenuItem());
        ListView lv = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((Map<?, ?>) lv.getAdapter().getItem(i)).get("LABEL").equals(titleId)) {
                lv.performItemClick(null, i, i);
                idle();
                return;
            }
        throw new AssertionError("no menu entry " + titleId);
    }

    /** The header list's row with this title, or null. */
    private View row(String title) {
        // Returning null while another fragment is current lets waitFor conditions call this
        // during navigation.
        if (!(frag() instanceof HeaderFragment)) return null;
        RecyclerView rv = view(R.id.rv);
        // Only laid-out children of the RecyclerView are checked, so a row outside the laid-out
        // area is not found.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView tv = rv.getChildAt(i).findViewById(R.id.tv_title);
            if (tv != null && title.equals(tv.getText().toString())) return rv.getChildAt(i);
        }
        return null;
    }

    /** Opens the drawer's list, refreshes it from its menu and waits for the end and the header titled title. */
    private void refresh(String label, String title, int endText) {
        tap(label);
        // Clearing toasts first means the end toast awaited below comes from this refresh.
        ShadowToast.reset();
        menu(frag(), R.string.header_refresh);
        waitFor(() -> row(title) != null && ShadowToast.showedToast(str(endText)));
    }

    private void open(String label, String title, int endText) {
        refresh(label, title, endText);
        // The article screen is checked right after the click, without idling.
        row(title).performClick();
        assertTrue(frag() instanceof ArticleFragment);
    }

    /** Position of the article screen's text row containing text, or -1. */
    private int textRow(String text) {
        if (!(frag() instanceof ArticleFragment)) return -1;
        ListView lv = view(android.R.id.list);
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Rows are built through the adapter with no recycled view, so rows outside the
            // visible area are searched too.
            TextView tv = lv.getAdapter().getView(i, null, lv).findViewById(R.id.tv_text);
            if (tv != null && tv.getText().toString().contains(text)) return i;
        }
        return -1;
    }

    /**
     * Returns the floor of the reply holding an article whose text is exactly text, or null when
     * there is none.
     */
    private static String floorOf(String text) {
        Cursor c = DB.instance().getReadableDatabase().rawQuery(
                "SELECT r._floor FROM Reply r JOIN Article a ON a.reply_id=r._id WHERE a._text=?", new String[]{text});
        String floor = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return floor;
    }

    private static void set(View edit, String text) {
        ((EditText) edit).setText(text);
    }

    /** Sets the form's n-th body text field (0 is the subject). */
    private void body(int n, String text) {
        set(((ViewGroup) view(R.id.container)).getChildAt(n), text);
    }

    /** Picks a file in the form's picture picker. */
    private void pick(File file) {
        // The add-picture button starts a picker for a result, which is captured and answered by
        // hand below.
        view(R.id.ib_add_image).performClick();
        ShadowActivity.IntentForResult i = shadowOf(_c.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, i.intent.getAction());
        shadowOf(_c.get()).receiveResult(i.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery" + file.getPath())));
        idle();
    }

    private File png() throws Exception {
        File f = new File(_c.get().getCacheDir(), "pick.png");
        // A 16 by 12 RGB image; each call writes over the same pick.png.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private void send() {
        view(R.id.tv_submit).performClick();
        idle();
    }

    /** Logs in from the drawer as tester, password remembered. */
    private Dialog login(String password) {
        tap(str(R.string.drawer_login));
        Dialog d = ShadowDialog.getLatestDialog();
        set(d.findViewById(R.id.edit_uname), "tester");
        set(d.findViewById(R.id.edit_passwd), password);
        ((CheckBox) d.findViewById(R.id.cb_passwd_remember)).setChecked(true);
        // The dialog is returned so callers can check whether it stayed open.
        d.findViewById(R.id.btn_login).performClick();
        return d;
    }

    private void loggedIn() {
        Dialog d = login("secret");
        // The dialog closing is the sign that login worked.
        waitFor(() -> !d.isShowing());
    }

    @Test
    public void loginFromDrawerKeepsTheSession() {
        tap(str(R.string.drawer_login));
        Dialog d = ShadowDialog.getLatestDialog();
        // With both fields empty, the username is checked first.
        d.findViewById(R.id.btn_login).performClick();
        expectToast(str(R.string.e_uname));
        set(d.findViewById(R.id.edit_uname), "tester");
        d.findViewById(R.id.btn_login).performClick();
        expectToast(str(R.string.e_passwd));
        set(d.findViewById(R.id.edit_passwd), "secret");
        d.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !d.isShowing());
        assertEquals("tester", Util.instance().getPref("USERNAME", ""));
        // Remember was not ticked here, so no password is stored.
        assertEquals("", Util.instance().getPref("PASSWORD", ""));

        // The app's client carries the session to the site.
        String[] page = {null};
        // A request through the app's shared client comes back with a signed-in page only if the
        // login session goes with it.
        Util.instance().getAsyncHttpClient().get("http://passport.wenxuecity.com/", new TextHttpResponseHandler() {
            public void onSuccess(int code, Header[] h, String s) { page[0] = s; }
            public void onFailure(int code, Header[] h, String s, Throwable t) { page[0] = "failed"; }
        });
        waitFor(() -> page[0] != null);
        assertTrue(page[0], page[0].contains("Signed in as tester"));

        // Ticking "remember" stores the password.
        loggedIn();
        assertEquals("secret", Util.instance().getPref("PASSWORD", ""));
        // Logging in with it unticked forgets the password.
        tap(str(R.string.drawer_login));
        Dialog again = ShadowDialog.getLatestDialog();
        // None of this dialog's fields are set, so the login uses whatever the dialog opens with.
        again.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !again.isShowing());
        assertEquals("", Util.instance().getPref("PASSWORD", ""));
    }

    @Test
    public void newBbsThreadWithPictureShowsInTheBoard() throws Exception {
        loggedIn();
        tap("Chat");
        menu(frag(), R.string.header_post);
        assertTrue(frag() instanceof BBSPostFragment);
        set(view(R.id.edit_subject), "Picnic on Sunday");
        // Form children: 0 is the subject, 1 the first text. pick then adds the picture at 2, so
        // index 3 is the text field after it.
        body(1, "Who is coming?");
        pick(png());
        body(3, "Bring tea.");
        send();
        // Sending ends with a BBS refresh, whose end toast comes before the new row is looked for.
        waitFor(() -> ShadowToast.showedToast(str(R.string.refresh_bbs_end_text)));
        waitFor(() -> row("Picnic on Sunday") != null);
        // The row's pending-image count shows 1 for the one picture.
        assertEquals("1", ((TextView) row("Picnic on Sunday").findViewById(R.id.tv_image_pending)).getText().toString());

        row("Picnic on Sunday").performClick();
        assertTrue(textRow("Who is coming?") >= 0);
        assertTrue(textRow("Bring tea.") > textRow("Who is coming?"));
        // the picture went to the BBS album
        Cursor c = DB.instance().getReadableDatabase().rawQuery(
                "SELECT COUNT(*) FROM Article WHERE _text LIKE 'http://bbs.wenxuecity.com/img/up%'", null);
        // Exactly one article holds the uploaded picture's URL.
        c.moveToFirst();
        assertEquals(1, c.getInt(0));
        c.close();
    }

    @Test
    public void replyToThreadAndToReplyShowsUnderTheirFloors() {
        loggedIn();
        open("Chat", "Weekend plans?", R.string.refresh_bbs_end_text);
        menu(frag(), R.string.article_reply_thread);
        set(view(R.id.edit_subject), "Re: Weekend plans?");
        body(1, "Count me in.");
        send();
        waitFor(() -> textRow("Count me in.") >= 0);
        // A reply to the thread gets a one-level floor, expected here to be .00003.
        assertEquals(".00003", floorOf("Count me in."));

        ListView lv = view(android.R.id.list);
        int bob = textRow("Hiking on Saturday.");
        // A long click on bob's reply opens the reply form for it, with bob's name shown.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, bob, bob);
        assertTrue(frag() instanceof BBSPostFragment);
        assertEquals("bob", ((TextView) view(R.id.tv_uname)).getText().toString());
        set(view(R.id.edit_subject), "Re: Re: Weekend plans?");
        body(1, "Me too.");
        send();
        waitFor(() -> textRow("Me too.") >= 0);
        // The nested reply's floor has two levels, expected .00001.00002.
        assertEquals(".00001.00002", floorOf("Me too."));
    }

    /** Opens the post form of the user's own blog, found by a refresh. */
    private void openMyBlogForm() {
        refresh(str(R.string.category_my_blog), "Hello from tester", R.string.refresh_blog_end_text);
        menu(frag(), R.string.header_post);
        assertTrue(frag() instanceof BlogPostFragment);
    }

    private static String selected(Spinner s) {
        Cursor c = (Cursor) s.getSelectedItem();
        // Each spinner entry is a cursor row; its _name column is the label shown.
        return c.getString(c.getColumnIndex("_name"));
    }

    @Test
    public void newBlogArticleShowsInTheBlogAndOnTheBoard() throws Exception {
        loggedIn();
        openMyBlogForm();
        Spinner cat = view(R.id.spinner_blogcat), sub = view(R.id.spinner_blogcatsub), bbs = view(R.id.spinner_bbs);
        // Choosing a category reloads the subcategory spinner, so the looper is idled before sub
        // is set.
        cat.setSelection(1);
        idle();
        sub.setSelection(1);
        bbs.setSelection(1);
        idle();
        assertEquals("Europe", selected(sub));
        assertEquals("Travel", selected(bbs));
        ((CheckBox) view(R.id.cb_copybbs)).setChecked(true);
        set(view(R.id.edit_subject), "Trip notes");
        // On the blog form the first text field is child 2.
        body(2, "Two days in the hills.");
        pick(png());
        send();
        waitFor(() -> row("Trip notes") != null);
        expectToast(str(R.string.post_step_sent));

        // With cb_copybbs ticked and the Travel board chosen, the article must also show on the
        // Travel board.
        open("Travel", "Trip notes", R.string.refresh_bbs_end_text);
        assertTrue(textRow("Two days in the hills.") >= 0);
    }

    @Test
    public void commentOnNewsAndBlogShowsOnTheArticle() {
        loggedIn();
        open("News", "City opens a new river park", R.string.refresh_news_end_text);
        menu(frag(), R.string.comment_post);
        Dialog d = ShadowDialog.getLatestDialog();
        // The ad box is disabled on the news comment dialog.
        assertFalse(d.findViewById(R.id.cb_show_ad).isEnabled());
        d.findViewById(R.id.btn_post).performClick();
        // Posting with empty text gives the e_msgbody toast, and the dialog stays open.
        expectToast(str(R.string.e_msgbody));
        set(d.findViewById(R.id.edit_text), "Nice park.");
        d.findViewById(R.id.btn_post).performClick();
        waitFor(() -> !d.isShowing() && textRow("Nice park.") >= 0);

        // With the ads removed, on a blog article, with the "sent from" line.
        Util.instance().setPref("PREF_ADREMOVE_CHOICE1", 3);
        // The activity is rebuilt so the screens below are created after the pref has been set.
        _c.pause().stop().destroy();
        start();
        open("Focus", "Why I walk to work", R.string.refresh_blog_end_text);
        menu(frag(), R.string.comment_post);
        Dialog b = ShadowDialog.getLatestDialog();
        assertFalse(b.findViewById(R.id.cb_show_ad).isEnabled());
        set(b.findViewById(R.id.edit_text), "Same here.");
        ((CheckBox) b.findViewById(R.id.cb_attach)).setChecked(true);
        set(b.findViewById(R.id.edit_owner), "my tablet");
        b.findViewById(R.id.btn_post).performClick();
        // The sent-from line, built from the owner text, shows as its own row next to the comment.
        waitFor(() -> !b.isShowing() && textRow("Sent from my tablet with Mellania") >= 0);
        assertTrue(textRow("Same here.") >= 0);
        assertEquals("my tablet", Util.instance().getPref("PREF_SEND_FROM_OWNER", ""));
        // A comment sent with no listener is posted as well.
        new BlogCommentor().comment(DB.instance().getInt(DB._header, "_id", "_title='Why I walk to work'"), "Quiet note.", null);
        // With a null listener nothing reports back, so the database is polled until an article
        // containing the note appears.
        waitFor(() -> DB.instance().getInt(DB._article, "_id", "_text LIKE '%Quiet note.%'") > 0);
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        // A wrong password toasts e_login, keeps the dialog open and stores no username.
        Dialog d = login("wrong");
        expectToast(str(R.string.e_login));
        assertTrue(d.isShowing());
        assertEquals("", Util.instance().getPref("USERNAME", ""));
        set(d.findViewById(R.id.edit_passwd), "secret");
        d.findViewById(R.id.btn_login).performClick();
        waitFor(() -> !d.isShowing());

        tap("Chat");
        menu(frag(), R.string.header_post);
        // Sending an empty form checks the subject first.
        send();
        expectToast(str(R.string.e_subject));
        set(view(R.id.edit_subject), "Empty");
        // /gone resolves to no file, which gives e_failure.
        pick(new File("/gone"));
        expectToast(str(R.string.e_failure));
        send();
        expectToast(str(R.string.e_msgbody));
        // After the failed sends, the latest dialog is not showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A file that is not a picture fails to upload; the form stays for another try.
        _c.get().onBackPressed();
        idle();
        openMyBlogForm();
        // A .png name whose contents are plain text.
        File notes = new File(_c.get().getCacheDir(), "notes.png");
        Files.write(notes.toPath(), "just text".getBytes());
        set(view(R.id.edit_subject), "With a bad picture");
        send();
        expectToast(str(R.string.e_msgbody));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        pick(new File("/gone"));
        expectToast(str(R.string.e_failure));
        pick(notes);
        send();
        // The upload fails, and the form stays current for another try.
        expectToast("File upload failure");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(frag() instanceof BlogPostFragment);
    }
}
