/*
 * Takes the WeChat SDK's response to a login request, reports the outcome to WechatLogin and
 * closes itself. onCreate and onNewIntent pass the launching intent to the SDK's handleIntent with
 * this activity as handler, which delivers the response to onResp. onResp maps the error code and
 * response type to a status string. A successful login response goes through handleAuthorization,
 * which stores the auth code in the WechatManager singleton and requests an access token before
 * reporting. handleResult passes the status on and finishes the activity.
 */
package com.calririx.china.pagamo.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calririx.openid.wechatlogin.WechatAuthState;
import com.calririx.openid.wechatlogin.WechatLogin;
import com.calririx.openid.wechatlogin.WechatManager;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static final int RETURN_MSG_TYPE_LOGIN = 1;
    private static final int RETURN_MSG_TYPE_SHARE = 2;

    private IWXAPI api;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The API is created and registered with the app id from WechatManager before handleIntent
        // is called on it.
        api = WXAPIFactory.createWXAPI(getApplicationContext(), WechatManager.getInstance(this).getAppId(), false);
        api.registerApp(WechatManager.getInstance(this).getAppId());
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so that one is handled.
        setIntent(intent);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // api is assigned only in onCreate, hence the null check.
        if(api != null) {
            api.unregisterApp();
            api.detach();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Auth denied maps to WECHAT_AUTH_DENIED; user cancel and any other error code map to
        // WECHAT_AUTH_CANCELED.
        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                handleResult(WechatLogin.WECHAT_AUTH_DENIED);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                handleResult(WechatLogin.WECHAT_AUTH_CANCELED);
                break;
            case BaseResp.ErrCode.ERR_OK:
                // Only type 1 counts as login; a type-2 response with ERR_OK is reported as
                // canceled.
                switch (baseResp.getType()) {
                    case RETURN_MSG_TYPE_LOGIN:
                        handleAuthorization(baseResp);
                        break;
                    default:
                        handleResult(WechatLogin.WECHAT_AUTH_CANCELED);
                        break;
                }
                break;
            default:
                handleResult(WechatLogin.WECHAT_AUTH_CANCELED);
                break;
        }
    }

    private void handleAuthorization(final BaseResp baseResp) {
        // The cast relies on onResp calling this only for login-type responses.
        SendAuth.Resp resp = ((SendAuth.Resp) baseResp);
        WechatManager.getInstance(this).updateAfterAuthorization(resp.code);

        final Activity activity = this;
        // The result is reported only when this callback runs; an access-token error in the
        // manager's state becomes DENIED.
        WechatManager.getInstance(this).getAccessToken(new WechatManager.AfterGetAccessTokenCallback() {
            @Override
            public void onGetAccessToken() {
                WechatAuthState state = WechatManager.getInstance(activity).getCurrentState();
                handleResult(state.isGetAccessTokenError() ? WechatLogin.WECHAT_AUTH_DENIED : WechatLogin.WECHAT_AUTH_SUCCESS);
            }
        });
    }

    private void handleResult(String status) {
        WechatLogin.instance.handleAuthResult(status);
        finish();
    }
}
