/*
 * Plays the Unity host on a Robolectric device so the bridge tests can extend it. Before each test
 * it clears the bridges' static instances and the weakly held instances of three managers,
 * registers a browser, and makes a fresh activity UnityPlayer.currentActivity, so no bridge or
 * manager carries over from an earlier test in the same process. Messages to Unity are read from
 * the "Unity" log tag. mSeenMessages counts the ones already returned, so each awaitUnity call
 * yields the next message in order and never repeats one.
 */
package com.calririx.openid;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.calririx.openid.applogin.AppLogin;
import com.calririx.openid.applogin.AuthStateManager;
import com.calririx.openid.facebooklogin.FacebookLogin;
import com.calririx.openid.qqlogin.QQLogin;
import com.calririx.openid.qqlogin.QQManager;
import com.calririx.openid.wechatlogin.WechatLogin;
import com.calririx.openid.wechatlogin.WechatManager;
import com.unity3d.player.UnityPlayer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Plays the Unity host: a fresh activity as UnityPlayer.currentActivity, a browser on the device,
 * no bridge or manager left from an earlier test, and the Unity messages read in order.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase
{
	/**
	 * The current host activity; relaunchUnity replaces it, so read it again after any relaunch.
	 */
	protected Activity unity;
	private ActivityController<Activity> mUnityController;
	/**
	 * Index of the next unread message under the "Unity" log tag; relaunchUnity does not reset it,
	 * so messages from before a relaunch stay consumed.
	 */
	private int mSeenMessages;

	@Before
	public void setUpUnity() throws Exception
	{
		AppLogin.instance = null;
		QQLogin.instance = null;
		WechatLogin.instance = null;
		FacebookLogin.instance = null;
		// Each class listed must declare a static field named INSTANCE_REF holding an
		// AtomicReference to a WeakReference, or forgetInstance throws NoSuchFieldException.
		for (Class<?> manager : new Class<?>[] {AuthStateManager.class, QQManager.class, WechatManager.class})
		{
			forgetInstance(manager);
		}
		installBrowser();
		launchUnity();
	}

	/** Unity's activity finishes and a new one takes its place in the same process. */
	protected void relaunchUnity()
	{
		// The old activity goes through pause, stop and destroy before the new one is built, so
		// anything tied to its lifecycle has ended by the time the new activity is current.
		mUnityController.pause().stop().destroy();
		launchUnity();
	}

	private void launchUnity()
	{
		mUnityController = Robolectric.buildActivity(Activity.class).setup();
		unity = mUnityController.get();
		UnityPlayer.currentActivity = unity;
	}

	/** A new manager is made, as after the weakly held one was collected. */
	@SuppressWarnings("unchecked")
	public static void forgetInstance(Class<?> manager) throws Exception
	{
		// The field is private, so it is reached by reflection; setting it to an empty
		// WeakReference makes the next getInstance find no manager and build a new one.
		Field ref = manager.getDeclaredField("INSTANCE_REF");
		ref.setAccessible(true);
		((AtomicReference<WeakReference<?>>) ref.get(null)).set(new WeakReference<>(null));
	}

	public static ShadowPackageManager installPackage(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionName = "1";
		info.signatures = new Signature[] {new Signature("0123")};
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.installPackage(info);
		return packages;
	}

	/** AppAuth picks a browser when AppLogin starts. */
	public static void installBrowser()
	{
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
		ShadowPackageManager packages = installPackage(browser.getPackageName());
		// The activity is registered first, so the intent filter below has a known activity to
		// attach to.
		packages.addActivityIfNotPresent(browser);
		// VIEW with the BROWSABLE and DEFAULT categories on http and https, so this activity
		// resolves as a browser for web links.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		packages.addIntentFilterForActivity(browser, filter);
	}

	/** The next message Unity receives, "gameObject.method(status)", waiting for background work. */
	public String awaitUnity() throws InterruptedException
	{
		// Polls up to 500 times with a 20 ms sleep, about 10 seconds plus idle time, because some
		// replies come from background work; each round first runs the main looper's pending
		// tasks.
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			List<ShadowLog.LogItem> messages = ShadowLog.getLogsForTag("Unity");
			if (messages.size() > mSeenMessages)
			{
				// The post-increment returns the message at the old index and moves past it: with
				// 2 messages logged and 1 seen, it returns the second and sets the count to 2.
				return messages.get(mSeenMessages++).msg;
			}
			Thread.sleep(20);
		}
		fail("Unity received no message");
		// Never reached, because fail throws; it only satisfies the return type.
		return null;
	}
}
