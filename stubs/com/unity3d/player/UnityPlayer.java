/*
 * Stand-in for the Unity engine's UnityPlayer (stubs/): only the members the bridges use. The host
 * sets currentActivity; each message to a game object becomes one log line under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message)
	{
		Log.i("Unity", gameObject + "." + method + "(" + message + ")");
	}
}
