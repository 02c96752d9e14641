/*
 * Connects a Unity game object to an OpenID Connect login, using AppAuth, inside a headless
 * fragment. start() creates or reconfigures the single static instance. Once the fragment is
 * attached, checkAndUpdateConfiguration validates the Configuration, resets the stored auth state
 * when the key changes, and rebuilds the AuthorizationService, authorization request and Custom
 * Tabs intent. startAuth() either refreshes tokens or launches the browser. The browser result
 * flows through onActivityResult, handleAuthResult and the code exchange, and each outcome reaches
 * Unity as an OnAuthorized message with a status string. The getters read mAuthStateManager, so
 * they need onActivityCreated to have run first.
 */
package com.calririx.openid.applogin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsIntent;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.AnyBrowserMatcher;
import net.openid.appauth.browser.BrowserMatcher;
import net.openid.appauth.connectivity.ConnectionBuilder;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;

public class AppLogin extends Fragment
{
	public static final String TAG = "AppLogin";
	
	/**
	 * Only one fragment is added to each host activity. Later start() calls reconfigure this
	 * instance instead of adding another.
	 */
	public static AppLogin instance = null;
	/**
	 * Replaced on every start() call and restored from the saved Bundle in onActivityCreated;
	 * every AppAuth object built later reads its URIs, client id and secret from here.
	 */
	private Configuration mConfiguration;

	/**
	 * Disposed and rebuilt each time a valid configuration is applied, and disposed again in
	 * onDestroy.
	 */
	private AuthorizationService mAuthService;
	private final AtomicReference<String> mClientId = new AtomicReference<>();
	/**
	 * Cleared by recreateAuthorizationService and rebuilt only when a client id is configured, so
	 * this and mAuthIntent stay null when no client id is set.
	 */
	private final AtomicReference<AuthorizationRequest> mAuthRequest = new AtomicReference<>();
	private final AtomicReference<CustomTabsIntent> mAuthIntent = new AtomicReference<>();
	/**
	 * Null until onActivityCreated runs; start() uses that null to tell that the fragment is not
	 * attached yet.
	 */
	private AuthStateManager mAuthStateManager;

	@NonNull
	private BrowserMatcher mBrowserMatcher = AnyBrowserMatcher.INSTANCE;
	private ConnectionBuilder mConnectionBuilder = DefaultConnectionBuilder.INSTANCE;

	/**
	 * Target of every UnitySendMessage call, and also the key handed to AuthStateManager.
	 */
	String gameObjectName;
	private static final String UNITY_CALLBACK_ON_READY = "OnReady";
	private static final String UNITY_CALLBACK_ON_AUTHORIZED = "OnAuthorized";
	private static final String UNITY_AUTH_STATUS_SUCCESS = "AUTH_SUCCESS";
	private static final String UNITY_AUTH_STATUS_CANCELED = "AUTH_CANCELED";
	private static final String UNITY_AUTH_STATUS_INVALID = "AUTH_INVALID";

	// Request code for the authorization activity
	private static final int RC_AUTH = 100;

	/**
	 * On the first call, OnReady is sent from onActivityCreated once the fragment is attached. On
	 * later calls it is sent before this method returns, or by onActivityCreated if it has not run.
	 */
	public static void start(String gameObject, String clientId, String clientSecret, String redirectUri, String scope, String authEndpointUri, String tokenEndpointUri)
	{
		Log.i(TAG, "Starting AppLogin with gameObject: " + gameObject);

		if(instance == null)
		{
			instance = new AppLogin();
			instance.gameObjectName = gameObject;
			instance.mConfiguration = new Configuration(gameObject, clientId, clientSecret, redirectUri, scope, authEndpointUri, tokenEndpointUri);

			// commit() only schedules the transaction, so onCreate and onActivityCreated run
			// later, and OnReady is sent from there.
			UnityPlayer.currentActivity.getFragmentManager().beginTransaction().add(instance, TAG).commit();
		}
		else
		{
			instance.gameObjectName = gameObject;
			instance.mConfiguration = new Configuration(gameObject, clientId, clientSecret, redirectUri, scope, authEndpointUri, tokenEndpointUri);
			// Until onActivityCreated has run, it checks this configuration and sends OnReady.
			if (instance.mAuthStateManager == null) return;

			instance.checkAndUpdateConfiguration(instance.gameObjectName, instance.mConfiguration);
			instance.sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
		}
	}
	
	public void startAuth()
	{
		checkAuth();
	}

	/**
	 * An authorized state whose access token needs refreshing reports false here, although
	 * checkAuth would refresh it rather than start a new login.
	 */
	public boolean isAuthorized()
	{
		return mAuthStateManager.getCurrent().isAuthorized() && !mAuthStateManager.getCurrent().getNeedsTokenRefresh();
	}
	
	public String getAuthCode()
	{
		AuthorizationResponse response = mAuthStateManager.getCurrent().getLastAuthorizationResponse();
		// Returns an empty string rather than null when no authorization response has been
		// recorded.
		return response != null ? response.authorizationCode : "";
	}

	public String getAccessToken()
	{
		return mAuthStateManager.getCurrent().getAccessToken();
	}

	public String getIdToken()
	{
		return mAuthStateManager.getCurrent().getIdToken();
	}

	public void logout()
	{
		// The service configuration is kept so that initializeAppAuth finds it and does not
		// rebuild it; tokens and responses are dropped.
		AuthState currentState = mAuthStateManager.getCurrent();
		AuthState clearedState = new AuthState(currentState.getAuthorizationServiceConfiguration());
		mAuthStateManager.replace(clearedState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A retained fragment survives activity recreation such as rotation, so its fields and the
		// static instance persist across it.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		Log.i(TAG, "Restoring instance state");

		super.onActivityCreated(savedInstanceState);

		// A non-null Bundle means the host is being restored, and the saved values overwrite the
		// fields, which matters when the process was killed and the fields start out null.
		if (savedInstanceState != null)
		{
			gameObjectName = savedInstanceState.getString("gameObjectName");
			mConfiguration = savedInstanceState.getParcelable("mConfiguration");
		}

		// Created here rather than in start() because getActivity() is only usable once the
		// fragment is attached.
		mAuthStateManager = AuthStateManager.getInstance(getActivity(), gameObjectName);

		checkAndUpdateConfiguration(gameObjectName, mConfiguration);
		sendUnityMessage(UNITY_CALLBACK_ON_READY, "");
	}

	private void checkAndUpdateConfiguration(String gameObject, Configuration configuration)
	{
		// Prefs must be bound before hasConfigurationChanged and saveLastOpenIdKey, because both
		// read mPrefs. On an invalid configuration nothing AppAuth-related is rebuilt.
		mAuthStateManager.updateAuthStateManager(gameObject);
		
		configuration.updateConfigurationPrefs(getActivity());

		if (!configuration.isValid())
		{
			Log.e(TAG, "Configuration is not valid: " + configuration.getConfigurationError());
			return;
		}
		
		// Example: on the first run no key is stored, getLastKnownOpenIdKey gives null, and the
		// method reports a change, so the state is reset and the key "login" is saved.
		if (configuration.hasConfigurationChanged())
		{
			// discard any existing authorization state due to the change of configuration
			mAuthStateManager.replace(new AuthState());
			configuration.saveLastOpenIdKey();
		}
		
		initializeAppAuth();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		if (mAuthService != null)
		{
			mAuthService.dispose();
		}
		// Only a finished host destroys this retained fragment; the next start adds a new one.
		instance = null;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.i(TAG, "Receiving activity result: requestCode = " + requestCode + ", resultCode = " + resultCode);

		// Results for other request codes are ignored.
		if (requestCode == RC_AUTH)
		{
			if(resultCode == Activity.RESULT_CANCELED)
			{
				sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_CANCELED);
			}
			else
			{
				handleAuthResult(data);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle state)
	{
		Log.i(TAG, "Saving instance state");

		super.onSaveInstanceState(state);

		state.putString("gameObjectName", gameObjectName);
		// Configuration is Parcelable, so it survives process death alongside gameObjectName.
		state.putParcelable("mConfiguration", mConfiguration);
	}

	private void initializeAppAuth()
	{
		// Recreating the service clears the request and intent, so initializeClient must rebuild
		// them afterwards.
		recreateAuthorizationService();

		// initialize auth config only once
		if(mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration() != null)
		{
			initializeClient();
		}
		else
		{
			AuthorizationServiceConfiguration serviceConfig =
					new AuthorizationServiceConfiguration(
							mConfiguration.getAuthEndpointUri(),
							mConfiguration.getTokenEndpointUri());

			mAuthStateManager.replace(new AuthState(serviceConfig));

			initializeClient();
		}
	}


	private void initializeClient()
	{
		// Without a client id no request or intent is built.
		if (mConfiguration.getClientId() != null)
		{
			mClientId.set(mConfiguration.getClientId());
			initializeAuthRequest();
		}
	}

	private void checkAuth()
	{
		// Only an authorized state that needs refreshing takes the silent path; a never-authorized
		// state, or one with a still-valid token, goes through the interactive browser flow.
		if(mAuthStateManager.getCurrent().isAuthorized() && mAuthStateManager.getCurrent().getNeedsTokenRefresh())
		{
			refreshAccessToken();
		}
		else
		{
			doAuth();
		}
	}

	private void doAuth()
	{
		// Starting from the fragment routes the result back to this fragment's onActivityResult
		// with RC_AUTH.
		startActivityForResult(mAuthService.getAuthorizationRequestIntent(mAuthRequest.get(), mAuthIntent.get()), RC_AUTH);
	}

	private void refreshAccessToken()
	{
		final String secret = mConfiguration.getClientSecret();
		performTokenRequest(
				secret != null && !secret.isEmpty() ?
						mAuthStateManager.getCurrent().createTokenRefreshRequest(new HashMap<String, String>() {{ put("client_secret", secret); }}) :
						mAuthStateManager.getCurrent().createTokenRefreshRequest(),
				new AuthorizationService.TokenResponseCallback()
				{
					@Override
					public void onTokenRequestCompleted(
							@Nullable TokenResponse tokenResponse,
							@Nullable AuthorizationException ex)
					{
						handleAccessTokenResponse(tokenResponse, ex);
					}
				});
	}

	/**
	 * Re-instantiates {@link #mAuthService} based on the current browser selection configuration.
	 */
	private void recreateAuthorizationService()
	{
		if (mAuthService != null)
		{
			mAuthService.dispose();
		}

		mAuthService = createAuthorizationService();
		// The old request and intent were tied to the disposed service and are rebuilt by
		// initializeAuthRequest.
		mAuthRequest.set(null);
		mAuthIntent.set(null);
	}

	/**
	 * Creates a new instance of {@link AuthorizationService}, configured based on the current
	 * browser selection state.
	 */
	private AuthorizationService createAuthorizationService()
	{
		AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
		builder.setBrowserMatcher(mBrowserMatcher);
		builder.setConnectionBuilder(mConnectionBuilder);

		return new AuthorizationService(getActivity(), builder.build());
	}

	private void initializeAuthRequest()
	{
		createAuthRequest();
		// The order matters: warmUpBrowser reads mAuthRequest, so the request must exist first.
		warmUpBrowser();
	}

	private void warmUpBrowser()
	{
		CustomTabsIntent.Builder intentBuilder =
				mAuthService.createCustomTabsIntentBuilder(mAuthRequest.get().toUri());
		intentBuilder.setToolbarColor(getColorCompat(R.color.colorPrimary));
		mAuthIntent.set(intentBuilder.build());
	}

	private void createAuthRequest()
	{
		AuthorizationRequest.Builder authRequestBuilder =
				new AuthorizationRequest.Builder(
						mAuthStateManager.getCurrent().getAuthorizationServiceConfiguration(),
						mClientId.get(),
						ResponseTypeValues.CODE,
						mConfiguration.getRedirectUri())
						.setScope(mConfiguration.getScope())
						.setAdditionalParameters(new HashMap<String, String>(){{ put("nonce", generateNonce()); }});

		mAuthRequest.set(authRequestBuilder.build());
	}

	private void handleAuthResult(Intent data)
	{
		AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
		AuthorizationException ex = AuthorizationException.fromIntent(data);

		// AppAuth puts either a response or an exception into the result Intent, and both are
		// passed on to the state manager.
		if(resp != null || ex != null)
		{
			mAuthStateManager.updateAfterAuthorization(resp, ex);
		}

		// Success requires an authorization code; a response without one is reported to Unity as
		// AUTH_INVALID.
		if (resp != null && resp.authorizationCode != null)
		{
			// The authorization code has been returned, meaning the user has been authenticated.
			mAuthStateManager.updateAfterAuthorization(resp, ex);
			exchangeAuthorizationCode(resp);
		}
		else
		{
			// authorization failed, check the exception for details
			Log.i(TAG, "Authorize Failed" + (ex != null ? ex.error : ""));
			sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_INVALID);
		}
	}

	/**
	 * Exchanges the authorization code for a set of tokens, passing the client secret
	 * when one is configured.
	 */
	private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse)
	{
		final String secret = mConfiguration.getClientSecret();
		performTokenRequest(
				secret != null && !secret.isEmpty() ?
						authorizationResponse.createTokenExchangeRequest(new HashMap<String, String>() {{ put("client_secret", secret); }}) :
						authorizationResponse.createTokenExchangeRequest(),
				new AuthorizationService.TokenResponseCallback()
				{
					@Override
					public void onTokenRequestCompleted(
							@Nullable TokenResponse tokenResponse,
							@Nullable AuthorizationException ex)
					{
						handleCodeExchangeResponse(tokenResponse, ex);
					}
				});
	}

	private void performTokenRequest(
			TokenRequest request,
			AuthorizationService.TokenResponseCallback callback)
	{
		ClientAuthentication clientAuthentication;
		try
		{
			// The client authentication method comes from the stored state; if it is unsupported,
			// the request is dropped and no OnAuthorized message is sent.
			clientAuthentication = mAuthStateManager.getCurrent().getClientAuthentication();
		}
		catch (ClientAuthentication.UnsupportedAuthenticationMethod ex)
		{
			Log.d(TAG,
					"Token request cannot be made, client authentication for the token "
							+ "endpoint could not be constructed (%s)",
					ex);
			return;
		}

		mAuthService.performTokenRequest(
				request,
				clientAuthentication,
				callback);
	}

	private void handleCodeExchangeResponse(
			@Nullable TokenResponse tokenResponse,
			@Nullable AuthorizationException authException)
	{
		// Success is judged by the updated state rather than by tokenResponse alone.
		mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);

		String statusMessage;
		String unityAuthStatus;
		if(mAuthStateManager.getCurrent().isAuthorized())
		{
			statusMessage = "Authorization Code exchange success";
			unityAuthStatus = UNITY_AUTH_STATUS_SUCCESS;
		}
		else
		{
			statusMessage = "Authorization Code exchange failed" + (authException != null ? authException.error : "");
			unityAuthStatus = UNITY_AUTH_STATUS_INVALID;
		}

		Log.i(TAG, statusMessage);
		sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, unityAuthStatus);
	}

	private void handleAccessTokenResponse(
			@Nullable TokenResponse tokenResponse,
			@Nullable AuthorizationException authException)
	{
		mAuthStateManager.updateAfterTokenResponse(tokenResponse, authException);
		// Uses the same test as isAuthorized(); if the refresh failed or left a stale token, the
		// code falls back to a full interactive login instead of reporting a failure.
		boolean isTokenValid = mAuthStateManager.getCurrent().isAuthorized() && !mAuthStateManager.getCurrent().getNeedsTokenRefresh();
		if(isTokenValid)
		{
			sendUnityMessage(UNITY_CALLBACK_ON_AUTHORIZED, UNITY_AUTH_STATUS_SUCCESS);
		}
		else
		{
			doAuth();
		}
	}

	private String generateNonce()
	{
		return UUID.randomUUID().toString();
	}

	private int getColorCompat(@ColorRes int color)
	{
		return getResources().getColor(color);
	}

	private void sendUnityMessage(String callbackName, String authStatus)
	{
		Log.i(TAG, "sendUnityMessage("+ callbackName + ", " + authStatus + ") to " + gameObjectName);
		// Unity calls the method named callbackName on the game object named gameObjectName,
		// passing authStatus as its single string argument.
		UnityPlayer.UnitySendMessage(gameObjectName, callbackName, authStatus);
	}
}
