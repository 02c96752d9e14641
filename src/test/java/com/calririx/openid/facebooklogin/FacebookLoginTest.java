/*
 * Tests the Facebook bridge by playing the Facebook app: signIn checks the login intent's package
 * and requested permissions, then hands a result back to the host activity and returns the next
 * Unity message. Before each test, LoginManager is logged out so no session is left from an
 * earlier test, then the bridge is started as Player and its OnReady is consumed.
 */
package com.calririx.openid.facebooklogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calririx.openid.UnityTestBase;
import com.facebook.login.LoginManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class FacebookLoginTest extends UnityTestBase
{
	@Before
	public void start() throws Exception
	{
		LoginManager.getInstance().logOut();
		FacebookLogin.start("Player");
		assertEquals("Player.OnReady()", awaitUnity());
	}

	/** startAuth, then plays the Facebook app, whose answer reaches the bridge's fragment. */
	private String signIn(int resultCode, Intent answer) throws Exception
	{
		FacebookLogin.instance.startAuth();
		ShadowActivity.IntentForResult login = shadowOf(unity).getNextStartedActivityForResult();
		assertEquals(LoginManager.FACEBOOK_PACKAGE, login.intent.getPackage());
		// A List is compared, so the permissions must be exactly public_profile then email, in
		// that order.
		assertEquals(Arrays.asList("public_profile", "email"), login.intent.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
		shadowOf(unity).receiveResult(login.intent, resultCode, answer);
		return awaitUnity();
	}

	private static Intent token(long expiresAt)
	{
		// expiresAt is an absolute time in milliseconds; tests pass now plus 3600000 for a live
		// token and now minus 1000 for one that has already expired.
		return new Intent()
				.putExtra(LoginManager.EXTRA_TOKEN, "fb-token")
				.putExtra(LoginManager.EXTRA_USER_ID, "fb-user")
				.putExtra(LoginManager.EXTRA_EXPIRES, expiresAt);
	}

	@Test
	public void signInMakesTheTokenCurrent() throws Exception
	{
		assertFalse(FacebookLogin.instance.isAuthorized());
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", signIn(Activity.RESULT_OK, token(System.currentTimeMillis() + 3600000)));
		assertTrue(FacebookLogin.instance.isAuthorized());
		assertEquals("fb-token", FacebookLogin.instance.getAccessToken());
		assertEquals("fb-user", FacebookLogin.instance.getUserId());
	}

	@Test
	public void cancelErrorAndExpiredTokenAreReported() throws Exception
	{
		assertEquals("Player.OnAuthorized(AUTH_CANCELED)", signIn(Activity.RESULT_CANCELED, null));
		Intent error = new Intent().putExtra(LoginManager.EXTRA_ERROR, "declined");
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", signIn(Activity.RESULT_OK, error));
		assertFalse(FacebookLogin.instance.isAuthorized());

		// An expired token still produces a Unity message, which is not checked here, but it must
		// not count as authorized.
		signIn(Activity.RESULT_OK, token(System.currentTimeMillis() - 1000));
		assertFalse(FacebookLogin.instance.isAuthorized());
	}

	/** After the host is relaunched, Unity starts the bridge twice before OnReady. */
	@Test
	public void startTwiceOnARelaunchedHostSignsInThere() throws Exception
	{
		relaunchUnity();
		// Lobby is started on the relaunched host and replaced by Player before any message is
		// read, so only Player's OnReady is expected.
		FacebookLogin.start("Lobby");
		FacebookLogin.start("Player");
		assertEquals("Player.OnReady()", awaitUnity());
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", signIn(Activity.RESULT_OK, token(System.currentTimeMillis() + 3600000)));
	}

	@Test
	public void logoutForgetsTheUser() throws Exception
	{
		signIn(Activity.RESULT_OK, token(System.currentTimeMillis() + 3600000));
		FacebookLogin.instance.logout();
		assertFalse(FacebookLogin.instance.isAuthorized());
	}
}
