/*
 * A stand-in for the real site (news, BBS, blogs and the passport login) that the app reads and
 * posts to, for the tests and the local start. It listens on 127.0.0.1:80; the JVM reaches it by
 * the site's host names through -Djdk.net.hosts.file=stubs/hosts. Every page is rendered from its
 * in-memory data in the markup the app's parsers select; logins, posts, replies, comments, new
 * blog articles and picture uploads change that data. Users: tester/secret, alice/wonderland,
 * bob/builder. Run alone: java stubs/site/standin/Site.java
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Site {
    static final String WWW = "http://www.wenxuecity.com", BBS = "http://bbs.wenxuecity.com",
            BLOG = "http://blog.wenxuecity.com", DASH = "yyyy-MM-dd HH:mm:ss", SLASH = "yyyy/MM/dd HH:mm:ss";
    static final TimeZone SITE_ZONE = TimeZone.getTimeZone("GMT-07:00");
    /** name, password, blog id */
    static final String[][] USERS = {{"alice", "wonderland", "1001"}, {"bob", "builder", "1002"}, {"tester", "secret", "1003"}};
    static final String[] NEWS = {"news", "world"}, BOARDS = {"chat", "travel"};
    static final int PAGE = 3; // blog articles per list page
    static final String STOP_KEY = "standin.Site.stop";
    static final Map<String, byte[]> PICTURES = Map.of(
            "river.jpg", draw(480, 320, "jpg", .55f),
            "chart.png", draw(320, 240, "png", .1f),
            "tea.gif", draw(200, 200, "gif", .3f),
            "coast.png", draw(300, 2400, "png", .6f));

    /** A news article, BBS post or blog article (type 1, 2, 3) in category cat; kids are its comments or replies. */
    static class Post {
        int type, id;
        String cat, title, user, html;
        long time;
        boolean sticky;
        List<Post> kids = new ArrayList<>();
    }

    static Runnable _stop; // stops this copy's server
    static List<Post> _items; // news articles, BBS threads and blog articles
    static Map<Integer, Post> _byId;
    static Map<String, String> _sessions; // cookie value -> user name
    static Map<String, byte[]> _images;
    static int _nextId;

    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Stand-in site on 127.0.0.1:80, user tester password secret");
        Thread.currentThread().join();
    }

    public static synchronized void ensureStarted() {
        if (_stop != null && System.getProperties().get(STOP_KEY) == _stop) return;
        if (_items == null) reset();
        // A copy of this class from another class loader (another Robolectric sandbox) may hold
        // the port: stop it, so this copy and its data serve.
        Object old = System.getProperties().get(STOP_KEY);
        if (old instanceof Runnable) ((Runnable) old).run();
        try {
            HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            s.createContext("/", Site::serve);
            s.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "standin-site");
                t.setDaemon(true);
                return t;
            }));
            // started from a daemon thread, so the server's own dispatcher thread is one too
            Thread t = new Thread(s::start);
            t.setDaemon(true);
            t.start();
            t.join();
            _stop = () -> s.stop(0);
            System.getProperties().put(STOP_KEY, _stop);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Back to the first data, dated relative to now. */
    public static synchronized void reset() {
        _items = new ArrayList<>();
        _byId = new HashMap<>();
        _sessions = new HashMap<>();
        _images = new HashMap<>(PICTURES);
        _nextId = 1000;
        long now = System.currentTimeMillis(), h = 3600000L;
        Calendar c = Calendar.getInstance(SITE_ZONE);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        long day = c.getTimeInMillis(), today = now - day;
        // News lists show only the day and the app keeps one day of them: news is from today.
        Post p = add(null, 1, "news", "City opens a new river park", "Metro Daily", day + today * 4 / 10,
                img(WWW, "river.jpg") + "<p>The park runs two miles along the river, with paths and a boat landing.</p>"
                        + "<p>See also <a href=\"" + WWW + "/news/morenews/\">more city news</a>.</p>");
        add(p, 1, "news", null, "bob", day + today * 5 / 10, "Looks lovely, I will go on Sunday.");
        add(p, 1, "news", null, "alice", day + today * 6 / 10, "About time the river got some care.");
        p = add(null, 1, "news", "Tea houses return to the old town", "Town Post", day + today * 7 / 10,
                "<p>Three tea houses opened this week.</p>" + img(WWW, "tea.gif"));
        add(p, 1, "news", null, "alice", day + today * 8 / 10, "The one by the bridge is the best.");
        add(null, 1, "news", "The coast in pictures", "Metro Daily", day + today * 3 / 10,
                "<p>A long look down the coast road.</p>" + img(WWW, "coast.png"));
        p = add(null, 1, "world", "Trade talks end with a deal", "World Wire", day + today * 5 / 10,
                "<p>The deal cuts tariffs over five years.</p>" + img(WWW, "chart.png"));
        add(p, 1, "world", null, "bob", day + today * 9 / 10, "We will see if it holds.");
        add(null, 1, "world", "Storm moves out to sea", "World Wire", day + today * 2 / 10,
                "<p>The storm turned east overnight and the warnings were lifted.</p>");

        p = add(null, 2, "chat", "Board rules: please read", "admin", now - 20 * h, "<p>Be kind. No adverts.</p>");
        p.sticky = true;
        p = add(null, 2, "chat", "Weekend plans?", "alice", now - 3 * h,
                "<p>Anyone going to the river park?</p>" + img(BBS, "river.jpg"));
        Post r = add(p, 2, "chat", "Re: Weekend plans?", "bob", now - 2 * h, "<p>Hiking on Saturday.</p>");
        add(r, 2, "chat", "Re: Re: Weekend plans?", "carol", now - h, "<p>Can I join?</p>");
        add(p, 2, "chat", "Re: Weekend plans?", "carol", now - h / 2, "<p>Baking, as always.</p>");
        p = add(null, 2, "chat", "Best tea in town", "bob", now - 5 * h, "<p>My pick, by the bridge:</p>" + img(BBS, "tea.gif"));
        add(p, 2, "chat", "Re: Best tea in town", "alice", now - 4 * h, "<p>Agreed.</p>");
        add(null, 2, "chat", "Lost umbrella", "carol", now - 9 * h, "<p>Left a red umbrella on the bus.</p>");
        p = add(null, 2, "travel", "Travel board guide", "admin", now - 22 * h, "<p>Post trip reports here.</p>");
        p.sticky = true;
        p = add(null, 2, "travel", "Photos from the coast", "carol", now - 6 * h,
                "<p>The whole road in one picture:</p>" + img(BBS, "coast.png") + img(BBS, "chart.png"));
        add(p, 2, "travel", "Re: Photos from the coast", "alice", now - 5 * h, "<p>Wonderful.</p>");
        add(null, 2, "travel", "Train or plane?", "alice", now - 8 * h, "<p>Four hours by train or one by plane.</p>");

        add(null, 3, "1001", "Spring by the river", "alice", now - 50 * h,
                "<p>The first warm day of the year.</p>" + img(BLOG, "river.jpg"));
        add(null, 3, "1001", "A recipe for rainy days", "alice", now - 30 * h, "<p>Soup, bread and a good book.</p>");
        add(null, 3, "1001", "Notes from the market", "alice", now - 12 * h, "<p>Cherries are back.</p>");
        p = add(null, 3, "1001", "Why I walk to work", "alice", now - 4 * h, "<p>Forty minutes of thinking time.</p>");
        add(p, 3, "1001", null, "bob", now - 3 * h, "Good habit.");
        add(p, 3, "1001", null, "tester", now - 2 * h, "I should try that.");
        p = add(null, 3, "1002", "Tea, a short guide", "bob", now - 20 * h, "<p>Green, black, oolong.</p>" + img(BLOG, "tea.gif"));
        add(p, 3, "1002", null, "alice", now - 10 * h, "Oolong for me.");
        add(null, 3, "1002", "Fixing a bike chain", "bob", now - 6 * h, "<p>You need pliers and patience.</p>");
        add(null, 3, "1003", "Hello from tester", "tester", now - 7 * h, "<p>My first article.</p>");
    }

    static Post add(Post parent, int type, String cat, String title, String user, long time, String html) {
        Post p = new Post();
        p.type = type;
        p.id = ++_nextId;
        p.cat = cat;
        p.title = title;
        p.user = user;
        p.time = time;
        p.html = html;
        (parent == null ? _items : parent.kids).add(p);
        _byId.put(p.id, p);
        return p;
    }

    /** A comment on p; its time is at least a second after the last one, since the app keys comments by their time text. */
    static void comment(Post p, String user, String text) {
        long t = System.currentTimeMillis();
        if (!p.kids.isEmpty()) t = Math.max(t, p.kids.get(p.kids.size() - 1).time + 1000);
        add(p, p.type, p.cat, null, user, t, esc(text).replace("\n", "<br>"));
    }

    static String img(String host, String name) {
        return "<p><img src=\"" + host + "/img/" + name + "\"></p>";
    }

    static byte[] draw(int w, int h, String format, float hue) {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = im.createGraphics();
        for (int y = 0; y < h; y += 40) {
            g.setColor(Color.getHSBColor(hue + y / (2f * h), .6f, .9f));
            g.fillRect(0, y, w, 40);
        }
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, w / 8, w / 2, w / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(im, format, out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    // ---- requests

    static synchronized void serve(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "text/html; charset=UTF-8";
        byte[] body;
        try {
            String host = ex.getRequestHeaders().getFirst("Host"), path = ex.getRequestURI().getPath();
            host = host == null ? "" : host.replaceAll(":.*", "");
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery(), new HashMap<>());
            Map<String, String> f = "POST".equals(ex.getRequestMethod()) ? form(ex) : null;
            String user = who(ex);
            Object out = route(ex, host, path, q, f, user);
            if (out instanceof Integer) {
                code = (Integer) out;
                out = code == 403 ? "Not logged in" : code == 400 ? "Bad request" : "Not found";
            }
            if (out instanceof byte[]) {
                body = (byte[]) out;
                type = "image/" + path.substring(path.lastIndexOf('.') + 1).replace("jpg", "jpeg");
            } else {
                String s = (String) out;
                body = (s.startsWith("<") || s.startsWith("noerror") || s.startsWith("error") ? s : page(s, "<p>" + s + "</p>")).getBytes(UTF_8);
            }
        } catch (RuntimeException e) {
            code = 500;
            body = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** The page or picture for a request: a String (html, or a short message), byte[] (picture) or Integer (error code). */
    static Object route(HttpExchange ex, String host, String path, Map<String, String> q, Map<String, String> f, String user) {
        Matcher m;
        if (path.isEmpty() || path.equals("/")) {
            if (host.startsWith("passport.")) return page("Passport", user == null
                    ? "<p>Not logged in. Sign in to post and comment.</p>" : "<p>Signed in as " + esc(user) + ".</p>");
            return host.startsWith("bbs.") ? hot() : 404;
        }
        if (path.equals("/members/passport.php") && f != null) return login(ex, f);
        if ((m = match("/img/([\\w.]+)", path)) != null) {
            byte[] b = _images.get(m.group(1));
            return b == null ? (Object) 404 : b;
        }
        if (path.equals("/album/script/upload.php") && f != null) return upload(host, f, user);
        // news
        if ((m = match("/news/(?:more(\\w+)|(\\w+)more)/", path)) != null) {
            String cat = m.group(1) != null ? m.group(1) : m.group(2);
            return List.of(NEWS).contains(cat) ? newsList(cat) : 404;
        }
        if ((m = match("/news/\\d+/\\d+/\\d+/(\\d+)\\.html", path)) != null) return newsArticle(find(1, m.group(1)));
        if (path.equals("/news/index.php") && "comment".equals(q.get("act"))) {
            // the post id is the last number in what the app sends
            Post p = find(1, q.getOrDefault("postid", "").replaceAll(".*?(\\d+)\\D*$", "$1"));
            if (p == null || f == null) return newsComments(p, null);
            if (user == null) return 403;
            String text = f.getOrDefault("msgbody", "").trim();
            Post last = p.kids.isEmpty() ? null : p.kids.get(p.kids.size() - 1);
            if (text.isEmpty()) return newsComments(p, "The comment is empty.");
            if (last != null && last.user.equals(user) && last.html.equals(esc(text).replace("\n", "<br>")))
                return newsComments(p, "Please wait before posting again: this comment was just posted.");
            comment(p, user, text);
            return newsComments(p, null);
        }
        // blogs
        if ((m = match("/myblog/(\\d+)(?:/|/all\\.html)?", path)) != null) {
            String[] u = m.group(1).equals("0") ? userRow(user, 0) : userRow(m.group(1), 2);
            if (u == null) return m.group(1).equals("0") ? page("My blog", "<p>Not logged in.</p>") : 404;
            return blogList(u, 1);
        }
        if ((m = match("/myblog/\\d+/\\d+/(\\d+)\\.html", path)) != null) return blogArticle(find(3, m.group(1)));
        if (path.equals("/blog/frontend.php")) {
            String[] u = userRow(q.get("blogId"), 2);
            return u == null ? 404 : blogList(u, Integer.parseInt(q.getOrDefault("page", "1")));
        }
        if (path.equals("/blog/")) {
            if ("moreList".equals(q.get("act"))) return focus();
            if ("moreHotBlogger".equals(q.get("act"))) return hotBloggers();
        }
        if (path.equals("/blog/index.php") && "commentAdd".equals(q.get("act")) && f != null) {
            Post p = find(3, f.get("postId"));
            String text = f.getOrDefault("postcomments", "").trim();
            if (p == null || text.isEmpty()) return 400;
            if (user == null) return 403;
            comment(p, user, text);
            return "Comment posted.";
        }
        if (path.equals("/blog/blogctl.php") && "articleAdd".equals(q.get("act")) && f != null) {
            String title = f.getOrDefault("title", "").trim(), html = f.getOrDefault("content", "").trim();
            if (user == null) return 403;
            if (title.isEmpty() || html.isEmpty()) return 400;
            add(null, 3, userRow(user, 0)[2], title, user, System.currentTimeMillis(), html);
            // a copy on the BBS board named by subId
            if (List.of(BOARDS).contains(f.getOrDefault("subId", "")))
                add(null, 2, f.get("subId"), title, user, System.currentTimeMillis(), html);
            return "Article posted.";
        }
        // BBS
        if (path.equals("/include/plugins/jquery.php") && f != null) {
            if (user == null) return "error: not logged in";
            if (f.getOrDefault("title", "").trim().isEmpty() || f.getOrDefault("msgbody", "").trim().isEmpty())
                return "error: a title and a message are needed";
            return "noerror";
        }
        if ((m = match("/(\\w+)/post/", path)) != null && f != null && List.of(BOARDS).contains(m.group(1))) {
            String title = f.getOrDefault("title", "").trim(), html = f.getOrDefault("msgbody", "").trim();
            if (user == null) return 403;
            if (title.isEmpty() || html.isEmpty()) return 400;
            Post parent = null;
            if (f.containsKey("subjectID") && (parent = find(2, f.get("subjectID"))) == null) return 404;
            add(parent, 2, m.group(1), title, user, System.currentTimeMillis(), html);
            return "Posted.";
        }
        if ((m = match("/(\\w+)/", path)) != null && List.of(BOARDS).contains(m.group(1))) return board(m.group(1));
        if ((m = match("/(\\w+)/(\\d+)\\.html", path)) != null) {
            Post p = find(2, m.group(2));
            return p != null && p.cat.equals(m.group(1)) ? bbsPost(p) : 404;
        }
        return 404;
    }

    static Object login(HttpExchange ex, Map<String, String> f) {
        String[] u = userRow(f.get("username"), 0);
        if (u == null || !u[1].equals(f.get("password")))
            return page("Sign in", "<p>Wrong user name or password.</p>");
        String sid = UUID.randomUUID().toString();
        _sessions.put(sid, u[0]);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Domain=.wenxuecity.com; Path=/");
        return page("Sign in", "<p>Welcome, " + esc(u[0]) + "!</p>");
    }

    /** Answers the showDemo(...) call the upload frame makes; its 7th value is the picture's url. */
    static String upload(String host, Map<String, String> f, String user) {
        String data = f.getOrDefault("picture", "");
        String ext = data.startsWith("\u00ff\u00d8") ? "jpg" : data.startsWith("\u0089PNG") ? "png" : data.startsWith("GIF8") ? "gif" : null;
        if (user == null || ext == null)
            return "<script>parent.showDemo(\"error\",\"" + (user == null ? "not logged in" : "not a picture") + "\");</script>";
        String tempId = f.getOrDefault("TempID", "").isEmpty() ? "t" + ++_nextId : f.get("TempID");
        String name = "up" + ++_nextId + "." + ext;
        _images.put(name, data.getBytes(ISO_8859_1));
        return "<script>parent.showDemo(\"ok\",\"" + f.get("dataType") + "\",\"" + tempId + "\",\"" + name + "\",\""
                + data.length() + "\",\"" + user + "\",\"http://" + host + "/img/" + name + "\");</script>";
    }

    // ---- pages

    static String newsList(String cat) {
        StringBuilder sb = new StringBuilder("<div id=\"contentList\"><ul>");
        for (Post p : list(1, cat))
            sb.append("<li><a href=\"").append(url(p)).append("\">").append(esc(p.title)).append("</a> <span>")
                    .append(fmt(p.time, "yyyy-MM-dd")).append("</span></li>");
        return page(cat, sb + "</ul></div>");
    }

    static Object newsArticle(Post p) {
        if (p == null) return 404;
        StringBuilder sb = new StringBuilder("<h1>" + esc(p.title) + "</h1><div id=\"postmeta\"><span>" + esc(p.user)
                + "</span> <time>" + fmt(p.time, DASH) + "</time></div><div id=\"articleContent\">" + p.html + "</div>");
        for (Post c : p.kids)
            sb.append("<div class=\"reply\"><strong>").append(esc(c.user)).append("</strong> <time>").append(fmt(c.time, DASH))
                    .append("</time></div><div class=\"summary\">").append(c.html).append("</div>");
        return page(p.title, sb.toString());
    }

    /** The comment page: an error first (the app reads the first strong), the comments, the form. */
    static Object newsComments(Post p, String error) {
        if (p == null) return 404;
        StringBuilder sb = new StringBuilder(error == null ? "" : "<strong>" + error + "</strong>");
        sb.append("<h1>Comments: ").append(esc(p.title)).append("</h1>");
        for (Post c : p.kids)
            sb.append("<div class=\"commentmeta\"><strong>").append(esc(c.user)).append("</strong> wrote on ")
                    .append(fmt(c.time, DASH)).append("</div><div class=\"commentbody\">").append(c.html).append("</div>");
        sb.append("<form method=\"post\" action=\"").append(WWW).append("/news/index.php?act=comment&amp;postid=").append(p.id)
                .append("&amp;channel=").append(p.cat).append("\"><textarea name=\"msgbody\"></textarea><input type=\"submit\" value=\"Post\"></form>");
        return page("Comments", sb.toString());
    }

    /** Threads with replies, the most replied first. */
    static String hot() {
        StringBuilder sb = new StringBuilder("<div id=\"hottopic\"><div id=\"day\" class=\"wrapper\">");
        for (Post p : list(2, null).stream().filter(p -> count(p) > 0).sorted(Comparator.comparingInt(Site::count).reversed())
                .collect(Collectors.toList()))
            sb.append("<div class=\"item\"><div class=\"content\"><div class=\"title\"><a href=\"").append(url(p)).append("\">")
                    .append(esc(p.title)).append("</a></div><p><span class=\"user\"><a>").append(esc(p.user))
                    .append("</a></span> <span class=\"time\">").append(fmt(p.time, DASH)).append("</span></p></div></div>");
        return page("Hot topics", sb + "</div></div>");
    }

    static String board(String name) {
        StringBuilder sb = new StringBuilder("<div id=\"postlist\"><ul>");
        List<Post> threads = list(2, name);
        for (Post p : threads)
            if (p.sticky) sb.append("<li><a class=\"sticky\" href=\"").append(url(p)).append("\">").append(esc(p.title)).append("</a></li>");
        sb.append("</ul>");
        int i = 0;
        for (Post p : threads)
            if (!p.sticky) sb.append("<div class=\"").append(i++ % 2 == 0 ? "odd" : "even").append("\">").append(row(p)).append("</div>");
        return page(name, sb + "</div>");
    }

    static String row(Post p) {
        return "<p><a class=\"post\" href=\"" + url(p) + "\">" + esc(p.title) + "</a> - <a class=\"b\">" + esc(p.user)
                + "</a> <small>" + fmt(p.time, SLASH) + "</small></p>";
    }

    /** A thread or a reply, with the replies under it indented 20px a level. */
    static Object bbsPost(Post p) {
        StringBuilder sb = new StringBuilder("<div id=\"content\"><h1 class=\"title\">" + esc(p.title)
                + "</h1><div id=\"postmeta\"><a class=\"username\"><span>" + esc(p.user) + "</span></a> <span class=\"date\">"
                + fmt(p.time, DASH) + "</span></div><div id=\"msgbodyContent\">" + p.html + "</div></div><div id=\"comment\"><div id=\"postlist\">");
        replies(sb, p, 0);
        return page(p.title, sb + "</div></div>");
    }

    static void replies(StringBuilder sb, Post p, int level) {
        for (Post c : p.kids) {
            sb.append("<p style=\"margin:0 0 0 ").append(level * 20).append("px;\">").append(row(c).substring(3));
            replies(sb, c, level + 1);
        }
    }

    static String blogList(String[] u, int page) {
        List<Post> all = list(3, u[2]);
        int pages = (all.size() + PAGE - 1) / PAGE;
        StringBuilder sb = new StringBuilder("<div class=\"blognavInfo\"><a href=\"" + BLOG + "/myblog/" + u[2] + "/\">" + u[0]
                + "</a></div><div id=\"module_articleList\"><div class=\"BLK_containerBody\"><div class=\"article_blk\"><div class=\"articleList\">");
        for (Post p : all.subList(Math.min(all.size(), (page - 1) * PAGE), Math.min(all.size(), page * PAGE)))
            sb.append("<div class=\"articleCell\"><p class=\"atc_main\"><span class=\"atc_title\"><a href=\"").append(url(p)).append("\">")
                    .append(esc(p.title)).append("</a></span></p><p class=\"atc_info\"><span class=\"atc_tm\">")
                    .append(fmt(p.time, DASH)).append("</span></p></div>");
        sb.append("</div>");
        if (pages > 1) {
            sb.append("<div class=\"paging\"><div class=\"page\">");
            for (int i = 1; i <= pages; i++)
                sb.append("<a href=\"").append(BLOG).append("/blog/frontend.php?page=").append(i).append("&amp;act=articleList&amp;blogId=")
                        .append(u[2]).append("\">").append(i).append("</a> ");
            sb.append("</div></div>");
        }
        // the title is the blogger's name and a 6-character suffix
        return page(u[0] + " blogs", sb + "</div></div></div>");
    }

    static Object blogArticle(Post p) {
        if (p == null) return 404;
        StringBuilder sb = new StringBuilder("<div id=\"column_2\"><div class=\"BLK_containerBody\"><div class=\"articalTitle\"><h2>"
                + esc(p.title) + "</h2><div class=\"titleInfo\"><span>(" + fmt(p.time, DASH) + ")</span> <a href=\"" + BLOG + "/myblog/"
                + p.cat + "/\">" + esc(p.user) + "</a></div></div><div class=\"articalContent\">" + p.html + "</div><div id=\"comments\">");
        for (Post c : p.kids)
            sb.append("<div class=\"comment\"><div class=\"comment-r\"><span class=\"comment_username\">").append(esc(c.user))
                    .append("</span> <span class=\"comment_dateline\"><em>").append(fmt(c.time, DASH))
                    .append("</em></span> <span class=\"comment_msgbody\">").append(c.html).append("</span></div></div>");
        sb.append("</div><div id=\"addComment\"><form method=\"post\" action=\"").append(WWW)
                .append("/blog/index.php?act=commentAdd\"><input type=\"hidden\" name=\"postId\" value=\"").append(p.id)
                .append("\"><textarea name=\"postcomments\"></textarea><input type=\"submit\" value=\"Post\"></form></div></div></div>");
        return page(p.title, sb.toString());
    }

    /** The newest blog articles that have comments. */
    static String focus() {
        StringBuilder sb = new StringBuilder("<div class=\"maincontent\"><ul>");
        for (Post p : list(3, null))
            if (!p.kids.isEmpty()) sb.append("<li><span class=\"blogtitle\"><a href=\"").append(url(p)).append("\">").append(esc(p.title))
                    .append("</a></span> <span class=\"username\"><a href=\"").append(BLOG).append("/myblog/").append(p.cat)
                    .append("\">").append(esc(p.user)).append("</a></span></li>");
        return page("Focus", sb + "</ul></div>");
    }

    /** Bloggers, the most written first. */
    static String hotBloggers() {
        StringBuilder sb = new StringBuilder("<div class=\"maincontent\"><ul>");
        for (String[] u : List.of(USERS).stream().sorted(Comparator.comparingInt((String[] u) -> -list(3, u[2]).size()))
                .collect(Collectors.toList()))
            sb.append("<li><span class=\"username\"><a href=\"").append(BLOG).append("/myblog/").append(u[2]).append("\">")
                    .append(u[0]).append("</a></span></li>");
        return page("Hot bloggers", sb + "</ul></div>");
    }

    // ---- helpers

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body>" + body + "</body></html>";
    }

    static String url(Post p) {
        if (p.type == 1) return WWW + "/news/" + fmt(p.time, "yyyy/MM/dd") + "/" + p.id + ".html";
        if (p.type == 2) return BBS + "/" + p.cat + "/" + p.id + ".html";
        return BLOG + "/myblog/" + p.cat + "/" + fmt(p.time, "yyyyMM") + "/" + p.id + ".html";
    }

    /** The top-level items of a type, in one category or all, newest first. */
    static List<Post> list(int type, String cat) {
        return _items.stream().filter(p -> p.type == type && (cat == null || cat.equals(p.cat)))
                .sorted(Comparator.comparingLong((Post p) -> -p.time)).collect(Collectors.toList());
    }

    static int count(Post p) {
        int n = p.kids.size();
        for (Post c : p.kids) n += count(c);
        return n;
    }

    static Post find(int type, String id) {
        Post p = id == null || !id.matches("\\d+") ? null : _byId.get(Integer.parseInt(id));
        return p != null && p.type == type ? p : null;
    }

    static String[] userRow(String value, int column) {
        for (String[] u : USERS) if (u[column].equals(value)) return u;
        return null;
    }

    static Matcher match(String regex, String s) {
        Matcher m = Pattern.compile(regex).matcher(s);
        return m.matches() ? m : null;
    }

    static String fmt(long t, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(SITE_ZONE);
        return f.format(new Date(t));
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static String who(HttpExchange ex) {
        for (String h : ex.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String c : h.split(";")) {
                c = c.trim();
                if (c.startsWith("sid=") && _sessions.containsKey(c.substring(4))) return _sessions.get(c.substring(4));
            }
        return null;
    }

    static Map<String, String> parse(String s, Map<String, String> m) {
        if (s != null) for (String kv : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        return m;
    }

    /** A posted form, urlencoded or multipart; a file part's bytes are kept as an ISO-8859-1 string. */
    static Map<String, String> form(HttpExchange ex) {
        String body, type = ex.getRequestHeaders().getFirst("Content-Type");
        try {
            body = new String(ex.getRequestBody().readAllBytes(), ISO_8859_1);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        Map<String, String> m = new HashMap<>();
        if (type == null || !type.startsWith("multipart/")) return parse(body, m);
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"(; filename=)?").matcher(h < 0 ? "" : part.substring(0, h));
            if (!n.find()) continue;
            String v = part.substring(h + 4, part.length() - 2);
            m.put(n.group(1), n.group(2) != null ? v : new String(v.getBytes(ISO_8859_1), UTF_8));
        }
        return m;
    }
}
