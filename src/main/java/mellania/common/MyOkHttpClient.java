/*
 * Singleton holding one OkHttpClient whose cookie jar is persisted through shared preferences, so
 * cookies survive app restarts. myInit must run before getHttpClient, which returns null until
 * then, and calling myInit again replaces the client.
 */
package mellania.common;

import android.content.Context;

import okhttp3.OkHttpClient;

import mellania.cookie.PersistentCookieJar;
import mellania.cookie.cache.SetCookieCache;
import mellania.cookie.persistence.SharedPrefsCookiePersistor;

public class MyOkHttpClient {
    public static MyOkHttpClient instance() {
        return _instance;
    }

    private static final MyOkHttpClient _instance = new MyOkHttpClient();

    private MyOkHttpClient() {
    }

    public void myInit(Context context) {
        PersistentCookieJar cookies = new PersistentCookieJar(new SetCookieCache(),
                new SharedPrefsCookiePersistor(context));
        _okhttp = new OkHttpClient.Builder().cookieJar(cookies)
                .build();
        // Caps concurrent asynchronous calls at five, and further calls wait in the dispatcher
        // queue.
        _okhttp.dispatcher().setMaxRequests(5);
    }

    public OkHttpClient getHttpClient() {
        return _okhttp;
    }

    private OkHttpClient _okhttp;
}
