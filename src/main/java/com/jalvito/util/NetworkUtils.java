/*
 * Builds each service address by appending a path to the one API base, so moving the app to
 * another API version or host means changing only that constant.
 */
package com.jalvito.util;

/**
 * The addresses of the conference server's services. The event and the user go with each request
 * as headers (see WebServiceClient), so these stay fixed.
 */
public class NetworkUtils {
	public static final String API = "https://conference-api.example/api/v2";

	public static final String USE_PIN_SERVICE = API + "/usepin";
	public static final String PIN_SERVICE = API + "/pin";
	public static final String SCHEDULE_SERVICE = API + "/schedule";
	public static final String PROFILE_SERVICE = API + "/profile";
	public static final String DELETE_AVATAR = API + "/profile/avatar";
	public static final String SIGNIN_SERVICE = API + "/auth/signin";
	public static final String SIGNUP_SERVICE = API + "/auth/signup";
	public static final String CONNECT_FB_SERVICE = API + "/auth/facebook";
	public static final String CONNECT_LINKEDIN = API + "/auth/linkedin";
	public static final String PW_REMIND_SERVICE = API + "/auth/remind";
	public static final String SET_PW_SERVICE = API + "/auth/setpassword";
	public static final String CHANGE_PASSWORD_SERVICE = API + "/auth/changepassword";
	public static final String SESSION_SERVICE = API + "/session";
	public static final String GET_POLL_SERVICE = API + "/poll";
	public static final String POLL_SERVICE = API + "/poll/vote";
	public static final String FEEDBACK_SERVICE = API + "/feedback";
	public static final String CALENDAR_SERVICE = API + "/calendar";
	public static final String PEOPLE_SERVICE = API + "/people";
	public static final String PEOPLE_SEARCH_SERVICE = API + "/people/search";
	/**
	 * MESSAGES_SERVICE, FORUM_SERVICE and EVENT_CATEGORY_SERVICE end in a slash, so callers append
	 * the next segment straight on; the others need a leading slash, as LoadFeedback does with
	 * FEEDBACK_SERVICE + "/0".
	 */
	public static final String MESSAGES_SERVICE = API + "/messages/";
	public static final String FORUM_SERVICE = API + "/forum/";
	public static final String NEWS_SERVICE = API + "/news";
	public static final String EVENT_CATEGORY_SERVICE = API + "/eventinfo/";
	public static final String PLACES_CATEGORY_SERVICE = API + "/places";
	public static final String PAGES_SERVICE = API + "/pages";
	public static final String GALLERY_SERVICE = API + "/gallery";
}
