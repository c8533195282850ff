/*
 * Walks a jsoup element tree depth first and reports its content to a Listener as text runs,
 * images and links, followed by a single onFinish. Text nodes accumulate in a shared buffer.
 * Block-level elements flush that buffer as one onText call before their own content, while inline
 * tags and in-page anchors keep adding to the same run. External links, YouTube iframes and images
 * are reported immediately, so the pending text is flushed before them to keep the output in
 * document order. The buffer lives in the instance, so one parser must not be used from two
 * threads at once.
 */
package mellania.common;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

public class HtmlElementParser {

    /**
     * The constructor replaces this only when it is given a non-null attribute name.
     */
    private String _imageAttribute = "src";

    public interface Listener {
        void onText(String text);
        void onImage(int type, String src);
        void onURL(String text, String url);
        void onFinish();
    }

    public HtmlElementParser(Listener listener, String imageAttribute) {
        _listener = listener;
        if (imageAttribute != null) {
            _imageAttribute = imageAttribute;
        }
    }

    public void parse(Element element) {
        // The leading newline is harmless because the final pending text is trimmed before it is
        // sent.
        _pendingText.append(NEW_LINE);
        for (Node node : element.childNodes()) {
            parseNode(node);
        }

        // print pending text
        if (_pendingText.length() > 0) {
            // Unlike flushText, this last run is trimmed, and it is dropped when it holds only
            // whitespace.
            _pendingText.append(NEW_LINE);
            String pending = _pendingText.toString().trim();
            if (!pending.isEmpty()) {
                _listener.onText(pending);
            }
            // Clearing the buffer lets the same instance parse another element afterward.
            _pendingText.delete(0, _pendingText.length());
        }
        _listener.onFinish();
    }

    private void parseNode(Node node) {
        if (node instanceof TextNode) {
            parseText((TextNode) node);
        } else if (node instanceof Element) {
            parseElement((Element) node);
        }
    }

    private void parseText(TextNode node) {
        // Whitespace-only nodes are dropped, and each kept piece is followed by one space. For
        // example, "Hello" and " world " become "Hello world ".
        String text = node.text().trim();
        if (text.length() > 0) {
            _pendingText.append(text);
            _pendingText.append(SPACE);
        }
    }

    public static final char NEW_LINE = '\n';
    public static final char SPACE = ' ';
    private StringBuilder _pendingText = new StringBuilder();

    public boolean nonBreakHTMLTag(Element element) {
        String tagName = element.tagName();
        return tagName.equals("b") || tagName.equals("big") || tagName.equals("em") || tagName.equals("i")
                || tagName.equals("small") || tagName.equals("span") || tagName.equals("strike")
                || tagName.equals("strong") || tagName.equals("sub") || tagName.equals("sup");
    }

    private void flushText() {
        if (_pendingText.length() > 0) {
            _pendingText.append(NEW_LINE);
            _listener.onText(_pendingText.toString());
            _pendingText.delete(0, _pendingText.length());
        }
    }

    private void parseElement(Element element) {
        // Anchors with text return early, so their children are never walked. Anchors with blank
        // text fall through: they flush, and then their children are walked, so an image inside
        // such a link still produces onImage.
        if (element.tagName().equals("a") && !element.text().trim().isEmpty()) {
            if (element.attr("href").startsWith("#")) {
                _pendingText.append(element.text());
                _pendingText.append(SPACE);
            } else {
                _listener.onURL(element.text(), element.attr("abs:href")); // abs:href will auto-resolve the relative path to full path
            }
            return;
        } else if (nonBreakHTMLTag(element)) {
            // do not flush text
        } else {
            flushText();
        }

        if (element.tagName().equals("iframe")) {
            String url = element.attr("src").trim();
            // Other iframes are ignored, and their children are not walked.
            if (url.startsWith("https://www.youtube.com/") || url.startsWith("http://www.youtube.com/")) {
                _listener.onURL("Youtube video", url);
            }
        } else if (element.tagName().equals("img")) {
            // jsoup returns an empty string when the attribute is missing or cannot be resolved,
            // and that empty string is still reported with the generic picture type.
            String src = element.absUrl(_imageAttribute);
            int type = MIME_TYPE_PIC;
            // The suffix match is case sensitive and ignores query strings, so "a.JPG" or
            // "a.jpg?w=1" falls back to MIME_TYPE_PIC.
            if (src.endsWith(".jpg") || src.endsWith(".jpeg")) {
                type = MIME_TYPE_JPG;
            } else if (src.endsWith(".png")) {
                type = MIME_TYPE_PNG;
            } else if (src.endsWith(".gif")) {
                type = MIME_TYPE_GIF;
            }
            _listener.onImage(type, src);
        } else {
            for (Node node : element.childNodes()) {
                parseNode(node);
            }
        }
    }

    public final static int MIME_TYPE_TEXT = 0;
    public final static int MIME_TYPE_JPG = 1;
    public final static int MIME_TYPE_PNG = 2;
    public final static int MIME_TYPE_GIF = 3;
    public final static int MIME_TYPE_URL = 4;
    public final static int MIME_TYPE_PIC = 5;

    private Listener _listener;
    public static final String TAG = "mellania.HtmlElementParser";
}
