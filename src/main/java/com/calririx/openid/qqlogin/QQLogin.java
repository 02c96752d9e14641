/*
 * A headless, retained fragment bridging Unity and QQ sign-in. Unity calls start with a game
 * object name, app id and scope; the fragment then attaches to the Unity activity, sets up the
 * shared QQManager and reports back to that game object through UnitySendMessage. startAuth opens
 * QQAuthActivity, and its result returns in onActivityResult, which maps it to OnAuthorized with
 * AUTH_SUCCESS, AUTH_CANCELED or AUTH_INVALID. The query methods read QQManager's current state
 * and rely on onActivityCreated having set mQQManager. The three config fields are saved with
 * instance state so a recreated fragment can set up again.
 */
package com.calririx.openid.qqlogin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class QQLogin extends Fragment {

	public static final String QQ_AUTH_SUCCESS = "QQAuthSuccess";
	public static final String QQ_AUTH_CANCELED = "QQAuthCanceled";
	public static final String QQ_AUTH_ERROR = "QQAuthError";
	public static final String QQ_AUTH_RESULT_KEY = "QQAuthResult";

	/**
	 * The request code QQManager.login starts QQAuthActivity with.
	 */
	public static final int QQ_AUTH = 1;
	private static final String UNITY_CALLBACK_ON_AUTHORIZED = "OnAuthorized";
	private static final String UNITY_CALLBACK_ON_READY = "OnReady";
	private static final String UNITY_AUTH_STATUS_SUCCESS = "AUTH_SUCCESS";
	private static final String UNITY_AUTH_STATUS_CANCELED = "AUTH_CANCELED";
	private static final String UNITY_AUTH_STATUS_INVALID = "AUTH_INVALID";
	public static final String TAG = "QQLogin";

	/**
	 * The single fragment that Unity's calls go through; set in start and cleared in onDestroy.
	 */
	public static QQLogin instance;

	/**
	 * The Unity game object that receives every callback, including OnReady.
	 */
	String gameObjectName;
	String appId;
	String scope;

	private QQManager mQQManager;

	public static void start(String gameObjectName, String appId, String scope) {
		Log.i(TAG, "Starting QQLogin with gameObject: " + gameObjectName );
		// The first call adds the fragment, and onActivityCreated then runs setup and sends
		// OnReady. Later calls update the fields and, once onActivityCreated has run, reconfigure
		// and send OnReady at once.
		if (instance == null)
		{
			instance = new QQLogin();
			instance.gameObjectName = gameObjectName;
			instance.appId = appId;
			instance.scope = scope;
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
		}
		else
		{
			instance.gameObjectName = gameObjectName;
			instance.appId = appId;
			instance.scope = scope;
			// The first fragment has not reached onActivityCreated yet; that callback will use the
			// fields just updated.
			if (instance.mQQManager == null) return;
			instance.mQQManager.setup(appId, scope);
            instance.sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
		}
	}

	public boolean isQQAppInstalled() {
		return mQQManager.isQQAppInstalled();
	}

	public void startAuth() {
		// The activity is started from this fragment, so its result arrives in this fragment's
		// onActivityResult.
		mQQManager.login(this);
	}

	public boolean isAuthorized() {
		return mQQManager.getCurrentState().isAuthorized();
	}

	public String getAccessToken() {
		return mQQManager.getCurrentState().getAccessToken();
	}

	public String getUserId() {
		return mQQManager.getCurrentState().getOpenId();
	}

	public String getUserName() {
		return mQQManager.getCurrentState().getUserName();
	}

	/**
	 * 退出
	 */
	public void logout() {
		mQQManager.logout();
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance across configuration changes, so instance and mQQManager stay valid.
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
		Log.i(TAG,
				"Receiving activity result: requestCode = " + requestCode + ", resultCode = " + resultCode);
		handleResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "Saving instance state");
		super.onSaveInstanceState(outState);
		outState.putString("gameObjectName", gameObjectName);
		outState.putString("appId", appId);
		outState.putString("scope", scope);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.i(TAG, "Restoring instance state");
		super.onActivityCreated(savedInstanceState);
		// Restores only when recreated from saved state; on a first add the fields set in start
		// are used.
		if (savedInstanceState != null) {
			gameObjectName = savedInstanceState.getString("gameObjectName");
			appId = savedInstanceState.getString("appId");
			scope = savedInstanceState.getString("scope");
		}
		// Runs setup on each activity creation: the scope is written into the persisted state, and
		// an SDK instance is created if none exists or the app id changed.
		mQQManager = QQManager.getInstance(this.getActivity());
		mQQManager.setup(appId, scope);
        sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
	}

	private void handleResult(int requestCode, int resultCode, Intent data) {
		// Results for any other request code are ignored.
		if (requestCode == QQ_AUTH) {
			// A cancel maps to AUTH_CANCELED without reading data.
			if (resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, "Authorize Canceled");
				sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_CANCELED);
			} else {
				// QQAuthActivity returns RESULT_OK for both success and error, so this extra
				// decides; any string other than QQAuthSuccess reports AUTH_INVALID.
				String result = data.getStringExtra(QQ_AUTH_RESULT_KEY);
				if (result.equals(QQ_AUTH_SUCCESS)) {
					Log.i(TAG, "Authorize Success");
					sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_SUCCESS);
				} else {
					Log.i(TAG, "Authorize Failed");
					sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_INVALID);
				}
			}
		}
	}

	private void sendUnityMessage(String method, String message) {
		Log.i(TAG, "sendUnityMessage(" + method + ", " + message + ") to " + gameObjectName);
		UnityPlayer.UnitySendMessage(gameObjectName, method, message);
	}
}
