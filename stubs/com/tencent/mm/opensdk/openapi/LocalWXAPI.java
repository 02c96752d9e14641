/*
 * Stand-in for the WeChat OpenSDK (stubs/): IWXAPI over intents. The WeChat app is the package
 * com.tencent.mm; sendReq starts it with the app id and the request, and it answers by starting
 * <app package>.wxapi.WXEntryActivity with the EXTRA_ERR_CODE, EXTRA_CODE and EXTRA_STATE extras,
 * which handleIntent reads.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

public final class LocalWXAPI implements IWXAPI
{
	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	public static final String ACTION_REQUEST = WECHAT_PACKAGE + ".REQUEST";
	public static final String EXTRA_APP_ID = "app_id";
	public static final String EXTRA_CALLER_PACKAGE = "caller_package";
	public static final String EXTRA_SCOPE = "scope";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_ERR_CODE = "err_code";
	public static final String EXTRA_CODE = "code";

	private Context mContext;
	private String mAppId;
	private boolean mRegistered;

	LocalWXAPI(Context context, String appId)
	{
		mContext = context;
		mAppId = appId;
	}

	@Override
	public boolean isWXAppInstalled()
	{
		if (mContext == null)
		{
			return false;
		}
		try
		{
			mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	@Override
	public boolean registerApp(String appId)
	{
		// This only records the id and whether WeChat is installed; the real SDK also registers
		// the app with WeChat itself.
		mAppId = appId;
		mRegistered = isWXAppInstalled();
		return mRegistered;
	}

	@Override
	public void unregisterApp()
	{
		mRegistered = false;
	}

	@Override
	public boolean sendReq(BaseReq req)
	{
		if (!mRegistered || !isWXAppInstalled())
		{
			return false;
		}
		Bundle request = new Bundle();
		req.toBundle(request);
		mContext.startActivity(new Intent(ACTION_REQUEST)
				.setPackage(WECHAT_PACKAGE)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(EXTRA_APP_ID, mAppId)
				.putExtra(EXTRA_CALLER_PACKAGE, mContext.getPackageName())
				.putExtras(request));
		return true;
	}

	@Override
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler)
	{
		// Any intent carrying EXTRA_ERR_CODE is read as a sign-in answer, without checking who
		// sent it or what kind of answer it is; the real SDK checks the intent's origin and
		// dispatches by the answer's type.
		if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE))
		{
			return false;
		}
		SendAuth.Resp resp = new SendAuth.Resp();
		resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, 0);
		resp.code = intent.getStringExtra(EXTRA_CODE);
		resp.state = intent.getStringExtra(EXTRA_STATE);
		handler.onResp(resp);
		return true;
	}

	@Override
	public void detach()
	{
		mRegistered = false;
		mContext = null;
	}
}
