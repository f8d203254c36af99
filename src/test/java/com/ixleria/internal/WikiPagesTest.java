package com.ixleria.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The pages read on reload from assets/&lt;modid&gt;/wiki: Manta's own and the small test set
 * (wikitest: index, tools/index, tools/hammer), their tree, search and the link checker.
 */
@TestMethodOrder(MethodOrderer.MethodName.class) // the registered mods stay for the JVM: loading runs first
class WikiPagesTest {

    private static List<String> ids(List<WikiPage> pages) {
        return pages.stream().map(WikiPage::id).toList();
    }

    @Test
    void registeredModsPagesLoadOnReload() {
        // Registering alone loads nothing; pages are read when resources reload.
        WikiRegistry.registerMod("manta");
        WikiRegistry.onResourcesReloaded(Minecraft.getInstance().getResourceManager());
        // wikitest is not registered yet: its pages stay out
        assertEquals(List.of("guide/layouts", "index", "memo"), ids(PageRegistry.getPagesByMod("manta")));
        assertNull(PageRegistry.getPage("wikitest", "index"));

        WikiRegistry.registerMod("wikitest");
        // nowiki ships no pages, so it is not among the mods with pages.
        WikiRegistry.registerMod("nowiki");
        WikiRegistry.onResourcesReloaded(Minecraft.getInstance().getResourceManager());
        assertEquals(List.of("manta", "wikitest"), WikiRegistry.getPageIds());
        assertEquals(List.of("index", "tools/hammer", "tools/index"), ids(PageRegistry.getPagesByMod("wikitest")));
        // the title is the first "# " heading, else the id
        assertEquals("Toolbox", PageRegistry.getPage("wikitest", "tools/index").title());
        assertEquals("tools/hammer", PageRegistry.getPage("wikitest", "tools/hammer").title());
        // "index" exists in both mods; findById returns Manta's.
        assertEquals("Manta", PageRegistry.findById("index").title());

        // a folder's page is its index; the top-level index stays a page of its own
        PageRegistry.PageTree root = PageRegistry.buildTreeForMod("wikitest");
        assertEquals(List.of("index", "tools"), List.copyOf(root.children().keySet()));
        assertEquals("index", root.children().get("index").page().id());
        PageRegistry.PageTree tools = root.children().get("tools");
        assertEquals("tools/index", tools.page().id());
        assertEquals(List.of("hammer"), List.copyOf(tools.children().keySet()));
        assertEquals("tools/hammer", tools.children().get("hammer").page().id());

        // title hits first, then text hits; case and surrounding blanks ignored
        assertEquals(List.of("tools/hammer", "tools/index", "index"), ids(PageRegistry.search("  TOOL ")));
        assertEquals(List.of("tools/hammer"), ids(PageRegistry.search("Iron")));
        // A blank query finds nothing rather than every page.
        assertTrue(PageRegistry.search(" ").isEmpty());
    }

    @Test
    void theLinkCheckerReportsLinksToNoPage() {
        WikiRegistry.registerMod("manta");
        WikiRegistry.registerMod("wikitest");
        WikiRegistry.onResourcesReloaded(Minecraft.getInstance().getResourceManager());
        // The known ids are bare page ids, pooled over both mods.
        Set<String> known = new HashSet<>();
        for (String mod : List.of("manta", "wikitest")) known.addAll(ids(PageRegistry.getPagesByMod(mod)));

        // Manta's own pages link only to pages it ships
        assertEquals(List.of(), LinkChecker.findBrokenLinks(PageRegistry.getPagesByMod("manta"), known));

        List<WikiPage> pages = new ArrayList<>(List.of(PageRegistry.getPage("wikitest", "index")));
        // Web, mail and in-page links are not checked. A .md suffix and an anchor are dropped
        // before lookup, and a folder resolves to its index, so only missing#top is broken.
        pages.add(new WikiPage("probe", "wikitest", "probe", String.join("\n",
                "[web](https://example.com) [mail](mailto:a@b.c) [top](#top)",
                "[file](tools/hammer.md#use) [gone](missing#top) [folder](tools)")));
        // wikitest's index links to the folder "tools", which is tools/index
        assertEquals(List.of(new LinkChecker.BrokenLink("probe", "gone", "missing#top")),
                LinkChecker.findBrokenLinks(pages, known));
    }
}
