/*
 * Stand-in for the Tencent QQ SDK (stubs/): the app id and the signed-in user's token and open id.
 */
package com.tencent.connect.auth;

public class QQToken
{
	private final String mAppId;
	private String mAccessToken;
	private String mOpenId;

	public QQToken(String appId)
	{
		mAppId = appId;
	}

	public String getAppId()
	{
		return mAppId;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public String getOpenId()
	{
		return mOpenId;
	}

	public void setOpenId(String openId)
	{
		mOpenId = openId;
	}

	/**
	 * expiresIn is the token's lifetime in seconds; the QQ app, not this token, tells when it ends.
	 */
	public void setAccessToken(String accessToken, String expiresIn)
	{
		// Drops expiresIn, which the SDK stores.
		mAccessToken = accessToken;
	}
}
