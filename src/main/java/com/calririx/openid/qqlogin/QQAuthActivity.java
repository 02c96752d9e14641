/*
 * Runs QQ sign-in as a screen of its own. On creation it asks the shared QQManager to start the
 * SDK login with a listener, and the SDK's answer comes back through onActivityResult. A
 * successful login stores the token, openid and expiry, then fetches the user's nickname before
 * finishing. Every outcome ends in handleResult, which returns a success, canceled or error string
 * to the launching caller. Errors are recorded in QQManager's state under the SDK's own code or a
 * fixed LOGIN_QQ_001/002 code.
 */
package com.calririx.openid.qqlogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAuthActivity extends Activity {

	public static final String TAG = "QQAuthActivity";

	private QQLoginListener mLoginListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because onActivityResult must hand this same listener back to the SDK.
		mLoginListener = new QQLoginListener();
		QQManager.getInstance(this.getApplicationContext()).loginWithActivity(this, mLoginListener);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG,
				"Receiving activity result: requestCode = " + requestCode + ", resultCode = " + resultCode);
		// 11101 is the request code of the QQ login activity
		if (requestCode == 11101) {
			// The SDK reads the returned intent and calls onComplete, onError or onCancel on the
			// listener.
			Tencent.onActivityResultData(requestCode, resultCode, data, mLoginListener);
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Expects access_token, openid and expires_in (seconds); a missing key throws JSONException,
	 * which the listener's onComplete records as LOGIN_QQ_001.
	 */
	private void handleOpenIdAndToken(Object response) throws JSONException {
		JSONObject json = (JSONObject)response;
		String token = json.getString("access_token");
		String openId = json.getString("openid");
		Long expiresIn = json.getLong("expires_in");
		QQManager.getInstance(getApplicationContext()).updateAfterAuthorization(token, openId, expiresIn);
	}



	/**
	 * Must follow handleOpenIdAndToken, because updateAfterAuthorization puts the openid and token
	 * on the SDK instance whose QQToken this request uses.
	 */
	private void getUserInfo() {
		QQToken qqToken =
				QQManager.getInstance(getApplicationContext()).getQQToken();
		UserInfo userInfo = new UserInfo(this.getApplicationContext(), qqToken);
		userInfo.getUserInfo(new IUiListener() {

			@Override
			public void onComplete(Object response) {
				JSONObject json = (JSONObject) response;
				try {
					String userName = json.getString("nickname");
					QQManager.getInstance(getApplicationContext()).updateAfterUserInfo(userName);
					// Success is reported only after the nickname is stored, so the caller reads a
					// complete state.
					handleResult(Activity.RESULT_OK, QQLogin.QQ_AUTH_SUCCESS);
				} catch (Exception e) {
					QQManager.getInstance(getApplicationContext()).updateAuthorizationError("LOGIN_QQ_002", e.getMessage());
					// Error paths still return RESULT_OK; only the extra string tells an error
					// apart from success.
					handleResult(Activity.RESULT_OK, QQLogin.QQ_AUTH_ERROR);
				}
			}

			@Override
			public void onError(UiError e) {
				QQManager.getInstance(getApplicationContext()).updateAuthorizationError(Integer.toString(e.errorCode), e.errorMessage);
				handleResult(Activity.RESULT_OK, QQLogin.QQ_AUTH_ERROR);
			}

			@Override
			public void onCancel() {
				handleResult(Activity.RESULT_CANCELED, QQLogin.QQ_AUTH_CANCELED);
			}
		});
	}


	private void handleResult(int resultCode, String authResult) {
		// Reuses the launching intent as the result, so the extra travels back to the starter.
		Intent result = getIntent();
		result.putExtra(QQLogin.QQ_AUTH_RESULT_KEY, authResult);
		setResult(resultCode, result);
		// Ends the screen, delivering the result to QQLogin.onActivityResult under request code
		// QQ_AUTH.
		finish();
	}


	private class QQLoginListener implements IUiListener {

		@Override
		public void onComplete(Object response) {
			try {
				handleOpenIdAndToken(response);
				getUserInfo();
			} catch (Exception e) {
				QQManager.getInstance(getApplicationContext()).updateAuthorizationError("LOGIN_QQ_001", e.getMessage());
				handleResult(Activity.RESULT_OK, QQLogin.QQ_AUTH_ERROR);
			}
		}

		@Override
		public void onError(UiError e) {
			QQManager.getInstance(getApplicationContext()).updateAuthorizationError(Integer.toString(e.errorCode), e.errorMessage);
			handleResult(Activity.RESULT_OK, QQLogin.QQ_AUTH_ERROR);
		}

		@Override
		public void onCancel() {
			handleResult(Activity.RESULT_CANCELED, QQLogin.QQ_AUTH_CANCELED);
		}

	};

}
