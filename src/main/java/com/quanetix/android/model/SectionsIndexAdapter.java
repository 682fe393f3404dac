/*
 * Feeds a list of index sections to a list view, one indented, colored row per IndexRecordSection.
 * A row's colors come from the section's own colors if it has them, otherwise from the category's
 * style for its level, otherwise from the per-level defaults. The row at currentlySelected gets
 * the level's highlight color as its text color. Callers find a row with getPositionByPage, mark
 * it with setCurrentlySelected and swap the data with refreshData.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

public class SectionsIndexAdapter extends BaseAdapter {

    private final String TAG = "SectionsIndexAdapter";
    private Context context;
    private ContentCategory category;
    private ArrayList<IndexRecordSection> sections;
    /**
     * Index of the highlighted row, starting at the first row. It is read only while rows are
     * bound, so changing it does not redraw the list by itself.
     */
    private int currentlySelected = 0;

    public SectionsIndexAdapter(Context context, ArrayList<IndexRecordSection> sections, ContentCategory category) {
        this.context = context;
        this.sections = sections;
        this.category = category;
    }

    public int getCount() {
        return this.sections.size();
    }

    public Object getItem(int position) {
        return this.sections.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Matches page without regard to case and returns the first hit. With no hit it returns 0,
     * which looks the same as a hit on the first row.
     */
    public int getPositionByPage(String p) {
        int i = 0;
        for (IndexRecordSection s: sections) {
            if (s.page.equalsIgnoreCase(p)) {
                return i;
            }
            i++;
        }
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout linearLayout;
        // Reuses a recycled row when one is given. Each color branch below sets both the text
        // color and the background, so a reused row keeps none of its old colors.
        if ( convertView == null){
            linearLayout = (LinearLayout)inflater.inflate(R.layout.sections_list_item, null);
        } else {
            linearLayout = (LinearLayout)convertView;
        }

        TextView tv = (TextView) linearLayout.findViewById(R.id.list_item_tv);
        IndexRecordSection item = (IndexRecordSection) getItem(position);
        String tag = "";
        // Adds four spaces per level, so a level 2 section is indented by 8 spaces.
        for (int i = 0; i < item.level; i++) {
            tag += "    ";
        }
        String sectionTitle = this.sections.get(position).title;
        SectionLevelStyle sectionLevelStyle = this.category.sectionLevelStyleMap.get(item.level);

        // A section's own colors win only when both fc and bc are non-empty. Color.parseColor
        // throws IllegalArgumentException on a string it cannot parse.
        if (item.bc != null && !item.bc.isEmpty() && item.fc != null && !item.fc.isEmpty()) {
            int highlightColor = Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(item.level));
            int color = position == this.getCurrentlySelected() ? highlightColor : Color.parseColor(item.fc);
            tv.setTextColor(color);
            tv.setBackgroundColor(Color.parseColor(item.bc));

        } else if (sectionLevelStyle != null) {
            int highlightColor = Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(item.level));
            int color = position == this.getCurrentlySelected() ? highlightColor : Color.parseColor(sectionLevelStyle.getFontColor());
            tv.setTextColor(color);
            tv.setBackgroundColor(Color.parseColor(sectionLevelStyle.getBackgroundColor()));
        }
        else {
            tv.setTextColor(Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(item.level)));
            tv.setBackgroundColor( Color.parseColor(SectionLevelStyle.getDefaultBackgroundColor(item.level)));
        }

        tv.setText(tag + sectionTitle);
        return linearLayout;
    }

    public String getFontColorForView(int sectionLevel) {
        return this.category.sectionLevelStyleMap.get(sectionLevel).getFontColor();
    }

    public int getCurrentlySelected() {
        return currentlySelected;
    }

    public void setCurrentlySelected(int selected) {
        this.currentlySelected = selected;
    }

    /**
     * Replaces the list reference rather than copying it, then asks the view to rebind.
     */
    public void refreshData(ArrayList<IndexRecordSection> sections) {
        this.sections = sections;
        this.notifyDataSetChanged();
    }
}
