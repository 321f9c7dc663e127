package com.jalvito.util;

import com.talnomex.conference.parser.JSonParser;

/** Loads the event's feedback (category 0, as FeedbackActivity defaults) at start; the parser keeps it in App and in feedback0.json. */
public class LoadFeedback {

	public void loadData() {
		WebServiceClient.doGet(NetworkUtils.FEEDBACK_SERVICE + "/0", new WebServiceClient.IWebserviceCallback() {

			@Override
			public void onResponseReceived(byte[] response) {
				new JSonParser().getFeedback(response);
			}

			@Override
			public void onError(Exception exception) {
			}
		});
	}
}
