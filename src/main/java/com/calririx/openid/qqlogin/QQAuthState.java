/*
 * Holds one QQ sign-in result: scope, access token, openid, nickname, absolute expiry in
 * milliseconds, and the last error code and message. QQManager changes it through the setters and
 * persists it as JSON. Null fields are left out of the JSON and come back as null. The error pair
 * is never serialized, so a state read back from storage carries no error.
 */
package com.calririx.openid.qqlogin;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuthState {

	private static final String KEY_SCOPE = "scope";
	private static final String KEY_ACCESS_TOKEN = "accessToken";
	private static final String KEY_OPEN_ID = "openId";
	private static final String KEY_USER_NAME = "userName";
	/**
	 * Key names in the stored JSON; renaming one makes previously saved states lose that field on
	 * read.
	 */
	private static final String KEY_TOKEN_EXPIRE_TIME = "expiredAt";

	private String mAuthErrCode;
	private String mAuthErrMessage;
	private String mScope;
	private String mAccessToken;
	private String mOpenId;
	private String mUserName;
	/**
	 * Absolute epoch milliseconds; null until a lifetime is set or read back.
	 */
	private Long mTokenExpireTime;

	public String getScope() {
		return mScope;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public String getOpenId() {
		return mOpenId;
	}

	public String getUserName() {
		return mUserName;
	}

	/**
	 * Formats the absolute expiry in the device's default time zone.
	 */
	public String getTokenExpireTime() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format.format(mTokenExpireTime);
	}

	public void setScope(String scope) {
		this.mScope = scope;
	}

	public void setAccessToken(String accessToken) {
		this.mAccessToken = accessToken;
	}

	public void setOpenId(String openId) {
		this.mOpenId = openId;
	}

	public void setUserName(String userName) {
		this.mUserName = userName;
	}

	/**
	 * Stores the expiry as an absolute time in milliseconds, given the lifetime in seconds.
	 */
	public void setTokenExpireTime(Long expiresInSeconds) {
		// E.g. a lifetime of 7200 s is stored as now + 7,200,000 ms.
		mTokenExpireTime = System.currentTimeMillis() + expiresInSeconds*1000L;
	}

	public void setAuthError(String code, String message) {
		mAuthErrCode = code;
		mAuthErrMessage = message;
	}

	public boolean isAuthorized() {
		// Any one check failing gives false: a recorded error, no token, or an expiry at or before
		// now.
		return !isGetAccessTokenError() && mAccessToken != null && !isTokenExpired();
	}

	public boolean isGetAccessTokenError() {
		// Either half being set counts as an error; setAuthError(null, null) clears both.
		return mAuthErrCode != null || mAuthErrMessage != null;
	}

	/**
	 * Returns whether the current auth token has expired or no expiry time is known.
	 */
	public boolean isTokenExpired() {
		return mTokenExpireTime == null || mTokenExpireTime <= System.currentTimeMillis();
	}

	public JSONObject jsonSerialize() {
		JSONObject json = new JSONObject();
		if (mScope != null) {
			jsonPut(json, KEY_SCOPE, mScope);
		}
		if (mAccessToken != null) {
			jsonPut(json, KEY_ACCESS_TOKEN, mAccessToken);
		}
		if (mOpenId != null) {
			jsonPut(json, KEY_OPEN_ID, mOpenId);
		}
		if (mUserName != null) {
			jsonPut(json, KEY_USER_NAME, mUserName);
		}
		if (mTokenExpireTime != null) {
			// The expiry is written as a decimal string and parsed back with Long.valueOf on read.
			jsonPut(json, KEY_TOKEN_EXPIRE_TIME, Long.toString(mTokenExpireTime));
		}
		return json;
	}

	public String jsonSerializeString() {
		return jsonSerialize().toString();
	}

	public static QQAuthState jsonDeserialize(JSONObject json) throws JSONException {
		QQAuthState state = new QQAuthState();
		state.mScope = jsonGetStringIfDefined(json, KEY_SCOPE);
		state.mAccessToken  = jsonGetStringIfDefined(json, KEY_ACCESS_TOKEN);
		state.mOpenId = jsonGetStringIfDefined(json, KEY_OPEN_ID);
		state.mUserName = jsonGetStringIfDefined(json, KEY_USER_NAME);
		String tokenExpireTime = jsonGetStringIfDefined(json, KEY_TOKEN_EXPIRE_TIME);
		state.mTokenExpireTime = tokenExpireTime == null ? null : Long.valueOf(tokenExpireTime);

		return state;
	}

	public static QQAuthState jsonDeserialize(String json) throws JSONException {
		return jsonDeserialize(new JSONObject(json));
	}

	private static void jsonPut(JSONObject json, String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException ex) {
			// With constant non-null keys and String values this put is not expected to throw, so
			// a JSONException here is turned into an unchecked error.
			throw new IllegalStateException("JSONException thrown in violation of contract", ex);
		}
	}

	private static String jsonGetStringIfDefined(JSONObject json, String key) throws JSONException {
		// An absent key yields null, so a partial JSON simply leaves that field unset.
		if (!json.has(key)) {
			return null;
		}

		String value = json.getString(key);
		if (value == null) {
			throw new JSONException("field \"" + key + "\" is mapped to a null value");
		}
		return value;
	}
}
