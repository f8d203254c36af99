/*
 * Turns Markdown text into a flat list of Block values, then measures, draws and hit-tests those
 * blocks inside a Minecraft GUI. parse first strips reference-link definitions into a map. That
 * map is made current through a scoped thread-local and attached to every block parse returns;
 * parse then sorts each remaining line into a block kind by a fixed sequence of checks. render,
 * measure, collectCheckboxHits, findLinkAt and findEmbedClickAt each get a BlockLayout through
 * layoutFor, which reuses one of four recently built layouts or measures every block again, so
 * drawing and hit-testing use the same block offsets. Each block type has a render method and a
 * measure method, and both wrap text through parseInlineToComponent, so inline styling changes the
 * measured line breaks. The layout cache, heading cache, PNG size cache and counters are static
 * and shared by every caller.
 */
package ralraren.mcss3.markdown;

import ralraren.mcss3.util.concurrent.ScopedThreadLocal;
import ralraren.mcss3.wiki.WikiEmbedRegistry;

import com.ixleria.internal.BlockLayout;
import com.ixleria.internal.IconRegistry;
import com.ixleria.internal.ThemeColors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * <p>
 * Markdown を GUI テキストへレンダリングします。
 * <ul>
 *   <li>装飾 : {@code ***bold italic***} / {@code **bold**} / {@code *italic*} / {@code __bold__} / {@code `code`} / {@code ~~strike~~} / {@code [text](url)} / {@code [text][id]} / {@code [[WikiLink]]} / {@code <u>} / {@code <mark>} / {@code <br>} / {@code <span style="...">} / URL 自動リンク</li>
 *   <li>構造 : h1–h6 / ul / ol (ネスト可) / quote / fenced code / {@code ---} / table
 *       （column alignment {@code :---}/{@code :---:}/{@code ---:} 対応）</li>
 *   <li>報告・強調：GitHub Alerts {@code > [!TIP]} / {@code [!NOTE]} / {@code [!WARNING]} / {@code [!IMPORTANT]} / {@code [!CAUTION]}</li>
 *   <li>辞書・注記：定義リスト {@code Term\n: def} / 脚注 {@code [^id]: ...} / {@code [^id]}</li>
 *   <li>折りたたみ：{@code <details>} ... {@code <summary>} ... {@code </details>}</li>
 *   <li>目次：{@code [[TOC]]} でセクション見出しインデックスを自動生成</li>
 *   <li>画像：{@code ![alt](url)} / {@code <img ... />}（{@code bws:} テクスチャ / {@code mcitem:} アイテム）</li>
 * </ul>
 *
 * Markdown 純正エスケープ：バックスラッシュ {@code \\*} / {@code \\_} / {@code \\`} / {@code \\[} / {@code \\]} /
 * {@code \\(} / {@code \\)} / {@code \\#} / {@code \\+} / {@code \\-} / {@code \\.} / {@code \\!} などをリテラル扱い。
 *
 * <h2>パフォーマンス</h2>
 * ブロックごとの高さを {@link BlockLayout} にキャッシュし、描画と hit-test は可視範囲のブロックだけを対象にする。
 */
public final class MarkdownRenderer {

    /** {@code ![alt](url)} / {@code ![alt](url){width=480 height=270}} 全体にマッチ。 */
    private static final Pattern IMAGE_PATTERN = Pattern.compile(
            "^!\\[([^\\]]*)\\]\\(([^)]+)\\)(?:\\{([^}]*)\\})?$");
    /** {@code <img src="..." width="480" height="270" />} 形を解析。 */
    private static final Pattern HTML_IMG_PATTERN = Pattern.compile(
            "(?i)^<img\\s+([^>]*?)/?>$");
    /**
     * Matches name="value" pairs only; single-quoted or unquoted attribute values are not picked
     * up by this pattern.
     */
    private static final Pattern HTML_ATTR_PATTERN = Pattern.compile(
            "([A-Za-z_-]+)\\s*=\\s*\"([^\"]*)\"");

    /**
     * Vertical gap added after each child block inside a details box.
     */
    private static final int BLOCK_GAP = 4;
    /**
     * Height in pixels of one wrapped text line; also the code line height, the heading base
     * height and the checkbox hit height.
     */
    private static final int TEXT_LINE_H = 9;

    /**
     * GitHub 互換の見出し anchor 指定子（{@code ## 見出し {#custom-id}}）。マッチしたら {@code group(1)}
     * が見出しテキスト、{@code group(2)} が anchor id。
     */
    private static final Pattern HEADING_ANCHOR_PATTERN = Pattern.compile(
            "^(.*?)(?:\\s*\\{#([A-Za-z0-9_\\-./]+)\\}\\s*)$");

    /** 脚注定義：{@code [^id]: body}。 */
    private static final Pattern FOOTNOTE_DEF_PATTERN = Pattern.compile(
            "^\\[\\^([A-Za-z0-9_\\-]+)\\]:\\s*(.*)$");

    /** 参照リンク定義：{@code [id]: url "title"}（行頭〜行末、{@code (?m)} で各行にマッチ）。 */
    private static final Pattern REFERENCE_DEF_PATTERN = Pattern.compile(
            "(?m)^[ \\t]*\\[([A-Za-z0-9_\\-]+)\\]:\\s*(\\S+).*$");

    /** prepass で集めた参照リンク辞書を {@link #parse} 中と {@link #findLinkAt} 中に持ち回るスレッドローカル。 */
    private static final ScopedThreadLocal<Map<String, String>> REFERENCE_LINKS = new ScopedThreadLocal<>();

    /**
     * 参照リンク {@code [label][key]} を解決する（参照リンク定義が無ければ {@code null}）。
     * {@link #parse} のパース中と {@link #findLinkAt} の判定中に有効、{@link #extractLinks} から参照される。
     */
    private static String resolveReference(String key) {
        // Returns null for a null key or when no dictionary is current. The key is lowercased with
        // the root locale, as parse stored it, so [label][Docs] finds a definition written [docs]:
        // url.
        if (key == null) return null;
        Map<String, String> defs = REFERENCE_LINKS.current();
        return defs == null ? null : defs.get(key.toLowerCase(Locale.ROOT));
    }

    /**
     * Receives the text after the leading '>' of a quote's first line. It is trimmed and
     * uppercased, so '[!tip] Read this' yields TIP; only the bracketed prefix is tested. A null
     * result makes parse treat the lines as a plain quote.
     */
    private static AlertType parseAlertHeader(String header) {
        if (header == null || header.isEmpty()) return null;
        String u = header.trim().toUpperCase(Locale.ROOT);
        if (u.startsWith("[!NOTE]")) return AlertType.NOTE;
        if (u.startsWith("[!TIP]")) return AlertType.TIP;
        if (u.startsWith("[!IMPORTANT]")) return AlertType.IMPORTANT;
        if (u.startsWith("[!WARNING]")) return AlertType.WARNING;
        if (u.startsWith("[!CAUTION]")) return AlertType.CAUTION;
        return null;
    }

    /**
     * Not instantiable; every member is static and shared by all callers.
     */
    private MarkdownRenderer() {}

    /** 構文ブロックの種類。 */
    public enum BlockType {
        /**
         * renderBlock and measureBlock switch over these constants without a default branch, so a
         * new constant does not compile until both switches handle it.
         */
        HEADING, PARAGRAPH, LIST, ORDERED_LIST, CODE, QUOTE, HR, TABLE, IMAGE, TOC, ALERT, FOOTNOTE_DEF, DEFINITION, DETAILS
    }

    /** GitHub 風アラートの種類（{@code > [!KIND]}）。 */
    public enum AlertType { NOTE, TIP, IMPORTANT, WARNING, CAUTION }

    /** 1 ブロック分。{@link #parse} で構築。 */
    public static final class Block {
        /**
         * Set once by the constructor; the render, measure and hit-test methods choose their code
         * path from it.
         */
        public BlockType type;
        /**
         * Heading level from 1 to 6; parse sets it only for headings, and the heading's scale,
         * colour, gap and TOC membership are chosen from it.
         */
        public int level;
        /**
         * Meaning depends on type: the joined lines of a paragraph, the text after the hashes of a
         * heading, the info string after an opening fence, the whole source line of an image, the
         * details summary, and the body of a definition or footnote.
         */
        public String text;
        /**
         * Per-line content: list items without their marker, quote and alert lines without the
         * '>', raw untrimmed code lines, and for details a single element holding the whole body.
         */
        public List<String> lines = new ArrayList<>();
        /** {@link #lines} と並行するリスト。各エントリがその行のネスト段（0=ルート）。 */
        public List<Integer> lineDepths = new ArrayList<>();

        /**
         * One list of trimmed cells per row, header row first; rows may differ in length, and the
         * longest row sets the column count.
         */
        public List<List<String>> tableCells = new ArrayList<>();
        /** テーブルの列ごとの揃え。{@code :---} / {@code ---:} / {@code :---:} 指定が無ければ {@link ColumnAlign#LEFT}。 */
        public List<ColumnAlign> tableAlignments = new ArrayList<>();
        /**
         * parse sets this for every table it builds, so row 0 gets the header background and the
         * accent colour.
         */
        public boolean tableHeader = false;

        /** 画像用：URL / alt。 */
        public String imageUrl;
        /**
         * Either field may stay null when an img tag lacks src or alt; a null url ends in the text
         * placeholder.
         */
        public String imageAlt;
        /** 画像用：明示的に {@code {width=…}} / {@code {height=…}} 指定があればその px（無ければ 0）。 */
        public int imageWidth;
        /**
         * For mcitem: images only the width is read, as the size of the square icon.
         */
        public int imageHeight;

        /** 見出しの {@code {#id}} 指定子で与えられたアンカー ID。{@link #anchorForHeading} で使用。 */
        public String anchorId;

        /** GitHub Alert 種別（{@link BlockType#ALERT} のみ）。 */
        public AlertType alertType;
        /** 定義リスト / 脚注定義の用語部分。 */
        public String defTerm;

        /** {@link BlockType#DETAILS} 本体を {@link #parse} した子ブロックのキャッシュ。{@link #text} は要約行。 */
        List<Block> innerCache;
        /** {@link #innerCache} のキャッシュキー（パース元の本体文字列）。 */
        String innerCacheSrc;
        /** {@link #parse} で集めた参照リンク辞書。 */
        Map<String, String> references;

        /**
         * Only the type is set; every other field keeps its default until parse fills the ones
         * that type uses.
         */
        public Block(BlockType type) {
            this.type = type;
        }
    }

    /**
     * markdown 文字列を構文木へパース。フェンスコード / 表 / リスト / 引用は後続行を飲み込む。
     * 単独行の {@code [[TOC]]} は自動 TOC ノードに変換。
     */
    public static List<Block> parse(String markdown) {
        List<Block> out = new ArrayList<>();
        // Null or empty input yields an empty, modifiable list without entering a reference scope.
        if (markdown == null || markdown.isEmpty()) return out;
        // 参照リンクの事前パス：`[id]: url "title"` 定義は出力に描画せず、辞書(`REFERENCE_LINKS`)に
        // 格納し `[label][id]` 参照解決に使う。定義行は本文から strip。
        Map<String, String> refMap = new LinkedHashMap<>();
        // The map becomes the current reference dictionary for the whole parse, and
        // try-with-resources closes the scope even if parsing throws.
        try (ScopedThreadLocal.Scope scope = REFERENCE_LINKS.enterScope(refMap)) {
            java.util.regex.Matcher rm = REFERENCE_DEF_PATTERN.matcher(markdown);
            StringBuilder stripped = new StringBuilder();
            int lastEnd = 0;
            while (rm.find()) {
                stripped.append(markdown, lastEnd, rm.start());
                // Ids are stored lowercased; a repeated id overwrites the earlier url.
                refMap.put(rm.group(1).toLowerCase(Locale.ROOT), rm.group(2).trim());
                lastEnd = rm.end();
                // 定義行の改行も消費する
                if (lastEnd < markdown.length() && markdown.charAt(lastEnd) == '\n') lastEnd++;
            }
            // Appends whatever follows the last definition, or the whole text when no definition
            // matched.
            stripped.append(markdown, lastEnd, markdown.length());
            markdown = stripped.toString();

            // split drops trailing empty strings, so trailing blank lines produce nothing. A
            // carriage return left by CRLF input stays on each raw line and is removed only where
            // the line is trimmed.
            String[] lines = markdown.split("\n");
            int i = 0;
            while (i < lines.length) {
                // Detection uses the trimmed line, so indentation never changes which block kind
                // is chosen. The raw lines[i] is read where indentation matters: list depth and
                // the bodies of code and details blocks.
                String line = lines[i].trim();

                // [[TOC]] / HTML コメント

                if (line.equals("[[TOC]]")) {
                    // Only a line that is exactly [[TOC]] after trimming becomes a TOC block; the
                    // headings it lists are gathered when it is drawn.
                    out.add(new Block(BlockType.TOC)); i++; continue;
                }
                if (line.startsWith("<!--")) {
                    // 単独行コメント。複数行コメントは `-->` まで飲み込む
                    if (line.indexOf("-->") >= 0) { i++; continue; }
                    // A line holding both the opener and '-->' is skipped alone. Otherwise every
                    // line up to and including the first one containing '-->' is skipped, and a
                    // comment that never closes consumes the rest of the input.
                    i++;
                    while (i < lines.length && !lines[i].contains("-->")) i++;
                    if (i < lines.length) i++;
                    continue;
                }

                // 折りたたみ可能な <details>/<summary> ブロック
                if (line.startsWith("<details>")) {
                    // '<details open>' does not start with '<details>', so it is not taken as a
                    // details block.
                    Block deb = new Block(BlockType.DETAILS);
                    // A null summary makes renderDetails show the translated default label.
                    deb.text = null;
                    StringBuilder detb = new StringBuilder();
                    i++;
                    // <summary>...</summary> をキャプチャ(単一行 or 複数行)し、</summary> までスキップ
                    if (i < lines.length) {
                        // Only the line right after <details> can be the summary. If it does not
                        // start with <summary>, it is not consumed and becomes the first body
                        // line.
                        String summaryLine = lines[i].trim();
                        if (summaryLine.startsWith("<summary>") && summaryLine.endsWith("</summary>")) {
                            // Single-line form: '<summary>More info</summary>' gives 'More info'.
                            deb.text = summaryLine.substring("<summary>".length(),
                                    summaryLine.length() - "</summary>".length()).trim();
                            i++;
                        } else if (summaryLine.startsWith("<summary>")) {
                            deb.text = summaryLine.substring("<summary>".length()).trim();
                            i++;
                            // Continue scanning until we find </summary>
                            StringBuilder sumAccum = new StringBuilder(deb.text);
                            // Multi-line form: '<summary>Long', 'title', 'here</summary>' joins to
                            // 'Long title here'. Text after </summary> on its closing line is
                            // dropped. Without a closing tag the loop runs to the end of input and
                            // the summary keeps only the first line's text.
                            while (i < lines.length && !lines[i].contains("</summary>")) {
                                sumAccum.append(' ').append(lines[i].trim());
                                i++;
                            }
                            if (i < lines.length) {
                                String tail = lines[i].trim();
                                int idx = tail.indexOf("</summary>");
                                sumAccum.append(' ').append(tail, 0, idx).append(' ');
                                deb.text = sumAccum.toString().trim();
                                i++;
                            }
                        }
                    }
                    // 要約後の本体コンテンツを保持しつつ </details> まで走査
                    while (i < lines.length && !lines[i].trim().equals("</details>")) {
                        // Body lines are kept raw and joined with newlines, so list indentation
                        // and fences survive the later reparse. The first line equal to </details>
                        // ends the block, whatever the body contains.
                        if (detb.length() > 0) detb.append('\n');
                        detb.append(lines[i]);
                        i++;
                    }
                    // Consumes the closing tag when present; an unclosed block runs to the end of
                    // input.
                    if (i < lines.length) i++;
                    // The body is stored unparsed as lines[0]; detailsInner parses it on first use
                    // and caches the result.
                    deb.lines.add(detb.toString());
                    out.add(deb);
                    continue;
                }

                // 脚注定義：[^id]: body
                Matcher fnDef = FOOTNOTE_DEF_PATTERN.matcher(line);
                // A footnote definition takes exactly one line: '[^n1]: See the guide' gives
                // defTerm 'n1' and text 'See the guide'.
                if (fnDef.matches()) {
                    Block block = new Block(BlockType.FOOTNOTE_DEF);
                    block.defTerm = fnDef.group(1);
                    block.text = fnDef.group(2);
                    out.add(block);
                    i++;
                    continue;
                }

                // 定義リスト：term\n: definition
                if (i + 1 < lines.length && !line.isEmpty() && lines[i + 1].trim().startsWith(": ")) {
                    // This test runs before fences, headings, quotes and lists. So any non-empty
                    // line followed by a line starting ': ' becomes a term, and only that one ': '
                    // line becomes its definition; 'Ore' then ': Found underground' gives text
                    // 'Found underground'.
                    Block deb = new Block(BlockType.DEFINITION);
                    deb.defTerm = line;
                    deb.text = lines[i + 1].trim().substring(2).trim();
                    i += 2;
                    out.add(deb);
                    continue;
                }

                // An opening '```embed:card' stores 'embed:card' as text, which later sends
                // rendering to WikiEmbedRegistry; a bare fence stores ''. The body ends at the
                // next line starting with ``` after trimming, and that closing fence is consumed
                // if present.
                if (line.startsWith("```")) {
                    Block cb = new Block(BlockType.CODE);
                    cb.text = line.length() > 3 ? line.substring(3).trim() : "";
                    i++;
                    while (i < lines.length && !lines[i].trim().startsWith("```")) {
                        // Code lines are stored untrimmed, so their indentation shows when drawn.
                        cb.lines.add(lines[i]);
                        i++;
                    }
                    if (i < lines.length) i++;
                    out.add(cb);
                    continue;
                }

                // Exact '---', '***' or '___' only; '- - -' and '----' are not rules.
                if (isHorizontalRule(line)) {
                    out.add(new Block(BlockType.HR));
                    i++;
                    continue;
                }

                if (line.startsWith("#")) {
                    int level = 0;
                    while (level < line.length() && line.charAt(level) == '#') level++;
                    // Requires 1 to 6 hashes followed by a space. '#tag' and '####### x' fail this
                    // test and fall through, ending as a paragraph.
                    if (level > 0 && level <= 6 && level < line.length() && line.charAt(level) == ' ') {
                        Block block = new Block(BlockType.HEADING);
                        block.level = level;
                        // Example: '## Setup {#setup}' gives level 2, text 'Setup' and anchorId
                        // 'setup'. Without a trailing {#id} the whole text is kept, and
                        // anchorForHeading slugifies it later.
                        String hText = line.substring(level + 1).trim();
                        Matcher anchorMatcher = HEADING_ANCHOR_PATTERN.matcher(hText);
                        if (anchorMatcher.matches()) {
                            block.text = anchorMatcher.group(1).trim();
                            block.anchorId = anchorMatcher.group(2).trim();
                        } else {
                            block.text = hText;
                        }
                        out.add(block);
                        i++;
                        continue;
                    }
                }

                if (line.startsWith(">")) {
                    // A bare '>' passes an empty header. An alert's header line is consumed whole,
                    // so text after [!KIND] on that line is not shown; the '>' lines that follow
                    // form the body.
                    AlertType alertType = parseAlertHeader(line.length() > 1 ? line.substring(1).trim() : "");
                    if (alertType != null) {
                        Block block = new Block(BlockType.ALERT);
                        block.alertType = alertType;
                        i++;
                        // The alert body takes the same consecutive '>' lines a plain quote would.
                        while (i < lines.length && lines[i].trim().startsWith(">")) {
                            String content = lines[i].trim();
                            block.lines.add(content.length() > 1 ? content.substring(1).trim() : "");
                            i++;
                        }
                        out.add(block);
                        continue;
                    }
                    Block block = new Block(BlockType.QUOTE);
                    // Consecutive lines starting with '>' after trimming belong to the block, and
                    // a blank or other line ends it. Each line keeps its trimmed text after the
                    // '>', and a bare '>' becomes an empty line.
                    while (i < lines.length && lines[i].trim().startsWith(">")) {
                        String content = lines[i].trim();
                        block.lines.add(content.length() > 1 ? content.substring(1).trim() : "");
                        i++;
                    }
                    out.add(block);
                    continue;
                }

                if (isUlItem(line)) {
                    Block block = new Block(BlockType.LIST);
                    while (i < lines.length && isUlItem(lines[i].trim())) {
                        block.lines.add(stripUlMarker(lines[i].trim()));
                        // Depth comes from the raw line's leading spaces: '    - sub' has four
                        // spaces, so depth 2, drawn at indent 6 + 2 * 12 = 30. Blank lines between
                        // items split them into separate blocks, and an ordered item ends the run.
                        block.lineDepths.add(listDepth(lines[i]));
                        i++;
                    }
                    out.add(block);
                    continue;
                }

                if (isOlItem(line)) {
                    // Source numbers are dropped. measureList and renderList renumber by position
                    // in the block, so '5. a' and '7. b' show as '1. a' and '2. b'.
                    Block block = new Block(BlockType.ORDERED_LIST);
                    while (i < lines.length && isOlItem(lines[i].trim())) {
                        block.lines.add(stripOlMarker(lines[i].trim()));
                        block.lineDepths.add(listDepth(lines[i]));
                        i++;
                    }
                    out.add(block);
                    continue;
                }

                // A table needs a header line containing '|' with a separator line right below it,
                // and the separator supplies per-column alignment. Body rows continue while lines
                // contain '|' and are not blank.
                if (line.contains("|") && i + 1 < lines.length && isTableSeparator(lines[i + 1])) {
                    Block block = new Block(BlockType.TABLE);
                    block.tableHeader = true;
                    block.tableCells.add(splitTableRow(line));
                    block.tableAlignments.addAll(parseTableAlignments(lines[i + 1]));
                    i += 2;
                    while (i < lines.length && lines[i].contains("|") && !lines[i].trim().isEmpty()) {
                        block.tableCells.add(splitTableRow(lines[i].trim()));
                        i++;
                    }
                    out.add(block);
                    continue;
                }

                // Markdown 画像 `![alt](url)` / 画像サイズ `{width=… height=…}` オプション
                Matcher im = IMAGE_PATTERN.matcher(line);
                // The whole trimmed line must be an image; an image inside paragraph text stays
                // text. Example: '![cat](bws:mymod:gui/cat.png){width=64}' gives alt 'cat', that
                // url, width 64 and height 0.
                if (im.matches()) {
                    Block block = new Block(BlockType.IMAGE);
                    block.text = line;
                    block.imageAlt = im.group(1);
                    block.imageUrl = im.group(2);
                    String attrs = im.group(3);
                    block.imageWidth = parseImgOption(attrs, "width");
                    block.imageHeight = parseImgOption(attrs, "height");
                    out.add(block);
                    i++;
                    continue;
                }

                // HTML 画像 `<img src="..." alt="..." width="..." />`
                Matcher htmlIm = HTML_IMG_PATTERN.matcher(line);
                // Attributes may come in any order and the tag name is case-insensitive; a
                // non-numeric width or height leaves the field at 0.
                if (htmlIm.matches()) {
                    Block block = new Block(BlockType.IMAGE);
                    block.text = line;
                    String attrs = htmlIm.group(1);
                    Matcher attr = HTML_ATTR_PATTERN.matcher(attrs);
                    while (attr.find()) {
                        String name = attr.group(1).toLowerCase(Locale.ROOT);
                        String v = attr.group(2);
                        switch (name) {
                            case "src" -> block.imageUrl = v;
                            case "alt" -> block.imageAlt = v;
                            case "width" -> {
                                try { block.imageWidth = Integer.parseInt(v); } catch (NumberFormatException ignored) {}
                            }
                            case "height" -> {
                                try { block.imageHeight = Integer.parseInt(v); } catch (NumberFormatException ignored) {}
                            }
                            default -> {}
                        }
                    }
                    out.add(block);
                    i++;
                    continue;
                }

                // Blank lines only separate blocks and create none.
                if (line.isEmpty()) {
                    i++;
                    continue;
                }

                // A paragraph gathers consecutive lines, joined with newlines, until a blank line
                // or a line that would start a heading, quote, fence, list, rule or table. Other
                // kinds, such as an image or footnote line right after text, become part of the
                // paragraph.
                Block block = new Block(BlockType.PARAGRAPH);
                StringBuilder paragraph = new StringBuilder();
                while (i < lines.length) {
                    String current = lines[i].trim();
                    if (current.isEmpty() || current.startsWith("#") || current.startsWith(">")
                            || current.startsWith("```") || isUlItem(current) || isOlItem(current)
                            || isHorizontalRule(current)
                            || (current.contains("|") && i + 1 < lines.length && isTableSeparator(lines[i + 1]))) {
                        // どのブロックにも当たらなかった先頭行（例: "#tag"）は 1 行だけ段落として取り込む
                        if (paragraph.length() <= 0) {
                            // Reached when the very first line meets a stop test but no block kind
                            // took it, such as '#tag'. Taking it as a one-line paragraph advances
                            // i; otherwise the outer loop would revisit the same line without end.
                            paragraph.append(current);
                            i++;
                        }
                        break;
                    }
                    if (paragraph.length() > 0) paragraph.append('\n');
                    paragraph.append(current);
                    i++;
                }
                block.text = paragraph.toString();
                out.add(block);
            }
            // All blocks of one parse share the same map object, so findLinkAt can re-enter it
            // later to resolve [label][id] in the block that was hit.
            for (Block b : out) b.references = refMap;
        }
        return out;
    }

    /** 画像オプション {@code {width=480 height=270}} から {@code key=数値} を抽出（無ければ 0）。 */
    private static int parseImgOption(String raw, String key) {
        // A missing {...} group gives 0 for both sizes.
        if (raw == null) return 0;
        // The word boundary stops 'maxwidth=5' from matching 'width'. Only digits are captured, so
        // 'width=50%' gives 50; a number too large for an int throws and gives 0.
        Pattern p = Pattern.compile("\\b" + Pattern.quote(key) + "\\s*=\\s*(\\d+)");
        Matcher m = p.matcher(raw);
        if (m.find()) {
            try { return Integer.parseInt(m.group(1)); }
            catch (NumberFormatException ignored) { return 0; }
        }
        return 0;
    }

    // -------------------------------------------------------------------------
    // レンダリング hot path counters
    // -------------------------------------------------------------------------

    /** 実測したブロック数。 */
    private static final AtomicLong BLOCKS_MEASURED = new AtomicLong();
    /** 描画したブロック数。 */
    private static final AtomicLong BLOCKS_RENDERED = new AtomicLong();
    /** hit-test したブロック数。 */
    private static final AtomicLong BLOCKS_HITTESTED = new AtomicLong();

    /**
     * The counters only grow until resetBlockCounters; they count measurements, drawn blocks and
     * hit-tested blocks since the last reset.
     */
    public static long blocksMeasuredCount() { return BLOCKS_MEASURED.get(); }
    public static long blocksRenderedCount() { return BLOCKS_RENDERED.get(); }
    public static long blocksHitTestedCount() { return BLOCKS_HITTESTED.get(); }
    /**
     * Each counter is reset on its own, so an increment from another thread between the three sets
     * can outlive the reset.
     */
    public static void resetBlockCounters() {
        BLOCKS_MEASURED.set(0L);
        BLOCKS_RENDERED.set(0L);
        BLOCKS_HITTESTED.set(0L);
    }
    /** レイアウトと目次のキャッシュをすべて無効化する。 */
    public static void invalidateLayout() {
        // Clearing every slot makes the next layoutFor measure all blocks again and the next
        // tocHeadings rescan. Both cursors are left as they are, and PNG sizes stay cached.
        for (int i = 0; i < LAYOUT_CACHE_SLOTS; i++) {
            LAYOUT_CACHE.set(i, null);
            TOC_CACHE.set(i, null);
        }
    }

    // 直近に構築したレイアウトを数スロット保持し、新規構築は cursor の位置を順に上書きする。

    private static final int LAYOUT_CACHE_SLOTS = 4;

    /**
     * Holds the most recently built layouts; once all slots are full, each new list or width
     * overwrites the slot the cursor points at.
     */
    private static final AtomicReferenceArray<BlockLayout> LAYOUT_CACHE =
            new AtomicReferenceArray<>(LAYOUT_CACHE_SLOTS);
    /**
     * getAndIncrement followed by floorMod keeps the slot within 0 to 3 even after the counter
     * wraps negative; a cursor value of 5 writes slot 1.
     */
    private static final AtomicInteger LAYOUT_CACHE_CURSOR = new AtomicInteger();

    /** 可視範囲の上下に加える余白（px）。 */
    public static final int OVERSCAN_PX = 64;

    /** 構文木と幅に対応するレイアウトをキャッシュから引き、無ければ各ブロックを計測して構築する。 */
    public static BlockLayout layoutFor(Font font, List<Block> blocks, int width) {
        // Each block measurement increments BLOCKS_MEASURED and receives the whole block list as
        // references, which lets a TOC block find the document's headings; the element is cast
        // back to Block.
        return layoutFor(blocks, width, (index, block) -> {
            BLOCKS_MEASURED.incrementAndGet();
            return measureBlock(font, (Block) block, width, blocks);
        });
    }

    /**
     * Returns the first slot whose layout matches the list and width, without measuring. Otherwise
     * BlockLayout.build measures every block with gap 4 and stores the result at the cursor. Two
     * threads that miss at once both build and take different slots, since nothing is locked.
     */
    static BlockLayout layoutFor(List<? extends Block> blocks, int width, BlockLayout.HeightFn measurer) {
        for (int i = 0; i < LAYOUT_CACHE_SLOTS; i++) {
            BlockLayout cached = LAYOUT_CACHE.get(i);
            if (cached != null && cached.matches(blocks, width)) return cached;
        }
        BlockLayout layout = BlockLayout.build(blocks, width, 4, measurer);
        LAYOUT_CACHE.set(Math.floorMod(LAYOUT_CACHE_CURSOR.getAndIncrement(), LAYOUT_CACHE_SLOTS), layout);
        return layout;
    }

    /**
     * 可視範囲（{@link #OVERSCAN_PX} の余白込み）の各ブロックについて
     * {@code sink.accept(index, block, blockScreenY)} を呼び出す。
     * {@code blockScreenY} は {@code contentTop - scrollY} にブロックのオフセットを足した画面 Y。
     *
     * @return 可視範囲のブロック数
     */
    public static int renderRange(BlockLayout layout, int contentTop, int scrollY, int scissorH,
                                   BlockSink sink) {
        // Example: contentTop 40, scrollY 100 and a block at offset 130 give blockScreenY 40 - 100
        // + 130 = 70. The block is handed over untyped as Object.
        BlockLayout.Range view = layout.visibleRange(scrollY, scissorH, OVERSCAN_PX);
        for (int vi = view.start(); vi < view.end(); vi++) {
            sink.accept(vi, layout.getBlocks().get(vi), contentTop - scrollY + layout.offsetOf(vi));
        }
        return view.length();
    }

    /** {@link #renderRange} が呼ぶコールバック。 */
    @FunctionalInterface
    public interface BlockSink {
        /** 可視ブロックごとに呼ばれる。{@code block} は {@link Block}。 */
        void accept(int index, Object block, int blockScreenY);
    }

    /** スクロールなしの全体描画を {@link #render(GuiGraphics, Font, List, int, int, int, int, int)} に委ねる。 */
    public static int render(GuiGraphics g, Font font, List<Block> blocks, int x, int y, int width, int scrollY) {
        // Passes 0 as the scissor height; BlockLayout.visibleRange decides what a zero height
        // means for the visible range.
        return render(g, font, blocks, x, y, width, scrollY, 0);
    }

    /** {@code scrollY} / {@code scissorH} で決まる可視範囲のブロックだけを描画し、文書全体の高さを返す。 */
    public static int render(GuiGraphics g, Font font, List<Block> blocks, int x, int y, int width, int scrollY,
                             int scissorH) {
        // Only blocks inside the visible range plus overscan are drawn and counted, but the return
        // value is the height of the whole document.
        BlockLayout layout = layoutFor(font, blocks, width);
        BlockLayout.Range view = layout.visibleRange(scrollY, scissorH, OVERSCAN_PX);
        for (int vi = view.start(); vi < view.end(); vi++) {
            BLOCKS_RENDERED.incrementAndGet();
            Block b = blocks.get(vi);
            // Same arithmetic as renderRange: the block's layout offset shifted by the top y and
            // the scroll.
            renderBlock(g, font, b, x, y - scrollY + layout.offsetOf(vi), width, blocks);
        }
        return layout.totalHeight();
    }

    /**
     * Uses the same cached layout as render, so measuring before drawing costs at most one build.
     */
    public static int measure(Font font, List<Block> blocks, int width) {
        return layoutFor(font, blocks, width).totalHeight();
    }

    /** 可視範囲のリストにあるチェックボックス行（{@code [ ] }/{@code [x] }）の当たり矩形を集める。 */
    public static void collectCheckboxHits(Font font, List<Block> blocks, int x, int y,
                                            int width, int scrollY, Consumer<CheckboxHit> sink) {
        // Uses scissor height 0, like the short render overload.
        collectCheckboxHits(font, blocks, x, y, width, scrollY, 0, sink);
    }

    /** 可視範囲（{@code scissorH}）のブロックだけを対象にしたチェックボックス当たり矩形の集計。 */
    public static void collectCheckboxHits(Font font, List<Block> blocks, int x, int y,
                                            int width, int scrollY, int scissorH,
                                            Consumer<CheckboxHit> sink) {
        // Only unordered LIST blocks in the visible range are scanned; ordered lists never produce
        // checkbox hits.
        BlockLayout layout = layoutFor(font, blocks, width);
        BlockLayout.Range view = layout.visibleRange(scrollY, scissorH, OVERSCAN_PX);
        for (int vi = view.start(); vi < view.end(); vi++) {
            Block b = blocks.get(vi);
            if (b.type != BlockType.LIST) continue;
            BLOCKS_HITTESTED.incrementAndGet();

            // Starts at the block's screen top and then follows each item's measured height, in
            // step with measureList.
            int screenY = y - scrollY + layout.offsetOf(vi);
            // renderList と同じ行レイアウトを再現する
            int wide = 0;
            for (int li = 0; li < b.lines.size(); li++) {
                String line = b.lines.get(li);
                // Example: depth 1 gives indent 18. An item '[x] done' gets marker '☑ ', state
                // TRUE and a hit box starting at x + 18.
                int indent = 6 + (li < b.lineDepths.size() ? b.lineDepths.get(li) : 0) * 12;
                String marker = listMarker(line, false, 1 + wide);
                wide++;
                int contentWidth = width - indent;
                int rh = measureWrapped(font, marker + stripCheckboxPrefix(line), contentWidth);
                Boolean check = checkboxState(line);
                if (check != null) {
                    // 当たり矩形はマーカー glyph の幅 + 2px、高さ 1 行
                    int prefixW = font.width(marker);
                    // The hit box covers only the marker glyph plus 2 px and one text line, even
                    // when the item wraps over several lines.
                    sink.accept(new CheckboxHit(x + indent, screenY, prefixW + 2, TEXT_LINE_H, check));
                }
                // This 1 px step matches the gap measureList and renderList add after each item,
                // so later boxes line up with the drawn rows.
                screenY += rh + 1;
            }
        }
    }

    /**
     * Tri-state: null means the line is not a checkbox item. The trailing space is required, so
     * '[x]' with nothing after it is not one.
     */
    private static Boolean checkboxState(String line) {
        if (line.startsWith("[ ] ")) return Boolean.FALSE;
        if (line.startsWith("[x] ") || line.startsWith("[X] ")) return Boolean.TRUE;
        return null;
    }

    /** {@link #collectCheckboxHits} が返すチェックボックスの当たり矩形（画面座標）。 */
    public static record CheckboxHit(int x, int y, int w, int h, boolean checked) {}

    /** 目次用の構文木を渡さない {@link #renderBlock} の簡易版。 */
    public static int renderBlock(GuiGraphics g, Font font, Block block, int x, int y, int maxWidth) {
        // Passes an empty reference list, so a TOC block drawn this way shows its title with no
        // headings.
        return renderBlock(g, font, block, x, y, maxWidth, Collections.emptyList());
    }

    public static int renderBlock(GuiGraphics g, Font font, Block block, int x, int y, int maxWidth, List<Block> references) {
        // Each branch returns the height it drew. Layout offsets come from measureBlock, so the
        // two switches must agree, or stacked blocks overlap or leave gaps.
        return switch (block.type) {
            case HEADING -> renderHeading(g, font, block, x, y, maxWidth);
            case PARAGRAPH -> drawWrappedAligned(g, font, block.text, x, y, maxWidth, -1, ColumnAlign.LEFT);
            case LIST -> renderList(g, font, block, x, y, maxWidth, false);
            case ORDERED_LIST -> renderList(g, font, block, x, y, maxWidth, true);
            case CODE -> renderCode(g, font, block, x, y, maxWidth);
            case QUOTE -> renderQuote(g, font, block, x, y, maxWidth);
            case HR -> renderHorizontalRule(g, x, y, maxWidth);
            case TABLE -> renderTable(g, font, block, x, y, maxWidth);
            case IMAGE -> renderImage(g, font, block, x, y, maxWidth);
            case TOC -> renderToc(g, font, x, y, maxWidth, references);
            case ALERT -> renderAlert(g, font, block, x, y, maxWidth);
            case FOOTNOTE_DEF -> renderFootnoteDef(g, font, block, x, y, maxWidth);
            case DEFINITION -> renderDefinition(g, font, block, x, y, maxWidth);
            case DETAILS -> renderDetails(g, font, block, x, y, maxWidth);
        };
    }

    public static int measureBlock(Font font, Block block, int maxWidth) {
        return measureBlock(font, block, maxWidth, Collections.emptyList());
    }

    /**
     * Height BlockLayout uses for each block; references matters only for TOC blocks, as the list
     * the headings are taken from.
     */
    public static int measureBlock(Font font, Block block, int maxWidth, List<Block> references) {
        return switch (block.type) {
            case HEADING -> measureHeading(font, block, maxWidth);
            case PARAGRAPH -> measureWrapped(font, block.text, maxWidth);
            case LIST -> measureList(font, block, maxWidth, false);
            case ORDERED_LIST -> measureList(font, block, maxWidth, true);
            case CODE -> measureCode(font, block, maxWidth);
            case QUOTE -> measureQuote(font, block, maxWidth);
            // A rule takes a fixed 8 px: renderHorizontalRule draws its 1 px line at y + 4 and
            // returns 8.
            case HR -> 8;
            case TABLE -> measureTable(font, block, maxWidth);
            case IMAGE -> measureImage(block, maxWidth);
            case TOC -> measureToc(font, maxWidth, references);
            case ALERT -> measureAlert(font, block, maxWidth);
            case FOOTNOTE_DEF -> measureWrapped(font, "[" + block.defTerm + "] " + block.text, maxWidth - 12) + 4;
            case DEFINITION -> measureWrapped(font, block.defTerm, maxWidth)
                    + measureWrapped(font, block.text, maxWidth - 12) + 4;
            case DETAILS -> measureDetails(font, block, maxWidth);
        };
    }

    // -------------------------------------------------------------------------
    // Table of contents
    // -------------------------------------------------------------------------

    /** {@link #tocHeadings} のキャッシュエントリ。{@code source} は同一性で比較する。 */
    record TocIndex(List<?> source, List<Block> headings) {}

    /**
     * Four entries reused round-robin through TOC_CACHE_CURSOR, like the layout cache.
     */
    private static final AtomicReferenceArray<TocIndex> TOC_CACHE = new AtomicReferenceArray<>(4);
    private static final AtomicInteger TOC_CACHE_CURSOR = new AtomicInteger();

    /** ドキュメント順の H1-H3 見出し。構文木ごとに結果をキャッシュする。 */
    static List<Block> tocHeadings(List<Block> blocks) {
        // Lookup compares the source list with ==, so an equal but different list instance misses
        // and is scanned again.
        for (int i = 0; i < TOC_CACHE.length(); i++) {
            TocIndex idx = TOC_CACHE.get(i);
            if (idx != null && idx.source() == blocks) return idx.headings();
        }
        List<Block> hs = new ArrayList<>();
        for (Block b : blocks) {
            // Only levels 1 to 3 are listed, in document order; headings inside a details body
            // belong to a different list and are left out.
            if (b.type == BlockType.HEADING && b.level <= 3) hs.add(b);
        }
        // floorMod keeps the slot index inside the array after the counter wraps.
        TOC_CACHE.set(Math.floorMod(TOC_CACHE_CURSOR.getAndIncrement(), TOC_CACHE.length()),
                new TocIndex(blocks, hs));
        return hs;
    }

    /**
     * Levels 1, 2 and 3 get different bullet glyphs; level 3 gets the last one.
     */
    private static String tocPrefix(Block block) {
        return block.level == 1 ? "● " : (block.level == 2 ? "○ " : "· ");
    }

    /**
     * 11 px for the title row, then each heading wrapped at maxWidth - 4 - indent plus 1 px, using
     * the same indents as renderToc. Example: an H3 has indent (3 - 1) * 8 = 16.
     */
    private static int measureToc(Font font, int maxWidth, List<Block> references) {
        List<Block> headings = tocHeadings(references);
        int h = 11;
        for (Block h1: headings) {
            int indent = (h1.level - 1) * 8;
            h += measureWrapped(font, tocPrefix(h1) + h1.text, maxWidth - 4 - indent) + 1;
        }
        return h;
    }

    private static int renderToc(GuiGraphics g, Font font, int x, int y, int maxWidth, List<Block> references) {
        int ry = y;
        // The icon is raised 1 px to sit level with the title; the title row takes 11 px, as in
        // measureToc.
        IconRegistry.render(g, "manta:list", x, ry - 1.0f, 9, 9, ThemeColors.highlightYellow());
        g.drawString(font, Component.literal("\u76ee\u6b21"), x + 11, ry, ThemeColors.highlightYellow(), false);
        ry += 11;
        for (Block h : tocHeadings(references)) {
            // Entries are drawn with their prefix in a fixed ARGB colour. Inline markup is styled,
            // but findLinkInBlock returns no link for a TOC block.
            int indent = (h.level - 1) * 8;
            ry += drawWrappedAligned(g, font, tocPrefix(h) + h.text, x + 4 + indent, ry, maxWidth - 4 - indent,
                    0xFFB0E0FF, ColumnAlign.LEFT) + 1;
        }
        return ry - y;
    }

    // -------------------------------------------------------------------------
    // Details block (collapsible HTML)
    // -------------------------------------------------------------------------

    /** 折りたたみ本体を {@link #parse} した子ブロック。本体文字列が変わったときだけ再パースする。 */
    static List<Block> detailsInner(Block block) {
        // The body string is the cache key: an equal string returns the cached list, which keeps
        // its identity for tocHeadings, and a changed one is parsed again. The nested parse builds
        // its reference map from the body alone, so definitions outside the details block do not
        // resolve inside it.
        String src = block.lines.isEmpty() ? "" : block.lines.get(0);
        List<Block> cached = block.innerCache;
        if (cached != null && src.equals(block.innerCacheSrc)) return cached;
        List<Block> inner = MarkdownRenderer.parse(src);
        block.innerCacheSrc = src;
        block.innerCache = inner;
        return inner;
    }

    private static int renderDetails(GuiGraphics g, Font font, Block block,
                                      int x, int y, int w) {
        // 6 px padding, an 11 px summary row and children at innerW = w - 16. Example: w 200 gives
        // innerW 184, and two 20 px children give total 11 + 2 * (20 + 4) + 12 = 71.
        int pad = 6, summaryH = 11;
        int innerW = w - pad * 2 - 4;
        List<Block> inner = detailsInner(block);
        int bodyH = 0;
        for (Block b: inner) bodyH += measureBlock(font, b, innerW) + BLOCK_GAP;
        // The box is sized from measured child heights before drawing, so its background can be
        // filled first. The total returned equals measureDetails for the same width.
        int total = summaryH + bodyH + pad * 2;
        // Draws the background, a 3 px accent bar on the left, and 1 px lines along the top and
        // bottom edges.
        g.fill(x, y, x + w, y + total, ThemeColors.detailsBg());
        g.fill(x, y, x + 3, y + total, ThemeColors.accentSoft());
        g.fill(x, y, x + w, y + 1, ThemeColors.lineSoft());
        g.fill(x, y + total - 1, x + w, y + total, ThemeColors.lineSoft());
        // summary ヘッダ
        int rSum = x + pad + 4, rySum = y + pad;
        // The chevron is fixed; the block keeps no open or closed state, and the body is drawn
        // every time.
        IconRegistry.render(g, "manta:chevron-down", rSum, rySum - 0.5f, 9, 9, ThemeColors.accentSoft());
        // The summary is drawn as one literal line, with no inline parsing or wrapping.
        g.drawString(font, Component.literal(block.text != null ? block.text : Component.translatable("manta.markdown.details_default").getString()),
                rSum + 11, rySum, ThemeColors.accentSoft(), false);
        // 本体ブロック
        int ry = rySum + summaryH;
        // Children are drawn below the summary row with the inner list as references, so a TOC
        // inside the body lists the body's own headings.
        for (Block b: inner) ry += renderBlock(g, font, b, rSum, ry, innerW, inner) + BLOCK_GAP;
        return total;
    }

    /**
     * Same arithmetic as renderDetails, without drawing.
     */
    private static int measureDetails(Font font, Block block, int maxWidth) {
        int pad = 6, summaryH = 11, innerW = maxWidth - pad * 2 - 4;
        List<Block> inner = detailsInner(block);
        int bodyH = 0;
        for (Block b: inner) bodyH += measureBlock(font, b, innerW) + BLOCK_GAP;
        return summaryH + bodyH + pad * 2;
    }

    // -------------------------------------------------------------------------
    // Alert block (GitHub-style > [!TIP] / [!NOTE] / [!WARNING] / etc.)
    // -------------------------------------------------------------------------

    private static int renderAlert(GuiGraphics g, Font font, Block block,
                                    int x, int y, int w) {
        // A missing type falls back to NOTE, so colour, icon and label always resolve.
        AlertType t = block.alertType != null ? block.alertType : AlertType.NOTE;
        int color = alertColor(t);
        String icon = alertIcon(t);
        String label = alertLabel(t);
        int pad = 6;
        int innerW = w - pad * 2 - 4;
        int titleH = 11;
        int bodyH = 0, ry = y;
        for (String line: block.lines) bodyH += measureWrapped(font, line, innerW) + 1;
        // Height is the 11 px title, plus each body line's wrapped height plus 1, plus 12 px
        // padding; measureAlert returns the same sum. Two one-line body lines give 11 + 2 * 10 +
        // 12 = 43. The top border keeps the alert colour's RGB and forces its alpha byte to 0x88.
        int total = titleH + bodyH + pad * 2;
        g.fill(x, y, x + w, y + total, ThemeColors.bgPanel());
        g.fill(x, y, x + 3, y + total, color);
        // 上端枠線（全幅）
        g.fill(x, y, x + w, y + 1, (color & 0x88FFFFFF) | 0x88000000);
        int rx = x + pad + 4, ryTitle = y + pad;
        IconRegistry.render(g, icon, rx, ryTitle - 0.5f, 9, 9, color);
        g.drawString(font, Component.literal(label), rx + 11, ryTitle, color, false);
        ry = ryTitle + titleH;
        for (String line: block.lines) {
            ry += drawWrappedAligned(g, font, line, rx, ry, innerW, ThemeColors.textPrimary(), MarkdownRenderer.ColumnAlign.LEFT) + 1;
        }
        return total;
    }

    private static int measureAlert(Font font, Block block, int maxWidth) {
        int pad = 6, titleH = 11, innerW = maxWidth - pad * 2 - 4, h = titleH + pad * 2;
        for (String line: block.lines) h += measureWrapped(font, line, innerW) + 1;
        return h;
    }

    /**
     * Each alert kind maps to a theme colour used for the side bar, top border, icon and label.
     */
    private static int alertColor(AlertType t) {
        return switch (t) {
            case NOTE -> ThemeColors.accent();
            case TIP -> ThemeColors.alertTip();
            case IMPORTANT -> ThemeColors.alertImportant();
            case WARNING -> ThemeColors.alertWarning();
            case CAUTION -> ThemeColors.alertCaution();
        };
    }

    /**
     * NOTE and TIP share an icon, as do IMPORTANT and WARNING; the label tells them apart.
     */
    private static String alertIcon(AlertType t) {
        return switch (t) {
            case NOTE -> "manta:info";
            case TIP -> "manta:info";
            case IMPORTANT -> "manta:triangle-alert";
            case WARNING -> "manta:triangle-alert";
            case CAUTION -> "manta:ban";
        };
    }

    private static String alertLabel(AlertType t) {
        // ラベルは翻訳せず固定
        return switch (t) {
            case NOTE      -> "NOTE";
            case TIP       -> "TIP";
            case IMPORTANT -> "IMPORTANT";
            case WARNING   -> "WARNING";
            case CAUTION   -> "CAUTION";
        };
    }

    // -------------------------------------------------------------------------
    // Footnote definition / inline marker
    // -------------------------------------------------------------------------

    private static int renderFootnoteDef(GuiGraphics g, Font font, Block block,
                                          int x, int y, int w) {
        // Example: id 'n1' draws '[n1]' in the accent colour, and the body starts one space width
        // further right, wrapped in the width left over.
        String marker = "[" + block.defTerm + "]";
        // 本文はマーカーと後続の空白 1 文字分の右から始める
        int drawnW = font.width(marker + " ");
        g.drawString(font, Component.literal(marker), x, y, ThemeColors.accent(), false);
        int bodyX = x + drawnW, bodyW = w - drawnW;
        int bodyH = drawWrappedAligned(g, font, block.text, bodyX, y, bodyW,
                ThemeColors.textSecondary(), MarkdownRenderer.ColumnAlign.LEFT);
        // At least one text line tall even when the body is empty, plus 2 px.
        return Math.max(TEXT_LINE_H, bodyH) + 2;
    }

    // -------------------------------------------------------------------------
    // Definition list
    // -------------------------------------------------------------------------

    private static int renderDefinition(GuiGraphics g, Font font, Block block,
                                         int x, int y, int w) {
        // The term uses the full width; the description starts below it, indented 12 px, and their
        // sum plus 2 px is returned.
        int termW = w;
        int drawn = drawWrappedAligned(g, font, block.defTerm,
                x, y, termW, ThemeColors.accent(), MarkdownRenderer.ColumnAlign.LEFT);
        int descW = w - 12;
        drawn += drawWrappedAligned(g, font, block.text,
                x + 12, y + drawn, descW,
                ThemeColors.textPrimary(), MarkdownRenderer.ColumnAlign.LEFT);
        return drawn + 2;
    }

    // -------------------------------------------------------------------------
    // Hit-testing
    // -------------------------------------------------------------------------

    /** マウス位置にあるリンクを返す（無ければ {@code null}）。 */
    public static LinkRef findLinkAt(Font font, List<Block> blocks, int x, int y, int width, int scrollY,
                                     int mouseX, int mouseY) {
        BlockLayout layout = layoutFor(font, blocks, width);
        // Converts the mouse to a document Y. Example: y 20, scrollY 50 and mouseY 30 give 30 - 20
        // + 50 = 60, which indexAt maps to a block index, or to a negative value when no block is
        // there.
        int index = layout.indexAt(mouseY - y + scrollY);
        if (index < 0) return null;
        BLOCKS_HITTESTED.incrementAndGet();
        int blockY = y - scrollY + layout.offsetOf(index);
        Block hit = blocks.get(index);
        // A block built outside parse has no reference map, so a [label][id] link in it keeps the
        // raw id as its target.
        if (hit.references == null) return findLinkInBlock(font, hit, x, blockY, width, mouseX, mouseY);
        // Re-enters the block's dictionary so extractLinks can resolve reference links during the
        // search; the scope closes when the method returns.
        try (ScopedThreadLocal.Scope scope = REFERENCE_LINKS.enterScope(hit.references)) {
            return findLinkInBlock(font, hit, x, blockY, width, mouseX, mouseY);
        }
    }

    /** マウス位置にある埋め込みカード（{@code ```embed:...}）のクリック先を返す（無ければ {@code null}）。 */
    public static EmbedClickHit findEmbedClickAt(Font font, List<Block> blocks, int x, int y, int width, int scrollY,
                                                 int mouseX, int mouseY) {
        BlockLayout layout = layoutFor(font, blocks, width);
        int index = layout.indexAt(mouseY - y + scrollY);
        if (index < 0) return null;
        Block b = blocks.get(index);
        // Only fenced blocks whose info string starts with 'embed:' can be cards; any other block
        // returns null before the hit counter is bumped.
        if (b.type != BlockType.CODE || b.text == null || !b.text.startsWith("embed:")) return null;
        BLOCKS_HITTESTED.incrementAndGet();
        int blockY = y - scrollY + layout.offsetOf(index);
        // The clickable height is 4 px less than the registry's measured height; the width is
        // whatever the registry scales the card to.
        int embedH = WikiEmbedRegistry.measure(font, b.text, width) - 4;
        int embedW = WikiEmbedRegistry.resolveScaledWidth(font, b.text, width);
        // カードは横方向中央寄せ
        int embedX = x + Math.max(0, (width - embedW) / 2);
        // Cards are centred: width 300 and a 200 px card place the card at x + 50. The result's
        // coordinates are relative to the card's top-left corner.
        if (mouseX >= embedX && mouseX < embedX + embedW && mouseY >= blockY && mouseY < blockY + embedH) {
            WikiEmbedRegistry.EmbedBuilder.ClickHandler handler =
                    WikiEmbedRegistry.resolveClickHandler(font, b.text, width);
            if (handler != null) {
                return new EmbedClickHit(handler, mouseX - embedX, mouseY - blockY, embedW, embedH);
            }
        }
        return null;
    }

    /**
     * Returns the first link of the row or block under the cursor, not the link under the exact
     * mouse X. Rows are laid out with the same arithmetic the render methods use.
     */
    private static LinkRef findLinkInBlock(Font font, Block block, int x, int y, int width, int mouseX, int mouseY) {
        switch (block.type) {
            case HEADING, PARAGRAPH -> {
                // Headings and paragraphs are one target each, and the first link in the text
                // wins.
                if (inRect(mouseX, mouseY, x, y, width, measureBlock(font, block, width))) {
                    return firstLink(block.text);
                }
            }
            case LIST, ORDERED_LIST -> {
                int ry = y;
                // Counts from 1 per block, like measureList, so markers and row heights match what
                // was drawn.
                int number = 1;
                for (int li = 0; li < block.lines.size(); li++) {
                    String line = block.lines.get(li);
                    int indent = 6 + (li < block.lineDepths.size() ? block.lineDepths.get(li) : 0) * 12;
                    int rh = measureWrapped(font,
                            listMarker(line, block.type == BlockType.ORDERED_LIST, number++) + stripCheckboxPrefix(line),
                            width - indent);
                    if (inRect(mouseX, mouseY, x + indent, ry, width - indent, rh)) {
                        return firstLink(line);
                    }
                    ry += rh + 1;
                }
            }
            case QUOTE -> {
                int ry = y;
                for (String line : block.lines) {
                    // Quote rows sit 8 px in from the left edge, as in renderQuote.
                    int rh = measureWrapped(font, line, width - 8);
                    if (inRect(mouseX, mouseY, x + 8, ry, width - 8, rh)) {
                        return firstLink(line);
                    }
                    ry += rh + 1;
                }
            }
            case TABLE -> {
                int cols = tableColumnCount(block);
                if (cols <= 0) return null;
                // Columns split the width evenly, as in renderTable; any cell of the row under the
                // cursor can supply the link, checked left to right.
                int colW = Math.max(1, width / cols);
                int ry = y;
                for (List<String> row : block.tableCells) {
                    int rowH = tableRowHeight(font, row, cols, colW);
                    if (inRect(mouseX, mouseY, x, ry, width, rowH + 1)) {
                        for (String cell : row) {
                            LinkRef link = firstLink(cell);
                            if (link != null) return link;
                        }
                    }
                    ry += rowH + 1;
                }
            }
            default -> {}
        }
        return null;
    }

    // -------------------------------------------------------------------------
    // List
    // -------------------------------------------------------------------------

    private static int measureList(Font font, Block block, int maxWidth, boolean numbered) {
        // wide numbers every line of the block, nested ones included, so a nested ordered item
        // continues the count: '1.', then a nested '2.', then '3.'. Each item adds its wrapped
        // height plus 1 px.
        int rh = 0;
        int wide = 0;
        for (int li = 0; li < block.lines.size(); li++) {
            String line = block.lines.get(li);
            int depth = li < block.lineDepths.size() ? block.lineDepths.get(li) : 0;
            int indent = 6 + depth * 12;
            String marker = listMarker(line, numbered, 1 + wide);
            wide++;
            int contentW = maxWidth - indent;
            rh += measureWrapped(font, marker + stripCheckboxPrefix(line), contentW) + 1;
        }
        return rh;
    }

    /**
     * Same row arithmetic as measureList; the returned ry - y equals measureList's sum for the
     * same width.
     */
    private static int renderList(GuiGraphics g, Font font, Block block, int x, int y,
                                    int maxWidth, boolean numbered) {
        int ry = y;
        int wide = 0;
        for (int li = 0; li < block.lines.size(); li++) {
            String line = block.lines.get(li);
            int depth = li < block.lineDepths.size() ? block.lineDepths.get(li) : 0;
            int indent = 6 + depth * 12;
            String marker = listMarker(line, numbered, 1 + wide);
            wide++;
            int contentW = maxWidth - indent;
            int drawn = drawWrappedAligned(g, font, marker + stripCheckboxPrefix(line),
                    x + indent, ry, contentW,
                    ThemeColors.textPrimary(), MarkdownRenderer.ColumnAlign.LEFT);
            ry += drawn + 1;
        }
        return ry - y;
    }

    /**
     * Numbered lists ignore checkbox syntax for the marker; unordered items starting '[ ] ', '[x]
     * ' or '[X] ' get a box glyph instead of a bullet.
     */
    private static String listMarker(String line, boolean numbered, int index) {
        if (numbered) return index + ". ";
        if (line.startsWith("[ ] ")) return "☐ ";
        if (line.startsWith("[x] ") || line.startsWith("[X] ")) return "☑ ";
        return "• ";
    }

    /**
     * Removes the 4-character checkbox prefix. It is applied to ordered items too, so '[x] a' in
     * an ordered list shows as '1. a'.
     */
    private static String stripCheckboxPrefix(String line) {
        if (line.startsWith("[ ] ") || line.startsWith("[x] ") || line.startsWith("[X] ")) {
            return line.substring(4);
        }
        return line;
    }

    // -------------------------------------------------------------------------
    // Code block
    // -------------------------------------------------------------------------

    private static int renderCode(GuiGraphics g, Font font, Block block, int x, int y,
                                    int maxWidth) {
        // Wiki 拡張：情報文字列が `embed:` で始まるブロックはコードではなく埋め込みカードとして描画。
        if (block.text != null && block.text.startsWith("embed:")) {
            // Embed cards return the height the registry drew, matching measureCode's embed
            // branch.
            return WikiEmbedRegistry.render(g, font, block.text, x, y, maxWidth);
        }
        int pad = 4;
        int lineH = TEXT_LINE_H;
        // Example: three lines give 4 * 2 + 3 * 9 = 35 px; an empty fence still reserves one line,
        // giving 17.
        int h = pad * 2 + Math.max(1, block.lines.size()) * lineH;
        g.fill(x, y, x + maxWidth, y + h, ThemeColors.bgPanel());
        g.fill(x, y, x + 1, y + h, ThemeColors.accent());
        int ty = y + pad;
        if (block.lines.isEmpty()) {
            g.drawString(font, Component.literal(""), x + pad + 2, ty, ThemeColors.codeText(), false);
        } else {
            // Code lines are drawn as literals, one per TEXT_LINE_H, with no wrapping or inline
            // styling.
            for (String l: block.lines) {
                g.drawString(font, Component.literal(l), x + pad + 2, ty, ThemeColors.codeText(), false);
                ty += lineH;
            }
        }
        return h;
    }

    private static int measureCode(Font font, Block block, int maxWidth) {
        if (block.text != null && block.text.startsWith("embed:")) {
            return WikiEmbedRegistry.measure(font, block.text, maxWidth);
        }
        // Same formula as renderCode, with its 4 px padding written out.
        return 4 * 2 + Math.max(1, block.lines.size()) * TEXT_LINE_H;
    }

    // -------------------------------------------------------------------------
    // Quote
    // -------------------------------------------------------------------------

    private static int renderQuote(GuiGraphics g, Font font, Block block, int x, int y,
                                    int maxWidth) {
        // The height is measured first so the 2 px accent bar can span the whole quote before its
        // lines are drawn.
        int h = measureQuote(font, block, maxWidth);
        // 左に 2px の accent バー、本文は 8px インデント
        g.fill(x, y, x + 2, y + h, ThemeColors.accent());
        int ry = y;
        for (String line: block.lines) {
            ry += drawWrappedAligned(g, font, line, x + 8, ry, maxWidth - 8,
                    ThemeColors.quoteText(), MarkdownRenderer.ColumnAlign.LEFT) + 1;
        }
        return h;
    }

    private static int measureQuote(Font font, Block block, int maxWidth) {
        int h = 0;
        for (String line: block.lines) h += measureWrapped(font, line, maxWidth - 8) + 1;
        return h;
    }

    // -------------------------------------------------------------------------
    // Horizontal rule
    // -------------------------------------------------------------------------

    private static int renderHorizontalRule(GuiGraphics g, int x, int y, int maxWidth) {
        // Draws a 1 px line in the middle of an 8 px slot.
        g.fill(x, y + 4, x + maxWidth, y + 5, ThemeColors.lineBody());
        return 8;
    }

    // -------------------------------------------------------------------------
    // Table
    // -------------------------------------------------------------------------

    private static int renderTable(GuiGraphics g, Font font, Block block, int x, int y,
                                    int maxWidth) {
        int cols = tableColumnCount(block);
        if (cols <= 0) return 0;
        // Columns get equal widths. Example: maxWidth 301 and 3 columns give colW 100, leaving 1
        // px unused on the right.
        int colW = Math.max(1, maxWidth / cols);
        int ry = y;
        for (int i = 0; i < block.tableCells.size(); i++) {
            List<String> row = block.tableCells.get(i);
            int rowH = tableRowHeight(font, row, cols, colW);
            // The header background spans the full row height, which is computed before any cell
            // is drawn.
            if (i == 0 && block.tableHeader) {
                g.fill(x, ry, x + maxWidth, ry + rowH, ThemeColors.tableHeaderBg());
            }
            for (int col = 0; col < cols; col++) {
                int cx = x + col * colW;
                if (col > 0) {
                g.fill(cx, ry, cx + 1, ry + rowH, ThemeColors.lineSoft());
                }
                // Short rows are padded with empty cells, and missing alignments default to LEFT.
                String text = col < row.size() ? row.get(col) : "";
                ColumnAlign al = col < block.tableAlignments.size() ? block.tableAlignments.get(col) : ColumnAlign.LEFT;
                // Cell text is inset 3 px on each side and 2 px from the top, matching the -6 and
                // +4 used in tableRowHeight.
                drawWrappedAligned(g, font, text, cx + 3, ry + 2, colW - 6,
                        i == 0 && block.tableHeader ? ThemeColors.accent() : ThemeColors.textPrimary(), al);
            }
            // Draws a 1 px line under each row; the +1 on the next line keeps that line out of the
            // following row.
            g.fill(x, ry + rowH, x + maxWidth, ry + rowH + 1, ThemeColors.lineSoft());
            ry += rowH + 1;
        }
        return ry - y;
    }

    /**
     * Same per-row sum as renderTable, without drawing; no columns means height 0.
     */
    private static int measureTable(Font font, Block block, int maxWidth) {
        int cols = tableColumnCount(block);
        if (cols <= 0) return 0;
        int colW = Math.max(1, maxWidth / cols);
        int rh = 0;
        for (List<String> row : block.tableCells) {
            rh += tableRowHeight(font, row, cols, colW) + 1;
        }
        return rh;
    }

    /**
     * The widest row sets the column count; an empty table gives 0, which both table methods turn
     * into zero height.
     */
    private static int tableColumnCount(Block block) {
        int cols = 0;
        for (List<String> row : block.tableCells) cols = Math.max(cols, row.size());
        return cols;
    }

    private static int tableRowHeight(Font font, List<String> row, int cols, int colW) {
        // At least 11 px; each cell adds 4 px to its wrapped height and the tallest cell wins.
        // Example: a cell wrapping to two lines gives 18 + 4 = 22.
        int rh = 11;
        for (int ci = 0; ci < cols; ci++) {
            String cell = ci < row.size() ? row.get(ci) : "";
            rh = Math.max(rh, measureWrapped(font, cell, colW - 6) + 4);
        }
        return rh;
    }

    // -------------------------------------------------------------------------
    // Image
    // -------------------------------------------------------------------------

    /** 画像を描けないときに {@code [image: ...]} をテキストで描画する。 */
    private static int renderImagePlaceholder(GuiGraphics g, Font font, Block block, int x, int y) {
        // Shows the raw source line in grey and takes 10 px, the same height measureImage gives
        // when the url cannot be resolved.
        g.drawString(font, Component.literal("[image: " + block.text + "]"), x, y, 0xFF888888, false);
        return 10;
    }

    private static int renderImage(GuiGraphics g, Font font, Block block, int x, int y, int maxWidth) {
        // Wiki extension: `mcitem:<namespace>:<id>` renders an inline block/item sprite.
        if (block.imageUrl != null && block.imageUrl.startsWith("mcitem:")) {
            // mcitem: urls draw an item icon instead of a texture.
            return renderItemToken(g, block, x, y);
        }
        // Anything not starting with bws:, a null url included, ends in the text placeholder.
        ResourceLocation tex = resolveBwsUrl(block.imageUrl);
        if (tex == null) return renderImagePlaceholder(g, font, block, x, y);
        // 選択中の言語版テクスチャがあればそちらを使う
        tex = preferCurrentLang(tex);
        // Dimensions come from computeImageDims, the same call measureImage uses for its height.
        int[] dims = computeImageDims(block, maxWidth);
        int imgW = dims[0];
        int imgH = dims[1];
        try {
            var mc = Minecraft.getInstance();
            // テクスチャが登録もリソースも無い場合は blit せずプレースホルダを描く
            if (mc.getTextureManager().getTexture(tex, null) == null
                    && mc.getResourceManager().getResource(tex).isEmpty()) {
                // Checking both the texture manager and the resource manager means nothing is
                // drawn for a texture found in neither.
                return renderImagePlaceholder(g, font, block, x, y);
            }
            // u and v start at 0 and the texture size passed equals the drawn size, so the whole
            // image is stretched to imgW by imgH.
            g.blit(tex, x, y, 0.0f, 0.0f, imgW, imgH, imgW, imgH);
            return imgH;
        } catch (Throwable t) {
            // Any failure while looking up or drawing becomes the placeholder instead of
            // propagating out of rendering.
            return renderImagePlaceholder(g, font, block, x, y);
        }
    }

    private static int measureImage(Block block, int maxWidth) {
        if (block.imageUrl != null && block.imageUrl.startsWith("mcitem:")) {
            // Matches renderItemToken: the explicit width, or 18 px.
            return block.imageWidth > 0 ? block.imageWidth : 18;
        }
        ResourceLocation tex = resolveBwsUrl(block.imageUrl);
        // Unresolvable urls measure as the 10 px placeholder row.
        if (tex == null) return 10;
        return computeImageDims(block, maxWidth)[1];
    }

    // -------------------------------------------------------------------------
    // mcitem: token — アイテムアイコンのインライン描画
    // -------------------------------------------------------------------------

    /** {@code ![label](mcitem:<id>)} のアイテムを {@code imageWidth}（既定 18px）の大きさで描画する。 */
    private static int renderItemToken(GuiGraphics g, Block block, int x, int y) {
        // Example: width=32 gives scale 32 / 16 = 2.0, drawing the 16 px item sprite at 32 px. The
        // pose is pushed and popped so the translate and scale do not carry into later drawing.
        int size = block.imageWidth > 0 ? block.imageWidth : 18;
        // 16px のアイテム描画を size に合わせて拡大縮小
        ItemStack stack = resolveItemStack(block.imageUrl);
        g.pose().pushPose();
        g.pose().translate(x, y, 0);
        float scale = size / 16f;
        g.pose().scale(scale, scale, 1.0f);
        g.renderItem(stack, 0, 0);
        g.pose().popPose();
        return size;
    }

    /** {@code mcitem:<id>} から ItemStack へ解決する。解決できなければ {@link Items#BARRIER} を返す。 */
    private static ItemStack resolveItemStack(String imageUrl) {
        try {
            // Everything after the prefix is parsed as a resource location, for example
            // 'mcitem:minecraft:diamond'.
            String rl = imageUrl.substring("mcitem:".length());
            ResourceLocation loc = ResourceLocation.tryParse(rl);
            if (loc != null) {
                Item item = BuiltInRegistries.ITEM.get(loc);
                ItemStack stack = new ItemStack(item);
                // An empty stack from the lookup, an unparsable id or any exception ends in a
                // barrier icon, so an unknown id stays visible.
                if (!stack.isEmpty()) return stack;
            }
        } catch (Throwable ignored) {}
        return new ItemStack(Items.BARRIER);
    }

    /** {@code bws:<namespace>:<path>} をテクスチャの ResourceLocation に解決（path に {@code textures/} を補う）。 */
    private static ResourceLocation resolveBwsUrl(String url) {
        // Example: 'bws:mymod:gui/logo.png' gives namespace 'mymod' and path
        // 'textures/gui/logo.png'; a path already starting with textures/ is kept as is.
        if (url == null || !url.startsWith("bws:")) return null;
        String remainder = url.substring("bws:".length());
        int firstColon = remainder.indexOf(':');
        String _namespace, rest;
        // A colon must follow a non-empty namespace and must not be the last character, so
        // 'bws:logo.png' and 'bws:mymod:' give null.
        if (firstColon > 0 && firstColon != remainder.length() - 1) {
            _namespace = remainder.substring(0, firstColon);
            rest = remainder.substring(firstColon + 1);
        } else {
            return null;
        }
        if (!rest.startsWith("textures/")) rest = "textures/" + rest;
        try {
            // Characters the location rejects make it throw, and the catch turns that into null.
            return ResourceLocation.fromNamespaceAndPath(_namespace, rest);
        } catch (Throwable t) {
            return null;
        }
    }

    /** パスが {@code __ja_jp.png} / {@code __en_us.png} で終わるテクスチャを、選択中の言語の版が
     * 存在すればそちらへ差し替える。無ければ元のまま返す。 */
    private static ResourceLocation preferCurrentLang(ResourceLocation tex) {
        // Example: path 'textures/gui/title__ja_jp.png' with 'en_us' selected tries
        // 'textures/gui/title__en_us.png'. It keeps the given location if the other is neither a
        // registered texture nor a resource.
        try {
            String path = tex.getPath();
            if (!path.endsWith(".png")) return tex;
            // The last '__' marks the language suffix. Only ja_jp and en_us are recognised as
            // suffixes, but the swapped path uses whatever code is selected.
            int suffix = path.lastIndexOf("__");
            if (suffix < 0) return tex;
            String variant = path.substring(suffix + 2, path.length() - 4);
            if (!variant.equals("ja_jp") && !variant.equals("en_us")) return tex;
            var mc = Minecraft.getInstance();
            String current = mc.getLanguageManager().getSelected();
            if (current == null || current.isBlank() || current.equals(variant)) return tex;
            ResourceLocation swapped = ResourceLocation.fromNamespaceAndPath(tex.getNamespace(),
                    path.substring(0, suffix) + "__" + current + ".png");
            // 差し替え先がテクスチャかリソースとして存在するときだけ使う
            return mc.getTextureManager().getTexture(swapped, null) != null
                    || mc.getResourceManager().getResource(swapped).isPresent() ? swapped : tex;
        } catch (Throwable t) {
            return tex;
        }
    }

    /**
     * 画像の描画サイズ {@code {w, h}} を求める。明示指定が無ければ実寸の 2 倍（{@code maxWidth} まで）、
     * 実寸も不明なら幅いっぱいの 16:9。片方だけ指定されていれば実寸の比率（不明なら 16:9）で補い、
     * 最後に {@code maxWidth} に収まるよう縮小する。
     */
    private static int[] computeImageDims(Block block, int maxWidth) {
        // Non-positive explicit sizes count as absent. ar is height over width from the native
        // size, or 9:16 when the native size is unknown.
        int explicitW = block.imageWidth > 0 ? block.imageWidth : 0;
        int explicitH = block.imageHeight > 0 ? block.imageHeight : 0;
        int[] native1 = readNativeImageDims(block.imageUrl);
        int nativeW = native1 != null ? native1[0] : 0;
        int nativeH = native1 != null ? native1[1] : 0;
        float ar = (nativeW > 0 && nativeH > 0) ? (float) nativeH / nativeW : 0.5625f;
        int imgW, imgH;
        if (explicitW <= 0 && explicitH <= 0) {
            // Example: native 100x50 and maxWidth 300 give width min(300, 200) = 200 and height
            // 100.
            if (nativeW > 0 && nativeH > 0) {
                imgW = Math.min(maxWidth > 0 ? maxWidth : Integer.MAX_VALUE, nativeW * 2);
                imgH = Math.round(imgW * ar);
            } else {
                // Unknown native size: the full width, or 320 when maxWidth is not positive, at
                // 16:9.
                imgW = maxWidth > 0 ? maxWidth : 320;
                imgH = Math.round(imgW * (9f / 16f));
            }
        } else if (explicitH <= 0) { imgW = explicitW; imgH = Math.round(imgW * ar); }
        else if (explicitW <= 0) { imgH = explicitH; imgW = Math.round(imgH / ar); }
        else { imgW = explicitW; imgH = explicitH; }
        // Example: explicit width 400 with native 100x50 and maxWidth 300 first gives 400x200,
        // then scales by 0.75 to 300x150. Only height 90 with an unknown native size gives width
        // round(90 / 0.5625) = 160.
        if (maxWidth > 0 && imgW > maxWidth) {
            float s = (float) maxWidth / imgW;
            imgW = maxWidth; imgH = Math.max(1, Math.round(imgH * s));
        }
        // Both sides are at least 1, so blit and layout never get a zero size.
        return new int[] {Math.max(1, imgW), Math.max(1, imgH)};
    }

    /** {@code id} が {@link DynamicTexture} として登録されていればその画素寸法を返す。無ければ null。 */
    private static int[] readDynamicTextureDims(ResourceLocation id) {
        try {
            // With null as the second argument, the lookup yields null when nothing is registered
            // under id, which the instanceof check then rejects.
            var tex = Minecraft.getInstance().getTextureManager().getTexture(id, null);
            // Only a DynamicTexture exposes its pixels; for other textures the caller reads the
            // PNG header instead.
            if (!(tex instanceof DynamicTexture dyn)) return null;
            var np = dyn.getPixels();
            if (np == null) return null;
            return new int[] {np.getWidth(), np.getHeight()};
        } catch (Throwable t) {
            return null;
        }
    }

    /** 読み取り失敗を表す番兵（同一性で比較）。 */
    private static final int[] PNG_DIM_NONE = {-1, -1};
    /**
     * Keyed by the full url string and holding real sizes or PNG_DIM_NONE; ConcurrentHashMap
     * rejects null values, so failures need the sentinel. invalidateLayout does not clear this
     * map.
     */
    private static final Map<String, int[]> PNG_DIM_CACHE =
            new ConcurrentHashMap<>();

    /**
     * {@code bws:} 画像の実寸を返す。{@link DynamicTexture} があればその寸法、無ければ PNG ヘッダから読み、
     * PNG の結果（失敗も含む）は URL ごとにキャッシュする。読めなければ null。
     */
    private static int[] readNativeImageDims(String url) {
        if (url == null) return null;
        ResourceLocation tex = resolveBwsUrl(url);
        if (tex == null) return null;
        // A dynamic texture is checked on every call, before the cache and under the
        // language-swapped location, and it wins over any cached PNG size.
        int[] dyn = readDynamicTextureDims(preferCurrentLang(tex));
        if (dyn != null) return dyn;
        Optional<Resource> resOpt;
        int[] cached = PNG_DIM_CACHE.get(url);
        // Successes and failures are both cached, so a missing or unreadable PNG is not opened
        // again on later calls.
        if (cached != null) return cached == PNG_DIM_NONE ? null : cached;
        try {
            var rm = Minecraft.getInstance().getResourceManager();
            resOpt = rm.getResource(tex);
            if (resOpt.isEmpty()) { PNG_DIM_CACHE.put(url, PNG_DIM_NONE); return null; }
            // try-with-resources closes the stream after the first 24 bytes are read.
            try (var is = resOpt.get().open()) {
                // PNG シグネチャ 8 バイト + IHDR の長さ・型 8 バイトの後に width / height (各 uint32 big-endian)
                byte[] hdr = is.readNBytes(24);
                // Fewer than 24 bytes means the header is incomplete; that failure is cached too.
                if (hdr.length < 24) { PNG_DIM_CACHE.put(url, PNG_DIM_NONE); return null; }
                // Bytes 16 to 19 hold the width and 20 to 23 the height, most significant byte
                // first; the 0xFF masks stop sign extension. Example: bytes 00 00 01 00 give 256.
                int w = ((hdr[16] & 0xFF) << 24) | ((hdr[17] & 0xFF) << 16)
                      | ((hdr[18] & 0xFF) << 8)  |  (hdr[19] & 0xFF);
                int h = ((hdr[20] & 0xFF) << 24) | ((hdr[21] & 0xFF) << 16)
                      | ((hdr[22] & 0xFF) << 8)  |  (hdr[23] & 0xFF);
                // A value with its top bit set reads as negative and is rejected, as is any side
                // above 16384.
                if (w <= 0 || h <= 0 || w > 16384 || h > 16384) {
                    PNG_DIM_CACHE.put(url, PNG_DIM_NONE);
                    return null;
                }
                int[] dims = new int[] {w, h};
                PNG_DIM_CACHE.put(url, dims);
                return dims;
            }
        } catch (Throwable t) {
            PNG_DIM_CACHE.put(url, PNG_DIM_NONE);
            return null;
        }
    }

    // -------------------------------------------------------------------------
    // Heading
    // -------------------------------------------------------------------------

    /** 見出しレベルごとの文字倍率。 */
    private static float headingScale(int level) {
        // Levels 5 and 6, and any other value, use scale 1.0.
        return switch (level) {
            case 1 -> 2.0f;
            case 2 -> 1.6f;
            case 3 -> 1.3f;
            case 4 -> 1.15f;
            default -> 1.0f;
        };
    }

    private static int renderHeading(GuiGraphics g, Font font, Block block, int x, int y,
                                     int maxWidth) {
        // Example: level 2 with maxWidth 200 gives scale 1.6, wrap width (int)(200 / 1.6) = 125
        // and line height ceil(9 * 1.6) = 15.
        float scale = headingScale(block.level);
        int color = headingColor(block.level);
        // Levels 1 and 2 get a rule under the text.
        int separator = block.level <= 2 ? 1 : 0;
        // 拡大描画するので、折り返し幅は maxWidth を倍率で割った値
        int wrapWidth = scale > 0f ? Math.max(1, (int) (maxWidth / scale)) : maxWidth;
        MutableComponent row = parseInlineToComponent(block.text != null ? block.text : "");
        // Levels 1 to 3 are bolded by wrapping the text in an empty parent with a bold style,
        // which the inline parts inherit. Bold glyphs are wider, so measureHeading wraps the same
        // way to get the same line breaks.
        if (block.level <= 3) row = Component.empty().append(row).withStyle(Style.EMPTY.withBold(true));
        List<FormattedCharSequence> wrapped = font.split(row, wrapWidth);
        if (wrapped.isEmpty()) return (int) (TEXT_LINE_H * scale) + headingExtraGap(block.level);
        int ySpot = y;
        int lineH = (int) Math.ceil(TEXT_LINE_H * scale);
        // Each wrapped line is drawn at the origin after translating to its spot and then scaling,
        // so the scale enlarges glyphs without moving the line.
        for (FormattedCharSequence seq : wrapped) {
            if (g != null) {
                g.pose().pushPose();
                g.pose().translate(x, ySpot, 0);
                g.pose().scale(scale, scale, 1.0f);
                g.drawString(font, seq, 0, 0, color, false);
                g.pose().popPose();
            }
            ySpot += lineH;
        }
        if (separator > 0) {
            if (g != null) {
                g.fill(x, ySpot + 1, x + maxWidth, ySpot + 2, ThemeColors.lineSoft());
                ySpot += 3;
            }
        }
        // Example: a one-line level 1 heading returns 18 + 3 + 4 = 25, the same as measureHeading.
        return (ySpot + headingExtraGap(block.level)) - y;
    }

    private static int measureHeading(Font font, Block block, int maxWidth) {
        float scale = headingScale(block.level);
        // renderHeading と同じ折り返し幅で計測する
        int wrapWidth = scale > 0f ? Math.max(1, (int) (maxWidth / scale)) : maxWidth;
        MutableComponent row = parseInlineToComponent(block.text != null ? block.text : "");
        if (block.level <= 3) row = Component.empty().append(row).withStyle(Style.EMPTY.withBold(true));
        List<FormattedCharSequence> wrapped = font.split(row, wrapWidth);
        int lineH = (int) Math.ceil(TEXT_LINE_H * scale);
        // At least one line is counted even when the text wraps to nothing.
        int h = Math.max(1, wrapped.size()) * lineH;
        if (block.level <= 2) h += 3;
        h += headingExtraGap(block.level);
        return h;
    }

    /** 見出しの下の追加余白。 */
    private static int headingExtraGap(int level) {
        // Extra space below headings: 4, 3 and 2 px for levels 1 to 3, and 1 px for the rest.
        return switch (level) {
            case 1 -> 4;
            case 2 -> 3;
            case 3 -> 2;
            default -> 1;
        };
    }

    /**
     * Levels 4 and deeper use the body text colour.
     */
    private static int headingColor(int level) {
        return switch (level) {
            case 1 -> ThemeColors.accent();
            case 2 -> ThemeColors.headingH2();
            case 3 -> ThemeColors.headingH3();
            default -> ThemeColors.textPrimary();
        };
    }

    /** テーブル列やテキスト行の揃え。 */
    public enum ColumnAlign { LEFT, CENTER, RIGHT }

    /**
     * 折り返しと揃えを付けてテキストを描画し、描画した高さを返す。
     * {@code g} が {@code null} なら描画せず高さだけを求める。
     */
    private static int drawWrappedAligned(GuiGraphics g, Font font, String body, int x, int y,
                                         int maxW, int color, ColumnAlign align) {
        // A non-positive width draws nothing and reports 0; a null or empty body still reserves
        // one line.
        if (maxW <= 0) return 0;
        if (body == null || body.isEmpty()) return TEXT_LINE_H;
        int ry = y;
        // Each newline-separated source line is parsed and wrapped on its own, so inline markup
        // cannot span lines.
        for (String line : body.split("\n")) {
            // 行ごとにインライン装飾を解析
            List<FormattedCharSequence> wrapped = font.split(parseInlineToComponent(line), maxW);
            // A line that wraps to nothing still takes one line height.
            if (wrapped.isEmpty()) { ry += TEXT_LINE_H; continue; }
            for (FormattedCharSequence seq : wrapped) {
                int lx = x, lw = font.width(seq);
                // Example: maxW 100 and a 40 px line draw at x + 30 for CENTER and x + 60 for
                // RIGHT; a line wider than maxW is clamped to x.
                if (align == ColumnAlign.CENTER) lx = x + Math.max(0, (maxW - lw) / 2);
                else if (align == ColumnAlign.RIGHT) lx = x + Math.max(0, maxW - lw);
                // With g null only the height advances, which is how measureWrapped measures.
                if (g != null) g.drawString(font, seq, lx, ry, color, false);
                ry += TEXT_LINE_H;
            }
        }
        return ry - y;
    }

    /**
     * Measured heights include inline styling, because wrapping runs on the same parsed components
     * the drawing uses.
     */
    private static int measureWrapped(Font font, String text, int maxWidth) {
        return drawWrappedAligned(null, font, text, 0, 0, maxWidth, 0, ColumnAlign.LEFT);
    }

    // -------------------------------------------------------------------------
    // 行頭マーカーの判定
    // -------------------------------------------------------------------------

    private static boolean isHorizontalRule(String line) {
        return line.equals("---") || line.equals("***") || line.equals("___");
    }

    private static boolean isUlItem(String line) {
        // A marker needs a space after it: '-x' and '*bold*' are not list items.
        return line.startsWith("- ") || line.startsWith("* ") || line.startsWith("+ ");
    }

    /**
     * Drops exactly the marker and its space; the caller passes the trimmed line.
     */
    private static String stripUlMarker(String line) {
        return line.substring(2);
    }

    private static boolean isOlItem(String line) {
        int i = 0;
        while (i < line.length() && Character.isDigit(line.charAt(i))) i++;
        // '12. x' qualifies; '12.' and '1.x' do not. The i < length - 1 test keeps charAt(i + 1)
        // in bounds.
        return i > 0 && i < line.length() - 1 && line.charAt(i) == '.' && line.charAt(i + 1) == ' ';
    }

    private static String stripOlMarker(String line) {
        int i = 0;
        while (i < line.length() && Character.isDigit(line.charAt(i))) i++;
        // Skips the digits, the dot and the space; if nothing follows, the item text is empty.
        int skip = i + 2;
        return skip >= line.length() ? "" : line.substring(skip);
    }

    /** 行頭のスペース数（タブ無視）を 2 で割る。{@code parse} は {@code block.lineDepths} に格納する。 */
    private static int listDepth(String line) {
        int i = 0;
        while (i < line.length() && line.charAt(i) == ' ') i++;
        // Two spaces per level, rounded down: three spaces give depth 1. A tab stops the count.
        return i / 2;
    }

    private static boolean isTableSeparator(String line) {
        // Accepts lines like '| :--- | ---: |' or ':-:|--'. At least two dash groups separated by
        // '|' are required, so a single-column separator does not match.
        return line.trim().matches("^\\|?\\s*:?-+:?\\s*(\\|\\s*:?-+:?\\s*)+\\|?$");
    }

    private static List<String> splitTableRow(String line) {
        // One leading and one trailing pipe are removed before splitting.
        String work = line.trim();
        if (work.startsWith("|")) work = work.substring(1);
        if (work.endsWith("|")) work = work.substring(0, work.length() - 1);
        List<String> cells = new ArrayList<>();
        // The -1 limit keeps empty cells: '| a || b |' gives 'a', '' and 'b'.
        for (String c : work.split("\\|", -1)) {
            cells.add(c.trim());
        }
        return cells;
    }

    /**
     * セパレータ行 {@code | :--- | ---: | :---: |} から列揃えを解析。
     * 両端 {@code :} → Center / 終端のみ {@code :} → Right / それ以外 → Left。
     */
    private static List<ColumnAlign> parseTableAlignments(String line) {
        List<ColumnAlign> out = new ArrayList<>();
        for (String raw : splitTableRow(line)) {
            String cellSep = raw.trim();
            boolean startColon = cellSep.startsWith(":");
            boolean endColon = cellSep.endsWith(":");
            // Example: ':---:' is CENTER, '---:' is RIGHT, and ':---' or '---' is LEFT.
            if (startColon && endColon) out.add(ColumnAlign.CENTER);
            else if (endColon) out.add(ColumnAlign.RIGHT);
            else out.add(ColumnAlign.LEFT);
        }
        return out;
    }

    /**
     * インライン markdown 装飾を {@link Component} に変換する。
     * <ul>
     *   <li>{@code ***bold italic***}、{@code **bold**}、{@code __bold__}、{@code *italic*}</li>
     *   <li>{@code `code`}（code 色付き）</li>
     *   <li>{@code ~~strike~~}（取り消し線）</li>
     *   <li>{@code <u>..</u>}（下線）、{@code <mark>..</mark>}（強調色）</li>
     *   <li>{@code [^id]}（脚注マーカー、italic + accent 色で {@code [id]} を出力）</li>
     *   <li>{@code [text](url)} / {@code [text][id]} / {@code [[page]]} / URL（リンク色 + 下線）</li>
     *   <li>{@code <br>}（改行）</li>
     *   <li>{@code <span style="color:#...;font-weight:bold;...">}（inline CSS スタイル）</li>
     * </ul>
     * バックスラッシュエスケープされた記号はリテラルとして出力する。
     */
    private static MutableComponent parseInlineToComponent(String text) {
        MutableComponent result = Component.empty();
        // Returns an empty component for null or empty text.
        if (text == null || text.isEmpty()) return result;

        // Pre-pass：エスケープされた記号をプレースホルダに置き換え、装飾の正規表現に拾われないようにする。
        // 追加時に appendWithEscape が元の記号へ戻す。
        var escapeMap = new java.util.LinkedHashMap<String, String>();
        // Escape pass example: '\*not italic\*' becomes NUL ESC0 NUL, then 'not italic', then NUL
        // ESC1 NUL, and each placeholder maps back to '*'. The placeholders hold no marker
        // characters, so the style pattern skips the escaped symbols.
        var m = java.util.regex.Pattern.compile("\\\\([\\\\`*_{}\\[\\]()#+\\-.!~<>|])").matcher(text);
        StringBuilder staged = new StringBuilder();
        int last = 0, placeholderIndex = 0;
        while (m.find()) {
            staged.append(text, last, m.start());
            String placeholder = "\0ESC" + placeholderIndex + "\0";
            escapeMap.put(placeholder, m.group(1));
            staged.append(placeholder);
            last = m.end();
            placeholderIndex++;
        }
        staged.append(text, last, text.length());
        text = staged.toString();

        // Alternatives are tried in order at each position, so '***' is tried before '**' and '*'.
        // Example: '**a** and *b*' gives a bold 'a', a plain ' and ' and an italic 'b'. Each
        // character class excludes its own delimiter, so styles cannot nest.
        Matcher fm = Pattern.compile(
                "(\\*\\*\\*[^*]+\\*\\*\\*)|(\\*\\*[^*]+\\*\\*)|(\\*[^*]+\\*)|(__[^_]+__)" +
                "|(`[^`]+`)|(~~[^~]+~~)|(<u>[^<]+</u>)|(<mark>[^<]+</mark>)" +
                "|(\\[\\^[A-Za-z0-9_\\-]+\\])|(\\[[^\\]]+\\]\\([^)]+\\))" +
                "|(\\[[^\\]]+\\]\\[[A-Za-z0-9_\\-]+\\])|(\\[\\[[^\\]]+\\]\\])" +
                "|(<br\\s*/?>)|(<span\\s+style=\"[^\"]*\">[^<]*</span>)" +
                "|(https?://[A-Za-z0-9_\\-./?=&%#:+~]+)").matcher(text);
        int pos = 0;
        while (fm.find()) {
            // Plain text between matches keeps the empty style.
            if (fm.start() > pos) {
                appendWithEscape(result, text.substring(pos, fm.start()), escapeMap, Style.EMPTY);
            }
            String fg = fm.group();
            // The branches follow the alternation order; '***x***' must be tested first because it
            // also starts and ends with '**'.
            if (fg.startsWith("***") && fg.endsWith("***")) {
                appendWithEscape(result, fg.substring(3, fg.length() - 3), escapeMap,
                        Style.EMPTY.withBold(true).withItalic(true));
            } else if (fg.startsWith("**") && fg.endsWith("**")) {
                appendWithEscape(result, fg.substring(2, fg.length() - 2), escapeMap, Style.EMPTY.withBold(true));
            } else if (fg.startsWith("__") && fg.endsWith("__")) {
                appendWithEscape(result, fg.substring(2, fg.length() - 2), escapeMap, Style.EMPTY.withBold(true));
            } else if (fg.startsWith("*") && fg.endsWith("*")) {
                appendWithEscape(result, fg.substring(1, fg.length() - 1), escapeMap, Style.EMPTY.withItalic(true));
            } else if (fg.startsWith("`") && fg.endsWith("`")) {
                appendWithEscape(result, fg.substring(1, fg.length() - 1), escapeMap,
                        Style.EMPTY.withColor(ThemeColors.codeText()));
            } else if (fg.startsWith("~~") && fg.endsWith("~~")) {
                appendWithEscape(result, fg.substring(2, fg.length() - 2), escapeMap, Style.EMPTY.withStrikethrough(true));
            } else if (fg.startsWith("<u>") && fg.endsWith("</u>")) {
                appendWithEscape(result, fg.substring(3, fg.length() - 4), escapeMap, Style.EMPTY.withUnderlined(true));
            } else if (fg.startsWith("<mark>") && fg.endsWith("</mark>")) {
                appendWithEscape(result, fg.substring(6, fg.length() - 7), escapeMap,
                        Style.EMPTY.withColor(ThemeColors.highlightYellow()));
            } else if (fg.startsWith("[^") && fg.endsWith("]")) {
                // 脚注マーカー
                result.append(Component.literal("[" + fg.substring(2, fg.length() - 1) + "]")
                        .withStyle(Style.EMPTY.withColor(ThemeColors.accentSoft()).withItalic(true)));
            } else if (fg.startsWith("[[") && fg.endsWith("]]")) {
                // Wiki リンク [[page]]
                appendWithEscape(result, fg.substring(2, fg.length() - 2), escapeMap,
                        Style.EMPTY.withColor(ThemeColors.accent()).withUnderlined(true));
            } else if (fg.matches("\\[[^\\]]+\\]\\[[A-Za-z0-9_\\-]+\\]")) {
                // 参照リンク `[label][id]` → label をリンク表示
                appendWithEscape(result, fg.substring(1, fg.indexOf(']')), escapeMap,
                        Style.EMPTY.withColor(ThemeColors.accent()).withUnderlined(true));
            } else if (fg.startsWith("[")) {
                // Inline links show only their label. The url is not stored on the component;
                // clicks are resolved separately through extractLinks.
                appendWithEscape(result, fg.substring(1, fg.indexOf(']')), escapeMap,
                        Style.EMPTY.withColor(ThemeColors.accent()).withUnderlined(true));
            } else if (fg.startsWith("<br")) {
                // <br> appends a newline component within the same source line.
                result.append(Component.literal("\n"));
            } else if (fg.startsWith("<span")) {
                // The inner text runs from the first '>' to the last '</span>', and the style
                // value from after 'style="' to the next quote.
                String inner = fg.substring(fg.indexOf('>') + 1, fg.lastIndexOf("</span>"));
                int styleStart = fg.indexOf("style=\"") + 7;
                appendWithEscape(result, inner, escapeMap, parseHtmlStyle(fg.substring(styleStart, fg.indexOf("\"", styleStart))));
            } else if (fg.startsWith("http")) {
                // Auto-linked urls are appended unchanged; their character class cannot include
                // the NUL that starts a placeholder.
                result.append(Component.literal(fg).withStyle(Style.EMPTY.withColor(ThemeColors.accent()).withUnderlined(true)));
            }
            pos = fm.end();
        }
        if (pos < text.length()) {
            appendWithEscape(result, text.substring(pos), escapeMap, Style.EMPTY);
        }
        return result;
    }

    /** {@code style} 属性の {@code color} / {@code font-weight} / {@code font-style} / {@code text-decoration}
     * を {@link Style} に変換する。それ以外のプロパティは無視。 */
    private static Style parseHtmlStyle(String css) {
        // Example: 'color:#f80; font-weight:700' gives colour 0xFF8800 and bold. Keys and values
        // are lowercased, and declarations without ':' are skipped.
        Style out = Style.EMPTY;
        if (css == null) return out;
        for (String decl : css.split(";")) {
            int idx = decl.indexOf(':');
            if (idx < 0) continue;
            String key = decl.substring(0,  idx).trim().toLowerCase(Locale.ROOT);
            String val = decl.substring(idx + 1).trim().toLowerCase(Locale.ROOT);
            switch (key) {
                case "color" -> {
                    int color = parseHtmlColor(val);
                    if (color >= 0) out = out.withColor(color);
                }
                case "font-weight" -> {
                    // Numeric weights of 600 or more count as bold, so '700' bolds and '400' does
                    // not.
                    if ("bold".equals(val) || (val.matches("\\d+") && Integer.parseInt(val) >= 600)) {
                        out = out.withBold(true);
                    }
                }
                case "font-style" -> {
                    if ("italic".equals(val) || "oblique".equals(val)) out = out.withItalic(true);
                }
                case "text-decoration" -> {
                    if (val.contains("underline")) out = out.withUnderlined(true);
                    if (val.contains("line-through")) out = out.withStrikethrough(true);
                }
                default -> {}
            }
        }
        return out;
    }

    private static int parseHtmlColor(String v) {
        try {
            v = v.trim();
            if (v.startsWith("#")) {
                String hex = v.substring(1);
                // Three-digit hex is doubled digit by digit: 'f80' becomes 'ff8800'.
                if (hex.length() == 3) hex = "" + hex.charAt(0) + hex.charAt(0)
                        + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
                // Returns RGB with no alpha. Hex that does not parse, or that is too large for an
                // int, throws and ends at -1.
                return Integer.parseInt(hex, 16);
            }
            // Only these names are known; -1 means no colour, and the caller's >= 0 test filters
            // it out.
            return switch (v) {
                case "red" -> 0xFF0000; case "green" -> 0x00FF00; case "blue" -> 0x0000FF;
                case "white" -> 0xFFFFFF; case "black" -> 0x000000;
                case "yellow" -> 0xFFFF00; case "cyan" -> 0x00FFFF;
                case "magenta", "pink" -> 0xFF00FF; case "gray", "grey" -> 0x808080;
                case "orange" -> 0xFFA500;
                default -> -1;
            };
        } catch (NumberFormatException ignored) {}
        return -1;
    }

    private static void appendWithEscape(MutableComponent base, String segment, java.util.Map<String, String> placeholderMap, Style style) {
        // Empty segments append nothing.
        if (segment == null || segment.isEmpty()) return;
        String restored = segment;
        // Every placeholder is replaced by the symbol it stands for before the text is shown.
        for (var en : placeholderMap.entrySet()) {
            restored = restored.replace(en.getKey(), en.getValue());
        }
        // Style.EMPTY is compared by identity; the unstyled calls pass that very constant.
        if (style == Style.EMPTY) base.append(Component.literal(restored));
        else base.append(Component.literal(restored).withStyle(style));
    }

    /** 主なインライン装飾記法（太字・斜体・取り消し線・コード・リンク・Wiki リンク）を取り除いたテキストを返す。 */
    public static String stripInline(String text) {
        if (text == null) return "";
        // The ** rule must run before the * rule: run first, the * rule would match the inner
        // '*a*' of '**a**' and leave '*a*'.
        return text.replaceAll("\\*\\*([^*]+)\\*\\*", "$1")
                .replaceAll("\\*([^*]+)\\*", "$1")
                .replaceAll("~~([^~]+)~~", "$1")
                .replaceAll("`([^`]+)`", "$1")
                .replaceAll("\\[([^\\]]+)\\]\\([^)]+\\)", "$1")
                .replaceAll("\\[\\[([^\\]]+)\\]\\]", "$1");
    }

    /** 埋め込みカードのクリック結果：ハンドラと、カード左上からの相対座標、カードの寸法。 */
    public record EmbedClickHit(WikiEmbedRegistry.EmbedBuilder.ClickHandler handler,  int relX, int relY,
                                 int width, int height) {}

    public static List<LinkRef> extractLinks(String text) {
        List<LinkRef> result = new ArrayList<>();
        if (text == null || text.isEmpty()) return result;
        Matcher m = Pattern.compile(
                "\\[([^\\]]+)\\]\\(([^)]+)\\)" +
                "|\\[([^\\]]+)\\]\\[([A-Za-z0-9_\\-]+)\\]" +
                "|\\[\\[([^\\]]+)\\]\\]" +
                "|(https?://[A-Za-z0-9_\\-./?=&%#:+~@]+)").matcher(text);
        while (m.find()) {
            if (m.group(1) != null) result.add(new LinkRef(m.group(1), m.group(2), false));
            else if (m.group(3) != null) {
                // 参照リンク：定義が無ければ参照キーをそのまま target にする
                String label = m.group(3);
                // Outside a reference scope, or for an unknown id, the id itself becomes the
                // target.
                String url = resolveReference(m.group(4));
                result.add(new LinkRef(label, url != null ? url : m.group(4), false));
            }
            else if (m.group(5) != null) { String page = m.group(5); result.add(new LinkRef(page, page, true)); }
            else if (m.group(6) != null) { String url = m.group(6); result.add(new LinkRef(url, url, false)); }
        }
        return result;
    }

    // -------------------------------------------------------------------------
    // helpers
    // -------------------------------------------------------------------------

    /** 見出しのアンカー ID。{@code {#id}} 指定があればそれを、無ければ {@link #slugifyHeading} の結果を返す。
     * 見出し以外は {@code null}。 */
    public static String anchorForHeading(Block block) {
        // Example: '## Install Guide' gives 'install-guide'; an explicit {#setup} gives 'setup'.
        if (block == null || block.type != BlockType.HEADING) return null;
        if (block.anchorId != null && !block.anchorId.isBlank()) return block.anchorId.trim();
        return slugifyHeading(block.text);
    }

    /** 見出しテキストの slug 化：インライン記法を除去して小文字化、英数字は残し、空白・{@code /}・{@code ・}・{@code ／}
     * はダッシュへ、{@code -}/{@code _} はそのまま（区切りの連続は 1 つに）、その他の記号は除去、末尾のダッシュを削る。 */
    public static String slugifyHeading(String text) {
        // Example: '**Quick** Start / Tips!' becomes 'quick start / tips!' and then
        // 'quick-start-tips': space, slash and space collapse into one dash, and '!' is dropped.
        // Non-ASCII letters are kept, since isLetterOrDigit accepts them.
        String s = stripInline(text).trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        boolean prevDash = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // No separator is written before the first kept character or right after another
            // separator.
            if (Character.isLetterOrDigit(c)) { sb.append(c); prevDash = false; }
            else if (c == '-' || c == '_') { if (!prevDash && sb.length() > 0) { sb.append(c); prevDash = true; } }
            else if (Character.isWhitespace(c) || c == '/' || c == '・' || c == '／') {
                if (!prevDash && sb.length() > 0) { sb.append('-'); prevDash = true; }
            }
        }
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '-') sb.setLength(sb.length() - 1);
        // Trailing dashes were trimmed above; a heading made only of symbols gives ''.
        return sb.toString();
    }

    /**
     * The first link in text order, or null when the text has none.
     */
    private static LinkRef firstLink(String text) {
        List<LinkRef> links = extractLinks(text);
        return links.isEmpty() ? null : links.get(0);
    }

    /**
     * Half-open: the left and top edges count as inside, the right and bottom edges do not.
     */
    private static boolean inRect(int mouseX, int mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /** テキスト中のリンク：表示ラベル、リンク先、Wiki リンク（{@code [[page]]}）かどうか。 */
    public static final record LinkRef(String label, String target, boolean isWikiLink) {}
}
