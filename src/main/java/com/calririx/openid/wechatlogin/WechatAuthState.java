/*
 * Holds the result of a WeChat login (auth code, scope, access and refresh tokens, open and union
 * ids, and any token-request error) and round-trips it through JSON. Setters fill it in as the
 * flow proceeds. isAuthorized combines the error fields, both tokens and the stored absolute
 * expiry to decide whether the session is usable. jsonSerialize writes only non-null fields,
 * storing the expiry as a decimal string of epoch milliseconds, and jsonDeserialize reads the same
 * keys back, leaving absent ones null.
 */
package com.calririx.openid.wechatlogin;

import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatAuthState {

  private static final String KEY_ACCESS_TOKEN = "accessToken";
  private static final String KEY_REFRESH_TOKEN = "refreshToken";
  private static final String KEY_OPEN_ID = "oepnId";
  private static final String KEY_UNION_ID = "unionId";
  private static final String KEY_TOKEN_EXPIRE_TIME = "expiredAt";
  private static final String KEY_SCOPE = "scope";
  private static final String KEY_AUTH_CODE = "authCode";

  /*
   * Error returned when requesting the access token, if any
   */
  private String mTokenErrCode;
  private String mTokenErrMessage;

  /* WeChat login scope */
  private String mScope;

  /* WeChat auth code */
  private String mAuthCode;

  private String mAccessToken;

  private String mRefreshToken;

  private String mOpenId;

  private String mUnionId;

  /*
   *   Time in milliseconds since the epoch at which the access token expires.
   */
  private Long mTokenExpireTime;

  /*
   *	Accessors
   */
  public String getScope() { return mScope; }

  public String getAuthCode() { return mAuthCode; }

  public String getAccessToken() { return mAccessToken; }

  public String getRefreshToken() { return mRefreshToken; }

  public String getOpenId() { return mOpenId; }

  public String getUnionId() { return mUnionId; }

  /**
   * Formats the stored epoch milliseconds in the default time zone, and returns null rather than a
   * string when no expiry was ever set.
   */
  public String getTokenExpireTime() {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return mTokenExpireTime == null ? null : sdf.format(mTokenExpireTime);
  }

  /*
   *  Mutators
   */
  public void setScope(String scope) { mScope = scope; }

  public void setAuthCode(String authCode) { mAuthCode = authCode; }

  public void setAccessToken(String accessToken) { mAccessToken = accessToken; }

  public void setRefreshToken(String refreshToken) { mRefreshToken = refreshToken; }

  public void setOpenId(String openId) { mOpenId = openId; }

  public void setUnionId(String unionId) { mUnionId = unionId; }

  // tokenExpireTime is the token lifetime in seconds
  public void setTokenExpireTime(Long tokenExpireTime) {
    // Converts a relative lifetime into an absolute deadline: for 7200 seconds at now = 1,000,000
    // ms, the stored value is 1,000,000 + 7,200,000 = 8,200,000 ms. A null argument throws
    // NullPointerException on unboxing.
    mTokenExpireTime = System.currentTimeMillis() + (tokenExpireTime * 1000);
  }

  public void setGetAccessTokenError(
        String tokenErrCode,
        String tokenErrMessage
  ) {
    // Either value being non-null is enough to mark the state as failed, as isGetAccessTokenError
    // checks with OR.
    mTokenErrCode = tokenErrCode;
    mTokenErrMessage = tokenErrMessage;
  }

  public boolean isAuthorized() {
    // All four conditions must hold; because a missing expiry counts as expired, a state is never
    // authorized until setTokenExpireTime or deserialization supplies one.
    return !isGetAccessTokenError()
        && mAccessToken != null
        && mRefreshToken != null
        && !isTokenExpired();
  }

  public boolean isGetAccessTokenError() {
    return mTokenErrCode != null
        || mTokenErrMessage != null;
  }

  public boolean isTokenExpired() {
    // An expiry equal to the current time already counts as expired.
    return mTokenExpireTime == null || mTokenExpireTime <= System.currentTimeMillis();
  }

  /*
   * JSON Serialization/Deserialization
   */
  public JSONObject jsonSerialize() {
    // The error code and message are not written, so a state reloaded from this JSON never reports
    // a token error.
    JSONObject json = new JSONObject();

    if (mScope != null) jsonPut(json, KEY_SCOPE, mScope);
    if (mAuthCode != null) jsonPut(json, KEY_AUTH_CODE, mAuthCode);
    if (mAccessToken != null) jsonPut(json, KEY_ACCESS_TOKEN, mAccessToken);
    if (mRefreshToken != null) jsonPut(json, KEY_REFRESH_TOKEN, mRefreshToken);
    if (mOpenId != null) jsonPut(json, KEY_OPEN_ID, mOpenId);
    if (mUnionId != null) jsonPut(json, KEY_UNION_ID, mUnionId);
    // Kept as a string here and parsed back with Long.valueOf in jsonDeserialize.
    if (mTokenExpireTime != null) jsonPut(json, KEY_TOKEN_EXPIRE_TIME, Long.toString(mTokenExpireTime));
    return json;
  }

  public String jsonSerializeString() {
    return this.jsonSerialize().toString();
  }

  public static WechatAuthState jsonDeserialize(
      JSONObject json)
      throws JSONException {

    // Fields are assigned directly so the stored expiry is kept as an absolute time; going through
    // setTokenExpireTime would treat it as seconds and add the current time again.
    WechatAuthState state = new WechatAuthState();
    state.mScope = jsonGetStringIfDefined(json, KEY_SCOPE);
    state.mAuthCode = jsonGetStringIfDefined(json, KEY_AUTH_CODE);
    state.mAccessToken = jsonGetStringIfDefined(json, KEY_ACCESS_TOKEN);
    state.mRefreshToken = jsonGetStringIfDefined(json, KEY_REFRESH_TOKEN);
    state.mOpenId = jsonGetStringIfDefined(json, KEY_OPEN_ID);
    state.mUnionId = jsonGetStringIfDefined(json, KEY_UNION_ID);

    String tokenExpireTime = jsonGetStringIfDefined(json, KEY_TOKEN_EXPIRE_TIME);
    // A non-numeric stored value makes Long.valueOf throw NumberFormatException, which is not a
    // JSONException.
    state.mTokenExpireTime = (tokenExpireTime == null) ? null : Long.valueOf(tokenExpireTime);

    return state;
  }

  public static WechatAuthState jsonDeserialize(
      String jsonStr) throws JSONException {
    return jsonDeserialize(new JSONObject(jsonStr));
  }

  /* JSON helpers */
  private static void jsonPut(
      JSONObject json,
      String key,
      String value) {
    // Keys here are fixed non-null constants, so a JSONException means a broken invariant and is
    // rethrown unchecked, sparing callers a checked exception.
    try {
      json.put(key, value);
    } catch (JSONException ex) {
      throw new IllegalStateException("JSONException thrown in violation of contract", ex);
    }
  }

  /*
   * Obtain the specified key as a String if it exists, otherwise returns null.
   */
  private static String jsonGetStringIfDefined(JSONObject json, String key) throws JSONException {
    // An absent key gives null, matching how jsonSerialize omits null fields.
    if (!json.has(key)) return null;
    String value = json.getString(key);
    if (value == null) {
      throw new JSONException("field \"" + key + "\" is mapped to a null value");
    }
    return value;
  }
}
