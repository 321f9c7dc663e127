/*
 * Shows one message in the no-data layout. Calling setText before the view is created chooses the
 * message; a null or empty text falls back to the no_data string.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talnomex.marketingmix.R;

public class NoDataFragment extends  Fragment{
	
	/**
	 * Empty by default, so the fallback string is used unless setText runs first.
	 */
	String text="";
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.no_data_fragment, null);
		
		if (TextUtils.isEmpty(text)) {
			text = getString(R.string.no_data);
		}
		TextView txt = (TextView)v.findViewById(R.id.no_data_text);
		txt.setText(text);
		
		return v;
	}
	
	public void setText(String text) {
		this.text = text;
	}
}
