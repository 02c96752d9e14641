/*
 * Runs each of the four sign-in bridges once against the host simulated by UnityTestBase, and
 * prints what Unity was told and what each startAuth launched; it asserts nothing. The QQ and
 * WeChat packages are installed first, and each start is followed by awaitUnity, so that bridge's
 * ready message is consumed before its startAuth runs. The AppLogin, QQ and Facebook launches are
 * taken from the host activity's started-for-result queue. The WeChat request is taken from the
 * application's started activities, which is where it shows up.
 */
package com.calririx.openid;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calririx.openid.applogin.AppLogin;
import com.calririx.openid.facebooklogin.FacebookLogin;
import com.calririx.openid.qqlogin.QQLogin;
import com.calririx.openid.wechatlogin.WechatLogin;
import com.facebook.login.LoginManager;
import com.tencent.mm.opensdk.openapi.LocalWXAPI;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Unity's part on a phone with a browser, QQ and WeChat (UnityTestBase), starting
 * each bridge and its sign-in, and prints what Unity hears and what each sign-in launched.
 * Run it with: mvn test -Dtest=UnityExample
 */
public class UnityExample extends UnityTestBase
{
	@Test
	public void run() throws Exception
	{
		// Installed before any bridge starts, so the QQ and WeChat bridges find their apps;
		// setUpUnity has already installed the browser.
		installPackage(Tencent.QQ_PACKAGE);
		installPackage(LocalWXAPI.WECHAT_PACKAGE);

		AppLogin.start("AppLogin", "example-client", "", "com.calririx.example:/oauth2redirect", "openid profile",
				"https://localhost/authorize", "https://localhost/token");
		System.out.println("Unity heard " + awaitUnity());
		AppLogin.instance.startAuth();
		Intent launched = shadowOf(unity).getNextStartedActivityForResult().intent;
		// The started intent is AppAuth's management activity, and the browser intent it would
		// open is in its authIntent extra; that intent's data is the authorization URL built from
		// the endpoint and client given to start.
		Intent browser = launched.getParcelableExtra("authIntent");
		System.out.println("AppLogin.startAuth launched " + launched.getComponent().getClassName() + " for " + browser.getData());

		QQLogin.start("QQLogin", "example-qq-app", "get_user_info");
		System.out.println("Unity heard " + awaitUnity());
		QQLogin.instance.startAuth();
		launched = shadowOf(unity).getNextStartedActivityForResult().intent;
		System.out.println("QQLogin.startAuth launched " + launched.getComponent().getClassName());

		WechatLogin.start("WechatLogin", "example-wx-app", "example-secret", "snsapi_userinfo");
		System.out.println("Unity heard " + awaitUnity());
		WechatLogin.instance.startAuth();
		// WeChat's request is read from the application, not from the host activity's for-result
		// queue, as the other three are.
		launched = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		System.out.println("WechatLogin.startAuth launched " + launched.getPackage() + " with scope "
				+ launched.getStringExtra(LocalWXAPI.EXTRA_SCOPE) + " and state " + launched.getStringExtra(LocalWXAPI.EXTRA_STATE));

		FacebookLogin.start("FacebookLogin");
		System.out.println("Unity heard " + awaitUnity());
		FacebookLogin.instance.startAuth();
		launched = shadowOf(unity).getNextStartedActivityForResult().intent;
		System.out.println("FacebookLogin.startAuth launched " + launched.getPackage() + " with permissions "
				+ launched.getStringArrayListExtra(LoginManager.EXTRA_PERMISSIONS));
	}
}
