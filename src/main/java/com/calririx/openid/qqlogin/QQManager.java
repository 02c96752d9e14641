package com.calririx.openid.qqlogin;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

/**
 * Holds the auth state and the Tencent API object. The state is persisted in private shared
 * preferences under KEY_STATE.
 */
public class QQManager {

	public static final String TAG = "QQManager";

	private static final String PREFS_NAME = "com.calririx.openid.qq:authState";
	private static final String KEY_STATE = "state";

	/**
	 * Held weakly. Once nothing else references the manager it may be collected, and the next
	 * getInstance creates a fresh one that reloads state from preferences and has no api until
	 * setup runs.
	 */
	private static final AtomicReference<WeakReference<QQManager>> INSTANCE_REF =
			new AtomicReference<>(new WeakReference<QQManager>(null));

	private final Context mContext;
	private final ReentrantLock mPrefsLock;
	private final AtomicReference<QQAuthState> mCurrentAuthState;

	private SharedPreferences mPrefs;

	private String appId;
	private String scope;
	private Tencent api;

	/**
	 * Returns the shared instance of QQManager, creating it on the application context of the
	 * given context if none is currently held.
	 *
	 * @param context The current context for the calling component
	 * @return An instance of the manager
	 */
	public static QQManager getInstance(Context context) {
		QQManager mgr = INSTANCE_REF.get().get();
		if (mgr == null) {
			mgr = new QQManager(context.getApplicationContext());
			INSTANCE_REF.set(new WeakReference<>(mgr));
		}

		return mgr;
	}

	private QQManager(Context context) {
		mContext = context;
		mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mPrefsLock = new ReentrantLock();
		mCurrentAuthState = new AtomicReference<>();
	}

	public QQToken getQQToken() {
		return this.api.getQQToken();
	}

	/**
	 * Returns the current {@link QQAuthState}.
	 */
	public QQAuthState getCurrentState() {
		// Loaded lazily. compareAndSet makes concurrent first loads agree on a single object.
		if (mCurrentAuthState.get() != null) {
			return mCurrentAuthState.get();
		}

		QQAuthState state = readState();
		if (mCurrentAuthState.compareAndSet(null, state)) {
			return state;
		} else {
			return mCurrentAuthState.get();
		}
	}

	/**
	 * Replaces the current auth state with the provided value and returns it. The new
	 * state is persisted prior to being published and made available.
	 */
	public QQAuthState replace(
			QQAuthState newState) {
		// Persist before publishing. If commit fails this throws, and the in-memory state stays
		// unchanged.
		writeState(newState);
		mCurrentAuthState.set(newState);
		return newState;
	}

	private QQAuthState readState() {
		mPrefsLock.lock();
		try {
			String currentState = mPrefs.getString(KEY_STATE, null);
			if (currentState == null) {
				// A missing or unparsable stored state yields an empty state.
				return new QQAuthState();
			}

			try {
				return QQAuthState.jsonDeserialize(currentState);
			} catch (JSONException ex) {
				Log.w(TAG, "Failed to deserialize stored auth state - discarding");
				return new QQAuthState();
			}
		} finally {
			mPrefsLock.unlock();
		}
	}

	private void writeState(QQAuthState state) {
		mPrefsLock.lock();
		try {
			SharedPreferences.Editor editor = mPrefs.edit();
			if (state == null) {
				editor.remove(KEY_STATE);
			} else {
				editor.putString(KEY_STATE, state.jsonSerializeString());
			}

			// commit writes synchronously and returns false on failure.
			if (!editor.commit()) {
				throw new IllegalStateException("Failed to write state to shared prefs");
			}
		} finally {
			mPrefsLock.unlock();
		}
	}

	public boolean isQQAppInstalled() {
		return api != null && api.isQQInstalled(mContext);
	}

	/**
	 * The scope is saved into the state before the API is created. The API is created on the
	 * first call, and again for another appId.
	 */
	public void setup(String appId, String scope) {
		if (!TextUtils.equals(this.appId, appId)) api = null;
		this.appId = appId;
		this.scope = scope;
		QQAuthState state = this.getCurrentState();
		state.setScope(scope);
		this.replace(state);
		setupApi();
	}

	public void login(Fragment f) {
		Intent intent = new Intent(f.getActivity(), QQAuthActivity.class);
		f.startActivityForResult(intent, QQLogin.QQ_AUTH);
	}

	public void loginWithActivity(Activity activity, IUiListener loginListener){
		// Returns without invoking the listener when the QQ app is absent or the API has not been
		// set up.
		if (!isQQAppInstalled()) {
			return;
		}
		this.api.login(activity, scope, loginListener);
	}

	/**
	 * 退出
	 */
	public void logout() {
		// The stored state is cleared before the SDK logout.
		this.replace(new QQAuthState());
		this.api.logout(this.mContext);
	}

	public void updateAuthorizationError(String code, String message) {
		// These updates mutate the shared state object in place, so holders of getCurrentState see
		// the change before it is persisted.
		QQAuthState state = this.getCurrentState();
		state.setAuthError(code, message);
		this.replace(state);
	}

	public void updateAfterAuthorization(String token, String openId, Long expiresIn) {
		QQAuthState state = this.getCurrentState();
		state.setAccessToken(token);
		state.setOpenId(openId);
		state.setTokenExpireTime(expiresIn);
		// A new token ends an error recorded by an earlier attempt.
		state.setAuthError(null, null);
		// The SDK receives the same token so that getQQToken and UserInfo can use it. The lifetime
		// is passed as a seconds string.
		this.api.setOpenId(openId);
		this.api.setAccessToken(token, expiresIn.toString());
		this.replace(state);
	}

	public void updateAfterUserInfo(String userName) {
		QQAuthState state = this.getCurrentState();
		state.setUserName(userName);
		this.replace(state);
	}

	private void setupApi() {
		if (api == null) {
			api = Tencent.createInstance(appId, this.mContext);
		}
	}
}
