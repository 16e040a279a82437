/*
 * Static bridge that the Lua side calls for sharing, Google Play purchases, store links and Umeng
 * analytics, with lifecycle hooks the activity must forward. init must run first because every
 * method uses sActivity, and activityOnCreate must run before any Facebook share because it
 * creates shareDialog. Facebook and VK shares report through ShareResult, which checkShareResult
 * polls. WeChat shares go through ShareManager with StatCenter task ids. Purchases allow one order
 * at a time and leave a per-product status in orderResultMap, which checkOrderResult reads once.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.umeng.analytics.MobclickAgent;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.photo.VKImageParameters;
import com.vk.sdk.api.photo.VKUploadImage;
import com.vk.sdk.dialogs.VKShareDialog;
import com.vk.sdk.dialogs.VKShareDialogBuilder;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.ResProxy;
import org.cocos2dx.lib.common.StatCenter;

public class SpecialInterfaces {

	public static final String TAG = SpecialInterfaces.class.getSimpleName();
	public static final String VK_SHARE_DIALOG = "VK_SHARE_DIALOG";
	/**
	 * Request code under which the Facebook share dialog is registered; activityOnResult uses it
	 * to route results to the Facebook callback manager.
	 */
	public static final int SHARE_REQUEST_CODE = 	0x0111;

	static AppActivity sActivity;
	static String sPackageName;
	static ShareDialog shareDialog;
	/**
	 * Holds "suc", "fail" or "empty"; written by the Facebook and VK callbacks and reset to
	 * "empty" once checkShareResult reads a result.
	 */
	static String ShareResult = "empty";
	/**
	 * True while a VK login was started by shareLinkToVK, so the share can resume once the login
	 * completes.
	 */
	static boolean isVkLogin = false;
	static String title = "title";
	static String description = "description";
	/**
	 * An empty path means no image is attached to the VK post.
	 */
	static String filepath = "";
	static String url = "url";
	static CallbackManager facebookCallbackManager;

	public static void init(AppActivity activity) {
		sActivity = activity;
		sPackageName = sActivity.getApplicationInfo().packageName;
		FacebookSdk.sdkInitialize(sActivity.getApplicationContext());

	}

	public static void activityOnCreate() {
		registerFacebookCallback();

	}

	private static void registerFacebookCallback(){
		facebookCallbackManager = CallbackManager.Factory.create();
		shareDialog = new ShareDialog(sActivity);
		shareDialog.registerCallback(facebookCallbackManager, new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				ShareResult = "suc";
			}

			@Override
			public void onCancel() {
				ShareResult = "fail";
			}

			@Override
			public void onError(FacebookException e) {
				ShareResult = "fail";
			}
		}, SHARE_REQUEST_CODE);
	}

	public static void activityOnPause() {
		MobclickAgent.onPause(sActivity);
		AppEventsLogger.deactivateApp(sActivity);


	}

	/**
	 * A share task that is still RUNNING when the game comes back to the foreground is marked
	 * failed, so the Lua side does not wait on a share that got no reply.
	 */
	public static void activityOnResume() {
		MobclickAgent.onResume(sActivity);
		String lastShareTaskId = ShareManager.getLastShareTask();
        if (!TextUtils.isEmpty(lastShareTaskId)) {
            String ret = StatCenter.getInstance().getStat(lastShareTaskId, false);
            Log.d(TAG, "WXEntryActivity last share stat " + ret);
            if (StatCenter.RUNNING.equals(ret)) {
                StatCenter.getInstance().setFail(ShareManager.getLastShareTask());
            }
        }
	}

	/**
	 * Unregister errors are swallowed because the receiver may already be unregistered. The IAB
	 * helper is disposed and set to null, so later results are no longer offered to it.
	 */
	public static void activityOnDestroy() {
		if (GoogleHelper.iabBroadcastReceiver != null) {
			try {
				sActivity.unregisterReceiver(GoogleHelper.iabBroadcastReceiver);
			} catch (Exception e) {}
		}
		GoogleHelper.messageD("Destroying iab.");
		if (GoogleHelper.iabHelper != null) {
			GoogleHelper.iabHelper.disposeWhenFinished();
			GoogleHelper.iabHelper = null;
		}

	}

	/**
	 * Results go to the Facebook callback manager for SHARE_REQUEST_CODE; otherwise VK gets the
	 * first chance, and only results VK does not handle go to the IAB helper. The return value is
	 * false only when the IAB helper consumed the result, true in all other cases.
	 */
	public static boolean activityOnResult(int requestCode, int resultCode, Intent data) {
		if(SHARE_REQUEST_CODE == requestCode){
			facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
		else if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
					@Override
					public void onResult(VKAccessToken res) {
						// After a VK login succeeds, a users.get call is made, and the deferred
						// share runs in its completion only if shareLinkToVK started the login.
						VKRequest request = new VKRequest("users.get", VKParameters.from("fields", "sex,bdate,city,photo"));
						request.executeWithListener(new VKRequest.VKRequestListener() {
							@Override
							public void onComplete(VKResponse response) {
								super.onComplete(response);
								if (isVkLogin) {
									isVkLogin = false;
									realShareLinkToVK();
								}
							}

							@Override
							public void onError(VKError error) {
								isVkLogin = false;
								ShareResult = "fail";
							}
						});
					}

					@Override
					public void onError(VKError error) {
						isVkLogin = false;
						ShareResult = "fail";
					}
				})) {
			GoogleHelper.messageD("onActivityResult(" + requestCode + "," + resultCode + "," + data);
			// let iab helper handle it
			if (GoogleHelper.iabHelper != null && GoogleHelper.iabHelper.handleActivityResult(requestCode, resultCode, data)) {
				GoogleHelper.messageD("onActivityResult handled by IABUtil.");
				return false;
			}
		}
		return true;
	}

	static String[] vkLoginScopes = new String[] {
			 "friends",
			 "wall",
			 "photos",
			 "nohttps",
			 "messages",
			 "docs"
	};

	@SuppressLint("NewApi")
	public static void shareLinkToVK(String ltitle, String ldescription, String lpath, String lurl) {
		title = ltitle;
		description = ldescription;
		filepath = lpath;
		url = lurl;
		if (VKSdk.isLoggedIn()) {
			isVkLogin = false;
			realShareLinkToVK();
		} else {
			isVkLogin = true;
			VKSdk.login(sActivity, vkLoginScopes);
		}
	}

	private static void realShareLinkToVK() {
		// The post text is title; description becomes the caption of the url attachment.
		VKShareDialogBuilder vkBuilder = new VKShareDialogBuilder()
				.setText(title)
				.setAttachmentLink(description, url)
				.setShareDialogListener(new VKShareDialog.VKShareDialogListener() {
					public void onVkShareComplete(int postId) {
						// 推送成功
						ShareResult = "suc";
					}

					public void onVkShareCancel() {
						// user canceled
						ShareResult = "fail";
					}

					public void onVkShareError(VKError error) {
						//推送错误
						ShareResult = "fail";
					}
				});

		if(!filepath.equals("")){
			// The image file is decoded into a bitmap and uploaded with PNG parameters.
			VKUploadImage image = new VKUploadImage(BitmapFactory.decodeFile(filepath), VKImageParameters.pngImage());
			VKUploadImage[] images = new VKUploadImage[]{image};
			vkBuilder.setAttachmentImages(images);
		}

		vkBuilder.show(sActivity.getFragmentManager(), VK_SHARE_DIALOG);
	}

	/**
	 * Only the URL goes into the link content, and if the share dialog cannot show link content
	 * nothing happens and ShareResult is left unchanged.
	 */
	public static void shareLinkToFacebook(String url, String title, String description) {
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentUrl(Uri.parse(url))
					.build();
			shareDialog.show(linkContent);
		}
	}

	public static void shareImageToFacebook(String imagePath) {
		Bitmap image = BitmapFactory.decodeFile(imagePath);
		SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
		shareDialog.show(content);
	}

	public static void shareImageToMessenger(String imagePath) {
		Bitmap image = BitmapFactory.decodeFile(imagePath);
		SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
		MessageDialog.show(sActivity, content);
	}

	/**
	 * Each result is returned once: after a "suc" or "fail" is read, the next call gives "empty"
	 * until a callback writes again.
	 */
	public static String checkShareResult() {
		String res = ShareResult;
		if(!res.equals("empty"))
			ShareResult = "empty";
		return res;
	}

	public static void shareWebToCircle(String url, String title, String desc) {
		Bitmap icon = BitmapFactory.decodeResource(sActivity.getResources(), ResProxy.getInt(sActivity, "drawable", "icon"));
		new ShareManager(sActivity).shareWeb(ShareManager.WEIXIN_CIRCLE, url, title, desc, icon);
	}

	public static void shareWebToWeixin(String url, String title, String desc) {
		Bitmap icon = BitmapFactory.decodeResource(sActivity.getResources(), ResProxy.getInt(sActivity, "drawable", "icon"));
		new ShareManager(sActivity).shareWeb(ShareManager.WEIXIN, url, title, desc, icon);
	}

	public static void shareImageToWeixin(String imagePath) {
		new ShareManager(sActivity).shareImage(ShareManager.WEIXIN, BitmapFactory.decodeFile(imagePath), null);
	}

	public static void shareImageToCircle(String imagePath) {
		new ShareManager(sActivity).shareImage(ShareManager.WEIXIN_CIRCLE, BitmapFactory.decodeFile(imagePath), null);
	}

	/**
	 * Returns a task id immediately so the caller can poll StatCenter. Platform names match
	 * "CIRCLE" or "WEIXIN" ignoring case; any other name records the task as failed at once and
	 * sends nothing.
	 */
	public static String shareImage(String imagePath, String platform) {
		String taskId = StatCenter.getInstance().genTaskId("share_");
		int ptype = -1;
		if ("CIRCLE".equalsIgnoreCase(platform)) {
			ptype = ShareManager.WEIXIN_CIRCLE;
		} else if ("WEIXIN".equalsIgnoreCase(platform)) {
			ptype = ShareManager.WEIXIN;
		}

		if (ptype == -1) {
			StatCenter.getInstance().addFail(taskId);
			return taskId;
		}
		new ShareManager(sActivity, taskId).shareImage(ptype, BitmapFactory.decodeFile(imagePath), null);
		return taskId;
	}

	public static String shareWeb(String url, String title, String desc, String platform) {
		String taskId = StatCenter.getInstance().genTaskId("share_");
		int ptype = -1;
		if ("CIRCLE".equalsIgnoreCase(platform)) {
			ptype = ShareManager.WEIXIN_CIRCLE;
		} else if ("WEIXIN".equalsIgnoreCase(platform)) {
			ptype = ShareManager.WEIXIN;
		}

		if (ptype == -1) {
			StatCenter.getInstance().addFail(taskId);
			return taskId;
		}
		// The web thumbnail is always the app's drawable named "icon", looked up by name through
		// ResProxy.
		Bitmap icon = BitmapFactory.decodeResource(sActivity.getResources(), ResProxy.getInt(sActivity, "drawable", "icon"));
		new ShareManager(sActivity, taskId).shareWeb(ptype, url, title, desc, icon);
		return taskId;
	}

	public static void initGooglePay(String httpAddress) {
		GoogleHelper.initIab(sActivity, httpAddress);
	}

	/**
	 * This overload has no Google Play product id, so it always reports an error and records
	 * failure for productId.
	 */
	public static void pay(String productId, String productDescription, int amount) {
		GoogleHelper.messageD("there is no google product id received...");
		GoogleHelper.messageS(GoogleHelper.getMsgString("errorMsg1") + "-1");
		endBuyProcess(productId, false);
	}

	public static void payCash(String productId, String productDescription, int amount) {
		GoogleHelper.messageD("there is no google product id received...");
		GoogleHelper.messageS(GoogleHelper.getMsgString("errorMsg1") + "-1");
		endBuyProcess(productId, false);
	}

	/**
	 * Only one purchase may run at a time: while lantarexOrderIdPurchasing is set, the new order
	 * is recorded as failed and no flow starts. endBuyProcess clears the marker.
	 */
	public static void pay(String productId, String productDescription, int amount, String googlePlayProductId) {
		if (GoogleHelper.lantarexOrderIdPurchasing != null) {
			endBuyProcess(productId, false);
			return;
		}
		GoogleHelper.lantarexOrderIdPurchasing = productId;
		GoogleHelper.startBuyProcess(sActivity, productId, productDescription, amount, googlePlayProductId);
	}

	public static void payCash(String productId, String productDescription, int amount, String googlePlayProductId) {
		if (GoogleHelper.lantarexOrderIdPurchasing != null) {
			endBuyProcess(productId, false);
			return;
		}
		GoogleHelper.lantarexOrderIdPurchasing = productId;
		GoogleHelper.startBuyProcess(sActivity, productId, productDescription, amount, googlePlayProductId);
	}

	private static Map<String, Integer> orderResultMap = new HashMap<String, Integer>();
	/**
	 * Returns 0 for success, -1 for failure or -1000 if no result is recorded yet; the entry is
	 * removed, so each result is reported once.
	 */
	public static int checkOrderResult(String productId) {
		if (orderResultMap.containsKey(productId)) {
			int status = orderResultMap.get(productId);
			orderResultMap.remove(productId);
			GoogleHelper.messageD("check order result " + productId + ": " + String.valueOf(status));
			return status;
		} else {
			GoogleHelper.messageD("check order result " + productId + ": no result");
			return -1000;
		}
	}

	/**
	 * A null productId does nothing, not even clearing the in-progress marker.
	 */
	public static void endBuyProcess(String productId, boolean success) {
		if(productId != null) {
			GoogleHelper.lantarexOrderIdPurchasing = null;
			GoogleHelper.messageD("purchase flow is ending ...");
			int status = success ? 0 : -1;
			if (success) {
				GoogleHelper.messageD("PURCHASE SUCCESS " + productId + " ...");
			} else {
				GoogleHelper.messageD("PURCHASE FAILURE " + productId + " ...");
			}
			synchronized (orderResultMap) {
				orderResultMap.put(productId, status);
				GoogleHelper.messageD("purchase flow was ended ...");
				GoogleHelper.messageD("----------------end---------------------");
			}
		}
	}

	public static void setLang(String language) {
	}

	public static void startDownload(String url, String filename, String description, String md5) {
		startDownload("downloading", url, filename, description, md5);
	}

	private static ProgressDialog sProgressDlg;
	// Opens the app's store page instead of downloading directly
	public static void startDownload(final String title, String url, String filename, String description,
									 String md5) {
		String appPackageName = sActivity.getPackageName(); // getPackageName() from Context or Activity object
		try {
			// The Play Store app is tried first; if no activity handles that intent, the web store
			// page is opened in the browser, and any other exception shows a toast instead.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
				intent.setClassName("com.android.vending", "com.android.vending.AssetBrowserActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sActivity.startActivity(intent);
			} catch (ActivityNotFoundException anfe) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
				intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				sActivity.startActivity(intent);
			}
		} catch (Exception e) {
			LantarexToast.show(sActivity, "something went wrong when downloading ...");
			e.printStackTrace();
		}
    }

	public static void setDownloadPercentage(final int progress) {
		if (sProgressDlg != null) {
			// Progress updates are posted to the UI thread, because the dialog may only be changed
			// there.
			sActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					sProgressDlg.setProgress(progress);
				}
			});

		}
	}

	public static void setUidInJava(int uid) {
		MobclickAgent.onProfileSignIn(Integer.toString(uid));
	}

	public static void removeUidInJava(int uid) {
		MobclickAgent.onProfileSignOff();
	}

	public static void onPanelBegin(String panelName) {
		MobclickAgent.onPageStart(panelName);
	}

	public static void onPanelEnd(String panelName) {
		MobclickAgent.onPageEnd(panelName);
	}

	public static void onGameEvent(String key) {
		MobclickAgent.onEvent(sActivity, key);
	}

	public static void reportError(String error) {
		MobclickAgent.reportError(sActivity, error);
	}

	public static String getChannelName() {
		// Falls back to "UNKNOWN" when the UMENG_CHANNEL metadata is absent.
		return CommonInterfaces.getMetaData("UMENG_CHANNEL", "UNKNOWN");
	}

	public static String getAccountsName() {
		return "lantarex";
	}

	public static String getPaymentName() {
		return "google";
	}

	/**
	 * Checks only methods declared in this class, and any overload counts: "pay" is true because
	 * both pay overloads are public static.
	 */
	public static boolean isMethodStaticAndPublic(String methodName) {
		boolean exist = false;
		for (Method method : SpecialInterfaces.class.getDeclaredMethods()) {
			if (Modifier.isStatic(method.getModifiers()) && Modifier.isPublic(method.getModifiers()) && method.getName().equals(methodName)) {
				exist = true;
			}
		}
		return exist;
	}
}
