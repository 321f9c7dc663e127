/*
 * Lists the people attached to one sponsor, picked by the sponsor_id extra, in a RecyclerView, and
 * opens a profile when a row is tapped. The sponsor is looked up in four groups of the event info,
 * each a list of lists, in this order: lead sponsors, exhibitors, getShoppingc and getShoppingn. A
 * group is searched only when the earlier ones found nothing, and the activity finishes when none
 * match. A tap passes the chosen Person to ProfileActivityMeeting through its static attendee
 * field, together with the ID extra -5.
 */
package com.talnomex.conference.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalvito.util.ActionBarUtil;
import com.jalvito.util.LogUtil;
import com.flurry.android.FlurryAgent;
import com.talnomex.conference.App;
import com.talnomex.conference.adapter.PersonWithSectionListAdapter;
import com.talnomex.conference.adapter.SpeakersListAdapter;
import com.talnomex.conference.model.Person;
import com.talnomex.conference.model.Sponsor;
import com.talnomex.marketingmix.R;
import com.talnomex.util.RecyclerItemClickListener;

import java.util.List;

public class PeopleGroupsActivity extends SherlockActivity {

    

    RecyclerView list;
	PersonWithSectionListAdapter adapter;
    Sponsor sponsor;
    int sponsorId;
	List<Person> persons;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActionBarUtil.setTheme();
		this.setTheme(ActionBarUtil.THEME);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.people_groups);
		
		
        list = (RecyclerView)findViewById(R.id.rvSpeakers);
        adapter = new PersonWithSectionListAdapter(App.getContext());

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.action_bar_bcg));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		ActionBarUtil.initActionBar(getSupportActionBar());
		
		getSupportActionBar().setIcon(R.drawable.icon_empty_ab);
		getSupportActionBar().setLogo(R.drawable.icon_empty_ab);
		
		getSupportActionBar().setTitle("People");

		// Falls back to 0 when the extra is absent.
		sponsorId = getIntent().getIntExtra("sponsor_id", 0);
		
		// The loops do not break, so within one group the last sponsor with a matching id wins.
		for(List<Sponsor> listSponsor: App.getEventInfo().getLeadSponsors()){
			for(Sponsor s: listSponsor){
				if(s.getId() == sponsorId) sponsor = s;
			}
		}
		
		if(sponsor == null){
			for(List<Sponsor> listSponsor: App.getEventInfo().getExhibitors()){
				for(Sponsor s: listSponsor){
					if(s.getId() == sponsorId) sponsor = s;
				}
			}
			
			if(sponsor == null){
				for(List<Sponsor> listSponsor: App.getEventInfo().getShoppingc()){
					for(Sponsor s: listSponsor){
						if(s.getId() == sponsorId) sponsor = s;
					}
				}
				
				if(sponsor == null){
					for(List<Sponsor> listSponsor: App.getEventInfo().getShoppingn()){
						for(Sponsor s: listSponsor){
							if(s.getId() == sponsorId) sponsor = s;
						}
					}
				}
			}
		}
		
		// Returning here keeps the code below from dereferencing a null sponsor.
		if(sponsor == null){
			finish();
			return;
		}
		
		// When the sponsor has no people groups, no layout manager or adapter is set and persons
		// stays null.
		if(sponsor.getPeopleGroups() != null){
			persons = sponsor.getPeopleGroups();
	        mLayoutManager = new LinearLayoutManager(this);
	        list.setLayoutManager(mLayoutManager);


	        mAdapter = new SpeakersListAdapter(persons);
	        list.setAdapter(mAdapter);

		}
	
		Log.e("SPONSOR: ", sponsor.toString());
		

		list.addOnItemTouchListener(
                new RecyclerItemClickListener(this, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override public void onItemClick(View view, int position) {
                    	
                		Intent intent = new Intent(PeopleGroupsActivity.this, ProfileActivityMeeting.class);
        				intent.putExtra("ID", -5);

        				// The static field is set before startActivity so that the profile screen
        				// can read it; position indexes persons in the same order the adapter was
        				// built from.
        				ProfileActivityMeeting.attendee = persons.get(position);
        				LogUtil.logE("ID: " +  Integer.toString(persons.get(position).getId()));
        				startActivity(intent);
                    }
                })
        );
		
	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Both home ids simply finish; false is returned for every item.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case com.slidingmenu.lib.R.id.abs__home:
			finish();
			break;
		default:
			break;
		}
		return false;
	}
	
	
	  private RecyclerView.Adapter mAdapter;
	  private RecyclerView.LayoutManager mLayoutManager;
	  

	

}
