/*
 * Stand-in for the Facebook Login SDK (stubs/): the signed-in user's token; one is current.
 */
package com.facebook;

import java.util.Date;

public final class AccessToken
{
	private static AccessToken sCurrent;

	private final String mToken;
	private final String mUserId;
	private final Date mExpires;

	public AccessToken(String token, String userId, Date expires)
	{
		mToken = token;
		mUserId = userId;
		mExpires = expires;
	}

	public static AccessToken getCurrentAccessToken()
	{
		return sCurrent;
	}

	/**
	 * The token lives only in this static field and is lost with the process; the real SDK also
	 * persists it across restarts.
	 */
	public static void setCurrentAccessToken(AccessToken accessToken)
	{
		sCurrent = accessToken;
	}

	public boolean isExpired()
	{
		return !new Date().before(mExpires);
	}

	public String getToken()
	{
		return mToken;
	}

	public String getUserId()
	{
		return mUserId;
	}
}
