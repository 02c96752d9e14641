/*
 * Tests the QQ bridge with the QQ package installed and the bridge started as Player before each
 * test. signIn plays both hops: the host launches QQAuthActivity, which is built from that intent
 * and asks the QQ app. The test answers for QQ, then passes QQAuthActivity's result on to the host
 * activity. signIn returns the status string carried in that result, and each test awaits Unity's
 * message separately. stateRules checks QQAuthState's JSON round trip and the conditions under
 * which it reports authorized.
 */
package com.calririx.openid.qqlogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calririx.openid.UnityTestBase;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class QQLoginTest extends UnityTestBase
{
	/**
	 * A sign-in answer with an access token, an openid and expires_in; getUserName is later
	 * expected to be that openid prefixed with "QQ-".
	 */
	private static final String SIGNED_IN = "{\"access_token\":\"qq-token\",\"openid\":\"qq-user\",\"expires_in\":7776000}";

	@Before
	public void startWithQQ() throws Exception
	{
		installPackage(Tencent.QQ_PACKAGE);
		QQLogin.start("Player", "qq-app", "get_user_info");
		assertEquals("Player.OnReady()", awaitUnity());
	}

	/**
	 * startAuth; Android opens QQAuthActivity, which asks the QQ app; the QQ app answers and the
	 * activity's result goes back to Unity's activity. Returns the status QQAuthActivity ended with.
	 */
	private String signIn(int resultCode, Intent answer)
	{
		QQLogin.instance.startAuth();
		Intent started = shadowOf(unity).getNextStartedActivityForResult().intent;
		assertEquals(QQAuthActivity.class.getName(), started.getComponent().getClassName());
		// setup runs the activity through creation and resume, and by then it has already started
		// its request to the QQ app.
		QQAuthActivity auth = Robolectric.buildActivity(QQAuthActivity.class, started).setup().get();

		ShadowActivity.IntentForResult toQQ = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(Tencent.QQ_PACKAGE, toQQ.intent.getPackage());
		assertEquals("qq-app", toQQ.intent.getStringExtra(Tencent.EXTRA_APP_ID));
		assertEquals("get_user_info", toQQ.intent.getStringExtra(Tencent.EXTRA_SCOPE));
		shadowOf(auth).receiveResult(toQQ.intent, resultCode, answer);

		// QQAuthActivity must finish itself once QQ answers; its result code and intent are then
		// passed unchanged to the host.
		assertTrue(auth.isFinishing());
		Intent result = shadowOf(auth).getResultIntent();
		shadowOf(unity).receiveResult(started, shadowOf(auth).getResultCode(), result);
		return result.getStringExtra(QQLogin.QQ_AUTH_RESULT_KEY);
	}

	private static Intent response(String json)
	{
		return new Intent().putExtra(Tencent.EXTRA_RESPONSE, json);
	}

	@Test
	public void startReportsReadyAndSeesTheQQApp()
	{
		assertTrue(QQLogin.instance.isQQAppInstalled());
	}

	@Test
	public void signInStoresTokenOpenIdAndUserName() throws Exception
	{
		assertEquals(QQLogin.QQ_AUTH_SUCCESS, signIn(Activity.RESULT_OK, response(SIGNED_IN)));
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", awaitUnity());

		assertTrue(QQLogin.instance.isAuthorized());
		assertEquals("qq-token", QQLogin.instance.getAccessToken());
		assertEquals("qq-user", QQLogin.instance.getUserId());
		assertEquals("QQ-qq-user", QQLogin.instance.getUserName());
	}

	@Test
	public void cancelErrorAndMissingOpenIdAreReportedAndASignInAfterThemWorks() throws Exception
	{
		assertEquals(QQLogin.QQ_AUTH_CANCELED, signIn(Activity.RESULT_CANCELED, new Intent()));
		assertEquals("Player.OnAuthorized(AUTH_CANCELED)", awaitUnity());

		// An error code with a message yields QQ_AUTH_ERROR, is recorded in QQManager's current
		// state as a token error, and leaves the bridge unauthorized.
		Intent error = new Intent().putExtra(Tencent.EXTRA_ERROR_CODE, 110).putExtra(Tencent.EXTRA_ERROR_MESSAGE, "denied");
		assertEquals(QQLogin.QQ_AUTH_ERROR, signIn(Activity.RESULT_OK, error));
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", awaitUnity());
		assertTrue(QQManager.getInstance(unity).getCurrentState().isGetAccessTokenError());
		assertFalse(QQLogin.instance.isAuthorized());

		// A normal sign-in after the cancel and the error still succeeds, so neither failure
		// blocks a later attempt.
		signIn(Activity.RESULT_OK, response(SIGNED_IN));
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", awaitUnity());
		assertTrue(QQLogin.instance.isAuthorized());

		QQLogin.instance.logout();
		// An answer with a token but no openid is reported as an error, and no access token is
		// kept.
		assertEquals(QQLogin.QQ_AUTH_ERROR, signIn(Activity.RESULT_OK, response("{\"access_token\":\"t\",\"expires_in\":60}")));
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", awaitUnity());
		assertNull(QQLogin.instance.getAccessToken());
	}

	/** After the host is relaunched, Unity starts the bridge twice before OnReady. */
	@Test
	public void startTwiceOnARelaunchedHostSignsInThere() throws Exception
	{
		relaunchUnity();
		// Lobby is started on the relaunched host and replaced by Player before any message is
		// read, so only Player's OnReady is expected and the sign-in reports to Player.
		QQLogin.start("Lobby", "qq-app", "get_user_info");
		QQLogin.start("Player", "qq-app", "get_user_info");
		assertEquals("Player.OnReady()", awaitUnity());
		assertEquals(QQLogin.QQ_AUTH_SUCCESS, signIn(Activity.RESULT_OK, response(SIGNED_IN)));
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", awaitUnity());
	}

	@Test
	public void logoutForgetsTheUser() throws Exception
	{
		signIn(Activity.RESULT_OK, response(SIGNED_IN));
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", awaitUnity());
		QQLogin.instance.logout();
		assertFalse(QQLogin.instance.isAuthorized());
		assertNull(QQLogin.instance.getAccessToken());
	}

	@Test
	public void stateRules() throws Exception
	{
		QQAuthState state = new QQAuthState();
		state.setScope("get_user_info");
		state.setAccessToken("qq-token");
		state.setOpenId("qq-user");
		state.setUserName("QQ-qq-user");
		state.setTokenExpireTime(60L);
		QQAuthState restored = QQAuthState.jsonDeserialize(state.jsonSerializeString());
		assertEquals(state.jsonSerialize().toString(), restored.jsonSerialize().toString());
		// One JSON key for each of the five fields set above.
		assertEquals(5, new JSONObject(state.jsonSerializeString()).length());
		assertTrue(restored.isAuthorized());

		// A recorded auth error makes an otherwise complete, restored state unauthorized.
		restored.setAuthError("110", "denied");
		assertFalse(restored.isAuthorized());
		// A negative expiry makes the state unauthorized even though it has a token and an openid.
		state.setTokenExpireTime(-1L);
		assertFalse(state.isAuthorized());
		// A token with no expiry, and an expiry with no token, are both unauthorized; the expiry
		// is read from "expiredAt" as a string of milliseconds.
		assertFalse(QQAuthState.jsonDeserialize("{\"accessToken\":\"qq-token\"}").isAuthorized());
		assertFalse(QQAuthState.jsonDeserialize("{\"expiredAt\":\"" + (System.currentTimeMillis() + 60000) + "\"}").isAuthorized());
	}
}
