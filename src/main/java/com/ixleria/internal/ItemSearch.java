package com.ixleria.internal;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * アイテム検索 + 検索結果ページング(9×7 グリッド+前/次ページ)。
 * "@" で始まる語は名前空間、それ以外はアイテム id に対する部分一致で絞り込む。
 */
public final class ItemSearch {

    static final int COLS = 9;
    static final int ROWS = 7;
    static final int CELL = 20;
    static final int PER_PAGE = COLS * ROWS;

    private String cachedQuery = "\u0000";
    private List<Item> items = List.of();
    private int page = 0;

    public void setQuery(String raw) {
        String q = raw == null ? "" : raw;
        if (!Objects.equals(q, cachedQuery)) {
            cachedQuery = q;
            items = searchItems(q);
            page = 0;
        }
    }

    private static List<Item> searchItems(String query) {
        String q = query.toLowerCase(Locale.ROOT).trim();

        List<String> namespaceTerms = new ArrayList<>();
        List<String> pathTerms = new ArrayList<>();
        if (!q.isEmpty()) {
            for (String term : q.split("\\s+")) {
                if (term.isEmpty()) continue;
                if (term.startsWith("@")) {
                    String nsTerm = term.substring(1);
                    if (!nsTerm.isEmpty()) namespaceTerms.add(nsTerm);
                } else {
                    pathTerms.add(term);
                }
            }
        }

        List<Item> matches = new ArrayList<>();

        for (Item item : BuiltInRegistries.ITEM) {
            if (item == Items.AIR) continue;

            ResourceLocation key = BuiltInRegistries.ITEM.getKey(item);
            String namespace = key.getNamespace();
            String path = key.getPath();
            String full = key.toString();

            boolean matched = true;
            for (String ns : namespaceTerms) {
                if (!namespace.contains(ns)) { matched = false; break; }
            }
            if (matched) {
                for (String term : pathTerms) {
                    if (!path.contains(term) && !full.contains(term)) {
                        matched = false;
                        break;
                    }
                }
            }
            if (matched) matches.add(item);
        }
        return matches;
    }

    public int getPageCount() {
        return Math.max(1, (items.size() + PER_PAGE - 1) / PER_PAGE);
    }

    public int getPage() { return page; }

    public void nextPage() {
        if (page < getPageCount() - 1) page++;
    }

    public void previousPage() {
        if (page > 0) page--;
    }

    public void renderPage(GuiGraphics g, int ox, int oy) {
        int start = page * PER_PAGE;
        for (int i = 0; i < PER_PAGE && start + i < items.size(); i++) {
            int col = i % COLS;
            int row = i / COLS;
            g.renderItem(new ItemStack(items.get(start + i)), ox + col * CELL + 2, oy + row * CELL + 2);
        }
    }

    /** グリッド左上からの相対座標にあるアイテムを返す。範囲外や空きセルなら null。 */
    public Item itemAt(int mx, int my) {
        if (mx < 0 || my < 0) return null;
        int col = mx / CELL;
        int row = my / CELL;
        if (col >= COLS || row >= ROWS) return null;
        int idx = page * PER_PAGE + row * COLS + col;
        return idx < items.size() ? items.get(idx) : null;
    }

    /** アイテムの登録 id(例 "minecraft:stone")を返す。 */
    public static String itemId(Item item) {
        return BuiltInRegistries.ITEM.getKey(item).toString();
    }
}
