package ralraren.mcss3.ir.compiler;

import ralraren.mcss3.screen.JsonLayoutEngine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.ixleria.api.ir.compiler.A11yPolicy;
import com.ixleria.internal.DesignTokens;
import com.ixleria.internal.IconGlyphs;
import com.ixleria.internal.IconRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pre-render layout verification.
 *
 * <p>Walks the JSON layout tree and reports drift between what was authored and what
 * the compiler actually produces (an unknown tag becomes a {@code div}, an unknown
 * property is ignored, ...) <em>before</em> any render happens. Most checks only run
 * when the context is strict; compiler warnings and errors are always surfaced as
 * {@code COMPILE_WARNING} / {@code COMPILE_ERROR}.
 *
 * <h3>Path format</h3>
 * Issues use RFC 6901 JSON Pointer paths (e.g. {@code /children/0/text}); {@code ~} and
 * {@code /} inside keys are escaped per RFC 6901.
 */
public final class LayoutValidator {

    /** O(1) lookup over the schema; the schema remains the single source of truth. */
    private static final Set<String> KNOWN_TAGS = LayoutSchema.KNOWN_TAGS;
    /**
     * Built at class initialisation from LayoutSchema.attributes(). A name listed twice keeps its
     * last entry.
     */
    private static final Map<String, LayoutSchema.Attr> ATTRS = indexAttrs();

    private LayoutValidator() {
    }

    private static Map<String, LayoutSchema.Attr> indexAttrs() {
        Map<String, LayoutSchema.Attr> m = new LinkedHashMap<>();
        for (LayoutSchema.Attr a : LayoutSchema.attributes()) {
            m.put(a.name(), a);
        }
        return m;
    }

    /** Issue severity. */
    public enum Severity { ERROR, WARNING }

    /**
     * One verification finding.
     *
     * @param code     stable, machine-readable identifier (e.g. {@code UNKNOWN_TAG})
     * @param resource which resource the issue came from; may be empty
     * @param path     RFC 6901 JSON Pointer to the offending node or property
     * @param message  human-readable explanation of the drift
     * @param expected what the compiler/spec actually want
     * @param actual   what the author wrote
     * @param severity see {@link Severity}
     */
    public record Issue(
            String code,
            String resource,
            String path,
            String message,
            String expected,
            String actual,
            Severity severity
    ) {
        /** 3-field constructor: ERROR severity, no resource, empty expected/actual. */
        public Issue(String code, String path, String message) {
            // The short form is always ERROR, with an empty resource, expected and actual.
            this(code, "", path, message, "", "", Severity.ERROR);
        }

        /** Human-readable one-liner. */
        public String format() {
            // Example: "[UNKNOWN_TAG] /children/0 — unknown tag 'x' … (expected: …, actual: x)".
            // An empty path prints "(root)". The expected/actual part appears only when either one
            // is non-empty.
            StringBuilder sb = new StringBuilder();
            sb.append('[').append(code).append("] ");
            if (!resource.isEmpty()) sb.append(resource).append(' ');
            sb.append(path.isEmpty() ? "(root)" : path).append(" — ").append(message);
            if (!expected.isEmpty() || !actual.isEmpty()) {
                sb.append(" (expected: ").append(expected).append(", actual: ").append(actual).append(')');
            }
            return sb.toString();
        }
    }

    // Builds an ERROR-severity issue for the context's resource.
    private static Issue err(String code, ValidationContext ctx, String path,
                             String message, String expected, String actual) {
        // Always ERROR, whatever the context's strictness; only the UNVERIFIABLE_* issues choose
        // their severity.
        return new Issue(code, ctx.resource(), path, message, expected, actual, Severity.ERROR);
    }

    /** Validation under the default core-strict context. */
    public static List<Issue> validate(JsonObject layout) {
        return validate(layout, ValidationContext.coreStrict(""));
    }

    /**
     * Run the layout-tree and compile checks under the given context. Binding/i18n
     * catalogs are <em>not</em> consulted here; use {@link #validateAll} or
     * {@link #validateBindings} for those.
     */
    public static List<Issue> validate(JsonObject layout, ValidationContext ctx) {
        List<Issue> issues = new ArrayList<>();
        // A null context means core-strict with an empty resource name.
        ValidationContext c = ctx != null ? ctx : ValidationContext.coreStrict("");
        if (layout == null) {
            // A null layout yields only NO_LAYOUT, and no other check runs.
            issues.add(err("NO_LAYOUT", c, "", "layout is null", "", ""));
            return issues;
        }

        // Issue order: the tree walk in document order, then colour tokens, then the compiler
        // output.
        walk(layout, "", null, c, issues);
        checkColorTokens(layout, c, issues);

        // Catching Throwable keeps validate from throwing on a layout the compiler rejects. The
        // failure becomes a single COMPILE_ERROR.
        try {
            // Warning text is a compiler-internal free-form string; we cannot classify
            // it without parsing it, so every JsonToIrCompiler warning is surfaced as a
            // single COMPILE_WARNING.
            for (String warning : JsonToIrCompiler.compile(layout).warnings()) {
                // The path is empty because the compiler's own path is already inside the warning
                // text.
                issues.add(err("COMPILE_WARNING", c, "", warning, "", ""));
            }
        } catch (Throwable t) {
            issues.add(err("COMPILE_ERROR", c, "", String.valueOf(t), "", ""));
        }
        return issues;
    }

    /**
     * Everything verifiable in the layout JSON itself, in one place.
     *
     * <p>Dispatches four layers: (1) {@link #validate} (structure + compiler warnings,
     * always runs); (2) {@link #validateBindings} (runs only for a catalog present in the
     * context); (3) {@link #unverifiableAxes} (a layer that cannot run is
     * <em>surfaced</em> as an {@code UNVERIFIABLE_*} issue, so "could not verify" never
     * masquerades as "verified successfully"); and (4) the screen skeleton checks.
     * Callers separate real defects with {@link #defects}.
     */
    public static List<Issue> validateAll(JsonObject layout, ValidationContext ctx) {
        // Uses the same null-context default as validate, so the later layers never see null.
        ValidationContext c = ctx != null ? ctx : ValidationContext.coreStrict("");
        // validate reports a null layout itself; the other three layers return nothing for it.
        List<Issue> all = new ArrayList<>(validate(layout, c));
        all.addAll(validateBindings(layout, c));
        all.addAll(unverifiableAxes(layout, c));
        all.addAll(validateScreenSkeleton(layout, c));
        return all;
    }

    static List<Issue> validateScreenSkeleton(JsonObject layout, ValidationContext c) {
        List<Issue> out = new ArrayList<>();
        if (layout == null) return out;
        if (c == null) return out;
        // Strictness only picks the severity of UNVERIFIABLE_SCREEN. The real findings below are
        // always ERROR.
        Severity sev = c.strict() ? Severity.ERROR : Severity.WARNING;
        // Without a screen policy, none of the skeleton checks run, not even the dynamic-text one.
        if (!c.hasScreen()) {
            out.add(unverifiable("UNVERIFIABLE_SCREEN", c, sev,
                    "画面骨格 (題名 / 増減 icon の対 / viewport 収まり) の方針が渡されていない"));
            return out;
        }
        ScreenPolicy s = c.screen();
        if (s.requireTitle() && !hasTitleElement(layout)) {
            out.add(err("MISSING_SCREEN_TITLE", c, "",
                    "screen has no title element — the header shows only controls, so the player cannot tell which screen is open",
                    "a node whose class contains \"title\" with a non-empty text source", "(none)"));
        }
        if (s.requireStepperPair()) {
            checkStepperPairs(layout, "", c, out);
        }
        // Runs under any screen policy, whatever its flags.
        checkResolvableDynamicText(layout, "", c, out);
        if (s.checksViewport()) {
            // Only the root box is checked, and a root without numeric x, y, w and h is skipped.
            // With a 320x240 viewport, root (10,0,320,240) fails because 10+320 > 320, while
            // (0,0,320,240) fits.
            Box b = boxOf(layout);
            if (b != null && (b.x() < 0 || b.y() < 0
                    || b.x() + b.w() > s.viewportW()
                    || b.y() + b.h() > s.viewportH())) {
                out.add(err("OUTSIDE_VIEWPORT", c, "",
                        "screen does not fit the declared viewport — whatever sits near the edge (typically the close control) is drawn off-screen",
                        "inside (0,0," + s.viewportW() + "," + s.viewportH() + ")",
                        "(" + b.x() + "," + b.y() + "," + b.w() + "," + b.h() + ")"));
            }
        }
        return out;
    }

    /** A text that resolves by CLASS plus an operation handler must carry the class. */
    private static void checkResolvableDynamicText(JsonObject n, String path, ValidationContext c,
                                                   List<Issue> out) {
        // classCount counts only non-empty strings, so ["", 3] counts as having no classes.
        if (hasNonEmpty(n, "textKey") && classCount(n) == 0) {
            out.add(err("UNRESOLVABLE_DYNAMIC_TEXT", c, path,
                    "node has textKey but no classes — the handler dispatches on classes, so it cannot tell which value to return and the default is shown forever",
                    "at least one class alongside textKey", "(no classes)"));
        }
        if (n.has("children") && n.get("children").isJsonArray()) {
            JsonArray ch = n.getAsJsonArray("children");
            for (int i = 0; i < ch.size(); i++) {
                if (ch.get(i).isJsonObject()) {
                    checkResolvableDynamicText(ch.get(i).getAsJsonObject(), path + "/children/" + i, c, out);
                }
            }
        }
        if (n.has("template") && n.get("template").isJsonObject()) {
            checkResolvableDynamicText(n.getAsJsonObject("template"), path + "/template", c, out);
        }
    }

    /**
     * The class match is case-insensitive and works on substrings, so "subtitle" and "TitleBar"
     * both count. The text source must sit on the same node as the class. Repeat templates are
     * searched too.
     */
    private static boolean hasTitleElement(JsonObject n) {
        if (n == null) return false;
        if (n.has("classes") && n.get("classes").isJsonArray()) {
            for (JsonElement e : n.getAsJsonArray("classes")) {
                if (isString(e) && e.getAsString().toLowerCase(Locale.ROOT).contains("title")
                        && (hasNonEmpty(n, "text") || hasNonEmpty(n, "textKey")
                            || hasNonEmpty(n, "translatableKey"))) {
                    return true;
                }
            }
        }
        if (n.has("children") && n.get("children").isJsonArray()) {
            for (JsonElement e : n.getAsJsonArray("children")) {
                if (e.isJsonObject() && hasTitleElement(e.getAsJsonObject())) return true;
            }
        }
        if (n.has("template") && n.get("template").isJsonObject()
                && hasTitleElement(n.getAsJsonObject("template"))) return true;
        return false;
    }

    /** A lone manta:plus beside absent manta:minus reads as an unpaired action. */
    private static void checkStepperPairs(JsonObject n, String path, ValidationContext c,
                                          List<Issue> out) {
        // Each children list is judged on its own, so a plus and a minus in different containers
        // never pair.
        if (n.has("children") && n.get("children").isJsonArray()) {
            JsonArray ch = n.getAsJsonArray("children");
            java.util.List<String> iconsHere = new java.util.ArrayList<>();
            for (JsonElement e : ch) {
                if (!e.isJsonObject()) continue;
                JsonObject sib = e.getAsJsonObject();
                // Only clickable siblings whose identity is a single icon take part.
                boolean clickable = sib.has("clickable")
                        && sib.get("clickable").isJsonPrimitive()
                        && sib.get("clickable").getAsJsonPrimitive().isBoolean()
                        && sib.get("clickable").getAsBoolean();
                if (!clickable) continue;
                String icon = onlyIconOf(sib);
                if (icon != null) iconsHere.add(icon);
            }
            // Any namespace matches by suffix. A bare "plus" without a colon does not match.
            boolean plus = iconsHere.stream().anyMatch(s -> s.endsWith(":plus"));
            boolean minus = iconsHere.stream().anyMatch(s -> s.endsWith(":minus"));
            // A lone icon button is never flagged. [manta:plus, manta:close] is flagged;
            // [manta:plus] and [manta:plus, x:minus] are not.
            if (plus && !minus && iconsHere.size() >= 2) {
                out.add(err("UNPAIRED_STEPPER_ICON", c, path,
                        "an increase control uses manta:plus but its neighbour is not manta:minus — the pair reads as unrelated actions",
                        "manta:plus and manta:minus", String.join(" + ", iconsHere)));
            }
            // Recursion into children happens only inside this branch. The template below is
            // visited even when there are no children.
            for (int i = 0; i < ch.size(); i++) {
                if (ch.get(i).isJsonObject()) {
                    checkStepperPairs(ch.get(i).getAsJsonObject(), path + "/children/" + i, c, out);
                }
            }
        }
        if (n.has("template") && n.get("template").isJsonObject()) {
            checkStepperPairs(n.getAsJsonObject("template"), path + "/template", c, out);
        }
    }

    /** The icon id when the wrapper's identity is a single icon child; null otherwise. */
    private static String onlyIconOf(JsonObject wrapper) {
        // The wrapper's own icon wins, even if the wrapper also has text.
        if (wrapper.has("icon") && isString(wrapper.get("icon"))) {
            return wrapper.get("icon").getAsString();
        }
        if (hasNonEmpty(wrapper, "text")) return null;
        // Only direct children are searched, so a deeper icon isn't found. A child with text marks
        // a labelled control and gives null, as does having no icon child.
        if (wrapper.has("children") && wrapper.get("children").isJsonArray()) {
            String icon = null;
            for (JsonElement e : wrapper.getAsJsonArray("children")) {
                if (!e.isJsonObject()) continue;
                JsonObject c = e.getAsJsonObject();
                if (hasNonEmpty(c, "text")) return null;
                if (c.has("icon") && isString(c.get("icon"))) {
                    if (icon != null) return null; // two icons → cluster, not an action glyph
                    icon = c.get("icon").getAsString();
                }
            }
            return icon;
        }
        return null;
    }

    /**
     * Surface each axis this layout <em>references</em> but whose supporting data was not
     * supplied, as an {@code UNVERIFIABLE_*} issue. Referenced-ness is derived from the JSON
     * keys themselves (icon / translatableKey / *Key / animationKey / clickable).
     */
    static List<Issue> unverifiableAxes(JsonObject layout, ValidationContext c) {
        List<Issue> out = new ArrayList<>();
        if (layout == null) return out;
        Set<String> refs = referencedAxes(layout);
        // Severity follows strictness, as in the screen check.
        Severity sev = c.strict() ? Severity.ERROR : Severity.WARNING;
        // iconKey counts as an icon reference too, so it also needs the icon catalog.
        if (refs.contains("icon") && c.iconCatalog() == null)
            out.add(unverifiable("UNVERIFIABLE_ICON", c, sev,
                    "layout は icon を参照しているが icon catalog が渡されていない"));
        // translatableKey ends in "Key", so a translated layout raises both the binding and the
        // i18n axes.
        if (refs.contains("binding") && c.bindingCatalog() == null)
            out.add(unverifiable("UNVERIFIABLE_BINDING", c, sev,
                    "layout は binding key を参照しているが binding catalog が渡されていない"));
        if (refs.contains("i18n") && c.i18nCatalog() == null)
            out.add(unverifiable("UNVERIFIABLE_I18N", c, sev,
                    "layout は translatableKey を参照しているが i18n catalog が渡されていない"));
        if (refs.contains("motion") && c.motionCatalog() == null)
            out.add(unverifiable("UNVERIFIABLE_MOTION", c, sev,
                    "layout は animationKey / transitionKey を参照しているが、motion intent (essential / decorative) の宣言が渡されていない"));
        // Only a JSON true counts; "clickable": "true" raises no axis.
        if (refs.contains("clickable") && c.a11y() == null)
            out.add(unverifiable("UNVERIFIABLE_A11Y", c, sev,
                    "layout は clickable を含むが A11yPolicy (最小 target / contrast / label 要否) が渡されていない"));
        return out;
    }

    /** Whether an issue is an {@code UNVERIFIABLE_*} "could not verify" (not a defect). */
    public static boolean isUnverifiable(Issue issue) {
        // Matched by prefix, so UNVERIFIABLE_SCREEN is covered as well.
        return issue != null && issue.code() != null && issue.code().startsWith("UNVERIFIABLE_");
    }

    /** The genuine defects among {@code findings}, excluding the {@code UNVERIFIABLE_*} "could not verify" signals. */
    public static List<Issue> defects(List<Issue> findings) {
        List<Issue> d = new ArrayList<>();
        // The order of the findings is kept.
        for (Issue i : findings) if (!isUnverifiable(i)) d.add(i);
        return d;
    }

    /**
     * Always at the root path, because a missing axis concerns the whole layout rather than one
     * node.
     */
    private static Issue unverifiable(String code, ValidationContext c, Severity sev, String message) {
        return new Issue(code, c.resource(), "", message,
                "catalog を渡して検査するか、検査対象外であることを明示する", "catalog 未提供のため当該軸は未検査", sev);
    }

    /** icon / translatableKey / *Key / animationKey / transitionKey / clickable referenced anywhere in the tree. */
    private static Set<String> referencedAxes(JsonObject layout) {
        Set<String> out = new LinkedHashSet<>();
        collectAxes(layout, out);
        return out;
    }

    /**
     * Every value is descended into, not just children and template, so keys inside any nested
     * object count as references.
     */
    private static void collectAxes(JsonElement el, Set<String> out) {
        if (el == null) return;
        if (el.isJsonObject()) {
            JsonObject obj = el.getAsJsonObject();
            if (obj.has("icon") || obj.has("iconKey")) out.add("icon");
            if (obj.has("translatableKey")) out.add("i18n");
            if (obj.has("animationKey") || obj.has("transitionKey")) out.add("motion");
            if (obj.has("clickable") && obj.get("clickable").isJsonPrimitive()
                    && obj.get("clickable").getAsJsonPrimitive().isBoolean()
                    && obj.get("clickable").getAsBoolean()) out.add("clickable");
            // Any key ending in "Key" raises the binding axis, such as bgKey, countKey or
            // scrollKey. dynamicX and videoIdBinding do not.
            for (String k : obj.keySet()) {
                // Layout-level opaque binding keys; iconKey and actionKey are NOT bindings.
                if (k.endsWith("Key") && !"iconKey".equals(k) && !"actionKey".equals(k)) out.add("binding");
                collectAxes(obj.get(k), out);
            }
        } else if (el.isJsonArray()) {
            for (JsonElement c : el.getAsJsonArray()) collectAxes(c, out);
        }
    }

    // -------------------------------------------------------------------------
    // Tree walk
    // -------------------------------------------------------------------------

    private static void walk(JsonObject node, String path, String parentTag,
                             ValidationContext c, List<Issue> out) {
        // The root has no parent tag and no clip scope.
        walk(node, path, parentTag, c, out, null);
    }

    /** Clipping ancestor a node is checked against. */
    record ClipScope(Box box, String tag, String path) { }

    private static void walk(JsonObject node, String path, String parentTag,
                             ValidationContext c, List<Issue> out, ClipScope clip) {
        // A non-primitive or empty tag is treated as missing, so neither is reported as
        // UNKNOWN_TAG.
        String rawTag = node.has("tag") && node.get("tag").isJsonPrimitive()
                ? node.get("tag").getAsString() : null;
        String tag = (rawTag == null || rawTag.isEmpty()) ? "div" : rawTag.toLowerCase(Locale.ROOT);
        // Matching happens after lowercasing, so KNOWN_TAGS must hold lowercase names.
        boolean knownTag = KNOWN_TAGS.contains(tag);

        if (rawTag != null && !rawTag.isEmpty() && !knownTag && c.strict()) {
            out.add(err("UNKNOWN_TAG", c, path,
                    "unknown tag '" + rawTag + "' silently falls back to div",
                    "one of " + sorted(KNOWN_TAGS), rawTag));
        }

        // Every check runs on every node, even after an earlier one has fired. Their order fixes
        // the order of issues within a node.
        checkProperties(node, path, tag, knownTag, parentTag, c, out);
        checkRequired(node, path, tag, c, out);
        checkValueRanges(node, path, c, out);
        checkMutualExclusion(node, path, c, out);
        checkCrossFieldInvariants(node, path, c, out);
        // The icon and span checks run in any mode, not only when strict.
        if ("icon".equals(tag)) checkIcon(node, path, c, out);
        if ("span".equals(tag)) checkSpan(node, path, c, out);
        checkRepeatScope(node, path, tag, c, out);
        checkStateSource(node, path, tag, c, out);
        checkRouting(node, path, c, out);
        checkOutsideClip(node, path, clip, c, out);
        checkClickableOverlap(node, path, c, out);
        checkA11y(node, path, c, out);
        checkAuthoringHygiene(node, path, c, out);

        // {@code <scroll>} always clips its children; a plain container only when the
        // explicit {@code scissor} flag is set. Templates start without a clip scope.
        Box nodeBox = boxOf(node);
        // A clipping node without numeric bounds passes its parent's scope down unchanged. A
        // nested clip replaces the outer one, so only the innermost clip is tested.
        ClipScope childClip = clipsChildren(node, tag) && nodeBox != null
                ? new ClipScope(nodeBox, tag, path) : clip;

        if (node.has("children") && node.get("children").isJsonArray()) {
            JsonArray children = node.getAsJsonArray("children");
            for (int i = 0; i < children.size(); i++) {
                JsonElement child = children.get(i);
                if (child.isJsonObject()) {
                    // Children see this node's lowercased tag as their parent tag.
                    walk(child.getAsJsonObject(), path + "/children/" + i, tag, c, out, childClip);
                }
            }
        }
        if (node.has("template") && node.get("template").isJsonObject()) {
            // The template's parent tag is the repeat's tag, but its clip scope is reset to none.
            walk(node.getAsJsonObject("template"), path + "/template", tag, c, out, null);
        }
    }

    /** Bounds from x/y/w/h; null when any is missing or non-numeric. */
    private static Box boxOf(JsonObject n) {
        // Only JSON numbers count, so "auto" or a missing bound leaves no box. Fractions truncate
        // toward zero.
        Double x = numberOf(n, "x"), y = numberOf(n, "y");
        Double w = numberOf(n, "w"), h = numberOf(n, "h");
        if (x == null || y == null || w == null || h == null) return null;
        return new Box(x.intValue(), y.intValue(), w.intValue(), h.intValue());
    }

    /** True when the node's children are scissored to its bounds. */
    private static boolean clipsChildren(JsonObject n, String tag) {
        if ("scroll".equals(tag)) return true;
        return n.has("scissor") && n.get("scissor").isJsonPrimitive()
                && n.get("scissor").getAsJsonPrimitive().isBoolean()
                && n.get("scissor").getAsBoolean();
    }

    /**
     * Every {@code <repeat>} clone is offset by its stride (or, with {@code cols}, by the
     * column/row strides). With the stride left at 0 all instances collapse to the same
     * offset and only one is ever visible.
     */
    private static void checkRepeatScope(JsonObject n, String path, String tag,
                                         ValidationContext c, List<Issue> out) {
        // Strict only. A missing stride reads as 0, so a repeat with no strides at all is flagged.
        if (!c.strict() || !"repeat".equals(tag)) return;
        int cols = intOr(n, "cols", 0);
        // In 2-D mode one non-zero stride is enough: cols=3, colStride=40, rowStride=0 passes.
        boolean collapses = cols > 0
                ? intOr(n, "colStride", 0) == 0 && intOr(n, "rowStride", 0) == 0
                : intOr(n, "stride", 0) == 0;
        if (!collapses) return;
        out.add(err("REPEAT_INSTANCES_OVERLAP", c, path,
                "every repeat instance is drawn at the same offset, so only one is visible",
                cols > 0 ? "colStride or rowStride != 0" : "stride != 0",
                cols > 0 ? "cols=" + cols + ", colStride=0, rowStride=0" : "stride=0"));
    }

    /** A viewport node with no state source can never do anything at runtime. */
    private static void checkStateSource(JsonObject n, String path, String tag,
                                         ValidationContext c, List<Issue> out) {
        if (!c.strict()) return;
        // Only a non-empty string counts as a state source.
        if ("canvas".equals(tag) && !nonEmptyString(n, "canvasKey")) {
            out.add(err("MISSING_STATE_SOURCE", c, path,
                    "<canvas> without 'canvasKey' never dispatches drawCanvas",
                    "canvasKey", "(absent)"));
        }
        if ("video".equals(tag) && !nonEmptyString(n, "videoId")
                && !nonEmptyString(n, "videoIdBinding")) {
            out.add(err("MISSING_STATE_SOURCE", c, path,
                    "<video> without 'videoId' or 'videoIdBinding' has nothing to play",
                    "videoId or videoIdBinding", "(absent)"));
        }
    }

    /**
     * A clickable node without classes still routes: {@code onElementClick} is called with
     * an EMPTY identifier, so the handler cannot tell which element was pressed.
     * Non-clickable nodes are exempt.
     */
    private static void checkRouting(JsonObject n, String path, ValidationContext c,
                                     List<Issue> out) {
        // Strict only, and only a JSON true makes a node clickable here.
        if (!c.strict()) return;
        if (!(n.has("clickable") && n.get("clickable").isJsonPrimitive()
                && n.get("clickable").getAsJsonPrimitive().isBoolean()
                && n.get("clickable").getAsBoolean())) return;
        if (classCount(n) == 0) {
            out.add(err("UNROUTABLE_CLICKABLE", c, path,
                    "clickable node has no classes; onElementClick receives an empty identifier and the handler cannot tell which element was clicked",
                    "at least one class", "(none)"));
        }
    }

    /**
     * Flags a node that lies entirely outside its clipping ancestor and is therefore never
     * drawn. Nodes without numeric bounds, with dynamic bounds or with an empty size are
     * skipped, and so are nodes only PARTIALLY outside.
     */
    private static void checkOutsideClip(JsonObject n, String path, ClipScope clip,
                                         ValidationContext c, List<Issue> out) {
        // Strict only, and only for nodes below a clipping ancestor.
        if (!c.strict() || clip == null) return;
        Box b = boxOf(n);
        if (b == null) return;
        if (hasNonEmpty(n, "dynamicX") || hasNonEmpty(n, "dynamicY")
                || hasNonEmpty(n, "dynamicW") || hasNonEmpty(n, "dynamicH")) return;
        // A node with zero or negative width or height is skipped.
        if (b.w() <= 0 || b.h() <= 0) return;
        Box cb = clip.box();
        // Touching an edge counts as outside. With a clip of (0,0,100,100), x=100 is outside, and
        // so is x=-20 with w=20, which ends at 0.
        boolean hOut = b.x() + b.w() <= cb.x() || b.x() >= cb.x() + cb.w();
        boolean vOut = b.y() + b.h() <= cb.y() || b.y() >= cb.y() + cb.h();
        // A scroll viewport is the window over content that is intentionally taller than it.
        boolean vClips = !"scroll".equals(clip.tag());
        // Under a scroll viewport only a horizontal miss is reported; a vertical miss is content
        // scrolled out of view.
        if (!hOut && !(vClips && vOut)) return;
        out.add(err("OUTSIDE_CLIP", c, path,
                "node lies entirely outside its clipping ancestor at " + clip.path()
                        + " and is never drawn",
                "inside (" + cb.x() + "," + cb.y() + "," + cb.w() + "," + cb.h() + ")",
                "(" + b.x() + "," + b.y() + "," + b.w() + "," + b.h() + ")"));
    }

    record Box(int x, int y, int w, int h) { }

    /**
     * Two always-visible clickables whose bounds overlap can never both be pressed: the
     * hit-test picks the first in declaration order. A {@code visibleKey}-gated node is
     * exempt, as it may be a switched-away alternative.
     *
     * <p>Only the host's direct children are compared.
     */
    private static void checkClickableOverlap(JsonObject n, String path, ValidationContext c,
                                              List<Issue> out) {
        // Strict only, and it runs once per parent over that parent's direct children.
        if (!c.strict() || !n.has("children") || !n.get("children").isJsonArray()) return;
        JsonArray kids = n.getAsJsonArray("children");
        List<JsonObject> clickables = new ArrayList<>();
        for (JsonElement ce : kids) {
            if (!ce.isJsonObject()) continue;
            JsonObject ck = ce.getAsJsonObject();
            boolean clickable = ck.has("clickable") && ck.get("clickable").isJsonPrimitive()
                    && ck.get("clickable").getAsJsonPrimitive().isBoolean()
                    && ck.get("clickable").getAsBoolean();
            // Gated clickables and clickables without a box are dropped before comparing.
            if (!clickable || nonEmptyString(ck, "visibleKey")) continue;
            if (boxOf(ck) != null) clickables.add(ck);
        }
        // Each pair is reported once. Three mutually overlapping buttons give three issues, all at
        // the parent's path.
        for (int i = 0; i < clickables.size(); i++) {
            for (int j = i + 1; j < clickables.size(); j++) {
                Box bi = boxOf(clickables.get(i));
                Box bj = boxOf(clickables.get(j));
                // The comparisons are strict, so shared edges don't overlap: (0,0,20,20) and
                // (20,0,20,20) pass.
                boolean overlap = bi.x() < bj.x() + bj.w() && bj.x() < bi.x() + bi.w()
                        && bi.y() < bj.y() + bj.h() && bj.y() < bi.y() + bi.h();
                if (overlap) {
                    out.add(err("CLICKABLE_OVERLAP", c, path,
                            "two always-visible clickable siblings overlap; the first one in "
                                    + "declaration order wins the hit-test and the other is "
                                    + "unreachable in the overlapping area",
                            "no overlap, or gate one with visibleKey",
                            classesOf(clickables.get(i)) + " vs " + classesOf(clickables.get(j))));
                }
            }
        }
    }

    /**
     * A11Y baseline: minimum target size, a narratable label for clickables and text
     * contrast. Every check is silent unless the context supplies an {@link A11yPolicy}.
     *
     * <p>Contrast is limited to the case that is opaque on BOTH sides: a translucent color
     * blends into whatever is drawn beneath the node and cannot be resolved statically.
     */
    private static void checkA11y(JsonObject node, String path, ValidationContext c, List<Issue> out) {
        // Not gated on strictness; the presence of a policy alone enables these checks.
        A11yPolicy a = c.a11y();
        if (a == null) return;
        if (isClickable(node)) {
            Box b = boxOf(node);
            // A minimum of 0 or less turns the size check off. With a 24px minimum, a 32x20 target
            // fails on its height. Clickables without a box are skipped.
            if (b != null && a.minTargetPx() > 0
                    && (b.w() < a.minTargetPx() || b.h() < a.minTargetPx())) {
                out.add(err("TARGET_TOO_SMALL", c, path,
                        "clickable target is smaller than the declared minimum",
                        ">= " + a.minTargetPx() + "px on both sides",
                        b.w() + "x" + b.h()));
            }
            if (a.requireLabel() && !hasAccessibleName(node)) {
                out.add(err("MISSING_NARRATION_LABEL", c, path,
                        "clickable node exposes neither text nor icon, so there is nothing to announce",
                        "text / textKey / translatableKey / label, or an icon", "(none in subtree)"));
            }
        }
        // Both colours must sit on the text node itself. A background set on an ancestor is not
        // considered, so such text is not checked.
        if (a.minContrastRatio() > 0.0 && hasOwnText(node)) {
            int[] fg = parseOpaqueColor(node, "color");
            int[] bg = parseOpaqueColor(node, "bg");
            if (fg != null && bg != null) {
                double ratio = contrastRatio(fg, bg);
                if (ratio < a.minContrastRatio()) {
                    out.add(err("LOW_CONTRAST", c, path,
                            "text/background contrast is below the declared minimum",
                            ">= " + a.minContrastRatio(),
                            String.format(Locale.ROOT, "%.2f", ratio)));
                }
            }
        }
    }

    private static boolean isClickable(JsonObject n) {
        return n.has("clickable") && n.get("clickable").isJsonPrimitive()
                && n.get("clickable").getAsJsonPrimitive().isBoolean()
                && n.get("clickable").getAsBoolean();
    }

    private static boolean hasOwnText(JsonObject n) {
        return nonEmptyString(n, "text") || nonEmptyString(n, "textKey")
                || nonEmptyString(n, "translatableKey") || nonEmptyString(n, "label");
    }

    /** A name a screen reader can narrate: own text, or an icon anywhere in the subtree. */
    private static boolean hasAccessibleName(JsonObject n) {
        if (hasOwnText(n)) return true;
        String tag = n.has("tag") && n.get("tag").isJsonPrimitive()
                ? n.get("tag").getAsString().toLowerCase(Locale.ROOT) : "div";
        // An icon tag counts even without an icon id.
        if ("icon".equals(tag) || nonEmptyString(n, "icon") || nonEmptyString(n, "iconKey")) return true;
        if (n.has("children") && n.get("children").isJsonArray()) {
            for (JsonElement c : n.getAsJsonArray("children")) {
                if (c.isJsonObject() && hasAccessibleName(c.getAsJsonObject())) return true;
            }
        }
        if (n.has("template") && n.get("template").isJsonObject()
                && hasAccessibleName(n.getAsJsonObject("template"))) return true;
        return false;
    }

    /**
     * Parse {@code #rgb}/{@code #rrggbb}/{@code #aarrggbb} with (near) full alpha —
     * returns {@code [r,g,b]}. Null for {@code rgb()}, {@code @token} and anything translucent.
     */
    private static int[] parseOpaqueColor(JsonObject n, String prop) {
        // Only hex forms starting with "#" are read. rgb() and @token give null, so those nodes
        // are skipped.
        if (!nonEmptyString(n, prop)) return null;
        String s = n.get(prop).getAsString().trim();
        if (!s.startsWith("#")) return null;
        String hex = s.substring(1);
        // Each of the three digits is doubled, so #abc becomes aabbcc.
        if (hex.length() == 3) {
            StringBuilder b = new StringBuilder();
            for (char ch : hex.toCharArray()) b.append(ch).append(ch);
            hex = b.toString();
        }
        try {
            if (hex.length() == 6) {
                return new int[]{
                        Integer.parseInt(hex.substring(0, 2), 16),
                        Integer.parseInt(hex.substring(2, 4), 16),
                        Integer.parseInt(hex.substring(4, 6), 16)};
            }
            if (hex.length() == 8) {
                // The 8-digit form is read with alpha in the first pair, and alpha 250–255 counts
                // as opaque. #FA112233 gives [17,34,51]; #F0112233 gives null.
                if (Integer.parseInt(hex.substring(0, 2), 16) < 250) return null;
                return new int[]{
                        Integer.parseInt(hex.substring(2, 4), 16),
                        Integer.parseInt(hex.substring(4, 6), 16),
                        Integer.parseInt(hex.substring(6, 8), 16)};
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    /** WCAG 2.x contrast ratio between two opaque sRGB colors. */
    private static double contrastRatio(int[] fg, int[] bg) {
        // The result ranges from 1 (equal luminance) to 21. White on black is (1+0.05)/(0+0.05) =
        // 21.
        double lf = relativeLuminance(fg);
        double lb = relativeLuminance(bg);
        double hi = Math.max(lf, lb);
        double lo = Math.min(lf, lb);
        return (hi + 0.05) / (lo + 0.05);
    }

    private static double relativeLuminance(int[] rgb) {
        double[] l = new double[3];
        for (int i = 0; i < 3; i++) {
            double s = rgb[i] / 255.0;
            // Linearises each sRGB channel, so 255 maps to 1.0 and 0 maps to 0.
            l[i] = s <= 0.03928 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
        }
        // The red, green and blue weights sum to 1, so white has luminance 1.
        return 0.2126 * l[0] + 0.7152 * l[1] + 0.0722 * l[2];
    }

    /**
     * Counts only non-empty string entries.
     */
    private static int classCount(JsonObject obj) {
        if (obj.has("classes") && obj.get("classes").isJsonArray()) {
            int n = 0;
            for (JsonElement e : obj.getAsJsonArray("classes")) {
                if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()
                        && !e.getAsString().isEmpty()) n++;
            }
            return n;
        }
        return 0;
    }

    /**
     * Prints the raw JSON array, for example ["ok","primary"].
     */
    private static String classesOf(JsonObject obj) {
        return obj.has("classes") ? obj.get("classes").toString() : "(none)";
    }

    /**
     * Fractions are truncated; a missing or non-numeric value gives def.
     */
    private static int intOr(JsonObject obj, String prop, int def) {
        Double d = numberOf(obj, prop);
        return d != null ? d.intValue() : def;
    }

    // -------------------------------------------------------------------------
    // Property verification
    // -------------------------------------------------------------------------

    /**
     * Authoring-hygiene rules on string values, strict only.
     * <p>RAW_CONTROL_GLYPH — a control glyph typed into a text/label value is drawn as
     * text: it does not follow the icon color/size contract and is invisible to the icon
     * gate, which only looks at {@code <icon>} nodes.
     * <p>UNSAFE_DYNAMIC_MARKUP — raw SVG/XML markup in a layout value is never parsed as
     * markup, so it renders as literal characters; were it ever parsed, it would be an
     * untrusted-XML entry point.
     */
    private static void checkAuthoringHygiene(JsonObject node, String path, ValidationContext c,
                                              List<Issue> out) {
        if (!c.strict()) return;
        for (String prop : node.keySet()) {
            JsonElement v = node.get(prop);
            // Only string values are scanned; arrays such as classes, and nested nodes, are
            // skipped.
            if (v == null || !v.isJsonPrimitive() || !v.getAsJsonPrimitive().isString()) continue;
            String value = v.getAsString();
            if (value.isEmpty()) continue;
            String propPath = path + "/" + escape(prop);
            // The glyph check applies only to text and label, and the allow-list compares the
            // stripped value.
            if (TEXTUAL.contains(prop) && IconGlyphs.isIconLabel(value)
                    && !c.isGlyphAllowed(value.strip())) {
                out.add(err("RAW_CONTROL_GLYPH", c, propPath,
                        "control glyph is drawn as text; it does not scale, does not "
                                + "follow the icon color/size contract and is invisible to the "
                                + "icon gate",
                        "an <icon> node (BELUGAEXPERIENCE R4.23.1)", value));
            }
            // Markers are matched case-insensitively anywhere in any string property, including
            // text. The break keeps it to one issue per property.
            String lower = value.toLowerCase(Locale.ROOT);
            for (String marker : MARKUP_MARKERS) {
                if (lower.contains(marker)) {
                    out.add(err("UNSAFE_DYNAMIC_MARKUP", c, propPath,
                            "raw markup ('" + marker + "') embedded in a layout value; it is "
                                    + "never parsed as markup and, if it later were, would be an "
                                    + "untrusted-XML entry point",
                            "a registered icon ID, or <vector d=\"…\">", abbreviate(value)));
                    break;
                }
            }
        }
    }

    /**
     * These are lowercase because they are matched against the lowercased value.
     */
    private static final String[] MARKUP_MARKERS = {"<svg", "<?xml", "<!doctype", "<!entity"};

    /**
     * Keeps the first 32 UTF-16 units and adds an ellipsis.
     */
    private static String abbreviate(String s) {
        return s.length() <= 32 ? s : s.substring(0, 32) + "…";
    }

    private static final Set<String> TEXTUAL = Set.of("text", "label");

    /**
     * Color-token gate, strict only. An undeclared {@code @token} is always reported as
     * {@code UNKNOWN_TOKEN}; a raw color value is reported as {@code RAW_COLOR_TOKEN} only
     * when {@link ValidationContext#rawColorLint} is on.
     */
    private static void checkColorTokens(JsonObject root, ValidationContext c, List<Issue> out) {
        if (!c.strict() || root == null) return;
        for (String hit : DesignTokens.findRawColors(root)) {
            // The hit text decides the class. A hit containing "unknown token" is always reported;
            // the rest need rawColorLint. The path is the root because hits are plain strings.
            boolean unknownToken = hit.contains("unknown token");
            if (!unknownToken && !c.rawColorLint()) continue;
            out.add(err(unknownToken ? "UNKNOWN_TOKEN" : "RAW_COLOR_TOKEN", c, "",
                    hit, unknownToken ? "a token from DesignTokens.colors()" : "@token instead of a raw value", hit));
        }
    }

    /** Properties holding a count, size, stride or padding; a negative is silently wrong. */
    private static final Set<String> NON_NEGATIVE = Set.of(
            "w", "h", "minW", "maxW", "minH", "maxH",
            "borderWidth", "borderRadius", "textPad",
            "count", "stride", "cols", "colStride", "rowStride",
            "areaH", "tabBarH", "gap", "padding", "flex", "size");

    /**
     * Value-range rules: properties whose meaning only holds above some threshold.
     * Sizes must not be negative and {@code fontScale} must be positive.
     */
    private static void checkValueRanges(JsonObject node, String path, ValidationContext c,
                                         List<Issue> out) {
        if (!c.strict()) return;
        for (String prop : NON_NEGATIVE) {
            Double n = numberOf(node, prop);
            // Only JSON numbers are checked, so "auto" and other strings pass. w=-5 reports "-5".
            if (n != null && n < 0) {
                out.add(err("OUT_OF_RANGE", c, path + "/" + escape(prop),
                        "'" + prop + "' is negative; nothing is drawn (or the backend clamps it)",
                        ">= 0", trim(n)));
            }
        }
        Double fontScale = numberOf(node, "fontScale");
        // 0 is rejected along with negative values.
        if (fontScale != null && fontScale <= 0) {
            out.add(err("OUT_OF_RANGE", c, path + "/fontScale",
                    "'fontScale' must be > 0; 0 makes the text vanish and a negative value flips it",
                    "> 0", trim(fontScale)));
        }
    }

    /**
     * Text sources that cannot coexist: the compiler keeps exactly one and drops the rest.
     */
    private static void checkMutualExclusion(JsonObject node, String path, ValidationContext c,
                                             List<Issue> out) {
        if (!c.strict()) return;
        List<String> textSources = new ArrayList<>();
        // Same precedence as the compiler (textKey, then translatableKey, then text), so the first
        // element listed is the one kept.
        for (String prop : new String[]{"textKey", "translatableKey", "text"}) {
            if (nonEmptyString(node, prop)) textSources.add(prop);
        }
        if (textSources.size() > 1) {
            out.add(err("MUTUALLY_EXCLUSIVE", c, path,
                    "text sources " + textSources + " are all set; the compiler keeps only '"
                            + textSources.get(0) + "' and silently drops the rest",
                    "exactly one of textKey / translatableKey / text",
                    String.join(" + ", textSources)));
        }
    }

    /**
     * Cross-field invariants: a min above its max compiles, but which one wins depends
     * on the clamp order.
     */
    private static void checkCrossFieldInvariants(JsonObject node, String path, ValidationContext c,
                                                  List<Issue> out) {
        if (!c.strict()) return;
        crossMinMax(node, path, "minW", "maxW", c, out);
        crossMinMax(node, path, "minH", "maxH", c, out);
    }

    private static void crossMinMax(JsonObject node, String path, String minProp, String maxProp,
                                    ValidationContext c, List<Issue> out) {
        Double min = numberOf(node, minProp);
        Double max = numberOf(node, maxProp);
        // A max of 0 means unbounded, so any min passes against it.
        if (min == null || max == null || max == 0) return;   // 0 means unbounded
        if (min > max) {
            out.add(err("CROSS_FIELD_INVARIANT", c, path,
                    minProp + " > " + maxProp + "; which one wins depends on the clamp order",
                    minProp + " <= " + maxProp, minProp + "=" + trim(min) + ", " + maxProp + "=" + trim(max)));
        }
    }

    /**
     * JSON null and non-numbers give null.
     */
    private static Double numberOf(JsonObject node, String prop) {
        if (node == null || !node.has(prop)) return null;
        JsonElement v = node.get(prop);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()
                ? v.getAsDouble() : null;
    }

    private static boolean nonEmptyString(JsonObject node, String prop) {
        if (node == null || !node.has(prop)) return false;
        JsonElement v = node.get(prop);
        return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
                && !v.getAsString().isEmpty();
    }

    /**
     * Whole numbers print without ".0": 12.0 gives "12", while 12.5 stays "12.5".
     */
    private static String trim(double d) {
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    private static void checkProperties(JsonObject node, String path, String tag, boolean knownTag,
                                        String parentTag, ValidationContext c, List<Issue> out) {
        for (String prop : node.keySet()) {
            String propPath = path + "/" + escape(prop);
            LayoutSchema.Attr attr = ATTRS.get(prop);
            // When not strict, unknown properties stay silent.
            if (attr == null) {
                // Properties the schema doesn't own are only reported when strict.
                if (c.strict()) {
                    out.add(err("UNKNOWN_PROPERTY", c, propPath,
                            "unknown property '" + prop + "' is silently ignored by the compiler",
                            "one of " + ATTRS.size() + " known properties (see LayoutSchema)", prop));
                }
                continue;
            }

            JsonElement v = node.get(prop);
            String mismatch = typeMismatch(attr, v);
            // Type errors are reported in any mode. The continue keeps each property to at most
            // one issue.
            if (mismatch != null) {
                out.add(err("TYPE_MISMATCH", c, propPath,
                        "property '" + prop + "' has the wrong JSON type and is silently "
                                + "replaced by the default",
                        mismatch, describe(v)));
                continue;
            }

            // Reported in any mode. @tokens are left to checkColorTokens, and an empty string
            // passes.
            if (attr.kind() == LayoutSchema.Kind.COLOR && isString(v)) {
                String color = v.getAsString();
                if (!color.isEmpty() && !color.startsWith("@") && !JsonLayoutEngine.isValidCSSColor(color)) {
                    out.add(err("BAD_COLOR", c, propPath,
                            "property '" + prop + "' is not a valid color — it resolves "
                                    + "to transparent at runtime",
                            "#RGB / #RRGGBB / #RRGGBBAA / rgb() / rgba() / @token", color));
                    continue;
                }
            }

            // "No effect" diagnostics are strict-only.
            if (c.strict() && knownTag && !attr.onTags().isEmpty() && !attr.onTags().contains(tag)) {
                // An empty onTags means the attribute is allowed everywhere. Unknown tags are
                // skipped, since they already get UNKNOWN_TAG.
                out.add(err("PROPERTY_NOT_ALLOWED_ON_TAG", c, propPath,
                        "property '" + prop + "' has no effect on <" + tag + ">",
                        "tag one of " + sorted(attr.onTags()), tag));
                continue;
            }

            if (c.strict() && !attr.underTags().isEmpty()
                    && (parentTag == null || !attr.underTags().contains(parentTag))) {
                // At the root parentTag is null, so an attribute with underTags is always flagged
                // there.
                out.add(err("PROPERTY_NOT_ALLOWED_UNDER_PARENT", c, propPath,
                        "property '" + prop + "' only has an effect when the parent is a flex container",
                        "parent tag one of " + sorted(attr.underTags()),
                        parentTag == null ? "(root)" : parentTag));
                continue;
            }

            // Only string values are compared with the allowed values; numbers and booleans pass.
            if (c.strict() && !attr.values().isEmpty() && v.isJsonPrimitive()
                    && v.getAsJsonPrimitive().isString()
                    && !attr.values().contains(v.getAsString())) {
                out.add(err("BAD_ENUM_VALUE", c, propPath,
                        "value '" + v.getAsString() + "' is not interpreted by the compiler "
                                + "and falls back to the default",
                        "one of " + sorted(attr.values()), v.getAsString()));
            }
        }
    }

    /**
     * Per-tag required-attribute rules. Walks {@link LayoutSchema#requiredFor} —
     * rules are declared once in the schema, not as hardcoded tag blocks here.
     */
    private static void checkRequired(JsonObject node, String path, String tag,
                                      ValidationContext c, List<Issue> out) {
        // Each set is an any-of group, and every group must be met. This runs in any mode. JSON
        // null counts as absent, while an empty string counts as present.
        for (Set<String> requiredKeys : LayoutSchema.requiredFor(tag)) {
            boolean present = false;
            for (String k : requiredKeys) {
                if (node.has(k) && !node.get(k).isJsonNull()) { present = true; break; }
            }
            if (!present) {
                out.add(err("MISSING_REQUIRED", c, path,
                        "<" + tag + "> requires " + sorted(requiredKeys) + " — without it the node renders nothing",
                        sorted(requiredKeys), "(absent)"));
            }
        }
    }

    /**
     * Returns the expected-type description when {@code v} cannot safely be read as
     * {@code attr}, else null. A missing value or JSON {@code null} is not a mismatch.
     */
    private static String typeMismatch(LayoutSchema.Attr attr, JsonElement v) {
        if (v == null || v.isJsonNull()) return null;
        return switch (attr.kind()) {
            case STRING, COLOR, BINDING, TAG -> isString(v) ? null : "string";
            case INT -> isInt(v) ? null : "integer";
            // NUMBER accepts any real (non-integral) JSON number.
            case NUMBER -> isNumber(v) ? null : "number";
            case BOOL -> v.isJsonPrimitive() && v.getAsJsonPrimitive().isBoolean() ? null : "boolean";
            // "auto" is case-sensitive, so "AUTO" fails.
            case INT_OR_AUTO -> (isInt(v) || (isString(v) && "auto".equals(v.getAsString())))
                    ? null : "integer or \"auto\"";
            case NODE_ARRAY -> v.isJsonArray() ? null : "array of nodes";
            case NODE -> v.isJsonObject() ? null : "node object";
            // An empty array passes.
            case STRING_ARRAY -> {
                if (!v.isJsonArray()) yield "array of strings";
                for (JsonElement e : v.getAsJsonArray()) {
                    if (!isString(e)) yield "array of strings";
                }
                yield null;
            }
        };
    }

    private static boolean isString(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isString();
    }

    private static boolean isNumber(JsonElement e) {
        return e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber();
    }

    /**
     * 3.0 counts as an integer and 3.5 does not. NaN fails because NaN never equals itself.
     */
    private static boolean isInt(JsonElement e) {
        if (!isNumber(e)) return false;
        double d = e.getAsDouble();
        return d == Math.rint(d) && !Double.isInfinite(d);
    }

    /**
     * Becomes the "actual" of TYPE_MISMATCH, for example string "12".
     */
    private static String describe(JsonElement v) {
        if (v == null || v.isJsonNull()) return "null";
        if (v.isJsonArray()) return "array";
        if (v.isJsonObject()) return "object";
        JsonPrimitive p = v.getAsJsonPrimitive();
        if (p.isBoolean()) return "boolean " + p.getAsBoolean();
        if (p.isNumber()) return "number " + p.getAsString();
        return "string \"" + p.getAsString() + "\"";
    }

    // -------------------------------------------------------------------------
    // <icon> — unknown ids render nothing
    // -------------------------------------------------------------------------

    private static void checkIcon(JsonObject node, String path, ValidationContext c, List<Issue> out) {
        // A number or boolean icon is stringified. A missing or non-primitive icon skips the
        // check.
        String icon = node.has("icon") && node.get("icon").isJsonPrimitive()
                ? node.get("icon").getAsString() : "";
        if (icon.isEmpty()) return;

        // Use the supplied catalog when present; otherwise fall back to the runtime IconRegistry.
        if (c.hasIcons()) {
            // When a catalog is given it wins, and the registry is never consulted.
            if (!catalogHas(c.iconCatalog(), icon)) {
                out.add(err("UNKNOWN_ICON", c, path + "/icon",
                        "icon '" + icon + "' is not in the icon catalog (renders nothing)",
                        "an ID in the supplied icon catalog (" + c.iconCatalog().size() + " entries)", icon));
            }
            return;
        }
        // Only check against the registry when it has icons loaded; otherwise every icon
        // would be reported as unknown.
        if (IconRegistry.hasIcons() && !IconRegistry.hasIcon(icon)) {
            out.add(err("UNKNOWN_ICON", c, path + "/icon",
                    "icon '" + icon + "' is not in the icon registry (renders nothing)",
                    "an ID in the loaded icon registry", icon));
        }
    }

    /** A bare id matches its {@code manta:} form and vice versa; other namespaces must
     *  be listed exactly as authored. */
    private static boolean catalogHas(Set<String> catalog, String icon) {
        // "plus" matches a catalog entry "manta:plus", and "manta:plus" matches "plus". "x:plus"
        // must be listed exactly.
        if (catalog.contains(icon)) return true;
        String bare = icon.startsWith("manta:") ? icon.substring("manta:".length()) : icon;
        return catalog.contains(bare) || catalog.contains("manta:" + bare);
    }

    // -------------------------------------------------------------------------
    // <span> — without text/textKey/translatableKey/classes no TextNode is emitted
    // -------------------------------------------------------------------------

    private static void checkSpan(JsonObject node, String path, ValidationContext c, List<Issue> out) {
        // Runs in any mode. A non-primitive text counts as no text.
        String text = node.has("text") && node.get("text").isJsonPrimitive()
                ? node.get("text").getAsString() : "";
        boolean hasKey = hasNonEmpty(node, "textKey") || hasNonEmpty(node, "translatableKey");
        boolean hasClasses = node.has("classes") && node.get("classes").isJsonArray()
                && !node.getAsJsonArray("classes").isEmpty();
        // Any non-empty classes array counts, even [""].
        if (text.isEmpty() && !hasKey && !hasClasses) {
            out.add(err("EMPTY_SPAN_NO_TEXT_SOURCE", c, path,
                    "span has no text, no textKey/translatableKey and no classes — no TextNode "
                            + "is emitted at all, so it can never display anything (R4.6.1)",
                    "non-empty text, or textKey/translatableKey, or classes to resolve by",
                    "empty text, no key, no classes"));
        }
    }

    // -------------------------------------------------------------------------
    // Binding / i18n catalogs — verify keyed values actually resolve
    // -------------------------------------------------------------------------

    /**
     * Walks the tree and flags keyed values that resolve to nothing: every
     * {@code BINDING}-kind property missing from the binding catalog, and every
     * {@code translatableKey} missing from the i18n catalog. Reports regardless of the
     * context's strictness.
     *
     * <p>Returns nothing when the context carries neither a binding nor an i18n catalog.
     */
    public static List<Issue> validateBindings(JsonObject node, ValidationContext c) {
        List<Issue> out = new ArrayList<>();
        if (node == null || c == null) return out;
        // Strictness plays no part in this layer.
        if (!c.hasBindings() && !c.hasI18n()) return out;
        walkBindings(node, "", c, out);
        return out;
    }

    private static void walkBindings(JsonObject node, String path, ValidationContext c, List<Issue> out) {
        // BINDING-kind properties whose string value is not in the binding catalog.
        for (String attrName : node.keySet()) {
            LayoutSchema.Attr attr = ATTRS.get(attrName);
            // Checked only when a binding catalog is given, and only for non-empty string values.
            if (attr == null || attr.kind() != LayoutSchema.Kind.BINDING || !c.hasBindings()) continue;
            JsonElement v = node.get(attrName);
            if (!isString(v)) continue;
            String key = v.getAsString();
            if (key.isEmpty()) continue;
            if (!c.bindingCatalog().contains(key)) {
                out.add(err("UNRESOLVED_BINDING", c, path + "/" + escape(attrName),
                        "binding key '" + key + "' is not provided by the handler — the value "
                                + "stays at its default forever",
                        "a key in the supplied binding catalog (" + c.bindingCatalog().size() + " entries)",
                        key));
            }
        }

        // i18n: a translatableKey that misses the catalog renders as the raw key.
        if (c.hasI18n() && node.has("translatableKey") && isString(node.get("translatableKey"))) {
            // Matched exactly; an empty key is not checked.
            String key = node.get("translatableKey").getAsString();
            if (!key.isEmpty() && !c.i18nCatalog().contains(key)) {
                out.add(err("UNRESOLVED_I18N", c, path + "/translatableKey",
                        "i18n key '" + key + "' is not in the supplied catalog — the raw "
                                + "key is what the player sees",
                        "a key in the supplied i18n catalog (" + c.i18nCatalog().size() + " entries)",
                        key));
            }
        }

        if (node.has("children") && node.get("children").isJsonArray()) {
            JsonArray children = node.getAsJsonArray("children");
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).isJsonObject()) {
                    walkBindings(children.get(i).getAsJsonObject(), path + "/children/" + i, c, out);
                }
            }
        }
        if (node.has("template") && node.get("template").isJsonObject()) {
            walkBindings(node.getAsJsonObject("template"), path + "/template", c, out);
        }
    }

    /**
     * Any primitive counts, so the number 0 reads as "0" and is non-empty. nonEmptyString, by
     * contrast, needs a real string.
     */
    private static boolean hasNonEmpty(JsonObject node, String prop) {
        return node.has(prop) && node.get(prop).isJsonPrimitive()
                && !node.get(prop).getAsString().isEmpty();
    }

    /** RFC 6901 pointer escaping. */
    private static String escape(String prop) {
        // "~" must be escaped first, or the "~1" produced from "/" would become "~01". "a/b~c"
        // becomes "a~1b~0c".
        return prop.replace("~", "~0").replace("/", "~1");
    }

    private static String sorted(Set<String> set) {
        // Natural order in bracket form, for example "[div, flex, icon]".
        return new TreeSet<>(set).toString();
    }
}
