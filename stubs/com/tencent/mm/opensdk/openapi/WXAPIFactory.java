/*
 * Stand-in for the WeChat OpenSDK (stubs/): makes the IWXAPI that talks to the WeChat app.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

public final class WXAPIFactory
{
	private WXAPIFactory()
	{
	}

	public static IWXAPI createWXAPI(Context context, String appId)
	{
		return createWXAPI(context, appId, true);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature)
	{
		return new LocalWXAPI(context, appId);
	}
}
