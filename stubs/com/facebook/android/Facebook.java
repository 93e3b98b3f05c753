// Stand-in for Facebook of the old Facebook Android SDK (com.facebook.android): instant sign-in of a stand-in user, "me" and "me/feed" kept in memory.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {
	private static final String USER_ID = "100000000000001";
	private static final String USER_NAME = "Stand-in User";
	private static final long EXPIRES_IN = 60L * 24 * 60 * 60; // s

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0; // ms; 0 = never expires
	private final JSONArray feed = new JSONArray();

	public Facebook(String appId) {
		this.appId = appId;
	}

	/** Signs in at once; "offline_access" asks for a token that never expires. */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		long expiresIn = Arrays.asList(permissions).contains("offline_access") ? 0 : EXPIRES_IN;
		setAccessToken(appId + "|" + USER_ID + "|" + System.currentTimeMillis());
		setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		values.putString("expires_in", String.valueOf(expiresIn));
		listener.onComplete(values);
	}

	/** authorize ends at once, so no sign-in activity result is ever pending. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Unlike the SDK, which asks the Facebook app's service for a fresh token and can return false
	 * when that service cannot be reached, this stub extends a still-valid, expiring token at once
	 * by the full EXPIRES_IN and always returns true.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener) {
		if (isSessionValid() && accessExpires != 0) {
			setAccessExpires(System.currentTimeMillis() + EXPIRES_IN * 1000);
			if (serviceListener != null) {
				Bundle values = new Bundle();
				values.putString("access_token", accessToken);
				values.putString("expires_in", String.valueOf(EXPIRES_IN));
				serviceListener.onComplete(values);
			}
		}
		return true;
	}

	/**
	 * Unlike the SDK, which also clears cookies and asks the server to expire the session, this
	 * stub only forgets the token and expiry and returns a fixed "true" without any request.
	 */
	public String logout(Context context) throws MalformedURLException, IOException {
		setAccessToken(null);
		setAccessExpires(0);
		return "true";
	}

	public String request(String graphPath) throws MalformedURLException, IOException {
		return request(graphPath, new Bundle(), "GET");
	}

	/** Answers as the Graph API does: a JSON object, or {"error":{...}} when the request cannot be served. */
	public String request(String graphPath, Bundle params, String httpMethod) throws MalformedURLException, IOException {
		try {
			if (!isSessionValid()) {
				return error("An active access token must be used to query information about the current user.");
			}
			if (graphPath.equals("me") && httpMethod.equals("GET")) {
				return user().toString();
			}
			if (graphPath.equals("me/feed") && httpMethod.equals("GET")) {
				return new JSONObject().put("data", feed).toString();
			}
			if (graphPath.equals("me/feed") && httpMethod.equals("POST")) {
				String message = params.getString("message");
				if (message == null || message.length() == 0) {
					return error("(#100) Missing message or attachment");
				}
				String id = USER_ID + "_" + (feed.length() + 1);
				feed.put(new JSONObject().put("id", id).put("from", user()).put("message", message));
				return new JSONObject().put("id", id).toString();
			}
			return error("Unsupported " + httpMethod + " request: " + graphPath);
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

	private static JSONObject user() throws JSONException {
		return new JSONObject().put("id", USER_ID).put("name", USER_NAME);
	}

	private static String error(String message) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("type", "OAuthException").put("message", message)).toString();
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public String getAccessToken() {
		return accessToken;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);
		public void onFacebookError(FacebookError e);
		public void onError(DialogError e);
		public void onCancel();
	}

	public static interface ServiceListener {
		public void onComplete(Bundle values);
	}
}
