/*
 * Turns SVG text into an SvgElement.Svg tree, or null at the first failure. The source goes
 * through SvgSafetyChecker, then a DOM parser, then the root's viewBox, size, style, title and
 * desc are read. Its child elements are converted recursively, and a single defs map is passed
 * down the recursion so that any converted element with an id is registered by that id. The rest
 * of the class parses attribute text: numbers, transform lists, colours with opacity, paint
 * references, aspect ratio and enum keywords.
 */
package com.ixleria.internal;

import ralraren.mcss3.screen.JsonLayoutEngine;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Compiles SVG XML text into the {@link SvgElement} tree. Only sources that {@link SvgSafetyChecker} passes are
 * compiled, with a parser that reads no DTD and resolves no external entity.
 *
 * <p>Shapes keep their own transform and style; {@code <g>} becomes a {@link SvgElement.StyledGroup}. Colours are
 * ARGB; {@code fill="none"} is transparent, {@code currentColor} is the {@link SvgElement#CURRENT_COLOR} paint
 * reference, and the root carries SVG's default black fill so that shapes inherit it.</p>
 */
public final class SvgCompiler {
    /**
     * Matches one number: an optional sign, digits with an optional fraction or a bare fraction
     * such as ".5", and an optional exponent. Because a sign starts a new match, "10-5" reads as
     * 10 and -5.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
    /**
     * Group 1 is the function name and group 2 its raw argument text, which numbers() splits, so
     * commas and spaces both separate arguments.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(matrix|translate|scale|rotate|skewX|skewY)\\s*\\(([^)]*)\\)");

    private SvgCompiler() {}

    /** The tree of an SVG document, or null when the checker refuses it or it has no {@code <svg>} root. */
    public static SvgElement.Svg compile(String source) {
        // Any issue reported by the checker refuses the source before it is parsed.
        if (!SvgSafetyChecker.validate(source).isEmpty()) return null;
        Element root;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            // If the parser implementation rejects one of these settings, the exception is caught
            // below and compile returns null.
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            f.setExpandEntityReferences(false);
            f.setXIncludeAware(false);
            DocumentBuilder b = f.newDocumentBuilder();
            b.setErrorHandler(null);
            root = b.parse(new InputSource(new StringReader(source))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
        // The factory is not namespace-aware, so the tag name is compared as written, and a
        // prefixed root such as "svg:svg" is refused.
        if (!"svg".equals(root.getTagName())) return null;

        // Missing or non-numeric width and height read as 0, so with no usable viewBox they fall
        // back to 300 by 150.
        float[] box = numbers(root.getAttribute("viewBox"));
        float width = number(root, "width", 0), height = number(root, "height", 0);
        // Fewer than four viewBox numbers means no viewBox, and the box is the origin plus the
        // size. For example, width="24" with no height gives {0, 0, 24, 150}. Numbers beyond the
        // fourth are ignored.
        if (box.length < 4) {
            box = new float[] {0, 0, width > 0 ? width : 300, height > 0 ? height : 150};
        }
        SvgElement.Style style = style(root);
        // The default black fill is added only when the root sets neither a colour nor a paint
        // reference. fill="none" yields 0, not null, so it keeps the root transparent.
        if (style.fillRgba() == null && style.fillPaintRef() == null) {
            style = style.merge(SvgElement.Style.of(0xFF000000, null, null, null));
        }
        String title = null, desc = null;
        // Only direct children of the root count, and a later title or desc replaces an earlier
        // one.
        for (Element e : children(root)) {
            if (e.getTagName().equals("title")) title = e.getTextContent().strip();
            if (e.getTagName().equals("desc")) desc = e.getTextContent().strip();
        }
        // Insertion-ordered and filled while the children are built. A repeated id keeps the
        // element converted last.
        Map<String, SvgElement> defs = new LinkedHashMap<>();
        return new SvgElement.Svg(box[0], box[1], box[2], box[3], aspectRatio(root.getAttribute("preserveAspectRatio")),
                elements(root, defs), style, defs, Map.of(), title, desc);
    }

    /**
     * Converts the element children of one parent in document order. Unknown tags become null and
     * are dropped along with their ids. An element with an id is both registered in defs and
     * drawn.
     */
    private static List<SvgElement> elements(Element parent, Map<String, SvgElement> defs) {
        List<SvgElement> out = new ArrayList<>();
        for (Element e : children(parent)) {
            if (e.getTagName().equals("defs")) {
                elements(e, defs); // registered by id below; nothing in it is drawn
                continue;
            }
            SvgElement el = element(e, defs);
            if (el == null) continue;
            // getAttribute returns an empty string for an absent attribute, so only elements with
            // a non-empty id are registered.
            if (!e.getAttribute("id").isEmpty()) defs.put(e.getAttribute("id"), el);
            out.add(el);
        }
        return out;
    }

    /**
     * Each shape gets its own transform and style, and a missing numeric attribute reads as 0.
     */
    private static SvgElement element(Element e, Map<String, SvgElement> defs) {
        SvgElement.Matrix m = transform(e.getAttribute("transform"));
        SvgElement.Style s = style(e);
        return switch (e.getTagName()) {
            case "g" -> new SvgElement.StyledGroup(elements(e, defs), m, s);
            // rx and ry each fall back to the other, so rx="4" alone rounds both corners' radii to
            // 4.
            case "rect" -> new SvgElement.Rect(number(e, "x", 0), number(e, "y", 0), number(e, "width", 0),
                    number(e, "height", 0), number(e, "rx", number(e, "ry", 0)), number(e, "ry", number(e, "rx", 0)), m, s);
            case "circle" -> new SvgElement.Circle(number(e, "cx", 0), number(e, "cy", 0), number(e, "r", 0), m, s);
            case "ellipse" -> new SvgElement.Ellipse(number(e, "cx", 0), number(e, "cy", 0), number(e, "rx", 0),
                    number(e, "ry", 0), m, s);
            case "line" -> new SvgElement.Line(number(e, "x1", 0), number(e, "y1", 0), number(e, "x2", 0),
                    number(e, "y2", 0), m, s);
            // The flag marks polygon as closed; an odd count of point numbers is passed on
            // unchanged.
            case "polyline", "polygon" -> new SvgElement.Polygon(numbers(e.getAttribute("points")),
                    e.getTagName().equals("polygon"), m, s);
            // The parsed path and the raw d text are both kept.
            case "path" -> new SvgElement.Path(PathParser.parsePath(e.getAttribute("d")), e.getAttribute("d"), m, s);
            default -> null;
        };
    }

    /** Presentation attributes, overridden by the {@code style} attribute's declarations. */
    private static SvgElement.Style style(Element e) {
        // Presentation attributes go in first, then style declarations overwrite the same keys.
        // For example, fill="red" style="fill:blue" ends as blue.
        Map<String, String> p = new LinkedHashMap<>();
        for (String name : new String[] {"fill", "stroke", "stroke-width", "opacity", "fill-opacity", "stroke-opacity",
                "stroke-linecap", "stroke-linejoin", "stroke-miterlimit", "fill-rule", "stroke-dasharray",
                "stroke-dashoffset"}) {
            if (e.hasAttribute(name)) p.put(name, e.getAttribute(name).strip());
        }
        // An absent style attribute splits into one empty string, which has no colon and is
        // skipped. A declaration that starts with a colon is skipped too.
        for (String decl : e.getAttribute("style").split(";")) {
            int colon = decl.indexOf(':');
            if (colon > 0) p.put(decl.substring(0, colon).strip(), decl.substring(colon + 1).strip());
        }
        // The matching -opacity value is folded into the colour's alpha rather than kept
        // separately.
        Integer fill = color(p.get("fill"), p.get("fill-opacity"));
        Integer stroke = color(p.get("stroke"), p.get("stroke-opacity"));
        // Dash values are read only when declared; "none" gives an empty array because it contains
        // no numbers. Length units are dropped, so "1.5px" reads as 1.5.
        return new SvgElement.Style(fill, stroke, num(p.get("stroke-width")), num(p.get("opacity")),
                enumOf(SvgElement.LineCap.class, p.get("stroke-linecap")),
                enumOf(SvgElement.LineJoin.class, p.get("stroke-linejoin")),
                num(p.get("stroke-miterlimit")),
                enumOf(SvgElement.FillRule.class, p.get("fill-rule")),
                p.containsKey("stroke-dasharray") ? numbers(p.get("stroke-dasharray")) : null,
                num(p.get("stroke-dashoffset")), null, null, null,
                paintRef(p.get("fill")), paintRef(p.get("stroke")), null, null, null, null, null);
    }

    /** ARGB of a colour value; null when absent, a paint reference or {@code inherit}. */
    private static Integer color(String value, String opacity) {
        // A paint reference leaves the colour null, and the reference is carried by paintRef
        // instead.
        if (value == null || value.equals("inherit") || paintRef(value) != null) return null;
        if (value.equals("none") || value.equals("transparent")) return 0;
        // A value the layout engine does not accept as a colour is treated as unset.
        if (!JsonLayoutEngine.isValidCSSColor(value)) return null;
        int argb = JsonLayoutEngine.parseCSSColor(value);
        Float o = num(opacity);
        if (o == null) return argb;
        // Opacity is clamped to 0..1 and scales the existing alpha. For example, 0xFF336699 with
        // 0.5 gives round(127.5) = 128, so the result is 0x80336699. A value of "50%" reads as 50
        // and clamps to fully opaque.
        int a = Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, o)));
        return a << 24 | argb & 0xFFFFFF;
    }

    /**
     * For example, "url( #grad )" gives "grad". Because find is used, the reference may sit
     * anywhere in the value.
     */
    private static String paintRef(String value) {
        if (value == null) return null;
        if (value.equals("currentColor")) return SvgElement.CURRENT_COLOR;
        Matcher url = Pattern.compile("url\\(\\s*#([^)\\s]+)\\s*\\)").matcher(value);
        return url.find() ? url.group(1) : null;
    }

    /**
     * Composes the listed functions left to right, multiplying the running matrix by each in turn,
     * and starts from the identity, so an empty attribute gives the identity. A function with an
     * unusable argument count is skipped. matrix needs exactly six numbers, and rotate takes a
     * centre only when given three.
     */
    private static SvgElement.Matrix transform(String value) {
        SvgElement.Matrix m = SvgElement.Matrix.IDENTITY;
        Matcher t = TRANSFORM.matcher(value);
        while (t.find()) {
            float[] a = numbers(t.group(2));
            SvgElement.Matrix next = switch (t.group(1)) {
                case "matrix" -> a.length == 6 ? new SvgElement.Matrix(a[0], a[1], a[2], a[3], a[4], a[5]) : null;
                case "translate" -> a.length > 0 ? SvgElement.Matrix.translate(a[0], a.length > 1 ? a[1] : 0) : null;
                case "scale" -> a.length > 0 ? SvgElement.Matrix.scale(a[0], a.length > 1 ? a[1] : a[0]) : null;
                case "rotate" -> a.length > 0 ? SvgElement.Matrix.rotate(a[0], a.length > 2 ? a[1] : 0, a.length > 2 ? a[2] : 0) : null;
                case "skewX" -> a.length > 0 ? new SvgElement.Matrix(1, 0, (float) Math.tan(Math.toRadians(a[0])), 1, 0, 0) : null;
                // The pattern allows only six names, so the remaining case is skewY.
                default -> a.length > 0 ? new SvgElement.Matrix(1, (float) Math.tan(Math.toRadians(a[0])), 0, 1, 0, 0) : null;
            };
            if (next != null) m = m.multiply(next);
        }
        return m;
    }

    /**
     * An empty value gives the default. "none" maps directly, and any other first token is
     * upper-cased with Y split off, so "xMidYMid" becomes XMID_YMID. An unknown align falls back
     * to XMID_YMID. Only a second token of exactly "slice" selects SLICE; everything else is MEET.
     */
    private static SvgElement.AspectRatio aspectRatio(String value) {
        String[] parts = value.strip().split("\\s+");
        if (parts[0].isEmpty()) return SvgElement.AspectRatio.DEFAULT;
        SvgElement.AspectRatio.Align align = parts[0].equals("none") ? SvgElement.AspectRatio.Align.NONE
                : enumOf(SvgElement.AspectRatio.Align.class, parts[0].toUpperCase(Locale.ROOT).replace("Y", "_Y"));
        SvgElement.AspectRatio.MeetOrSlice mos = parts.length > 1 && parts[1].equals("slice")
                ? SvgElement.AspectRatio.MeetOrSlice.SLICE : SvgElement.AspectRatio.MeetOrSlice.MEET;
        return new SvgElement.AspectRatio(align == null ? SvgElement.AspectRatio.Align.XMID_YMID : align, mos);
    }

    /**
     * Upper-cases the value and turns hyphens into underscores, so "miter-clip" looks up
     * MITER_CLIP. A keyword the enum lacks yields null instead of an exception.
     */
    private static <E extends Enum<E>> E enumOf(Class<E> type, String value) {
        if (value == null) return null;
        try {
            return Enum.valueOf(type, value.toUpperCase(Locale.ROOT).replace('-', '_'));
        } catch (IllegalArgumentException unknown) {
            return null;
        }
    }

    /**
     * Keeps only element nodes, dropping text and comments, as a list taken at call time.
     */
    private static List<Element> children(Element parent) {
        List<Element> out = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element e) out.add(e);
        }
        return out;
    }

    /**
     * An absent attribute reads as an empty string, which has no number, so the fallback is used.
     */
    private static float number(Element e, String attr, float fallback) {
        Float v = num(e.getAttribute(attr));
        return v == null ? fallback : v;
    }

    /** The leading number of a value ("12", "1.5px"), or null. */
    private static Float num(String value) {
        if (value == null) return null;
        Matcher m = NUMBER.matcher(value);
        return m.lookingAt() ? Float.parseFloat(m.group()) : null;
    }

    /**
     * Collects every number anywhere in the text, whatever separates them. For example, "0,0 10-5"
     * gives [0, 0, 10, -5].
     */
    private static float[] numbers(String value) {
        List<Float> list = new ArrayList<>();
        Matcher m = NUMBER.matcher(value == null ? "" : value);
        while (m.find()) list.add(Float.parseFloat(m.group()));
        float[] out = new float[list.size()];
        for (int i = 0; i < out.length; i++) out[i] = list.get(i);
        return out;
    }
}
