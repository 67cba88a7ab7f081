/*
 * Stand-in for the SectionedRecyclerViewAdapter library (not served): a RecyclerView adapter that
 * shows sections one after another, each a header row followed by its item rows.
 */
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Map<String, StatelessSection> sections = new LinkedHashMap<>();

    public void addSection(String tag, StatelessSection section) {
        sections.put(tag, section);
    }

    public Map<String, StatelessSection> getSectionsMap() {
        return sections;
    }

    public void removeAllSections() {
        sections.clear();
    }

    private List<StatelessSection> sectionList() {
        return new ArrayList<>(sections.values());
    }

    @Override
    public int getItemCount() {
        int count = 0;
        // Every section counts a header row here; the library counts one only for a section that
        // has a header, and skips hidden sections.
        for (StatelessSection section : sections.values()) count += 1 + section.getContentItemsTotal();
        return count;
    }

    /** View type: the section's index times two, plus one for an item row. */
    @Override
    public int getItemViewType(int position) {
        List<StatelessSection> list = sectionList();
        for (int index = 0; index < list.size(); index++) {
            int size = 1 + list.get(index).getContentItemsTotal();
            if (position < size) return index * 2 + (position == 0 ? 0 : 1);
            position -= size;
        }
        throw new IndexOutOfBoundsException("No row at " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = sectionList().get(viewType / 2);
        boolean item = viewType % 2 == 1;
        View view = LayoutInflater.from(parent.getContext()).inflate(
                item ? section.itemResourceId : section.headerResourceId, parent, false);
        return item ? section.getItemViewHolder(view) : section.getHeaderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        for (StatelessSection section : sectionList()) {
            int size = 1 + section.getContentItemsTotal();
            if (position < size) {
                if (position == 0) section.onBindHeaderViewHolder(holder);
                else section.onBindItemViewHolder(holder, position - 1);
                return;
            }
            position -= size;
        }
    }
}
