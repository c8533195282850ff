/*
 * Application subclass that sets up process-wide singletons at startup and holds static constants
 * used as intent extras, preference keys, feature switches and site URL prefixes. onCreate stores
 * itself in a static field that instance() returns, then initializes Util, LogDog, DB and the
 * shared OkHttp client before scheduling the Monitor alarm. The alarm callback throttles itself
 * with a last-run timestamp preference and starts an ImageCleaner when enough time has passed.
 * getCategoryUrl turns a section type code and a category name into a listing URL.
 */
package mellania.app;

import android.app.Application;
import android.text.format.DateUtils;

import com.bumptech.glide.request.target.ViewTarget;

import mellania.common.LogDog;
import mellania.common.Monitor;
import mellania.common.MyOkHttpClient;
import mellania.common.Util;
import mellania.data.DB;
import mellania.data.ImageCleaner;

public class PApp extends Application {
    public static final boolean PREF_PURE_TEXT                = false;
    public static final boolean PREF_IMAGE_ON_DEMAND          = false;

    // broadcast action used by the periodic refresh alarm
    public static final String ARG_MONITOR_ACTION = "mellania.wenxuecity.REFRESH";

    public static final String ARG_LOCAL_FILE = "ARG_LOCAL_FILE";
    public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    public static final String ARG_HEADER_ID = "ARG_HEADER_ID";
    public static final String ARG_REPLY_ID = "ARG_REPLY_ID";
    public static final String ARG_FAVORITE = "ARG_FAVORITE";

    public static final String PREF_LAST_CATEGORY = "PREF_LAST_CATEGORY";
    public static final String PREF_BBS_REFRESH_OLD = "PREF_BBS_REFRESH_OLD";
    public static final String PREF_LAST_AUTO_UPDATE = "PREF_LAST_AUTO_UPDATE";

    public static final boolean FEATURE_BBS_NEW = true;
    public static final boolean FEATURE_NEWS_SHOW_FLOOR = false;
    public static final boolean FEATURE_NEWS_REPLY = true;
    public static final boolean FEATURE_BBS_REPLY = true;
    public static final boolean FEATURE_BLOG = true;
    public static final boolean FEATURE_BLOG_REPLY = true;
    public static final boolean FEATURE_BLOG_SUBSCRIBE = true;
    public static final boolean FEATURE_BLOG_NEW = true;
    public static final boolean FEATURE_BBS_POST_PICTURE = true;

    public static final String URL_PREFIX_NEWS = "http://www.wenxuecity.com";
    public static final String URL_PREFIX_BBS= "http://bbs.wenxuecity.com";
    public static final String URL_PREFIX_BLOG= "http://blog.wenxuecity.com";

    // type: 1 news, 2 bbs, 3 blog
    public String getCategoryUrl(int type, String category) {
        switch (type) {
            case 1:
                if (category.equals("news")) {
                    return URL_PREFIX_NEWS + "/news/more" + category  + "/";
                } else {
                    return URL_PREFIX_NEWS + "/news/" + category  + "more" + "/";
                }
            case 2:
                if (category.equals("hot")) return URL_PREFIX_BBS; // hot homepage has no sub-folder
                return URL_PREFIX_BBS + "/" + category + "/";
            case 3:
                if (category.equals("focus")) {
                    return URL_PREFIX_BLOG + "/blog/?act=moreList&cat=hot";
                }
                if (category.equals("0")) {
                    return URL_PREFIX_BLOG + "/myblog/0/";
                }
                return URL_PREFIX_BLOG + "/myblog/" + category + "/all.html";
            default:
                return null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so instance() is usable by everything initialized below.
        _instance = this;

        Util.instance(this).setServerTimeZone(-7);
        // Both logcat and file output start off. This call also installs LogDog as the default
        // uncaught exception handler.
        LogDog.instance().init(getPackageName(), this.getPackageManager(), false/*enable adb*/, false/* default file */);
        DB.instance(this); // init db

        // Must run before any code asks for the HTTP client, because getHttpClient returns null
        // until then.
        MyOkHttpClient.instance().myInit(this);

        Monitor.schedule(this, new Monitor.Callback() {
            @Override
            public void run() {
                long lastRun = Util.instance().getPref(PREF_LAST_AUTO_UPDATE, 0L);
                long current = System.currentTimeMillis();
                // The throttle is half the alarm interval. With the default of one hour, a run 20
                // minutes after the last one is skipped and a run 31 minutes after goes ahead.
                long interval = Util.instance().getPref("INTERVAL", DateUtils.HOUR_IN_MILLIS)/2;
                if (current - lastRun < interval) {
                    LogDog.i("APP","Skip auto refresh:" + current + "-" + lastRun + "<" + interval);
                    return;
                }
                // The timestamp is stored before the cleaner starts, so an overlapping alarm is
                // skipped even if cleaning is still under way.
                Util.instance().setPref(PREF_LAST_AUTO_UPDATE, current);
                ImageCleaner cleaner = new ImageCleaner();
                cleaner.kickOff();
            }
        }, ARG_MONITOR_ACTION);
        // Glide stores its request on views under this id instead of the view's plain tag, which
        // leaves setTag free for other use.
        ViewTarget.setTagId(R.id.glide_tag);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        LogDog.instance().close();
    }

    public static PApp instance() { return _instance; }

    private static PApp _instance;
}
