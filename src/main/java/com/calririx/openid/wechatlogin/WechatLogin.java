/*
 * Bridges a Unity game to the WeChat login flow through a headless Android fragment. Unity calls
 * start, which creates one static instance holding the target GameObject name and app settings and
 * attaches it to Unity's current activity. Once the activity is created, onActivityCreated obtains
 * the shared WechatManager, configures it and sends OnReady to Unity. After that Unity can call
 * startAuth, the query helpers and logout, which all delegate to the manager, and handleAuthResult
 * maps a result string to an OnAuthorized message.
 */
package com.calririx.openid.wechatlogin;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class WechatLogin extends Fragment {
  public static final String WECHAT_AUTH_SUCCESS = "WECHAT_SUCCESS";
  public static final String WECHAT_AUTH_DENIED = "WECHAT_DENIED";
  public static final String WECHAT_AUTH_CANCELED = "WECHAT_CANCELED";


  public static final String TAG = "WechatLogin";

  private static final String UNITY_CALLBACK_ON_READY = "OnReady";
  private static final String UNITY_CALLBACK_ON_AUTHORIZED = "OnAuthorized";
  private static final String UNITY_AUTH_STATUS_SUCCESS = "AUTH_SUCCESS";
  private static final String UNITY_AUTH_STATUS_INVALID = "AUTH_INVALID";
  private static final String UNITY_AUTH_STATUS_CANCELED = "AUTH_CANCELED";

  /**
   * Shared by start and every later Unity call; no shown code resets it to null, so a second start
   * reconfigures the existing fragment instead of adding another.
   */
  public static WechatLogin instance;

  String gameObjectName;
  String appId;
  String appSecret;
  String scope;

  private WechatManager mWechatManager;

  /**
   * Called from Unity to create the login fragment, or to reconfigure it if it already exists.
   */
  public static void start(String gameObjectName, String appId, String appSecret, String scope) {
    Log.i(WechatLogin.TAG, "Starting WechatLogin with gameObject: " + gameObjectName);
    if (WechatLogin.instance == null) {
      WechatLogin.instance = new WechatLogin();
      WechatLogin.instance.gameObjectName = gameObjectName;
      WechatLogin.instance.appId = appId;
      WechatLogin.instance.appSecret = appSecret;
      WechatLogin.instance.scope = scope;
      // A fragment transaction commit is scheduled rather than run at once, so the manager does
      // not exist yet on return; onActivityCreated later reads the fields set above.
      UnityPlayer.currentActivity
          .getFragmentManager()
          .beginTransaction()
          .add(WechatLogin.instance, WechatLogin.TAG)
          .commit();
    } else {
      // When the fragment already exists, reconfigure the manager at once and send OnReady again
      // so Unity sees the same signal on both paths; until onActivityCreated has run, it does both
      // from these fields.
      WechatLogin.instance.gameObjectName = gameObjectName;
      WechatLogin.instance.appId = appId;
      WechatLogin.instance.appSecret = appSecret;
      WechatLogin.instance.scope = scope;
      if (WechatLogin.instance.mWechatManager == null) return;
      WechatLogin.instance.mWechatManager.setup(appId, appSecret, scope);
      WechatLogin.instance.sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
    }
  }

  /**
   * Start WeChat auth here.
   */
  public void startAuth() {
    // Needs onActivityCreated to have run, because mWechatManager is null before then; the query
    // helpers and logout below rely on the same order.
    mWechatManager.login();
  }

  /*
   * query helper on authorized or not
   */
  public boolean isAuthorized() {
    return mWechatManager.getCurrentState().isAuthorized();
  }

  /*
   * query helper on getting access token
   */
  public String getAccessToken() {
    return mWechatManager.getCurrentState().getAccessToken();
  }

  public String getUserId(){ return mWechatManager.getCurrentState().getOpenId(); }

  public boolean isWechatAppInstalled() { return mWechatManager.isWechatAppInstalled(); }

  public  void logout() { mWechatManager.logout(); }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make sure our Android native fragment does not get destroyed or recreated on
    // screen orientation changes.
    this.setRetainInstance(true);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
   Log.i(TAG, "Saving instance state");
   super.onSaveInstanceState(outState);
   // These keys must match the ones read back in onActivityCreated.
   outState.putString("gameObjectName", this.gameObjectName);
   outState.putString("appId", this.appId);
   outState.putString("appSecret", this.appSecret);
   outState.putString("scope", this.scope);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.i(TAG, "Restoring instance state");
    super.onActivityCreated(savedInstanceState);
    // Saved values replace the fields only when a bundle is present; on first creation the values
    // assigned in start are used as they are.
    if (savedInstanceState != null) {
      this.gameObjectName = savedInstanceState.getString("gameObjectName");
      this.appId = savedInstanceState.getString("appId");
      this.appSecret = savedInstanceState.getString("appSecret");
      this.scope = savedInstanceState.getString("scope");
    }
    // Runs each time the activity is created, so setup is repeated and Unity may receive OnReady
    // more than once.
    mWechatManager = WechatManager.getInstance(this.getActivity());
    mWechatManager.setup(this.appId, this.appSecret, this.scope);
    this.sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
  }

  public void handleAuthResult(String authResult) {
    // A null result throws NullPointerException; anything other than success or denied, including
    // WECHAT_CANCELED or an unknown string, is reported to Unity as canceled.
    if (authResult.equals(WECHAT_AUTH_SUCCESS)) {
      Log.i(WechatLogin.TAG, "Authorize Success");
      sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_SUCCESS);
    } else if (authResult.equals(WECHAT_AUTH_DENIED)) {
      Log.i(WechatLogin.TAG, "Authorize Failed");
      sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_INVALID);
    } else {
      Log.i(WechatLogin.TAG, "Authorize Canceled");
      sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_CANCELED);
    }
  }

  private void sendUnityMessage(String methodName, String data) {
    Log.i(WechatLogin.TAG, "sendUnityMessage("+methodName+", "+data+") to "+this.gameObjectName);
    // Sends to the GameObject named in start, calling its method by name with a single string
    // argument; an empty string is passed when there is no data.
    UnityPlayer.UnitySendMessage(this.gameObjectName, methodName, data);
  }
}
