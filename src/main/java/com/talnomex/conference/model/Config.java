package com.talnomex.conference.model;

import java.util.ArrayList;
import java.util.List;

/** The configuration the server hands out for a client: the events it may open. */
public class Config {

	private List<ConfigEvent> events = new ArrayList<ConfigEvent>();

	public int getEventsCount() {
		return events.size();
	}

	public List<ConfigEvent> getEventsList() {
		return events;
	}
}
