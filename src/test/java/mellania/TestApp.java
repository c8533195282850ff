package mellania;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.util.ReflectionHelpers;

import mellania.app.PApp;
import mellania.data.DB;

/**
 * PApp for the tests (robolectric.properties): PApp sets Glide's view tag id, which Glide allows
 * once per process, and Robolectric makes a new application for every test in one JVM, whose
 * DB singleton must open that application's fresh database.
 */
public class TestApp extends PApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        ReflectionHelpers.setStaticField(DB.class, "_instance", null);
        super.onCreate();
    }
}
