/*
 * Stand-in for the Tencent QQ SDK (stubs/): the listener that login and user-info calls answer.
 */
package com.tencent.tauth;

public interface IUiListener
{
	void onComplete(Object response);

	void onError(UiError error);

	void onCancel();
}
