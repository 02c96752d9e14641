/*
 * Keeps the WeChat sign-in state for the app and runs the OAuth login flow around it. One weakly
 * held instance caches a WechatAuthState in memory and writes every change to private
 * SharedPreferences as JSON, guarded by a lock. setup must run first, because login and the token
 * request use its app id, secret and scope. login sends an auth request through the WeChat SDK,
 * updateAfterAuthorization stores the code that comes back, and getAccessToken trades that code
 * for tokens over HTTP on an AsyncTask before calling back.
 */
package com.calririx.openid.wechatlogin;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatManager {
    private static final String KEY_STATE = "state";
    private static final String PREFS_NAME = "com.calririx.openid.wechat:authState";
    public static final String TAG = "WechatManager";
    private static final String WECHAT_AUTH_STATE = "openidWeChatAuthState";
    private static final String WECHAT_TOKEN_URL = "https://api.weixin.qq.com/sns/oauth2/access_token?appid=%s&secret=%s&code=%s&grant_type=authorization_code";
    /**
     * The instance is held only weakly. Once no caller keeps it, the next getInstance builds a new
     * one, which reloads state from preferences but has no app id until setup runs again.
     */
    private static final AtomicReference<WeakReference<WechatManager>> INSTANCE_REF = new AtomicReference<>(new WeakReference<WechatManager>(null));
    /**
     * Serializes every read and write of mPrefs, so a load never sees a write that is only half
     * done.
     */
    private final ReentrantLock mPrefsLock;
    private final AtomicReference<WechatAuthState> mCurrentAuthState;
    private final Context mContext;
    private String appId;
    private String appSecret;
    private String scope;
    private IWXAPI api;
    private SharedPreferences mPrefs;

    private WechatManager(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mPrefsLock = new ReentrantLock();
        mCurrentAuthState = new AtomicReference<>();
    }

    public static WechatManager getInstance(Context context) {
        WeakReference<WechatManager> ref = INSTANCE_REF.get();
        WechatManager managerInstance = ref.get();
        if (managerInstance == null) {
            // The application context is cached rather than the caller's context, so the shared
            // instance never holds on to a short-lived one.
            managerInstance = new WechatManager(context.getApplicationContext());
            INSTANCE_REF.set(new WeakReference<>(managerInstance));
        }

        return managerInstance;
    }

    public String getAppId() {
        return appId;
    }

    public WechatAuthState getCurrentState() {
        WechatAuthState currentState = mCurrentAuthState.get();
        if (currentState != null) {
            return currentState;
        }

        WechatAuthState state = readState();
        // Two threads may both miss the cache and load from preferences. compareAndSet keeps
        // whichever object was stored first, so every caller ends up mutating the same state
        // instance.
        if (mCurrentAuthState.compareAndSet(null, state)) {
            return state;
        } else {
            return mCurrentAuthState.get();
        }
    }

    public WechatAuthState replace(WechatAuthState state) {
        // Writing to preferences first means a failed commit throws before the in-memory cache
        // changes.
        writeState(state);
        mCurrentAuthState.set(state);
        return state;
    }

    /**
     * A missing entry and unparseable JSON both give a fresh default state, so callers never
     * receive null.
     */
    private WechatAuthState readState() {
        mPrefsLock.lock();
        try {
            String currentState = mPrefs.getString(KEY_STATE, null);
            if (currentState == null) {
                // new, default state
                return new WechatAuthState();
            }

            try {
                return WechatAuthState.jsonDeserialize(currentState);
            } catch (JSONException ex) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                return new WechatAuthState();
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    private void writeState(WechatAuthState state) {
        mPrefsLock.lock();
        try {
            SharedPreferences.Editor editor = mPrefs.edit();
            // Passing null deletes the stored entry, so the next getCurrentState on a new instance
            // starts from defaults.
            if (state == null) {
                editor.remove(KEY_STATE);
            } else {
                editor.putString(KEY_STATE, state.jsonSerializeString());
            }

            // commit writes synchronously and returns false on failure. The exception passes that
            // failure on to whoever called replace.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    public boolean isWechatAppInstalled() {
        return api != null && api.isWXAppInstalled();
    }

    public void setup(String appId, String appSecret, String scope) {
        // Another app id needs its own API client, which setupApi then creates.
        if (!TextUtils.equals(this.appId, appId)) api = null;
        this.appId = appId;
        this.appSecret = appSecret;
        this.scope = scope;

        // The scope is saved in the persisted state as well as in the field, so it survives a
        // reload.
        WechatAuthState state = getCurrentState();
        state.setScope(scope);
        replace(state);
        setupApi();
    }

    public void login() {
        // login does nothing when setup has not created the API or WeChat is not installed.
        if (isWechatAppInstalled()) {
            SendAuth.Req req = new SendAuth.Req();
            req.scope = scope;
            req.state = WECHAT_AUTH_STATE;
            api.sendReq(req);
        }
    }

    public void logout() {
        replace(new WechatAuthState());
    }

    public void updateAfterAuthorization(String authCode) {
        WechatAuthState state = getCurrentState();
        state.setAuthCode(authCode);
        replace(state);
    }

    public void getAccessToken(final AfterGetAccessTokenCallback callback) {
        final WechatAuthState state = getCurrentState();
        // The placeholders take the app id, the secret and the stored auth code, in that order, so
        // updateAfterAuthorization must run first.
        final String accessTokenUrl = String.format(WECHAT_TOKEN_URL, appId, appSecret, state.getAuthCode());

        getJsonFromUrl(accessTokenUrl, new GetJsonCallback() {
            @Override
            public void onJsonResult(JSONObject json) {
                try {
                    // The token endpoint reports failure in the body through errcode and errmsg
                    // fields rather than through a missing token.
                    if (json.has("errcode")) {
                        state.setGetAccessTokenError(json.getString("errcode"), json.getString("errmsg"));
                    } else {
                        // A new token ends an error recorded by an earlier attempt.
                        state.setGetAccessTokenError(null, null);
                        state.setAccessToken(json.getString("access_token"));
                        state.setRefreshToken(json.getString("refresh_token"));
                        state.setOpenId(json.getString("openid"));
                        state.setTokenExpireTime(json.getLong("expires_in"));
                    }

                } catch (Exception e) {
                    // This also catches a null json from a failed fetch, because json.has then
                    // throws, and any missing or mistyped field. All of these are recorded under
                    // this code.
                    state.setGetAccessTokenError("TOKEN001", e.getMessage());
                }
                // The state is saved on every path before the callback runs. onPostExecute
                // delivers this on the main thread.
                replace(state);
                callback.onGetAccessToken();
            }
        });
    }

    private void setupApi() {
        // The client is built only when none exists, so repeated setup calls with the same app id
        // reuse it.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(mContext, appId);
            if (isWechatAppInstalled()) {
                api.registerApp(appId);
            }
        }
    }


    private void getJsonFromUrl(String url, GetJsonCallback callback) {
        GetJsonTask getJsonTask = new GetJsonTask(callback);
        getJsonTask.execute(url);
    }

    interface GetJsonCallback {
        void onJsonResult(JSONObject json);
    }

    public static interface AfterGetAccessTokenCallback {
        void onGetAccessToken();
    }

    private static class GetJsonTask extends AsyncTask<String, Void, JSONObject> {
        final GetJsonCallback callback;

        GetJsonTask(GetJsonCallback callback) {
            this.callback = callback;
        }


        /**
         * Any network or parse exception becomes a null result, which is handed to the callback
         * unchanged.
         */
        protected JSONObject doInBackground(String... url) {
            try {
                return getJson(url[0]);
            } catch (Exception e) {
                return null;
            }
        }

        protected void onPostExecute(JSONObject json) {
            callback.onJsonResult(json);
        }

        private JSONObject getJson(String url) throws IOException, JSONException {
            BufferedReader in = null;
            try {
                URL jsonUrl = new URL(url);
                URLConnection connection = jsonUrl.openConnection();

                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;

                StringBuffer sb = new StringBuffer();
                // Lines are joined without separators. Whitespace between JSON tokens is
                // insignificant, so the parse is unaffected.
                sb.append(in.readLine());
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                return new JSONObject(sb.toString());
            } finally {
                // The reader is closed whether reading succeeds or throws.
                if (in != null)
                    in.close();
            }
        }

    }
}
