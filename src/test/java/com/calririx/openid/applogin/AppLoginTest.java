/*
 * Drives AppLogin end to end against a local SignInServer shared by the whole class, with the test
 * playing both the browser and AppAuth's activity. start waits for OnReady, startAuth captures the
 * intent AppAuth would launch, and browse follows the authorization URL to the server's 302.
 * redirect then turns that redirect into the result handed back to the bridge's fragment. The
 * tests cover the status reported for success, cancel, an error redirect and a forged code, the
 * exchange of the code for tokens, a refresh without a browser, logout, and which stored state a
 * game object name selects.
 */
package com.calririx.openid.applogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.calririx.openid.UnityTestBase;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import signinserver.SignInServer;

public class AppLoginTest extends UnityTestBase
{
	private static final String REDIRECT_URI = "com.calririx.game:/oauth2redirect";
	/**
	 * Started once per class and stopped after its last test; its tokens carry a subject, which
	 * tests compare across access, ID and refreshed tokens.
	 */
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

	private void start(String gameObject) throws Exception
	{
		// The secret is passed padded with spaces, so sign-in succeeds only if that padding does
		// not reach the token exchange.
		AppLogin.start(gameObject, "game-client", " game-secret ", REDIRECT_URI, "openid profile",
				"https://localhost/authorize", "https://localhost/token");
		assertEquals(gameObject + ".OnReady()", awaitUnity());
	}

	/** What startAuth launched: AppAuth's authorization activity. */
	private Intent startAuth()
	{
		AppLogin.instance.startAuth();
		Intent launched = shadowOf(unity).getNextStartedActivityForResult().intent;
		assertEquals("net.openid.appauth.AuthorizationManagementActivity", launched.getComponent().getClassName());
		return launched;
	}

	private static AuthorizationRequest request(Intent launched) throws Exception
	{
		return AuthorizationRequest.jsonDeserialize(launched.getStringExtra("authRequest"));
	}

	/** Plays the browser: follows the authorization URL to the redirect the server answers. */
	private static Uri browse(Intent launched) throws Exception
	{
		Intent browserIntent = launched.getParcelableExtra("authIntent");
		HttpURLConnection connection = (HttpURLConnection) new URL(browserIntent.getData().toString()).openConnection();
		// Redirects are not followed, because the Location is the app's custom-scheme redirect
		// URI; its query carries either the code or an error.
		connection.setInstanceFollowRedirects(false);
		assertEquals(302, connection.getResponseCode());
		return Uri.parse(connection.getHeaderField("Location"));
	}

	/** Plays AppAuth's activity, which hands the redirect back to the fragment. */
	private void redirect(Intent launched, Uri redirect) throws Exception
	{
		// An error parameter becomes an AuthorizationException intent. Otherwise the redirect is
		// parsed against the original request, whose state it must match, into an
		// AuthorizationResponse intent. Either one is delivered with RESULT_OK.
		Intent result = redirect.getQueryParameter("error") != null
				? AuthorizationException.fromOAuthRedirect(redirect).toIntent()
				: new AuthorizationResponse.Builder(request(launched)).fromUri(redirect).build().toIntent();
		shadowOf(unity).receiveResult(launched, Activity.RESULT_OK, result);
	}

	private String signIn() throws Exception
	{
		Intent launched = startAuth();
		Uri redirect = browse(launched);
		redirect(launched, redirect);
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", awaitUnity());
		// The authorization code from the redirect is returned so tests can compare it with
		// getAuthCode.
		return redirect.getQueryParameter("code");
	}

	@Test
	public void startReportsReady() throws Exception
	{
		start("Player");
		assertFalse(AppLogin.instance.isAuthorized());
	}

	/** After the host is relaunched, Unity starts the bridge twice before OnReady. */
	@Test
	public void startTwiceOnARelaunchedHostSignsInThere() throws Exception
	{
		start("Player");
		relaunchUnity();
		// Lobby is started on the new host without waiting, then start("Player") expects Player's
		// OnReady next, and signIn expects Player's result, so the later game object is the one
		// that receives messages.
		AppLogin.start("Lobby", "game-client", "", REDIRECT_URI, "openid", "https://localhost/authorize", "https://localhost/token");
		start("Player");
		signIn();
	}

	@Test
	public void signInExchangesTheCodeForTheServersTokens() throws Exception
	{
		start("Player");
		String code = signIn();

		assertTrue(AppLogin.instance.isAuthorized());
		assertEquals(code, AppLogin.instance.getAuthCode());
		String user = server.subjectOf(AppLogin.instance.getAccessToken());
		assertNotNull(user);
		assertEquals(user, server.subjectOf(AppLogin.instance.getIdToken()));
	}

	@Test
	public void cancelErrorRedirectAndRefusedCodeAreReported() throws Exception
	{
		start("Player");
		// A cancel is RESULT_CANCELED with an empty intent, reported as AUTH_CANCELED.
		shadowOf(unity).receiveResult(startAuth(), Activity.RESULT_CANCELED, new Intent());
		assertEquals("Player.OnAuthorized(AUTH_CANCELED)", awaitUnity());

		Intent launched = startAuth();
		redirect(launched, Uri.parse(REDIRECT_URI + "?error=access_denied&state=" + request(launched).state));
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", awaitUnity());

		launched = startAuth();
		// The forged code comes with the request's own state, so the redirect is accepted and the
		// code is refused at the server's token exchange, which is reported as AUTH_INVALID.
		redirect(launched, Uri.parse(REDIRECT_URI + "?code=forged&state=" + request(launched).state));
		assertEquals("Player.OnAuthorized(AUTH_INVALID)", awaitUnity());
		assertFalse(AppLogin.instance.isAuthorized());
	}

	@Test
	public void expiredTokenIsRefreshedWithoutBrowser() throws Exception
	{
		start("Player");
		signIn();
		String expired = AppLogin.instance.getAccessToken();
		AuthStateManager manager = AuthStateManager.getInstance(unity, "Player");
		JSONObject stored = manager.getCurrent().jsonSerialize();
		// The stored token response's expires_at is set one second in the past and published back
		// through replace, so isAuthorized turns false while the refresh token is kept.
		stored.getJSONObject("mLastTokenResponse").put("expires_at", System.currentTimeMillis() - 1000);
		manager.replace(AuthState.jsonDeserialize(stored));
		assertFalse(AppLogin.instance.isAuthorized());

		AppLogin.instance.startAuth();
		assertEquals("Player.OnAuthorized(AUTH_SUCCESS)", awaitUnity());
		// No activity was launched: the new token was obtained without the browser, and it belongs
		// to the same subject as the expired one.
		assertNull(shadowOf(unity).getNextStartedActivityForResult());
		assertTrue(AppLogin.instance.isAuthorized());
		assertNotEquals(expired, AppLogin.instance.getAccessToken());
		assertEquals(server.subjectOf(expired), server.subjectOf(AppLogin.instance.getAccessToken()));
	}

	@Test
	public void logoutDropsTokensAndKeepsServiceConfiguration() throws Exception
	{
		start("Player");
		signIn();
		AppLogin.instance.logout();

		assertFalse(AppLogin.instance.isAuthorized());
		assertNull(AppLogin.instance.getAccessToken());
		assertNull(AppLogin.instance.getIdToken());
		// After logout a new startAuth still builds its request from the stored authorization
		// endpoint.
		assertEquals("https://localhost/authorize",
				request(startAuth()).configuration.authorizationEndpoint.toString());
	}

	@Test
	public void startUnderAnotherGameObjectDiscardsStateAndUnderTheSameKeepsIt() throws Exception
	{
		start("Player");
		signIn();
		// " player " normalizes to the same key as "Player", so the signed-in state is kept.
		// "Other" is a key with nothing stored, so its tokens are null and getAuthCode returns an
		// empty string, not null.
		start(" player ");
		assertTrue(AppLogin.instance.isAuthorized());

		start("Other");
		assertFalse(AppLogin.instance.isAuthorized());
		assertNull(AppLogin.instance.getAccessToken());
		assertEquals("", AppLogin.instance.getAuthCode());
	}
}
