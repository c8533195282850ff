package mellania.cookie.cache;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Cookie;

/**
 * In-memory cookies, one per name, domain and path: a new cookie replaces the old one.
 */
public class SetCookieCache implements Iterable<Cookie> {
    private final Map<String, Cookie> _cookies = new LinkedHashMap<>();

    public void addAll(Collection<Cookie> cookies) {
        for (Cookie cookie : cookies) {
            _cookies.put(cookie.name() + "|" + cookie.domain() + cookie.path(), cookie);
        }
    }

    public void clear() {
        _cookies.clear();
    }

    @Override
    public Iterator<Cookie> iterator() {
        return _cookies.values().iterator();
    }
}
