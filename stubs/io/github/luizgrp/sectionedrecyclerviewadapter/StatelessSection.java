/*
 * Stand-in for the SectionedRecyclerViewAdapter library's StatelessSection (not served): a
 * section built from a header layout and an item layout.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {
    public StatelessSection(int headerResourceId, int itemResourceId) {
        super(headerResourceId, itemResourceId);
    }
}
