/*
 * Stores each cookie as a single tab-separated string under the same key form SetCookieCache uses,
 * so a newer cookie replaces the older one in both places. loadAll rebuilds OkHttp cookies from
 * those strings.
 */
package mellania.cookie.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import okhttp3.Cookie;

/**
 * Keeps cookies in their own SharedPreferences file, one entry per name, domain and path.
 */
public class SharedPrefsCookiePersistor {
    private final SharedPreferences _prefs;

    public SharedPrefsCookiePersistor(Context context) {
        _prefs = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE);
    }

    public List<Cookie> loadAll() {
        List<Cookie> cookies = new ArrayList<>();
        for (Object value : _prefs.getAll().values()) {
            // name, expiresAt, domain, path, secure, httpOnly, hostOnly, persistent, value.
            // The value goes last as the only field that may hold a tab.
            String[] f = ((String) value).split("\t", 9);
            Cookie.Builder b = new Cookie.Builder().name(f[0]).value(f[8]).path(f[3]);
            // hostOnlyDomain keeps a host-only cookie from being sent to subdomains after a
            // restart.
            if (Boolean.parseBoolean(f[6])) b.hostOnlyDomain(f[2]); else b.domain(f[2]);
            // Only persistent cookies get their expiry back; the rest are rebuilt as session
            // cookies.
            if (Boolean.parseBoolean(f[7])) b.expiresAt(Long.parseLong(f[1]));
            if (Boolean.parseBoolean(f[4])) b.secure();
            if (Boolean.parseBoolean(f[5])) b.httpOnly();
            cookies.add(b.build());
        }
        return cookies;
    }

    public void saveAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = _prefs.edit();
        for (Cookie c : cookies) {
            // The field order must match the order loadAll reads.
            editor.putString(key(c), c.name() + "\t" + c.expiresAt() + "\t" + c.domain() + "\t"
                    + c.path() + "\t" + c.secure() + "\t" + c.httpOnly() + "\t" + c.hostOnly()
                    + "\t" + c.persistent() + "\t" + c.value());
        }
        editor.apply();
    }

    public void removeAll(Collection<Cookie> cookies) {
        SharedPreferences.Editor editor = _prefs.edit();
        for (Cookie c : cookies) {
            editor.remove(key(c));
        }
        editor.apply();
    }

    public void clear() {
        // The file holds only cookies, so clearing it removes nothing else.
        _prefs.edit().clear().apply();
    }

    private static String key(Cookie c) {
        return c.name() + "|" + c.domain() + c.path();
    }
}
