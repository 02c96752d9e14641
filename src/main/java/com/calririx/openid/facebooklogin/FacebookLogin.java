/*
 * Bridges Facebook login into a Unity game through a retained fragment with no view, attached to
 * Unity's current activity. Unity calls the static start with a game object name, which creates
 * the one shared instance. Once the host activity exists, the fragment builds a callback manager,
 * registers it with the login manager and sends OnReady to that game object. Unity then calls
 * startAuth; the login result returns through onActivityResult to the callback manager and ends as
 * an OnAuthorized message carrying a success, cancel or invalid status.
 */
package com.calririx.openid.facebooklogin;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;

public class FacebookLogin extends Fragment {

	/**
	 * Also used as the fragment tag when it is added.
	 */
	public static final String TAG = "FacebookLogin";

	private static final String UNITY_CALLBACK_ON_READY = "OnReady";
	private static final String UNITY_CALLBACK_ON_AUTHORIZED = "OnAuthorized";

	private static final String UNITY_AUTH_STATUS_INVALID  = "AUTH_INVALID";
	private static final String UNITY_AUTH_STATUS_SUCCESS  = "AUTH_SUCCESS";
	private static final String UNITY_AUTH_STATUS_CANCELED = "AUTH_CANCELED";

	/**
	 * Stays null until onActivityCreated runs, which start uses to tell whether the fragment is
	 * ready.
	 */
	private CallbackManager callbackManager;

	/**
	 * Shared with Unity; null until start runs, and reset to null by onDestroy.
	 */
	public static FacebookLogin instance;

	/**
	 * Receives every Unity message; saved and restored with the instance state.
	 */
	String gameObjectName; 

	//
	// Call by Unity.
	//

	public static void start(String gameObjectName) {
		Log.i(TAG, "Starting FacebookLogin with gameObject: " + gameObjectName);

		// The first call adds the fragment, and OnReady is sent later from onActivityCreated;
		// repeat calls retarget the game object and, once onActivityCreated has run, send OnReady
		// at once.
		if (instance == null) {
			instance = new FacebookLogin();
			instance.gameObjectName = gameObjectName;

			UnityPlayer.currentActivity.getFragmentManager().beginTransaction()
				.add(instance, TAG).commit();
		} else {
			instance.gameObjectName = gameObjectName;
			// Not ready yet: onActivityCreated will send OnReady itself.
			if (instance.callbackManager == null) return;
			instance.sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
		}
	}

	public void startAuth() {
		// Passing this fragment makes the login activity's result come back to its
		// onActivityResult.
		LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email"));
	}

	public boolean isAuthorized() {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		return accessToken != null && !accessToken.isExpired();
	}

	/**
	 * Call only when isAuthorized returns true, since this and getUserId read the current token
	 * without a null check.
	 */
	public String getAccessToken() {
		return AccessToken.getCurrentAccessToken().getToken();
	}

	public String getUserId() {
		return AccessToken.getCurrentAccessToken().getUserId();
	}

	public void logout() {
		LoginManager.getInstance().logOut();
	}

	//
	// Internal.
	//

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps instance, callbackManager and its registration alive across configuration changes.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a finished host destroys this retained fragment; the next start adds a new one.
		instance = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "Receiving activity result: requestCode = " + requestCode + ", resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);

		// Lets the registered FacebookCallback fire; relies on onActivityCreated having created
		// the manager.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "Saving instance state");
		super.onSaveInstanceState(outState);

		outState.putString("gameObjectName", gameObjectName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "Restoring instance state");
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			gameObjectName = savedInstanceState.getString("gameObjectName");
		}

		callbackManager = CallbackManager.Factory.create();
		registerCallbackManager(callbackManager);

		sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
	}

	private void registerCallbackManager(CallbackManager callback) {
		LoginManager.getInstance().registerCallback(callback, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Log.i(TAG, "Authorize Success");
				sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_SUCCESS);
			}

			@Override
			public void onCancel() {
				sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_CANCELED);
			}

			@Override
			public void onError(FacebookException exception) {
				Log.i(TAG, "Authorize Failed" +  (exception != null ? exception.getMessage() : ""));
				sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_INVALID);
			}
		});
	}

	/**
	 * Unity delivers by object name; OnReady passes an empty parameter.
	 */
	private void sendUnityMessage(String callback, String parameter) {
		Log.i(TAG, "sendUnityMessage(" + callback + ", " + parameter + ") to " + gameObjectName);
		UnityPlayer.UnitySendMessage(gameObjectName, callback, parameter);
	}

}
