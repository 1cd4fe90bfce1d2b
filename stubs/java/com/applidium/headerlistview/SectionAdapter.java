/*
 * Stand-in for com.applidium.headerlistview.SectionAdapter (HeaderListView library, not served
 * here): a list adapter made of sections, each an optional header followed by its rows.
 */
package com.applidium.headerlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

public abstract class SectionAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    public abstract int numberOfSections();

    public abstract int numberOfRows(int section);

    public abstract View getRowView(int section, int row, View convertView, ViewGroup parent);

    public abstract Object getRowItem(int section, int row);

    public boolean hasSectionHeaderView(int section) {
        return false;
    }

    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
    }

    private int header(int section) {
        return hasSectionHeaderView(section) ? 1 : 0;
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int s = 0; s < numberOfSections(); s++) count += header(s) + numberOfRows(s);
        return count;
    }

    /** The section the list position falls in. */
    protected int getSection(int position) {
        for (int s = 0; s < numberOfSections(); s++) {
            int size = header(s) + numberOfRows(s);
            if (position < size) return s;
            position -= size;
        }
        return -1;
    }

    /** The row within its section of the list position; -1 for a section header. */
    protected int getRowInSection(int position) {
        for (int s = 0; s < numberOfSections(); s++) {
            int size = header(s) + numberOfRows(s);
            if (position < size) return position - header(s);
            position -= size;
        }
        return -1;
    }

    @Override
    public Object getItem(int position) {
        int row = getRowInSection(position);
        return row < 0 ? null : getRowItem(getSection(position), row);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return getRowInSection(position) < 0 ? 0 : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getRowInSection(position) >= 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int row = getRowInSection(position);
        return row < 0 ? getSectionHeaderView(getSection(position), convertView, parent)
                : getRowView(getSection(position), row, convertView, parent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int row = getRowInSection(position);
        if (row >= 0) onRowItemClick(parent, view, getSection(position), row, id);
    }
}
