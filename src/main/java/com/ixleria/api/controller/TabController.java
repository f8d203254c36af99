/*
 * Tracks which one of a fixed set of tabs is current. The constructor freezes the tab list and
 * picks a starting tab, so current is always one of the listed tabs. switchTo changes the tab and
 * notifies the single registered listener, while setCurrent changes it silently.
 */
package com.ixleria.api.controller;

import java.util.List;
import java.util.function.Consumer;

/**
 * 排他的タブ切替の状態を持つだけのコントローラ。
 */
public final class TabController<T> {

    private final List<T> tabs;
    private T current;
    private Consumer<T> onSwitch;

    public TabController(List<T> tabs, T initial) {
        if (tabs == null || tabs.isEmpty()) {
            throw new IllegalArgumentException("TabController needs at least one tab");
        }
        // List.copyOf makes an unmodifiable copy, so later edits to the caller's list have no
        // effect, and tabs() can hand out this same list.
        this.tabs = List.copyOf(tabs);
        // A null or unlisted initial tab falls back to the first tab, which keeps current non-null
        // for is() and index().
        this.current = (initial != null && this.tabs.contains(initial))
                ? initial : this.tabs.get(0);
    }

    public TabController<T> onSwitch(Consumer<T> listener) {
        // Only one listener is kept, so a second call replaces the first.
        this.onSwitch = listener;
        return this;
    }

    public T current() {
        return current;
    }

    public boolean is(T tab) {
        return current.equals(tab);
    }

    /** 現在タブのインデックス。 */
    public int index() {
        // indexOf matches by equals, so if equal tabs repeat it reports the first occurrence.
        return tabs.indexOf(current);
    }

    public int count() {
        return tabs.size();
    }

    public List<T> tabs() {
        return tabs;
    }

    /** n 番目のタブ。範囲外なら null。 */
    public T tabAt(int i) {
        return i >= 0 && i < tabs.size() ? tabs.get(i) : null;
    }

    /** 未知のタブは無視する。同値なら発火なし。 */
    public void switchTo(T tab) {
        // Null, unlisted or equal-to-current tabs return early, so the listener fires only on a
        // real change.
        if (tab == null || !tabs.contains(tab) || tab.equals(current)) {
            return;
        }
        this.current = tab;
        if (onSwitch != null) onSwitch.accept(tab);
    }

    /**
     * 発火なしで外部から現在タブを与える。
     */
    public void setCurrent(T tab) {
        if (tab != null && tabs.contains(tab)) {
            this.current = tab;
        }
    }
}
