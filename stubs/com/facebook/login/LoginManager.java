/*
 * Stand-in for the Facebook Login SDK's LoginManager (stubs/). The Facebook app is the package
 * com.facebook.katana: a login starts it for result from the fragment, with the permissions, and
 * its answer (EXTRA_TOKEN, EXTRA_USER_ID, EXTRA_EXPIRES as epoch milliseconds, or EXTRA_ERROR)
 * comes back through the CallbackManager.
 */
package com.facebook.login;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

public class LoginManager
{
	public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
	public static final String ACTION_LOGIN = FACEBOOK_PACKAGE + ".LOGIN";
	public static final int REQUEST_LOGIN = 64206;

	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_TOKEN = "access_token";
	public static final String EXTRA_USER_ID = "user_id";
	public static final String EXTRA_EXPIRES = "expires";
	public static final String EXTRA_ERROR = "error_message";

	private static LoginManager sInstance;

	public static synchronized LoginManager getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new LoginManager();
		}
		return sInstance;
	}

	/**
	 * The login always targets the Facebook app, so without it installed startActivityForResult
	 * throws ActivityNotFoundException; the real SDK falls back to a browser sign-in.
	 */
	public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions)
	{
		Intent intent = new Intent(ACTION_LOGIN)
				.setPackage(FACEBOOK_PACKAGE)
				.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
		fragment.startActivityForResult(intent, REQUEST_LOGIN);
	}

	/**
	 * A manager not made by CallbackManager.Factory fails this cast with ClassCastException; the
	 * real SDK checks the type and throws FacebookException.
	 */
	public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback)
	{
		((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_LOGIN, new CallbackManagerImpl.Callback()
		{
			@Override
			public void onActivityResult(int resultCode, Intent data)
			{
				if (resultCode == Activity.RESULT_CANCELED || data == null)
				{
					callback.onCancel();
				}
				else if (data.hasExtra(EXTRA_ERROR))
				{
					callback.onError(new FacebookException(data.getStringExtra(EXTRA_ERROR)));
				}
				else
				{
					AccessToken token = new AccessToken(data.getStringExtra(EXTRA_TOKEN),
							data.getStringExtra(EXTRA_USER_ID), new Date(data.getLongExtra(EXTRA_EXPIRES, 0)));
					AccessToken.setCurrentAccessToken(token);
					callback.onSuccess(new LoginResult(token));
				}
			}
		});
	}

	public void logOut()
	{
		AccessToken.setCurrentAccessToken(null);
	}
}
