/*
 * Stand-in for the WeChat OpenSDK (stubs/): a request sent to the WeChat app.
 */
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq
{
	/**
	 * Writes what the WeChat app needs to read of this request.
	 */
	public abstract void toBundle(Bundle bundle);
}
