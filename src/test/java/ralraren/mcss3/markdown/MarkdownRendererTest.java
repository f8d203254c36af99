/*
 * Parses one fixed page that holds each supported markdown construct and checks the typed blocks
 * it yields, with their heading anchors, list depths, checkbox states, table cells and alignments,
 * details, code, image and embed fields. Its closing paragraph is then used to test link
 * extraction. A separate input checks that a reference-style link resolves to its defined URL,
 * found by probing layout positions rather than from the text.
 */
package ralraren.mcss3.markdown;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;
import ralraren.mcss3.markdown.MarkdownRenderer.Block;
import ralraren.mcss3.markdown.MarkdownRenderer.BlockType;
import ralraren.mcss3.markdown.MarkdownRenderer.ColumnAlign;
import ralraren.mcss3.markdown.MarkdownRenderer.LinkRef;

/** Wiki markdown to blocks, the links found in them and the heading anchors. */
class MarkdownRendererTest {

    /**
     * Blank lines end the first list and the table, so each becomes its own block.
     */
    private static final String PAGE = String.join("\n",
            "# Getting started {#start}",
            "## Tips / **Tricks**",
            "- one",
            "  - nested",
            "",
            "* [ ] todo",
            "* [x] done",
            "",
            "| Name | Qty | Note |",
            "|:-----|----:|:----:|",
            "| a | 1 | x |",
            "",
            "<details>",
            "<summary>More</summary>",
            "Hidden **text**",
            "</details>",
            "```java",
            "int x = 1;",
            "```",
            "![Logo](manta:textures/logo.png){width=32 height=16}",
            "```embed:swatch height=20",
            "```",
            "See [Layouts](guide/layouts), [[index]] and https://example.com/a here.");

    @Test
    void aPageParsesIntoItsBlocks() {
        List<Block> blocks = MarkdownRenderer.parse(PAGE);
        // Ten blocks are expected: the dash list and the starred checkbox list stay two LIST
        // blocks, and the empty embed fence still counts as CODE.
        assertEquals(List.of(BlockType.HEADING, BlockType.HEADING, BlockType.LIST, BlockType.LIST, BlockType.TABLE,
                BlockType.DETAILS, BlockType.CODE, BlockType.IMAGE, BlockType.CODE, BlockType.PARAGRAPH),
                blocks.stream().map(b -> b.type).toList());

        Block h1 = blocks.get(0), h2 = blocks.get(1);
        assertEquals(1, h1.level);
        assertEquals("Getting started", h1.text);
        assertEquals("start", MarkdownRenderer.anchorForHeading(h1));
        // without {#id}: inline marks dropped, spaces and slashes fold into one dash
        assertEquals(2, h2.level);
        assertEquals("tips-tricks", MarkdownRenderer.anchorForHeading(h2));
        // A block that is not a heading has no anchor and gives null.
        assertNull(MarkdownRenderer.anchorForHeading(blocks.get(2)));

        assertEquals(List.of("one", "nested"), blocks.get(2).lines);
        // lineDepths runs parallel to lines: the two-space indent of "nested" gives depth 1.
        assertEquals(List.of(0, 1), blocks.get(2).lineDepths);
        // the checkbox rows of the second list, in order, with their state
        List<Boolean> boxes = new ArrayList<>();
        // The blocks are laid out 200 wide from the origin, and each checkbox row is reported to
        // the callback; only the second list has boxes, so exactly two hits arrive.
        MarkdownRenderer.collectCheckboxHits(Minecraft.getInstance().font, blocks, 0, 0, 200, 0, 1000,
                hit -> boxes.add(hit.checked()));
        assertEquals(List.of(false, true), boxes);

        Block table = blocks.get(4);
        // The header row comes first and body rows follow; the delimiter row is not kept as cells.
        assertEquals(List.of(List.of("Name", "Qty", "Note"), List.of("a", "1", "x")), table.tableCells);
        // Colons in the delimiter row choose the alignment: ":---" left, "---:" right, ":---:"
        // centre.
        assertEquals(List.of(ColumnAlign.LEFT, ColumnAlign.RIGHT, ColumnAlign.CENTER), table.tableAlignments);

        Block details = blocks.get(5);
        assertEquals("More", details.text);
        // The body keeps its raw markdown, so the bold marks are still in the text.
        assertEquals(List.of("Hidden **text**"), details.lines);

        assertEquals("java", blocks.get(6).text);
        assertEquals(List.of("int x = 1;"), blocks.get(6).lines);

        Block image = blocks.get(7);
        assertEquals("Logo", image.imageAlt);
        assertEquals("manta:textures/logo.png", image.imageUrl);
        assertEquals(32, image.imageWidth);
        assertEquals(16, image.imageHeight);

        // an embed is a fence whose info string names it
        assertEquals("embed:swatch height=20", blocks.get(8).text);
        assertTrue(blocks.get(8).lines.isEmpty());
    }

    @Test
    void linksAreWikiLinksOrTargets() {
        String text = MarkdownRenderer.parse(PAGE).get(9).text;
        // A bracket link keeps its label and target, [[index]] is a wiki link whose label is its
        // target, and a bare URL is its own label.
        assertEquals(List.of(new LinkRef("Layouts", "guide/layouts", false), new LinkRef("index", "index", true),
                        new LinkRef("https://example.com/a", "https://example.com/a", false)),
                MarkdownRenderer.extractLinks(text));
        assertTrue(MarkdownRenderer.extractLinks("no links, [just] brackets").isEmpty());
    }

    @Test
    void aReferenceLinkGoesToItsDefinedUrl() {
        List<Block> blocks = MarkdownRenderer.parse("First.\n\n[home]: https://example.com/home\nSee [the site][home].");
        // The definition line makes no block of its own, and the paragraph still holds the raw
        // reference syntax.
        assertEquals(List.of("First.", "See [the site][home]."), blocks.stream().map(b -> b.text).toList());
        LinkRef link = null;
        // The paragraph's rendered row is not known in advance, so each y from 0 to 39 at x = 1 is
        // tried until a link is hit.
        for (int y = 0; y < 40 && link == null; y++) {
            link = MarkdownRenderer.findLinkAt(Minecraft.getInstance().font, blocks, 0, 0, 200, 0, 1, y);
        }
        assertEquals(new LinkRef("the site", "https://example.com/home", false), link);
    }
}
