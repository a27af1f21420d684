/*
 * Array adapter that shows each label next to an icon; each icon is a drawable resource looked up
 * by name from the parallel icons array, and drop-down rows use the same layout.
 */
package com.ralrevo.groupboard;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class IconTextAdapter extends ArrayAdapter<String> {
	String[] icons;
	String[] labels;
	Activity context;
	
	public IconTextAdapter(Activity context, int resource, String[] icons, String[] labels) {
		super(context, resource, labels);
		this.icons = icons;
		this.labels = labels;
		this.context = context;
	}
	/**
	 * Inflates a fresh row on each call without reusing convertView. icons[position] is resolved
	 * with getIdentifier, which returns 0 for a name with no matching drawable; icons must be at
	 * least as long as labels.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = context.getLayoutInflater();
		View row = inflater.inflate(R.layout.row, parent, false);
        TextView textView = (TextView) row.findViewById(R.id.label);
        textView.setText(labels[position]);
        ImageView imageView = (ImageView) row.findViewById(R.id.icon);
        imageView.setImageResource(context.getResources().getIdentifier(icons[position], "drawable", context.getPackageName()));
		return row;
	}
	@Override
	public View getDropDownView(final int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
