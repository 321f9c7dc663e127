/*
 * Maps a text key, compared case-insensitively, to a localized string resource. Most keys have two
 * wordings, and which one is used depends on Customization.getEVENT_TYPE(): 2 selects the
 * alternative wording and any other value selects the default one. Keys that match no branch yield
 * an empty string.
 */
package com.jalvito.util;

import android.app.Activity;
import android.content.Context;

import com.talnomex.marketingmix.R;

public class StringManager {
	
	 /**
	  * The cast makes this call resolve to the Context overload; without it, the more specific
	  * Activity overload would call itself forever.
	  */
	 public static String getString(Activity c, String key) {
		 return getString((Context) c, key);
	 }
	
	 /**
	  * Branches are checked top to bottom and the first matching key wins, so key must be non-null
	  * or equalsIgnoreCase throws. For example, "Panelists" with event type 2 returns
	  * R.string.artists, and with event type 1 it returns R.string.panelists.
	  */
	 public static String getString(Context c, String key) {
		if (key.equalsIgnoreCase("skills")) {
			// The event type is read on every call, so a change to it takes effect on the next
			// lookup without any cached state.
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.skills_tag_festival);
			} else {
				return c.getString(R.string.skills);
			}
		} else if (key.equalsIgnoreCase("fill_out_your_profile")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.fill_out_your_profile2);
			} else {
				return c.getString(R.string.fill_out_your_profile1);
			}
		} else if (key.equalsIgnoreCase("messages_menu")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.chats);
			} else {
				return c.getString(R.string.messages_menu);
			}
		} else if (key.equalsIgnoreCase("forum_menu")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.forum);
			} else {
				return c.getString(R.string.forum);
			}
		} else if (key.equalsIgnoreCase("new_private_message")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.new_chat);
			} else {
				return c.getString(R.string.new_private_message);
			}
		} else if (key.equalsIgnoreCase("rate_panels_sessions")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.rate_artists);
			} else {
				return c.getString(R.string.rate_panels_sessions);
			}
		} else if (key.equalsIgnoreCase("chat_show")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.chat_show2);
			} else {
				return c.getString(R.string.chat_show1);
			}
		} else if (key.equalsIgnoreCase("panelists")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.artists);
			} else {
				return c.getString(R.string.panelists);
			}
		}  else if (key.equalsIgnoreCase("thank_you_for_attending")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.thank_you_for_attending_2);
			} else {
				return c.getString(R.string.thank_you_for_attending_1);
			}
		} else if (key.equalsIgnoreCase("rate_panels_sessions")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.rate_artists);
			} else {
				return c.getString(R.string.rate_panels_sessions);
			}
		} else if (key.equalsIgnoreCase("speakers")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.artists);
			} else {
				return c.getString(R.string.speakers);
			}
		} else if (key.equalsIgnoreCase("attendees")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.people);
			} else {
				return c.getString(R.string.attendees);
			}
		} else if (key.equalsIgnoreCase("chat_disabled")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.chat_disabled2);
			} else {
				return c.getString(R.string.chat_disabled1);
			}
		} else if (key.equalsIgnoreCase("no_speakers")) {
			if (Customization.getEVENT_TYPE() == 2) {
				return c.getString(R.string.no_artists);
			} else {
				return c.getString(R.string.no_speakers);
			}
		} else {
			// Unknown keys give "" rather than null, so callers can pass the result straight to
			// setText without a null check.
			return "";
		}
	}
	 
}
