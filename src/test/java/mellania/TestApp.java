package mellania;

import com.bumptech.glide.request.target.ViewTarget;

import org.robolectric.util.ReflectionHelpers;

import mellania.app.PApp;

/**
 * PApp for the tests (robolectric.properties): PApp sets Glide's view tag id, which Glide allows
 * once per process, and Robolectric makes a new application for every test in one JVM.
 */
public class TestApp extends PApp {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(ViewTarget.class, "tagId", null);
        ReflectionHelpers.setStaticField(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        super.onCreate();
    }
}
