/*
 * Shows each Tag as a check box whose text and checked state are read from the tag on every bind;
 * nothing here changes a tag. getListAdapter returns the list being shown. A caller that changes
 * those tags and then notifies the adapter sees the boxes follow.
 */
package com.talnomex.conference.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;

import com.talnomex.conference.model.Tag;
import com.talnomex.marketingmix.R;

import java.util.List;

/** The skill tags of the tag editor, each with its check box; the list's item click toggles them. */
public class TagsListAdapter extends BaseAdapter {

	private Context con;
	private List<Tag> tags;

	public TagsListAdapter(Context con, List<Tag> tags) {
		this.con = con;
		this.tags = tags;
	}

	public List<Tag> getListAdapter() {
		return tags;
	}

	public void setListAdapter(List<Tag> tags) {
		// Swaps the list without notifying; the view updates once the owner calls
		// notifyDataSetChanged.
		this.tags = tags;
	}

	@Override
	public int getCount() {
		return tags.size();
	}

	@Override
	public Object getItem(int position) {
		return tags.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = LayoutInflater.from(con).inflate(R.layout.tags_list_row, parent, false);
		CheckBox box = (CheckBox) convertView.findViewById(R.id.tags_list_row_check);
		box.setText(tags.get(position).getTag());
		// The checked state is set on every bind, so a recycled row doesn't keep the previous
		// tag's state.
		box.setChecked(tags.get(position).isChecked());
		return convertView;
	}
}
