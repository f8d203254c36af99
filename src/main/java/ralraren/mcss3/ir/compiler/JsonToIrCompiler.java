/*
 * Turns one layout JSON object into an IrNode tree, working depth first through its children and
 * repeat templates with one IrBuilder per node. Each attribute is read through the small str,
 * bool, number, integer and color readers. These fall back to a default on a missing or
 * wrong-typed value, and the number and colour readers also add a warning prefixed with the node's
 * JSON path. One warnings list is passed through the whole recursion, so warnings keep the order
 * in which nodes and attributes are visited. The builder can't set icon and vector path data, so
 * they are added after build by copying the node.
 */
package ralraren.mcss3.ir.compiler;

import ralraren.mcss3.ir.IrBuilder;
import ralraren.mcss3.ir.IrNode;
import ralraren.mcss3.screen.JsonLayoutEngine;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixleria.internal.Binding;
import com.ixleria.internal.BlockKind;
import com.ixleria.internal.ButtonStyle;
import com.ixleria.internal.DesignTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Compiles a layout JSON node tree ({@link LayoutSchema}'s attributes) into the {@link IrNode} tree through
 * {@link IrBuilder}. What the compiler can't honour (an unknown tag, an unreadable colour or number, a static
 * repeat count) is dropped to its default and reported as a warning.
 */
public final class JsonToIrCompiler {

    /** The compiled tree and the warnings met on the way, in tree order. */
    public record CompileResult(IrNode root, List<String> warnings) {}

    private JsonToIrCompiler() {}

    /**
     * The root is compiled with an empty path, so its own warnings start with ': ' or '/key'. The
     * list is returned as an unmodifiable copy.
     */
    public static CompileResult compile(JsonObject layout) {
        List<String> warnings = new ArrayList<>();
        IrNode root = node(layout, "", warnings);
        return new CompileResult(root, List.copyOf(warnings));
    }

    /**
     * path is the node's location, such as '/children/2/template', and is used only to prefix
     * warnings.
     */
    private static IrNode node(JsonObject n, String path, List<String> warnings) {
        String tagName = str(n, "tag");
        // A missing tag compiles as div, and lower-casing with the root locale makes the tag's
        // case in the JSON irrelevant.
        String tag = tagName == null ? "div" : tagName.toLowerCase(Locale.ROOT);
        BlockKind kind = BlockKind.fromTag(tag);
        // The code treats DIV for any tag other than 'div' as an unknown tag, and the warning
        // quotes the name as it was written.
        if (kind == BlockKind.DIV && !tag.equals("div")) {
            warnings.add(path + ": unknown tag '" + tagName + "' compiled as div");
        }
        IrBuilder b = IrBuilder.div().tag(kind);
        if (n.has("classes") && n.get("classes").isJsonArray()) {
            for (JsonElement c : n.getAsJsonArray("classes")) b.addClass(c.getAsString());
        }

        // box
        b.x(integer(n, "x", 0, path, warnings)).y(integer(n, "y", 0, path, warnings));
        // size only supplies a default. An icon with 'size': 16 and no w or h gets a 16 by 16 box,
        // while other kinds fall back to 0 and ignore size.
        int size = integer(n, "size", 0, path, warnings);
        // Either 'w': 'auto' or 'autoW': true makes the width automatic, and then a numeric w is
        // not read; height works the same way below.
        if ("auto".equals(str(n, "w")) || bool(n, "autoW", false)) b.autoW();
        else b.w(integer(n, "w", kind == BlockKind.ICON ? size : 0, path, warnings));
        if ("auto".equals(str(n, "h")) || bool(n, "autoH", false)) b.autoH();
        else b.h(integer(n, "h", kind == BlockKind.ICON ? size : 0, path, warnings));
        b.minW(integer(n, "minW", 0, path, warnings)).maxW(integer(n, "maxW", 0, path, warnings))
                .minH(integer(n, "minH", 0, path, warnings)).maxH(integer(n, "maxH", 0, path, warnings));
        b.xBinding(str(n, "dynamicX")).yBinding(str(n, "dynamicY"))
                .wBinding(str(n, "dynamicW")).hBinding(str(n, "dynamicH"));

        // paint
        b.bgColor(color(n, "bg", path, warnings)).textColor(color(n, "color", path, warnings))
                .borderColor(color(n, "borderColor", path, warnings))
                .hoverBg(color(n, "hoverBg", path, warnings)).hoverColor(color(n, "hoverColor", path, warnings))
                .hoverBorder(color(n, "hoverBorderColor", path, warnings));
        b.bgBinding(str(n, "bgKey")).colorBinding(str(n, "colorKey")).borderColorBinding(str(n, "borderColorKey"));
        b.borderWidth(integer(n, "borderWidth", 0, path, warnings))
                .borderRadius(integer(n, "borderRadius", 0, path, warnings));
        // Only the exact string 'bold' calls bold(); a numeric weight such as 700 does not.
        if ("bold".equals(str(n, "fontWeight"))) b.bold();
        b.textAlign(ButtonStyle.TextAlign.parse(str(n, "textAlign")));
        // fontScale is set only when the key is present; a non-numeric value warns and sets 1.0.
        if (n.has("fontScale")) b.fontScale((float) number(n, "fontScale", 1, path, warnings));
        b.fontScaleBinding(str(n, "fontScaleKey"));

        // text: a binding wins over a translation key, which wins over a literal
        if (str(n, "textKey") != null) b.textBinding(str(n, "textKey"));
        else if (str(n, "translatableKey") != null) b.textTranslatable(str(n, "translatableKey"));
        else if (str(n, "text") != null) b.text(str(n, "text"));
        // shrinkText stays on unless the JSON holds the boolean false, so the string 'false'
        // leaves it on.
        b.textPad(integer(n, "textPad", 0, path, warnings)).shrinkText(bool(n, "shrinkText", true));

        // behaviour
        b.visibleBinding(str(n, "visibleKey")).animationBinding(str(n, "animationKey"))
                .transitionBinding(str(n, "transitionKey")).canvasBinding(str(n, "canvasKey"))
                .dragBinding(str(n, "dragKey")).wheelBinding(str(n, "wheelKey"))
                .scrollOffsetBinding(str(n, "scrollKey"));
        // These flags need a real JSON true; the string 'true' is ignored with no warning, since
        // bool never warns.
        if (bool(n, "clickable", false)) b.clickable();
        if (bool(n, "isSlot", false)) b.slot();
        if (bool(n, "scissor", false)) b.scissor();

        // images and video
        b.imageBinding(str(n, "imageKey"));
        // Only 'cover' changes the image fit, and any other value keeps the builder's default.
        if ("cover".equals(str(n, "imageFit"))) b.imageFitCover();
        b.bgImage(str(n, "bgImage")).bgImageBinding(str(n, "bgImageKey")).bgImageFitBinding(str(n, "bgImageFitKey"));
        String bgFit = str(n, "bgImageFit");
        // bgImageFit accepts only 'cover' or 'contain'; any other value keeps the default without
        // a warning.
        if ("cover".equals(bgFit)) b.bgImageCover();
        else if ("contain".equals(bgFit)) b.bgImageContain();
        b.videoId(str(n, "videoId")).videoIdBinding(str(n, "videoIdBinding"))
                .videoStateBinding(str(n, "stateBinding")).videoCurrentTimeBinding(str(n, "currentTimeBinding"))
                .videoDurationBinding(str(n, "durationBinding"));

        // Attributes used by a single block kind are read only here, so on other kinds they are
        // neither applied nor type-checked.
        switch (kind) {
            case REPEAT -> {
                // A repeat's count comes only from the countKey binding; stride, cols, colStride
                // and rowStride default to 0 when absent.
                b.repeatCount(str(n, "countKey")).repeatStride(integer(n, "stride", 0, path, warnings))
                        .repeat2D(integer(n, "cols", 0, path, warnings), integer(n, "colStride", 0, path, warnings),
                                integer(n, "rowStride", 0, path, warnings));
                // A literal count warns only when there is no countKey; when both are present,
                // count is dropped silently.
                if (n.has("count") && !n.has("countKey")) {
                    warnings.add(path + ": a static repeat count is not supported; use countKey");
                }
                // The template becomes the repeat's single child under the path suffix
                // '/template'; a repeat's children array is skipped below.
                if (n.has("template") && n.get("template").isJsonObject()) {
                    b.child(node(n.getAsJsonObject("template"), path + "/template", warnings));
                }
            }
            case SCROLL -> {
                b.scrollArea(integer(n, "areaH", 0, path, warnings));
                // The scrollbar is on by default, and only the boolean false turns it off.
                if (bool(n, "scrollbar", true)) b.scrollbar();
            }
            case TABS -> b.tabBarH(integer(n, "tabBarH", 0, path, warnings))
                    .tabActiveBg(color(n, "activeBg", path, warnings))
                    .tabActiveColor(color(n, "activeColor", path, warnings))
                    .tabInactiveBg(color(n, "inactiveBg", path, warnings))
                    .tabInactiveColor(color(n, "inactiveColor", path, warnings));
            case TAB -> b.tabLabel(str(n, "label"));
            case FLEX -> {
                String dir = str(n, "direction");
                // Column direction comes from the tag itself ('col' or 'column') or from a
                // direction of 'col' or 'column'; anything else leaves the builder's default
                // direction.
                if ("col".equals(tag) || "column".equals(tag) || "col".equals(dir) || "column".equals(dir)) b.flexCol();
                b.flexGap(integer(n, "gap", 0, path, warnings)).flexPadding(integer(n, "padding", 0, path, warnings))
                        .flexJustify(switch (String.valueOf(str(n, "justify"))) {
                            case "center" -> 1;
                            case "end" -> 2;
                            case "space-between", "between" -> 3;
                            case "space-around", "around" -> 4;
                            default -> 0;
                        })
                        .flexAlign(switch (String.valueOf(str(n, "align"))) {
                            case "center" -> 1;
                            case "end" -> 2;
                            case "stretch" -> 3;
                            default -> 0;
                        });
            }
            default -> { }
        }
        // The flex weight is read for every kind, not only inside flex, and defaults to 0.
        b.flexWeight(integer(n, "flex", 0, path, warnings));

        if (kind != BlockKind.REPEAT && n.has("children") && n.get("children").isJsonArray()) {
            JsonArray children = n.getAsJsonArray("children");
            // i counts every entry, including skipped non-objects, so a path like '/children/1'
            // names the same position as in the JSON array.
            for (int i = 0; i < children.size(); i++) {
                if (children.get(i).isJsonObject()) {
                    b.child(node(children.get(i).getAsJsonObject(), path + "/children/" + i, warnings));
                }
            }
        }
        // When icon, the icon binding and d are all null, the built node is returned as it is,
        // with no copy.
        IrNode built = b.build();
        String icon = str(n, "icon");
        Binding iconBinding = Binding.of(str(n, "iconKey"));
        String d = str(n, "d");
        if (icon == null && iconBinding == null && d == null) return built;
        // Only the exact fillRule 'evenodd' passes true.
        return withGraphic(built, icon, iconBinding, d, "evenodd".equals(str(n, "fillRule")));
    }

    /** The node with its icon or vector path; IrBuilder has no setter for them. */
    private static IrNode withGraphic(IrNode n, String iconId, Binding iconBinding, String d, boolean evenOdd) {
        // Every field of n is passed in IrNode's constructor order, and only the last four are
        // new. A field added to IrNode changes the constructor, so this call must be updated or it
        // stops compiling.
        return new IrNode(n.tag, n.classes, n.box, n.style, n.text, n.visibleBinding, n.canvasBinding,
                n.animationBinding, n.transitionBinding, n.clickable, n.isSlot, n.children, n.repeatCountBinding,
                n.scrollAreaH, n.scrollbar, n.repeatStride, n.repeatCols, n.repeatColStride, n.repeatRowStride,
                n.tabBarH, n.tabActiveBgArgb, n.tabActiveColorArgb, n.tabInactiveBgArgb, n.tabInactiveColorArgb,
                n.tabLabel, n.flexDirection, n.flexGap, n.flexPadding, n.flexJustify, n.flexAlign, n.flexWeight,
                n.imageBinding, n.imageFit, n.shrinkText, n.textPad, n.autoW, n.autoH,
                n.minW, n.maxW, n.minH, n.maxH, n.scrollOffsetBinding, n.dragBinding, n.wheelBinding,
                n.bgImagePath, n.bgImageBinding, n.bgImageFit, n.bgImageFitBinding, n.scissor,
                n.fontScale, n.fontScaleBinding, n.videoId, n.videoIdBinding, n.videoStateBinding,
                n.videoCurrentTimeBinding, n.videoDurationBinding, iconId, iconBinding, d, evenOdd);
    }

    /**
     * Any primitive is returned as text, so 'x': 5 reads as "5". Objects, arrays and JSON null
     * give null, which the callers treat as absent.
     */
    private static String str(JsonObject n, String key) {
        JsonElement e = n.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    /**
     * Only a real boolean counts; a number or a string falls back silently.
     */
    private static boolean bool(JsonObject n, String key, boolean fallback) {
        JsonElement e = n.get(key);
        return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean() ? e.getAsBoolean() : fallback;
    }

    /**
     * An absent key returns the fallback quietly, but a present value of the wrong type warns. For
     * example, "x": "ten" at /children/0 gives the warning /children/0/x: '"ten"' is not a number;
     * 0.0 used.
     */
    private static double number(JsonObject n, String key, double fallback, String path, List<String> warnings) {
        JsonElement e = n.get(key);
        if (e == null) return fallback;
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) return e.getAsDouble();
        warnings.add(path + "/" + key + ": '" + e + "' is not a number; " + fallback + " used");
        return fallback;
    }

    /**
     * The cast truncates toward zero, so 12.7 becomes 12 and -1.5 becomes -1, and values beyond
     * the int range clamp to its ends.
     */
    private static int integer(JsonObject n, String key, int fallback, String path, List<String> warnings) {
        // 'auto' for w or h yields the fallback without a warning; for any other key, 'auto' is a
        // non-number and warns.
        if ("auto".equals(str(n, key)) && (key.equals("w") || key.equals("h"))) return fallback;
        return (int) number(n, key, fallback, path, warnings);
    }

    /** A colour attribute as ARGB: a {@code @token} or a CSS colour; 0 (none) when absent or unreadable. */
    private static int color(JsonObject n, String key, String path, List<String> warnings) {
        String v = str(n, key);
        // An empty string counts as no colour and produces no warning.
        if (v == null || v.isEmpty()) return 0;
        // '@primary' looks up the token 'primary' without the '@'; an unknown token warns and
        // gives 0.
        if (v.startsWith("@")) {
            Integer token = DesignTokens.colorValue(v.substring(1));
            if (token != null) return token;
            warnings.add(path + "/" + key + ": unknown colour token '" + v + "'");
            return 0;
        }
        // The check comes first because parseCSSColor turns an unreadable value into black, which
        // would paint where 0 leaves the colour unset.
        if (!JsonLayoutEngine.isValidCSSColor(v)) {
            warnings.add(path + "/" + key + ": unreadable colour '" + v + "'");
            return 0;
        }
        return JsonLayoutEngine.parseCSSColor(v);
    }
}
