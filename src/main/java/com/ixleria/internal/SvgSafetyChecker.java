package com.ixleria.internal;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static safety / compatibility validator for authored SVG icons. Reports
 * every problem found as a concise {@link SvgIssue}.
 *
 * <h3>What it checks</h3>
 * <ul>
 *   <li>well-formedness (an unparseable document fails outright);</li>
 *   <li>elements outside {@link #SUPPORTED}, which render nothing;</li>
 *   <li>constructs that are unsafe or non-deterministic: {@code <script>},
 *       {@code <foreignObject>}, the animation family, external resources,
 *       {@code javascript:} references, event handlers, fonts/text, masks
 *       and raster data;</li>
 *   <li>paths, polylines and polygons whose control points together exceed
 *       {@link #MAX_POINTS}.</li>
 * </ul>
 */
public final class SvgSafetyChecker {

    /**
     * Maximum total path control-point budget per icon, shared by paths,
     * polylines and polygons.
     */
    public static final int MAX_POINTS = 2000;

    /** Element names the parser accepts; any other element is reported as dropped. */
    private static final Set<String> SUPPORTED = Set.of(
            "svg", "g", "defs", "symbol", "use", "marker",
            "lineargradient", "radialgradient", "clippath", "mask", "filter",
            "text", "tspan", "textpath",
            "rect", "circle", "ellipse", "line", "polyline", "polygon", "path",
            "title", "desc", "metadata", "style");

    /** Explicitly unsafe / non-deterministic / resource-dependent, by tag. */
    private static final Set<String> BANNED = Set.of(
            "script", "foreignobject", "image", "audio", "video", "iframe",
            "animate", "animatetransform", "animatemotion", "set",
            "text", "tspan", "textpath", "font", "font-face", "glyph", "mask");

    public record SvgIssue(String code, String detail) {
        @Override
        public String toString() {
            // For example: "[RASTER] href embeds a raster image (data:image/...)".
            return "[" + code + "] " + detail;
        }
    }

    /**
     * @param source the authored SVG text
     * @return every issue found; empty iff the icon is parseable and safe.
     *         Never {@code null}.
     */
    public static List<SvgIssue> validate(String source) {
        List<SvgIssue> issues = new ArrayList<>();
        if (source == null || source.isBlank()) {
            issues.add(new SvgIssue("EMPTY", "SVG source is empty"));
            return issues;
        }

        Document doc;
        try {
            // Untrusted input: secure processing, no DOCTYPE, no entity expansion.
            DocumentBuilderFactory df = DocumentBuilderFactory.newInstance();
            df.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
            // setFeature throws when the parser does not recognise a feature name, and the catch
            // below then reports every input as PARSE_ERROR.
            df.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            df.setExpandEntityReferences(false);
            DocumentBuilder builder = df.newDocumentBuilder();
            doc = builder.parse(new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            // valueOf turns a null exception message into the text "null" instead of throwing.
            issues.add(new SvgIssue("PARSE_ERROR", String.valueOf(e.getMessage())));
            return issues;
        }

        // A one-element array acts as a counter that the recursive calls can all add to.
        int[] points = {0};
        checkElement(doc.getDocumentElement(), issues, points);
        // The budget is checked once for the whole tree, so an oversized icon gets a single issue,
        // not one per element.
        if (points[0] > MAX_POINTS) {
            issues.add(new SvgIssue("TOO_MANY_POINTS",
                    points[0] + " path control points exceeds the icon budget of " + MAX_POINTS));
        }
        return issues;
    }

    private static void checkElement(Element el, List<SvgIssue> issues, int[] points) {
        if (el == null) {
            return;
        }
        // Lowercasing lets "foreignObject" or "linearGradient" match the lowercase sets. The
        // default factory is not namespace-aware, so the local name is usually null, and a
        // prefixed tag such as "svg:path" matches neither set.
        String tag = elementName(el).toLowerCase(Locale.ROOT);

        // BANNED is checked first. text, tspan, textpath and mask are in both sets and are
        // reported as banned, never as unsupported.
        if (BANNED.contains(tag)) {
            issues.add(new SvgIssue(classifyBanned(tag), "<" + tag + "> is not allowed in an icon"));
        } else if (!SUPPORTED.contains(tag)) {
            issues.add(new SvgIssue("UNSUPPORTED_ELEMENT",
                    "<" + tag + "> is silently dropped by SVGParser (renders nothing)"));
        }

        // Attribute-level safety (applies to every element, supported or not).
        NamedNodeMap attrs = el.getAttributes();
        // Attributes are checked even on banned or unsupported elements.
        for (int i = 0; i < attrs.getLength(); i++) {
            checkAttribute((Attr) attrs.item(i), issues);
        }

        // Control-point accounting.
        if ("path".equals(tag)) {
            points[0] += countPathPoints(el.getAttribute("d"));
        }
        if ("polyline".equals(tag) || "polygon".equals(tag)) {
            points[0] += countNumbers(el.getAttribute("points"));
        }

        NodeList children = el.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) {
                checkElement((Element) child, issues, points);
            }
        }
    }

    private static void checkAttribute(Attr attr, List<SvgIssue> issues) {
        String name = attr.getName().toLowerCase(Locale.ROOT);
        String value = attr.getValue() == null ? "" : attr.getValue();
        String lower = value.toLowerCase(Locale.ROOT);

        // Each branch returns, so an attribute yields at most one issue, taken from the first
        // check it matches.
        if (name.startsWith("on")) {
            issues.add(new SvgIssue("EVENT_HANDLER", name + "= event handler is not allowed"));
            return;
        }
        if (lower.contains("javascript:")) {
            issues.add(new SvgIssue("SCRIPT_URL", name + " contains a javascript: URL"));
            return;
        }
        if (lower.startsWith("data:image/") || lower.contains("data:image/")) {
            issues.add(new SvgIssue("RASTER", name + " embeds a raster image (data:image/...)"));
            return;
        }
        // mask="url(...)" references a <mask> element, which is not supported.
        if ("mask".equals(name) && lower.contains("url(")) {
            issues.add(new SvgIssue("UNSUPPORTED_MASK",
                    "mask= is outside the supported subset (alpha/luminance masking cannot be "
                            + "expressed by geometric clipping — use clip-path instead)"));
            return;
        }
        if (name.contains("font-family") || "font".equals(name)) {
            issues.add(new SvgIssue("FONT_DEPENDENCY", name + " makes rendering depend on an environment font"));
            return;
        }
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("file:")
                || lower.contains("url(http") || lower.contains("url('http") || lower.contains("url(\"http")) {
            // Namespace declarations are not resources.
            if (!name.startsWith("xmlns")) {
                issues.add(new SvgIssue("EXTERNAL_RESOURCE", name + " points outside the jar: " + value));
            }
        }
    }

    private static String classifyBanned(String tag) {
        switch (tag) {
            case "image":
            case "audio":
            case "video":
                return "RASTER";
            case "script":
                return "SCRIPT";
            case "animate":
            case "animatetransform":
            case "animatemotion":
            case "set":
                return "ANIMATION";
            case "text":
            case "tspan":
            case "textpath":
            case "font":
            case "font-face":
            case "glyph":
                return "FONT_DEPENDENCY";
            case "mask":
                return "UNSUPPORTED_MASK";
            // foreignobject and iframe reach this branch.
            default:
                return "BANNED_ELEMENT";
        }
    }

    /** Approximates the points of a path {@code d} as half its number count. */
    private static int countPathPoints(String d) {
        // Integer division: "M10 20 L30 40" has 4 numbers, giving 2 points. An odd count rounds
        // down.
        return countNumbers(d) / 2;
    }

    /** Counts runs of number characters &mdash; a coarse but
     *  dependency-free number count. */
    private static int countNumbers(String s) {
        if (s == null || s.isEmpty()) {
            return 0;
        }
        int count = 0;
        boolean inToken = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // Runs are split only by other characters, so "10-5" counts as one number and "1e3" as
            // one. Polylines add every number, so "0,0 10,10" adds 4 to the budget, while a path
            // with the same coordinates adds 2.
            boolean numChar = (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '+'
                    || c == 'e' || c == 'E';
            if (numChar && !inToken) {
                count++;
                inToken = true;
            } else if (!numChar) {
                inToken = false;
            }
        }
        return count;
    }

    private static String elementName(Element el) {
        String local = el.getLocalName();
        return local != null ? local : el.getTagName();
    }
}
