/*
 * Stand-in for the WeChat OpenSDK (stubs/): the sign-in request and the WeChat app's answer.
 */
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.LocalWXAPI;

public final class SendAuth
{
	public static final int TYPE = 1;

	private SendAuth()
	{
	}

	public static class Req extends BaseReq
	{
		public String scope;
		public String state;

		@Override
		public void toBundle(Bundle bundle)
		{
			bundle.putString(LocalWXAPI.EXTRA_SCOPE, scope);
			bundle.putString(LocalWXAPI.EXTRA_STATE, state);
		}
	}

	public static class Resp extends BaseResp
	{
		public String code;
		public String state;

		@Override
		public int getType()
		{
			return TYPE;
		}
	}
}
