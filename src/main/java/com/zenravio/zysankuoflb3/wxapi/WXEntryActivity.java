/*
 * Takes WeChat SDK callbacks and reports login results to SdkBridge. The creating Intent, and any
 * later one delivered to this instance, is handed to the shared API from WxApiHelper, which calls
 * onReq or onResp. An auth response that is denied, cancelled or has any other error code sets the
 * bridge to failed. A success carrying a code stores a result and then sets success, and the
 * Activity closes after each response.
 */
package com.zenravio.zysankuoflb3.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import app.game.DebugLog;
import app.game.SdkBridge;
import app.share.WxApiHelper;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	WxApiHelper.getApi().handleIntent(getIntent(), this);
        } catch (Exception e) {
        	e.printStackTrace();
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Updates the stored Intent so getIntent returns this newer delivery.
        setIntent(intent);
        WxApiHelper.getApi().handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        DebugLog.log("onReq: "+req.getType());
    }

    @Override
    public void onResp(BaseResp resp) {
    	DebugLog.log("onResp: " + resp.errCode);
    	if(resp.getType() ==  ConstantsAPI.COMMAND_SENDAUTH){
    		SendAuth.Resp authResp = (SendAuth.Resp) resp;
    		switch (resp.errCode) {
    		case BaseResp.ErrCode.ERR_AUTH_DENIED:
    			DebugLog.log("用户拒绝授权");
    			SdkBridge.instance.setStateFailed();
    			break;
    		case BaseResp.ErrCode.ERR_USER_CANCEL:
    			DebugLog.log("用户取消授权");
    			SdkBridge.instance.setStateFailed();
    			break;
    		case BaseResp.ErrCode.ERR_OK:
    			String code = authResp.code;
    			DebugLog.log("微信授权成功");
    			// A success without a code changes no bridge state before the Activity finishes.
    			if(code!=null)
    				loginWithCode(code);
    			break;
    		default:
    			DebugLog.log("授权失败，错误码: " + authResp.errCode);
    			SdkBridge.instance.setStateFailed();
    			break;
    		}
    	}
    	finish();
    }
    
    private void loginWithCode(String code) {
        // Both leading elements hold the code and the third the login tag; the result is stored
        // before success is signalled.
        Object[] params = {code, code, "wxLogin"};
        SdkBridge.instance.setResult(params);
        SdkBridge.instance.setStateSuccess();
    }
}
