package com.calririx.openid.applogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

/**
 * Holds the AppAuth state of one game object's key, persisted as JSON in private shared
 * preferences. The key is the trimmed, lowercased game object name, as Configuration makes it.
 */
public class AuthStateManager
{
	public static final String TAG = "AuthStateManager";

	/**
	 * All keys share this one preferences file. Each state is stored under "state:" plus its key,
	 * so game object " Player " is stored under "state:player".
	 */
	private static final String PREFS_NAME = "com.calririx.openid.applogin:authState";
	private static final String KEY_STATE_PREFIX = "state:";

	/**
	 * Held weakly, as QQManager and WechatManager hold theirs.
	 */
	private static final AtomicReference<WeakReference<AuthStateManager>> INSTANCE_REF =
			new AtomicReference<>(new WeakReference<AuthStateManager>(null));

	private final SharedPreferences mPrefs;
	private final ReentrantLock mPrefsLock;
	private final AtomicReference<AuthState> mCurrentAuthState;

	/**
	 * This changes only in updateAuthStateManager. readState and writeState use whatever key it
	 * holds at the time of the call.
	 */
	private String mOpenIdKey;

	/**
	 * Returns the shared instance, bound to the key of the given game object.
	 */
	public static AuthStateManager getInstance(Context context, String gameObject)
	{
		// The weak reference may already be cleared. A new manager then starts with an empty cache
		// and reads its state back from preferences.
		AuthStateManager manager = INSTANCE_REF.get().get();
		if (manager == null)
		{
			// The application context is used so the manager never holds on to the caller's
			// activity.
			manager = new AuthStateManager(context.getApplicationContext());
			INSTANCE_REF.set(new WeakReference<>(manager));
		}

		// Every call rebinds the one shared manager. All holders act on the key of the most recent
		// game object passed.
		manager.updateAuthStateManager(gameObject);
		return manager;
	}

	private AuthStateManager(Context context)
	{
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mPrefsLock = new ReentrantLock();
		mCurrentAuthState = new AtomicReference<>();
	}

	/**
	 * Binds the manager to the key of gameObject. A new key drops the cached state, so the next
	 * getCurrent reads that key's state.
	 */
	public void updateAuthStateManager(String gameObject)
	{
		String openIdKey = gameObject.trim().toLowerCase();
		if (!openIdKey.equals(mOpenIdKey))
		{
			mOpenIdKey = openIdKey;
			// Clearing the cache makes the next getCurrent read the new key from preferences
			// rather than return the old key's state.
			mCurrentAuthState.set(null);
		}
	}

	@NonNull
	public AuthState getCurrent()
	{
		if (mCurrentAuthState.get() != null)
		{
			return mCurrentAuthState.get();
		}

		AuthState state = readState();
		// If another thread published a state between the read and this set, that state wins.
		// Every caller then gets the same object.
		if (mCurrentAuthState.compareAndSet(null, state))
		{
			return state;
		}
		else
		{
			return mCurrentAuthState.get();
		}
	}

	/**
	 * Persists the state before publishing it; if the write fails this throws and the current
	 * state stays unchanged.
	 */
	@NonNull
	public AuthState replace(@NonNull AuthState state)
	{
		// The write comes first, so a failed commit throws before the new state is published.
		writeState(state);
		mCurrentAuthState.set(state);
		return state;
	}

	@NonNull
	public AuthState updateAfterAuthorization(
			@Nullable AuthorizationResponse response,
			@Nullable AuthorizationException ex)
	{
		AuthState current = getCurrent();
		// AppAuth folds the response or error into the cached state object, and replace then
		// persists that same object.
		current.update(response, ex);
		return replace(current);
	}

	@NonNull
	public AuthState updateAfterTokenResponse(
			@Nullable TokenResponse response,
			@Nullable AuthorizationException ex)
	{
		AuthState current = getCurrent();
		current.update(response, ex);
		return replace(current);
	}

	@NonNull
	private AuthState readState()
	{
		mPrefsLock.lock();
		try
		{
			String currentState = mPrefs.getString(KEY_STATE_PREFIX + mOpenIdKey, null);
			if (currentState == null)
			{
				return new AuthState();
			}

			try
			{
				return AuthState.jsonDeserialize(currentState);
			}
			catch (JSONException ex)
			{
				// Unreadable JSON gives an empty, unauthorized state. The stored string remains
				// until the next write replaces it.
				Log.w(TAG, "Failed to deserialize stored auth state - discarding");
				return new AuthState();
			}
		}
		finally
		{
			mPrefsLock.unlock();
		}
	}

	private void writeState(@NonNull AuthState state)
	{
		mPrefsLock.lock();
		try
		{
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString(KEY_STATE_PREFIX + mOpenIdKey, state.jsonSerializeString());

			// commit writes synchronously and reports failure through its return value.
			if (!editor.commit())
			{
				throw new IllegalStateException("Failed to write AuthState to shared prefs");
			}
		}
		finally
		{
			mPrefsLock.unlock();
		}
	}
}
