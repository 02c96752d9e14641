/*
 * Stand-in for the Tencent QQ SDK's entry point (stubs/). The QQ app is the package
 * com.tencent.mobileqq: login starts it for result, and onActivityResultData reads its answer.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent
{
	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = QQ_PACKAGE + ".LOGIN";
	public static final int REQUEST_LOGIN = 11101;

	// What passes between this SDK and the QQ app
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_SCOPE = "scope";
	public static final String EXTRA_RESPONSE = "response";
	public static final String EXTRA_ERROR_CODE = "error_code";
	public static final String EXTRA_ERROR_MESSAGE = "error_message";

	private final QQToken mToken;

	private Tencent(String appId)
	{
		mToken = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context)
	{
		return new Tencent(appId);
	}

	public boolean isQQInstalled(Context context)
	{
		try
		{
			context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	/**
	 * The QQ app answers to activity's onActivityResult, which hands it to onActivityResultData.
	 */
	public int login(Activity activity, String scope, IUiListener listener)
	{
		// Login always hands off to the QQ app, so without it installed startActivityForResult
		// throws ActivityNotFoundException; the real SDK falls back to a web sign-in.
		Intent intent = new Intent(ACTION_LOGIN)
				.setPackage(QQ_PACKAGE)
				.putExtra(EXTRA_APP_ID, mToken.getAppId())
				.putExtra(EXTRA_SCOPE, scope);
		activity.startActivityForResult(intent, REQUEST_LOGIN);
		return 0;
	}

	public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener)
	{
		if (requestCode != REQUEST_LOGIN)
		{
			return false;
		}
		if (resultCode == Activity.RESULT_CANCELED || data == null)
		{
			listener.onCancel();
			return true;
		}
		if (data.hasExtra(EXTRA_ERROR_CODE))
		{
			listener.onError(new UiError(data.getIntExtra(EXTRA_ERROR_CODE, -1), data.getStringExtra(EXTRA_ERROR_MESSAGE)));
			return true;
		}
		JSONObject response;
		try
		{
			response = new JSONObject(String.valueOf(data.getStringExtra(EXTRA_RESPONSE)));
		}
		catch (JSONException e)
		{
			listener.onError(new UiError(-4, e.getMessage()));
			return true;
		}
		listener.onComplete(response);
		return true;
	}

	public void setOpenId(String openId)
	{
		mToken.setOpenId(openId);
	}

	/**
	 * QQToken here drops expiresIn, so no expiry time is kept; the real SDK stores when the token
	 * ends.
	 */
	public void setAccessToken(String accessToken, String expiresIn)
	{
		mToken.setAccessToken(accessToken, expiresIn);
	}

	public QQToken getQQToken()
	{
		return mToken;
	}

	public void logout(Context context)
	{
		mToken.setAccessToken(null, "0");
		mToken.setOpenId(null);
	}
}
