/*
 * Supplies the UI's color and size values in two forms: compile-time int constants, and static
 * accessor methods. Each accessor forwards its call to the one Theme instance held in a volatile
 * field. Every Theme method is a default method that returns its matching DEFAULT_ constant. So
 * the stock instance, an empty anonymous implementation, reproduces the defaults, and a
 * replacement needs to override only the colors it changes. Only values with a Theme method can
 * differ at runtime. Search, hover, close-hover and nav-background colors, plus the sizes and
 * shadow values, exist only as fixed constants.
 */
package com.ixleria.internal;

/**
 * 主题颜色访问器。
 *
 * <p>
 * 运行时方法（{@link #accent()} 等）返回当前主题的值；static 常量为默认值。
 */
public final class ThemeColors {

  // === Default constants ===
  public static final int DEFAULT_ACCENT = 0xFF4FC3F7;
  /**
   * The aliases further down and the Theme defaults are all read from this block. Editing a value
   * here therefore changes both the fixed constant and the runtime default.
   */
  public static final int DEFAULT_ACCENT_SOFT = 0xFF80DEEA;
  public static final int DEFAULT_BG_PRIMARY = 0xFF1A1A2E;
  public static final int DEFAULT_BG_SIDEBAR = 0xFF18181F;
  public static final int DEFAULT_BG_PANEL = 0xFF1A1A25;
  public static final int DEFAULT_BG_HEADER = 0xFF252540;
  public static final int DEFAULT_LINE_SOFT = 0xFF333348;
  public static final int DEFAULT_LINE_BODY = 0xFF555570;
  public static final int DEFAULT_TEXT_PRIMARY = 0xFFE0E0E0;
  public static final int DEFAULT_TEXT_SECONDARY = 0xFFB0C4DE;
  public static final int DEFAULT_TEXT_MUTED = 0xFF8896A8;
  public static final int DEFAULT_CODE_TEXT = 0xFF8BE9FD;
  /**
   * Highlight and mark start from the same value but are separate constants with separate Theme
   * methods, so a theme can give them different colors.
   */
  public static final int DEFAULT_HIGHLIGHT_YELLOW = 0xFFFFFF66;
  public static final int DEFAULT_MARK_YELLOW = 0xFFFFFF66;
  /**
   * Has no Theme method or accessor and is reached only through HOVER_BG. It equals
   * DEFAULT_LINE_SOFT in value but is not tied to it, so changing one leaves the other.
   */
  public static final int DEFAULT_HOVER_BG = 0xFF333348;
  public static final int DEFAULT_SELECTED_BG = 0xFF2A3540;
  public static final int DEFAULT_HEADING_H2 = 0xFF66BB6A;
  public static final int DEFAULT_HEADING_H3 = 0xFFFFB74D;
  public static final int DEFAULT_ALERT_TIP = 0xFF66BB6A;
  public static final int DEFAULT_ALERT_IMPORTANT = 0xFFAB47BC;
  public static final int DEFAULT_ALERT_WARNING = 0xFFFFA726;
  public static final int DEFAULT_ALERT_CAUTION = 0xFFEF5350;
  /**
   * The three search colors have no Theme methods, so every theme draws search fields with these
   * values.
   */
  public static final int DEFAULT_SEARCH_BG = 0xFF101820;
  public static final int DEFAULT_SEARCH_BG_FOCUSED = 0xFF1F3640;
  public static final int DEFAULT_SEARCH_PLACEHOLDER = 0xFF666666;
  /**
   * Of the close-button colors, only the base background and base border have Theme methods. The
   * two hover variants stay fixed even when a theme overrides the base border.
   */
  public static final int DEFAULT_BTN_CLOSE_BG = 0xFF22222E;
  public static final int DEFAULT_BTN_CLOSE_BG_HOVER = 0xFFAA3333;
  public static final int DEFAULT_BTN_CLOSE_BORDER = 0xFFAA3333;
  public static final int DEFAULT_BTN_CLOSE_BORDER_HOVER = 0xFFFF6666;
  /**
   * Only the nav-button hover and disabled colors are themable; this base background stays at its
   * constant.
   */
  public static final int DEFAULT_BTN_NAV_BG = 0xFF22222E;
  public static final int DEFAULT_BTN_NAV_BG_HOVER = 0xFF333344;
  public static final int DEFAULT_BTN_NAV_DISABLED = 0xFF555555;
  public static final int DEFAULT_DETAILS_BG = 0xFF14141C;
  public static final int DEFAULT_TABLE_HEADER_BG = 0xFF202030;

  /**
   * These are sizes, not colors; no Theme method covers them.
   */
  public static final int DEFAULT_BORDER_THICK = 2;
  public static final int DEFAULT_CORNER_FILLET = 3;

  // === Theme interface with default values ===
  public interface Theme {
    /**
     * Each default returns its DEFAULT_ constant, so an implementation that overrides nothing
     * gives exactly the constant values.
     */
    default int accent()           { return DEFAULT_ACCENT; }
    default int accentSoft()       { return DEFAULT_ACCENT_SOFT; }
    default int bgPrimary()        { return DEFAULT_BG_PRIMARY; }
    default int bgSidebar()        { return DEFAULT_BG_SIDEBAR; }
    default int bgPanel()          { return DEFAULT_BG_PANEL; }
    default int bgHeader()         { return DEFAULT_BG_HEADER; }
    default int lineSoft()         { return DEFAULT_LINE_SOFT; }
    default int lineBody()         { return DEFAULT_LINE_BODY; }
    default int textPrimary()      { return DEFAULT_TEXT_PRIMARY; }
    default int textSecondary()    { return DEFAULT_TEXT_SECONDARY; }
    default int textMuted()        { return DEFAULT_TEXT_MUTED; }
    default int codeText()         { return DEFAULT_CODE_TEXT; }
    default int highlightYellow()  { return DEFAULT_HIGHLIGHT_YELLOW; }
    default int markYellow()       { return DEFAULT_MARK_YELLOW; }
    default int selectedBg()       { return DEFAULT_SELECTED_BG; }
    default int headingH2()        { return DEFAULT_HEADING_H2; }
    default int headingH3()        { return DEFAULT_HEADING_H3; }
    default int alertTip()         { return DEFAULT_ALERT_TIP; }
    default int alertImportant()   { return DEFAULT_ALERT_IMPORTANT; }
    default int alertWarning()     { return DEFAULT_ALERT_WARNING; }
    default int alertCaution()     { return DEFAULT_ALERT_CAUTION; }
    /**
     * Returns DEFAULT_TEXT_SECONDARY directly rather than calling textSecondary(). A theme that
     * overrides only textSecondary() therefore leaves quote text at the default; both must be
     * overridden to move them together.
     */
    default int quoteText()        { return DEFAULT_TEXT_SECONDARY; }
    default int btnCloseBorder()   { return DEFAULT_BTN_CLOSE_BORDER; }
    default int btnCloseBg()       { return DEFAULT_BTN_CLOSE_BG; }
    default int btnNavBgHover()    { return DEFAULT_BTN_NAV_BG_HOVER; }
    default int btnNavDisabled()   { return DEFAULT_BTN_NAV_DISABLED; }
    default int detailsBg()        { return DEFAULT_DETAILS_BG; }
    default int tableHeaderBg()    { return DEFAULT_TABLE_HEADER_BG; }
  }

  /** 当前主题。 */
  private static volatile Theme currentTheme = new Theme() {};

  // === Runtime accessors (return current theme values) ===
  public static int accent()          { return currentTheme.accent(); }
  /**
   * Each accessor makes a single volatile read of currentTheme per call, so a theme stored from
   * another thread is seen by the next call. Two calls in a row can still come from different
   * themes if the field is replaced between them.
   */
  public static int accentSoft()      { return currentTheme.accentSoft(); }
  public static int bgPrimary()       { return currentTheme.bgPrimary(); }
  public static int bgSidebar()       { return currentTheme.bgSidebar(); }
  public static int bgPanel()         { return currentTheme.bgPanel(); }
  public static int bgHeader()        { return currentTheme.bgHeader(); }
  public static int lineSoft()        { return currentTheme.lineSoft(); }
  public static int lineBody()        { return currentTheme.lineBody(); }
  public static int textPrimary()     { return currentTheme.textPrimary(); }
  public static int textSecondary()   { return currentTheme.textSecondary(); }
  public static int textMuted()       { return currentTheme.textMuted(); }
  public static int codeText()        { return currentTheme.codeText(); }
  public static int highlightYellow() { return currentTheme.highlightYellow(); }
  public static int markYellow()      { return currentTheme.markYellow(); }
  public static int selectedBg()      { return currentTheme.selectedBg(); }
  public static int headingH2()       { return currentTheme.headingH2(); }
  public static int headingH3()       { return currentTheme.headingH3(); }
  public static int alertTip()        { return currentTheme.alertTip(); }
  public static int alertImportant()  { return currentTheme.alertImportant(); }
  public static int alertWarning()    { return currentTheme.alertWarning(); }
  public static int alertCaution()    { return currentTheme.alertCaution(); }
  public static int quoteText()       { return currentTheme.quoteText(); }
  public static int btnCloseBorder()  { return currentTheme.btnCloseBorder(); }
  public static int btnCloseBg()      { return currentTheme.btnCloseBg(); }
  public static int btnNavBgHover()   { return currentTheme.btnNavBgHover(); }
  public static int btnNavDisabled()  { return currentTheme.btnNavDisabled(); }
  public static int detailsBg()       { return currentTheme.detailsBg(); }
  public static int tableHeaderBg()   { return currentTheme.tableHeaderBg(); }

  // === 以下 static fields 为默认值 ===
  public static final int ACCENT = DEFAULT_ACCENT;
  /**
   * These static finals are compile-time constants, so the Java compiler inlines their values into
   * the classes that use them. Changing a DEFAULT_ value needs those users recompiled, and no
   * Theme ever affects them.
   */
  public static final int ACCENT_SOFT = DEFAULT_ACCENT_SOFT;
  public static final int BG_PRIMARY = DEFAULT_BG_PRIMARY;
  public static final int BG_SIDEBAR = DEFAULT_BG_SIDEBAR;
  public static final int BG_PANEL = DEFAULT_BG_PANEL;
  public static final int BG_HEADER = DEFAULT_BG_HEADER;
  public static final int LINE_SOFT = DEFAULT_LINE_SOFT;
  public static final int LINE_BODY = DEFAULT_LINE_BODY;
  public static final int TEXT_PRIMARY = DEFAULT_TEXT_PRIMARY;
  public static final int TEXT_SECONDARY = DEFAULT_TEXT_SECONDARY;
  public static final int TEXT_MUTED = DEFAULT_TEXT_MUTED;
  public static final int CODE_TEXT = DEFAULT_CODE_TEXT;
  public static final int HIGHLIGHT_YELLOW = DEFAULT_HIGHLIGHT_YELLOW;
  public static final int MARK_YELLOW = DEFAULT_MARK_YELLOW;
  /**
   * Along with the search, close-hover and nav-background constants, this is the only way to reach
   * its value, since no accessor exists for it.
   */
  public static final int HOVER_BG = DEFAULT_HOVER_BG;
  public static final int SELECTED_BG = DEFAULT_SELECTED_BG;
  /**
   * The H1 heading, note alert and quote bar all reuse the accent default. None has its own Theme
   * method, so a theme's accent() override does not reach them.
   */
  public static final int HEADING_H1 = DEFAULT_ACCENT;
  public static final int HEADING_H2 = DEFAULT_HEADING_H2;
  public static final int HEADING_H3 = DEFAULT_HEADING_H3;
  /**
   * Written as a literal equal in value to DEFAULT_TEXT_PRIMARY rather than a reference to it, so
   * editing DEFAULT_TEXT_PRIMARY leaves this unchanged.
   */
  public static final int HEADING_DEFAULT = 0xFFE0E0E0;
  public static final int ALERT_NOTE = DEFAULT_ACCENT;
  public static final int ALERT_TIP = DEFAULT_ALERT_TIP;
  public static final int ALERT_IMPORTANT = DEFAULT_ALERT_IMPORTANT;
  public static final int ALERT_WARNING = DEFAULT_ALERT_WARNING;
  public static final int ALERT_CAUTION = DEFAULT_ALERT_CAUTION;
  /**
   * The bar uses the accent default while QUOTE_TEXT uses the secondary-text default, matching
   * what quoteText() returns from Theme.
   */
  public static final int QUOTE_BAR = DEFAULT_ACCENT;
  public static final int QUOTE_TEXT = DEFAULT_TEXT_SECONDARY;
  public static final int SEARCH_BG = DEFAULT_SEARCH_BG;
  public static final int SEARCH_BG_FOCUSED = DEFAULT_SEARCH_BG_FOCUSED;
  public static final int SEARCH_PLACEHOLDER = DEFAULT_SEARCH_PLACEHOLDER;
  public static final int BTN_CLOSE_BG = DEFAULT_BTN_CLOSE_BG;
  public static final int BTN_CLOSE_BG_HOVER = DEFAULT_BTN_CLOSE_BG_HOVER;
  public static final int BTN_CLOSE_BORDER = DEFAULT_BTN_CLOSE_BORDER;
  public static final int BTN_CLOSE_BORDER_HOVER = DEFAULT_BTN_CLOSE_BORDER_HOVER;
  public static final int BTN_NAV_BG = DEFAULT_BTN_NAV_BG;
  public static final int BTN_NAV_BG_HOVER = DEFAULT_BTN_NAV_BG_HOVER;
  public static final int BTN_NAV_DISABLED = DEFAULT_BTN_NAV_DISABLED;
  public static final int DETAILS_BG = DEFAULT_DETAILS_BG;
  /**
   * The details border borrows the accent-soft default, and the details line and table border both
   * borrow the line-soft default. Editing those two DEFAULT_ values moves these aliases too.
   */
  public static final int DETAILS_BORDER = DEFAULT_ACCENT_SOFT;
  public static final int DETAILS_LINE = DEFAULT_LINE_SOFT;
  public static final int TABLE_HEADER_BG = DEFAULT_TABLE_HEADER_BG;
  public static final int TABLE_BORDER = DEFAULT_LINE_SOFT;

  /**
   * Plain aliases of the size defaults, fixed at compile time like the color constants.
   */
  public static final int BORDER_THICK = DEFAULT_BORDER_THICK;
  public static final int CORNER_FILLET = DEFAULT_CORNER_FILLET;

  /**
   * The shadow values have no DEFAULT_ source and no Theme method. 0x60 is 96 out of the 255 a
   * byte can hold.
   */
  public static final int SHADOW_OFFSET_X = 4;
  public static final int SHADOW_OFFSET_Y = 8;
  public static final int SHADOW_ALPHA = 0x60;
}
