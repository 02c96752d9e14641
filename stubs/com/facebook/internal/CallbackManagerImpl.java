/*
 * Stand-in for the Facebook Login SDK (stubs/): a CallbackManager that routes each activity result
 * by request code to what the SDK registered for it.
 */
package com.facebook.internal;

import android.content.Intent;

import com.facebook.CallbackManager;

import java.util.HashMap;
import java.util.Map;

public final class CallbackManagerImpl implements CallbackManager
{
	public interface Callback
	{
		void onActivityResult(int resultCode, Intent data);
	}

	private final Map<Integer, Callback> mCallbacks = new HashMap<>();

	public void registerCallback(int requestCode, Callback callback)
	{
		mCallbacks.put(requestCode, callback);
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Callback callback = mCallbacks.get(requestCode);
		if (callback == null)
		{
			return false;
		}
		callback.onActivityResult(resultCode, data);
		return true;
	}
}
