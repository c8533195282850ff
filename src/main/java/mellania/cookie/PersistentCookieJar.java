/*
 * Wraps the in-memory SetCookieCache and the SharedPrefsCookiePersistor so that both hold the same
 * cookies: the stored ones are loaded once at construction, responses add to both, and requests
 * prune expired cookies from both. Every method is synchronized on the jar, because OkHttp may
 * call it from several threads.
 */
package mellania.cookie;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import mellania.cookie.cache.SetCookieCache;
import mellania.cookie.persistence.SharedPrefsCookiePersistor;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp cookie jar that keeps every cookie in memory and in shared preferences, so the cookies
 * survive a restart. Like loopj's PersistentCookieStore, session cookies are kept too.
 */
public class PersistentCookieJar implements CookieJar {
    private final SetCookieCache _cache;
    private final SharedPrefsCookiePersistor _persistor;

    public PersistentCookieJar(SetCookieCache cache, SharedPrefsCookiePersistor persistor) {
        _cache = cache;
        _persistor = persistor;
        _cache.addAll(_persistor.loadAll());
    }

    @Override
    public synchronized void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        _cache.addAll(cookies);
        _persistor.saveAll(cookies);
    }

    @Override
    public synchronized List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> expired = new ArrayList<>();
        List<Cookie> valid = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (Iterator<Cookie> it = _cache.iterator(); it.hasNext(); ) {
            Cookie cookie = it.next();
            // OkHttp gives a session cookie the latest possible expiry, so only cookies with a
            // real expiry are ever dropped here.
            if (cookie.expiresAt() < now) {
                expired.add(cookie);
                it.remove();
            } else if (cookie.matches(url)) {
                valid.add(cookie);
            }
        }
        // Removed after the loop, in one edit, as the iterator above has already taken them out of
        // the cache.
        _persistor.removeAll(expired);
        return valid;
    }

    public synchronized void clear() {
        _cache.clear();
        _persistor.clear();
    }
}
