/*
 * Builds legend rows from a list of ColorCategory, reusing a recycled row when the list supplies
 * one and refilling its colour swatch and name on each bind.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.talnomex.conference.model.ColorCategory;
import com.talnomex.marketingmix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The colour legend: one row per schedule category, its colour and its name.
 */
public class CategoriesListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<ColorCategory> items = new ArrayList<ColorCategory>();

	public CategoriesListAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	public void setItems(List<ColorCategory> items) {
		// The list is held by reference, not copied, and no notify is sent, so a list already on
		// screen redraws only once it is notified.
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public ColorCategory getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids come from the category id, so they stay with the category rather than with its
		// position.
		return items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView != null ? convertView : inflater.inflate(R.layout.element_legend_row, parent, false);
		v.findViewById(R.id.element_legend_row_color).setBackgroundColor(getItem(position).getColor());
		((TextView) v.findViewById(R.id.element_legend_row_name)).setText(Html.fromHtml(getItem(position).getName()));
		return v;
	}
}
