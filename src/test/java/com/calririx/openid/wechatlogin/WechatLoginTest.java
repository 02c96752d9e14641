/*
 * Tests the WeChat bridge against a local SignInServer that issues WeChat codes and exchanges them
 * for tokens. start installs the WeChat package when asked, starts the bridge as Player, and
 * checks that isWechatAppInstalled matches. signIn reads the request the bridge sent to WeChat
 * from the application's started activities, then answers as WeChat by building the app's
 * WXEntryActivity with an error code, a code and the same state; it returns Unity's next message.
 * stateRules checks WechatAuthState's JSON form and what makes it authorized.
 */
package com.calririx.openid.wechatlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calririx.china.pagamo.wxapi.WXEntryActivity;
import com.calririx.openid.UnityTestBase;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.LocalWXAPI;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import signinserver.SignInServer;

public class WechatLoginTest extends UnityTestBase
{
	private static SignInServer server;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = SignInServer.start();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop();
	}

	private void start(boolean withWechat) throws Exception
	{
		if (withWechat)
		{
			// The package is installed only when asked, so withoutWechatNothingIsSent can run with
			// no WeChat app on the device.
			installPackage(LocalWXAPI.WECHAT_PACKAGE);
		}
		WechatLogin.start("Player", "wx-app", "wx-secret", "snsapi_userinfo");
		assertEquals("Player.OnReady()", awaitUnity());
		assertEquals(withWechat, WechatLogin.instance.isWechatAppInstalled());
	}

	/**
	 * startAuth, then plays WeChat: reads the request, answers errCode (with a code the server
	 * issued, unless code is given) by starting the app's WXEntryActivity; returns Unity's answer.
	 */
	private String signIn(int errCode, String code) throws Exception
	{
		WechatLogin.instance.startAuth();
		Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LocalWXAPI.WECHAT_PACKAGE, request.getPackage());
		assertEquals("wx-app", request.getStringExtra(LocalWXAPI.EXTRA_APP_ID));
		String scope = request.getStringExtra(LocalWXAPI.EXTRA_SCOPE);
		assertEquals("snsapi_userinfo", scope);
		// The request carries the fixed state "openidWeChatAuthState", and the answer echoes it
		// back unchanged.
		assertEquals("openidWeChatAuthState", request.getStringExtra(LocalWXAPI.EXTRA_STATE));
		// The caller package names the app; the answer targets that package's WXEntryActivity, at
		// caller plus ".wxapi.WXEntryActivity".
		String caller = request.getStringExtra(LocalWXAPI.EXTRA_CALLER_PACKAGE);

		Intent answer = new Intent()
				.setClassName(caller, caller + ".wxapi.WXEntryActivity")
				.putExtra(LocalWXAPI.EXTRA_ERR_CODE, errCode)
				.putExtra(LocalWXAPI.EXTRA_CODE, code != null ? code : server.issueWechatCode("wx-app", scope))
				.putExtra(LocalWXAPI.EXTRA_STATE, request.getStringExtra(LocalWXAPI.EXTRA_STATE));
		// Building the entry activity delivers the answer; awaitUnity then waits while the code is
		// exchanged and the result reported.
		Robolectric.buildActivity(WXEntryActivity.class, answer).setup();
		return awaitUnity();
	}

	@Test
	public void signInExchangesWechatsCodeForTheServersToken() throws Exception
	{
		start(true);
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", signIn(BaseResp.ErrCode.ERR_OK, null));

		assertTrue(WechatLogin.instance.isAuthorized());
		String openId = WechatLogin.instance.getUserId();
		assertNotNull(openId);
		assertEquals(openId, server.subjectOf(WechatLogin.instance.getAccessToken()));

		// After the manager is forgotten, a new one must read the signed-in state back from
		// storage, with the same access token and still authorized.
		forgetInstance(WechatManager.class);
		WechatAuthState stored = WechatManager.getInstance(unity).getCurrentState();
		assertEquals(WechatLogin.instance.getAccessToken(), stored.getAccessToken());
		assertTrue(stored.isAuthorized());
	}

	@Test
	public void cancelDenialAndRefusedCodeAreReportedAndASignInAfterThemWorks() throws Exception
	{
		start(true);
		assertEquals("Player.OnAuthorized(AUTH_CANCELED)", signIn(BaseResp.ErrCode.ERR_USER_CANCEL, "unused"));
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", signIn(BaseResp.ErrCode.ERR_AUTH_DENIED, "unused"));
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", signIn(BaseResp.ErrCode.ERR_OK, "forged"));
		assertFalse(WechatLogin.instance.isAuthorized());
		assertNull(WechatLogin.instance.getAccessToken());

		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", signIn(BaseResp.ErrCode.ERR_OK, null));
		assertTrue(WechatLogin.instance.isAuthorized());
	}

	@Test
	public void startTwiceBeforeReadySignsIn() throws Exception
	{
		installPackage(LocalWXAPI.WECHAT_PACKAGE);
		// The bridge is started twice before any message is read; only Player's OnReady is
		// expected, and the sign-in then reports to Player.
		WechatLogin.start("Lobby", "wx-app", "wx-secret", "snsapi_userinfo");
		WechatLogin.start("Player", "wx-app", "wx-secret", "snsapi_userinfo");
		assertEquals("Player.OnReady()", awaitUnity());
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", signIn(BaseResp.ErrCode.ERR_OK, null));
	}

	@Test
	public void withoutWechatNothingIsSent() throws Exception
	{
		start(false);
		WechatLogin.instance.startAuth();
		// Without the WeChat package, startAuth starts no activity at all.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}

	@Test
	public void logoutForgetsTheUser() throws Exception
	{
		start(true);
		signIn(BaseResp.ErrCode.ERR_OK, null);
		WechatLogin.instance.logout();
		assertFalse(WechatLogin.instance.isAuthorized());
		assertNull(WechatLogin.instance.getAccessToken());
	}

	@Test
	public void stateRules() throws Exception
	{
		WechatAuthState state = new WechatAuthState();
		state.setScope("snsapi_userinfo");
		state.setAuthCode("code");
		state.setAccessToken("token");
		state.setRefreshToken("refresh");
		state.setOpenId("open");
		state.setUnionId("union");
		state.setTokenExpireTime(60L);
		JSONObject json = state.jsonSerialize();
		// The openid is serialized under the key "oepnId", and stored data is read back by that
		// exact key.
		assertEquals("open", json.getString("oepnId"));
		// One JSON key for each of the seven fields set above.
		assertEquals(7, json.length());
		WechatAuthState restored = WechatAuthState.jsonDeserialize(state.jsonSerializeString());
		assertEquals(json.toString(), restored.jsonSerialize().toString());
		assertTrue(restored.isAuthorized());

		// A recorded token error makes the restored state unauthorized.
		restored.setGetAccessTokenError("40029", "invalid code");
		assertFalse(restored.isAuthorized());
		// json was taken before the error was set, so removing only the refresh token is enough to
		// make the deserialized state unauthorized.
		json.remove("refreshToken");
		assertFalse(WechatAuthState.jsonDeserialize(json).isAuthorized());
		state.setTokenExpireTime(-1L);
		assertFalse(state.isAuthorized());
		json = restored.jsonSerialize();
		// Without "expiredAt" the state deserializes with a null expiry and reports unauthorized.
		json.remove("expiredAt");
		WechatAuthState noExpiry = WechatAuthState.jsonDeserialize(json);
		assertFalse(noExpiry.isAuthorized());
		assertNull(noExpiry.getTokenExpireTime());
	}
}
