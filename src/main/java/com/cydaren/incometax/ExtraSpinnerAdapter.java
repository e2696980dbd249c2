/*
 * Feeds a spinner from two parallel arrays. In the open drop-down list, each row shows a title and
 * its subtitle at the same index. The closed spinner shows one fixed action-bar layout whatever
 * item is selected.
 */
package com.cydaren.incometax;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class ExtraSpinnerAdapter extends ArrayAdapter implements SpinnerAdapter {
    String[] titles;
    String[] subtitles;
    boolean showSelectedSubtitle;
    Context context;

    public ExtraSpinnerAdapter(Context context, String[] titles, String[] subtitles, boolean showSelectedSubtitle) {
        // The base adapter's item count comes from titles, so subtitles must be at least as long
        // or getDropDownView goes out of bounds.
        super(context, R.layout.spinner_extra, (Object[]) titles);
        this.context = context;
        this.titles = titles;
        this.subtitles = subtitles;
        this.showSelectedSubtitle = showSelectedSubtitle;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Inflates a new row on every call and ignores convertView, so rows are never recycled.
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = inflater.inflate(R.layout.spinner_extra, parent, false);
        TextView txtTitle = row.findViewById(R.id.spinner_title);
        txtTitle.setText(titles[position]);
        TextView txtSubtitle = row.findViewById(R.id.spinner_subtitle);
        txtSubtitle.setText(subtitles[position]);

        return row;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Position is ignored, so the collapsed spinner looks the same for every selection.
        return inflater.inflate(R.layout.actionbar_layout, parent, false);
    }
}
