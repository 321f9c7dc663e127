/*
 * Shows a session's slide decks in a ListView through a SlideDecksListAdapter. setList can be
 * called before or after the view is created: before, the list is stored and handed to the adapter
 * in onCreateView; after, it goes straight to the existing adapter. The no-data panel is looked up
 * when the view is created, but it appears only when a caller invokes showNoData.
 */
package com.talnomex.conference.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.talnomex.conference.adapter.SlideDecksListAdapter;
import com.talnomex.conference.model.SlideDeck;
import com.talnomex.marketingmix.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SessionSlideDecsFragment extends SherlockFragment {

	int sessionId;
	String sessionName;
	SlideDecksListAdapter adapter;
	private List<SlideDeck> slideDecks;
	
	private View noDataImg;
	private TextView noDataText;
	private LinearLayout noDataLL;
	
	/**
	 * create slide decks fragment, set id and name of session
	 * 
	 * @param id
	 *            id of conference session
	 */
	public SessionSlideDecsFragment(int id, String name) {
		sessionId = id;
		sessionName = name;
		setArguments(new Bundle());
		getArguments().putInt("id", id);
	}

	public SessionSlideDecsFragment() {
	}

	private void initNoData(View v) {
		noDataLL = (LinearLayout) v.findViewById(R.id.no_data_ll);
		noDataImg = v.findViewById(R.id.no_data_img);
		noDataText = (TextView) v.findViewById(R.id.no_data_text);
	}

	/**
	 * Makes the no-data panel visible, showing its image only when showImg is true.
	 */
	public void showNoData(String text, boolean showImg) {
		noDataLL.setVisibility(View.VISIBLE);
		noDataImg.setVisibility(showImg ? View.VISIBLE : View.GONE);
		noDataText.setText(R.string.no_files);
	}

	public void hideNoData() {
		noDataLL.setVisibility(View.GONE);
	}
		

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// a fragment rebuilt from saved state gets its session back from its arguments
		if (getArguments() != null) {
			sessionId = getArguments().getInt("id");
			slideDecks = (List<SlideDeck>) getArguments().getSerializable("list");
		}
		setHasOptionsMenu(false);

	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.slide_decks, container, false);
		
		ListView list = (ListView) v.findViewById(R.id.slide_decks_list);

		// A new adapter is built each time the view is created, so the stored list is handed to it
		// again below.
		adapter = new SlideDecksListAdapter(getSherlockActivity());

		// When setList has not been called yet, an empty list is used so the adapter is never
		// given null.
		if(slideDecks==null){
			slideDecks = new ArrayList<SlideDeck>();
		}
		adapter.setItems(slideDecks);

		list.setAdapter(adapter);
		initNoData(v);
		return v;
	}

	/**
	 * Until onCreateView runs, adapter is null and the list is only stored; once the view exists,
	 * the adapter gets the new list at once.
	 */
	public void setList(List<SlideDeck> list) {
		slideDecks = list;
		getArguments().putSerializable("list", (Serializable) list);
		if(adapter!=null)
			adapter.setItems(slideDecks);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
    }
}
