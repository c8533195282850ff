package mellania.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import mellania.cookie.PersistentCookieJar;

/**
 * App-wide helpers: preferences, toasts, the site's time zone, network state, the wake lock and
 * the loopj HTTP clients with their shared cookie store.
 */
public class Util {
    public static final String TAG = "Util";

    private static Util _instance;

    private final Context _context;
    private final SharedPreferences _prefs;
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final PowerManager.WakeLock _wakeLock;
    private final PersistentCookieStore _cookieStore;
    private final SyncHttpClient _syncClient = new SyncHttpClient();
    private final AsyncHttpClient _asyncClient = new AsyncHttpClient();
    private TimeZone _serverZone = TimeZone.getDefault();

    public static Util instance(Context context) {
        _instance = new Util(context.getApplicationContext());
        return _instance;
    }

    public static Util instance() {
        return _instance;
    }

    private Util(Context context) {
        _context = context;
        _prefs = PreferenceManager.getDefaultSharedPreferences(context);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        _wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not counted: one release ends the hold, however many refreshes acquired it.
        _wakeLock.setReferenceCounted(false);
        // Both clients share one store, so a login made with one holds for the other.
        _cookieStore = new PersistentCookieStore(context);
        _syncClient.setCookieStore(_cookieStore);
        _asyncClient.setCookieStore(_cookieStore);
    }

    public boolean getPref(String key, boolean def) {
        return _prefs.getBoolean(key, def);
    }

    public int getPref(String key, int def) {
        return _prefs.getInt(key, def);
    }

    public long getPref(String key, long def) {
        return _prefs.getLong(key, def);
    }

    public String getPref(String key, String def) {
        return _prefs.getString(key, def);
    }

    public void setPref(String key, boolean value) {
        _prefs.edit().putBoolean(key, value).apply();
    }

    public void setPref(String key, int value) {
        _prefs.edit().putInt(key, value).apply();
    }

    public void setPref(String key, long value) {
        _prefs.edit().putLong(key, value).apply();
    }

    public void setPref(String key, String value) {
        _prefs.edit().putString(key, value).apply();
    }

    public void showToast(int resId) {
        showToast(_context.getString(resId));
    }

    // Callable from any thread: the toast is shown on the main thread.
    public void showToast(final String text) {
        _handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(_context, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // hours east of GMT, e.g. -7 for GMT-7
    public void setServerTimeZone(int hours) {
        _serverZone = TimeZone.getTimeZone(String.format(Locale.US, "GMT%+d", hours));
    }

    /**
     * Epoch milliseconds of a site time "yyyy-MM-dd HH:mm:ss" or "yyyy/MM/dd HH:mm:ss" in the
     * site's zone, 0 if neither parses. A blog time cut to 18 characters ("2016-03-01 12:34:5")
     * parses with the tens of seconds read as seconds.
     */
    public long getTimestamp(String time) {
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "yyyy/MM/dd HH:mm:ss"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(_serverZone);
            try {
                return format.parse(time).getTime();
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        LogDog.e(TAG, "Bad time: " + time);
        return 0;
    }

    public String getTimeString() {
        return getTimeString(System.currentTimeMillis());
    }

    public String getTimeString(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(getPref("SHOW_LOCAL_TIME", true) ? TimeZone.getDefault() : _serverZone);
        return format.format(new Date(time));
    }

    public long timeStampLimit() {
        return System.currentTimeMillis() - getPref("KEEP_DAYS", 1) * DateUtils.DAY_IN_MILLIS;
    }

    public long timeStampLimitBBS() {
        return System.currentTimeMillis() - getPref("KEEP_DAYS_BBS", 2) * DateUtils.DAY_IN_MILLIS;
    }

    public long timeStampLimitBlog() {
        return System.currentTimeMillis() - getPref("KEEP_DAYS_BLOG", 5) * DateUtils.DAY_IN_MILLIS;
    }

    public boolean hasNetwork() {
        return activeNetwork() != null;
    }

    // type 1: text, 2: images. Wi-Fi always does; another network as the settings allow.
    public boolean networkOk(int type) {
        NetworkInfo info = activeNetwork();
        if (info == null) return false;
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return true;
        return (type == 1) ? getPref("PREF_MOBILE_TEXT", true) : getPref("PREF_MOBILE_IMAGE", false);
    }

    // The connected active network, or null
    private NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return (info != null && info.isConnected()) ? info : null;
    }

    public void acquireWakeLock() {
        _wakeLock.acquire();
    }

    public void releaseWakeLock() {
        _wakeLock.release();
    }

    public SyncHttpClient getSyncHttpClient() {
        return _syncClient;
    }

    public AsyncHttpClient getAsyncHttpClient() {
        return _asyncClient;
    }

    // Empties the loopj clients' store and OkHttp's jar.
    public void clearCookies() {
        _cookieStore.clear();
        ((PersistentCookieJar) MyOkHttpClient.instance().getHttpClient().cookieJar()).clear();
    }

    public int[] list2IntArray(ArrayList<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = list.get(i);
        }
        return array;
    }

    public boolean isDarkTheme() {
        return getPref("PREF_THEME", 0) == 1;
    }

    // Width and height of an image file, read from its header without decoding it
    public Point getBitmapSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        return new Point(options.outWidth, options.outHeight);
    }

    // The image's size scaled down, keeping its aspect, to fit the screen; a smaller one as is.
    public Point calcGlideSize(File file) {
        Point size = getBitmapSize(file);
        DisplayMetrics dm = _context.getResources().getDisplayMetrics();
        float scale = Math.min(1f, Math.min((float) dm.widthPixels / size.x, (float) dm.heightPixels / size.y));
        return new Point(Math.round(size.x * scale), Math.round(size.y * scale));
    }
}
