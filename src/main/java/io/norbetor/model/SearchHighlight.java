package io.norbetor.model;

import io.norbetor.internal.json.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Highlighted names of a {@link Place} search match. Each field is an HTML-escaped string with
 * the matched terms wrapped in {@code <em>}...{@code </em>}; {@link #nameEnSegments()} gives the
 * same text split into plain/matched parts without any HTML.
 */
public final class SearchHighlight {

    private static final Pattern EM = Pattern.compile("<em>(.*?)</em>", Pattern.DOTALL);
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|#39|#x27);");

    private final JsonNode node;

    private SearchHighlight(JsonNode node) {
        this.node = node;
    }

    public static SearchHighlight from(JsonNode node) {
        return new SearchHighlight(node != null ? node : JsonNode.of(null));
    }

    /** Highlighted English name, exactly as the api sent it; null when unavailable. */
    public String nameEn() {
        return node.get("nameEn").asText();
    }

    /** Highlighted Arabic name; null when unavailable. */
    public String nameAr() {
        return node.get("nameAr").asText();
    }

    /** {@link #nameEn()} decoded into plain-text parts, in order. */
    public List<HighlightSegment> nameEnSegments() {
        return parse(nameEn());
    }

    /** {@link #nameAr()} decoded into plain-text parts, in order. */
    public List<HighlightSegment> nameArSegments() {
        return parse(nameAr());
    }

    /** True when neither name is highlighted. */
    public boolean isEmpty() {
        return nameEn() == null && nameAr() == null;
    }

    /** The raw highlight object, for anything this SDK does not model yet. */
    public Map<String, Object> raw() {
        return node.asMap();
    }

    /**
     * Tokenise an {@code <em>}-highlighted string into ordered plain-text parts. HTML entities
     * ({@code &amp;}, {@code &lt;}, {@code &gt;}, {@code &quot;}, {@code &#39;}, {@code &#x27;})
     * are decoded; empty parts are dropped.
     */
    public static List<HighlightSegment> parse(String html) {
        if (html == null || html.isEmpty()) {
            return Collections.emptyList();
        }
        List<HighlightSegment> segments = new ArrayList<>();
        Matcher m = EM.matcher(html);
        int cursor = 0;
        while (m.find()) {
            if (m.start() > cursor) {
                add(segments, html.substring(cursor, m.start()), false);
            }
            add(segments, m.group(1), true);
            cursor = m.end();
        }
        if (cursor < html.length()) {
            add(segments, html.substring(cursor), false);
        }
        return Collections.unmodifiableList(segments);
    }

    private static void add(List<HighlightSegment> segments, String text, boolean matched) {
        String decoded = decodeEntities(text);
        if (!decoded.isEmpty()) {
            segments.add(new HighlightSegment(decoded, matched));
        }
    }

    private static String decodeEntities(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        Matcher m = ENTITY.matcher(text);
        StringBuilder out = new StringBuilder(text.length());
        int cursor = 0;
        while (m.find()) {
            out.append(text, cursor, m.start());
            switch (m.group(1)) {
                case "amp":
                    out.append('&');
                    break;
                case "lt":
                    out.append('<');
                    break;
                case "gt":
                    out.append('>');
                    break;
                case "quot":
                    out.append('"');
                    break;
                default:
                    out.append('\'');
                    break;
            }
            cursor = m.end();
        }
        out.append(text, cursor, text.length());
        return out.toString();
    }

    @Override
    public String toString() {
        return "SearchHighlight{nameEn=" + nameEn() + ", nameAr=" + nameAr() + "}";
    }
}
