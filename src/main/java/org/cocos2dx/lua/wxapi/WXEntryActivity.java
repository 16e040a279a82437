/*
 * Receives WeChat SDK callbacks in an activity. onCreate reads the WX_APPID value from the app's
 * manifest metadata, creates an IWXAPI with it and hands the launching intent to that API, with
 * this activity as the event handler. The SDK then calls onReq or onResp. Responses mark the last
 * share task as OK or failed in StatCenter, and both callbacks finish the activity.
 */
package org.cocos2dx.lua.wxapi;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.common.StatCenter;
import org.cocos2dx.lua.ShareManager;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	public static final String TAG = WXEntryActivity.class.getSimpleName();
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // If the package lookup throws, appid stays empty and the API is still created with that
        // value.
        String appid = "";
        try {
            ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
            appid = appInfo.metaData.getString("WX_APPID");
            }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get application info fail", e);
        }
        IWXAPI iwxapi = WXAPIFactory.createWXAPI(this, appid);
        // handleIntent dispatches the intent's event to onReq or onResp below.
        iwxapi.handleIntent(getIntent(), this);
    }

	@Override
	public void onReq(BaseReq req) {
		Log.i(TAG, "onReq " + req.toString());
		// Requests are only logged; the activity closes without acting on them.
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, String.format("wx onResp %d %s", resp.errCode, resp.errStr));
		// Only ERR_OK counts as success; every other code marks the last share task as failed.
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			StatCenter.getInstance().setOK(ShareManager.getLastShareTask());
		}else{
			StatCenter.getInstance().setFail(ShareManager.getLastShareTask());
		}
		
		// The activity closes whatever the error code was.
		finish();
	}
	

}
