package com.talnomex.util;

import org.scribe.builder.api.DefaultApi10a;
import org.scribe.model.Token;

import com.jalvito.util.WebServiceClient;

/**
 * LinkedIn's OAuth 1.0a endpoints, with the basic profile and e-mail scopes asked for at the request token.
 * The addresses go through WebServiceClient.serverUrl, so that the conference.server setting reaches them too.
 */
public class LinkedInApiWithScope extends DefaultApi10a {

	private static final String OAUTH_URL = "https://api.linkedin.com/uas/oauth/";

	@Override
	public String getRequestTokenEndpoint() {
		return WebServiceClient.serverUrl(OAUTH_URL + "requestToken?scope=r_basicprofile+r_emailaddress");
	}

	@Override
	public String getAccessTokenEndpoint() {
		return WebServiceClient.serverUrl(OAUTH_URL + "accessToken");
	}

	@Override
	public String getAuthorizationUrl(Token requestToken) {
		return WebServiceClient.serverUrl(OAUTH_URL + "authenticate?oauth_token=" + requestToken.getToken());
	}
}
