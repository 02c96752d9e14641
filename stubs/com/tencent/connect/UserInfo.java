/*
 * Stand-in for the Tencent QQ SDK (stubs/): the user-info request. It answers from the token
 * itself: a nickname made from the open id for a signed-in token, an error otherwise.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo
{
	public static final int ERROR_NOT_SIGNED_IN = 100030;

	private final QQToken mToken;

	public UserInfo(Context context, QQToken token)
	{
		mToken = token;
	}

	public void getUserInfo(IUiListener listener)
	{
		if (mToken == null || mToken.getAccessToken() == null || mToken.getOpenId() == null)
		{
			listener.onError(new UiError(ERROR_NOT_SIGNED_IN, "the token holds no signed-in user"));
			return;
		}
		JSONObject info = new JSONObject();
		try
		{
			info.put("ret", 0);
			info.put("nickname", "QQ-" + mToken.getOpenId());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
		// The listener runs before this returns; the SDK answers later.
		listener.onComplete(info);
	}
}
