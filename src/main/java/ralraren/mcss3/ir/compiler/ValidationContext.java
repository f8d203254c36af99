package ralraren.mcss3.ir.compiler;

import com.ixleria.api.ir.compiler.A11yPolicy;

import java.util.Set;

/**
 * What {@link LayoutValidator} checks a layout against: the resource name its issues carry, strictness, and the
 * catalogs and policies the caller can supply. A catalog or policy left null means that axis can't be verified
 * (reported as {@code UNVERIFIABLE_*} where the layout uses it).
 *
 * @param allowedGlyphs control glyphs a text value may hold without {@code RAW_CONTROL_GLYPH}
 * @param rawColorLint  also report raw colour values that equal a design token
 */
public record ValidationContext(String resource, boolean strict,
                                Set<String> bindingCatalog, Set<String> i18nCatalog,
                                Set<String> iconCatalog, Set<String> motionCatalog,
                                ScreenPolicy screen, A11yPolicy a11y,
                                Set<String> allowedGlyphs, boolean rawColorLint) {

    /** Strict rules on the layout alone: no catalogs, no screen or a11y policy. */
    public static ValidationContext coreStrict(String resource) {
        // A null resource becomes the empty string. allowedGlyphs is an empty set rather than
        // null, so isGlyphAllowed returns false for every glyph.
        return new ValidationContext(resource == null ? "" : resource, true, null, null, null, null,
                null, null, Set.of(), false);
    }

    /** The same context, checking icon references against {@code ids}. */
    public ValidationContext withIcons(Set<String> ids) {
        // Set.copyOf throws on a null set or a null element. An empty set still makes hasIcons()
        // true, unlike a null catalog.
        return new ValidationContext(resource, strict, bindingCatalog, i18nCatalog, Set.copyOf(ids), motionCatalog,
                screen, a11y, allowedGlyphs, rawColorLint);
    }

    public boolean hasBindings() {
        return bindingCatalog != null;
    }

    public boolean hasI18n() {
        return i18nCatalog != null;
    }

    public boolean hasIcons() {
        return iconCatalog != null;
    }

    public boolean hasScreen() {
        return screen != null;
    }

    /**
     * A context built with a null glyph set allows no glyph.
     */
    public boolean isGlyphAllowed(String glyph) {
        return allowedGlyphs != null && allowedGlyphs.contains(glyph);
    }
}
