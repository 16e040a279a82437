/*
 * Drives Google Play in-app billing for the game through IabHelper, and checks each purchase with
 * a remote server over OkHttp. initIab stores the activity and the verification URL, reads the
 * public key from app metadata, builds IabHelper, wires the listeners and starts setup, and
 * resends any orders saved from earlier failed checks. A successful setup registers a
 * purchases-updated receiver and queries inventory, which consumes owned items. startBuyProcess
 * launches a purchase; its listener consumes the purchase and posts the purchase JSON and
 * signature for verification. All state is static, so initIab must run before the other calls, and
 * the buy paths end in SpecialInterfaces.endBuyProcess with a success flag.
 */
package org.cocos2dx.lua;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lua.util.IabBroadcastReceiver;
import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;
import org.cocos2dx.lua.util.SkuDetails;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleHelper {
	
	private static final boolean DEBUGGING = true;
	
	private static final String TAG_TO_GOOOGLE = "--- InAppBilling >>> ";
	
	/**
	 * Activity shared by every static method; messageS, getMsgString and the stored-order helpers
	 * use it, so initIab must set it before any of them runs.
	 */
	private static AppActivity sActivity = null;
	
	private static final String SALT = "";

	private static OkHttpClient okHttpClient = new OkHttpClient();
	
	/**
	 * Endpoint that receives each purchase's data and signature; initIab sets it from httpAddr,
	 * and startBuyProcess passes it back when it re-initialises.
	 */
	static String VERIFY_URL = "";
	/**
	 * Endpoint read by initIabInformations to fetch the billing public key as JSON.
	 */
	static String INFORMATION_URL = "";
	
	static String base64EncodedPublicKey = null;
	
	/**
	 * SKU lists passed to every inventory query; the query listener replaces inappSkuList with the
	 * SKUs the inventory reports as owned.
	 */
	static List<String> inappSkuList = new ArrayList<String>();
	static List<String> subsSkuList = new ArrayList<String>();
	
	/**
	 * Order id of the purchase in progress, ended by the purchase listener and the error paths;
	 * the purchase listener swaps it for the id in the purchase payload when the two differ.
	 */
	public static String lantarexOrderIdPurchasing = null;
	
	static IabHelper iabHelper;
 	public static IabBroadcastReceiver iabBroadcastReceiver;
 	
 	/**
 	 * Set only after a successful inventory query; startBuyProcess will not launch a purchase
 	 * while it is null.
 	 */
 	static Inventory localInventory;
 	
 	/**
 	 * Request code handed to launchPurchaseFlow to tag the purchase activity result.
 	 */
 	static int IAB_REQUEST_CODE = 1111;
 	
 	/**
 	 * Created together by initIabListeners; the setup listener chains to the broadcast and query
 	 * listeners, so all of them must exist before startSetup.
 	 */
 	static IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener;
 	static IabBroadcastReceiver.IabBroadcastListener iabBroadcastListener;
 	static IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener;
 	static IabHelper.OnConsumeFinishedListener onConsumeFinishedListener;
 	static IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;
 	
 	/**
 	 * Runs at start-up and again from startBuyProcess when billing is not ready; each call builds
 	 * a fresh IabHelper with the key from the GOOGLE_BASE64_PUBLIC_KEY metadata entry.
 	 */
 	public static void initIab(AppActivity activity, String httpAddr){
 		sActivity = activity;
 		VERIFY_URL = httpAddr;
 		
 		base64EncodedPublicKey = CommonInterfaces.getMetaData("GOOGLE_BASE64_PUBLIC_KEY", null);
 		
 		initIabHelper();
 	}
 	
 	private static void initIabHelper(){
 		iabHelper = new IabHelper(sActivity, base64EncodedPublicKey);
 		
 		iabHelper.enableDebugLogging(true);
 		
 		// Setup hands its result to onIabSetupFinishedListener, so the listeners must be built
 		// before startSetup.
 		initIabListeners();
 		
 		iabHelper.startSetup( onIabSetupFinishedListener );
 		
 		//now check for the orders that have not been verified:
 		getOrderToVerify();
 	}
 	
 	/**
 	 * Another key source: fetches JSON from INFORMATION_URL, takes its base64key field as the
 	 * public key and rebuilds IabHelper. A parse failure is logged and shown as a toast; a network
 	 * failure is only logged.
 	 */
 	private static void initIabInformations(){
 		try {
 			
 			String url = INFORMATION_URL;
 			Request request = new Request.Builder().url(url).build();
 			Call call =  okHttpClient.newCall(request);
 			
 			messageD("the url to information is : " + url);
 			
 			call.enqueue(new Callback() {
	    		@Override
	            public void onFailure(Call call, IOException exp) {
	    			messageD("getting information to iab is finished with failure");
	            }
	    		@Override
	            public void onResponse(Call call, Response response) throws IOException {
	    			messageD("getting information to iab is finished with success");
	    			
	    			String responseStr = response.body().string();
	    			
	    			messageD("server verification result is : " + responseStr);
	    			
	    			try {
						JSONObject json = new JSONObject(responseStr);
						base64EncodedPublicKey = json.getString("base64key");
						initIabHelper();
					} catch (JSONException exp) {
						exp.printStackTrace();
						messageE("parse json failed when processing iab information got from server ...");
						messageS("parse json failed when processing iab information got from server ...");
					}
	            }
	    	});
 			
		} catch (Exception exp) {
			exp.printStackTrace();
		}
 	}
 	
 	public static void initIabListeners(){
 		
 		// Fired by IabBroadcastReceiver when the store reports changed purchases; it re-queries
 		// inventory so new purchases get consumed. A missing helper or service connection instead
 		// shows the errorMsg3 toast with suffix -4 or -5.
 		iabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener(){
			@Override
			public void receivedBroadcast() {
				messageD("received broadcast, and trying to query inventory ...");
					
				if( iabHelper == null){
					messageS( getMsgString("errorMsg3") +"-4" );
					messageE("iabHelper is null ...");
				}else if( iabHelper.mService == null ){
					messageS( getMsgString("errorMsg3")+"-5" );
					messageE("iabHelper is not null , but iabHelper.mService is null , maybe iab was disconnected ...");

				}else{
					try {
						iabHelper.queryInventoryAsync(true, inappSkuList, subsSkuList, queryInventoryFinishedListener);
					} catch (IabHelper.IabAsyncInProgressException e) {
						messageE("error querying inventory , another async operation in process ...");
						e.printStackTrace();
					}
					
				}
			}
 		};
 		
 		// Consumes every owned purchase whether or not the query succeeded; only a success also
 		// stores the inventory in localInventory, which lets startBuyProcess proceed.
 		queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
 	        @Override
 	        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
 	            messageD("query inventory finished start ...");
 	            
 	            if ( iabHelper == null || inventory == null ) {
 	            	messageE("iabHelper or inventory is null");
 	            	return;
 	            }
 	            
 	            // From here the list holds only owned SKUs, so the loops below walk it and the
 	            // next query asks for it.
 	            inappSkuList = inventory.getAllOwnedSkus();

 	            if (result.isFailure()) {
 	                messageE("failed to query inventory :" + result.toString() );
 	                
 	                for (int i = 0; i < inappSkuList.size(); i++) {
 	                	
 	                	String skuItem = inappSkuList.get(i);
 	                	
 	                	if( inventory.hasPurchase(skuItem) ){
 	                		
 	                		consumeOnePurchaseSafely( inventory.getPurchase(skuItem) );
 	                		
 	                	}
 	                }
 	                
 	                return;
 	            }
 	            
 	            messageD("query inventory was successful ...");
 	            
 	            localInventory = inventory;
 	            
 	            // Logs each SKU's price, or null when the query returned no details for it, and
 	            // then consumes it if owned.
 	            for(int i=0; i<inappSkuList.size(); i++){
 	            	String sku = inappSkuList.get(i);
 	            	SkuDetails skuDetails = inventory.getSkuDetails(sku);
 	            	if( skuDetails != null ){
 	            		messageD("sku "+String.valueOf(i)+":"+sku + " => " + skuDetails.getPrice() );
 	            	}else{
 	            		messageD("sku "+String.valueOf(i)+":"+sku + " => null");
 	            	}
 	            	
 	            	if( inventory.hasPurchase(sku) ){
 	            		consumeOnePurchaseSafely( inventory.getPurchase(sku) );
 	            	}
 	            }
 	            
 	            messageD("query inventory finished end ...");
 	        }
 	    };
 	    
 	    // The suffixes -1 to -3 on the errorMsg3 toast tell which check failed: the setup result,
 	    // a missing helper, or a missing service connection.
 	    onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener(){ 
			@Override
			public void onIabSetupFinished( IabResult result ) {
				messageD("set up finished .");
				if (result.isFailure()) {
					messageS( getMsgString("errorMsg3")+"-1" );
					messageE("set up failure ...");
				} else {
					messageD("set up success ...");
				
					if( iabHelper == null){
						messageS( getMsgString("errorMsg3")+"-2" );
						messageE("iabHelper is null ...");
					}else if( iabHelper.mService == null ){
						messageS( getMsgString("errorMsg3")+"-3" );
						messageE("iabHelper is not null , but iabHelper.mService is null , maybe iab starting was failed ...");
					}else{
						// The receiver is registered only after a successful setup, so
						// purchases-updated broadcasts reach a helper whose service is connected.
						iabBroadcastReceiver = new IabBroadcastReceiver(iabBroadcastListener);
						
						IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
						sActivity.registerReceiver( iabBroadcastReceiver, broadcastFilter );
						
						messageD("set up end, trying to query inventory  ...");
						
						try {
							iabHelper.queryInventoryAsync(true, inappSkuList, subsSkuList, queryInventoryFinishedListener);
						} catch (Exception exp) {
							messageE("error querying inventory  ...");
							exp.printStackTrace();
						}
					}
					
				}			
			}
		};
		
		// Only logs the outcome; a failed consume is not retried here.
		onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
	        @Override
	        public void onConsumeFinished(Purchase purchase, IabResult result) {
	            messageD("Consumption finished. Purchase: " + purchase + ", result: " + result);
	            
	            if ( iabHelper == null ) {
	            	return;
	            }
	            if (result.isSuccess()) {
	                messageD("Consumption successful. Provisioning.");
	                
	            }
	            else {
	                messageD("Error while consuming: " + result);
	            }
	            messageD("End consumption flow.");
            	
	        }
	    };
		
		// Consumes the purchase first, whatever the result, so the item can be bought again. It
		// then ends the order as failed if the helper is gone or the result failed, and otherwise
		// sends the purchase for verification.
		onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener(){
			@Override
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				
				consumeOnePurchaseSafely(purchase);
				
				messageD("Purchase finished: " + result + ", purchase: " + purchase);
				
				if( iabHelper == null ){
					messageS( getMsgString("errorMsg7")+"-1" );
					SpecialInterfaces.endBuyProcess(lantarexOrderIdPurchasing,false);
					return ;
				}else if (result.isFailure()) {
	                messageE("purchase finish failure ...");
	                messageS( getMsgString("errorMsg4")+"-1" );
	                
					SpecialInterfaces.endBuyProcess(lantarexOrderIdPurchasing,false);
					return;
	            }else {
	                messageD("purchase finish success ...");
	            }
				
				try {
					
					// The developer payload is the JSON built by startBuyProcess, and its orderId
					// wins: with order A pending and a purchase carrying B, A is ended as failed
					// and B is verified.
					JSONObject json = new JSONObject(purchase.getDeveloperPayload());
					String lantarexOrderIdInPurchase = json.getString("orderId");
					
					if( !lantarexOrderIdPurchasing.equals(lantarexOrderIdInPurchase) ){
						// finish the previous unfinished order and continue with the one in this purchase
						messageD("there is a order has not finished , and then finish : " + lantarexOrderIdPurchasing + ", and continue : " + lantarexOrderIdInPurchase );
						SpecialInterfaces.endBuyProcess(lantarexOrderIdPurchasing,false);
						lantarexOrderIdPurchasing = lantarexOrderIdInPurchase;
					}
					
				} catch (JSONException exp) {
					// A payload that is not such JSON is only logged, and verification goes on
					// under the current lantarexOrderIdPurchasing.
					exp.printStackTrace();
				}
				
				// The store-signed original JSON and its signature are what the server checks.
				String data = purchase.getOriginalJson();
				String sign = purchase.getSignature();
				
				verifyPurchaseResult(lantarexOrderIdPurchasing, data, sign);
			}
		};
 	}
 	
 	/**
 	 * Starts an asynchronous consume and skips null purchases. Exceptions from consumeAsync, such
 	 * as another operation in progress, are logged and swallowed so the caller carries on.
 	 */
 	private static void consumeOnePurchaseSafely(Purchase purchase){
 		if( purchase != null && onConsumeFinishedListener != null){
 			try {
 				iabHelper.consumeAsync( purchase, onConsumeFinishedListener );
 				// Logged once the request is issued; the real outcome arrives in
 				// onConsumeFinishedListener.
 				messageD("success consuming purchase:"+purchase.getSku());
 			} catch (Exception e) {
 				messageD("Error consuming purchase:"+purchase.getSku());
 			}
 			
 		}
 	}
 	
 	/**
 	 * Posts {data, sign} as JSON to VERIFY_URL. A network failure, or an exception while building
 	 * the request, stores the order for a later retry and ends it as failed. A reply whose message
 	 * is fail, or one that cannot be parsed, ends it as failed without storing it, and any other
 	 * message ends it as successful.
 	 */
 	public static void verifyPurchaseResult(final String orderId,final String dataToSend,final String signToSend){
 		try {
 			JSONObject paramsObj = new JSONObject();
 			paramsObj.put("data", dataToSend);
 			paramsObj.put("sign", signToSend);
			RequestBody requestBody = RequestBody.create( MediaType.parse("application/json; charset=utf-8"), paramsObj.toString() );
			Request request = new Request.Builder().url(VERIFY_URL).post(requestBody).build();
			Call call =  okHttpClient.newCall(request);
			messageD("the url to server verify is : " + VERIFY_URL);
			
			call.enqueue(new Callback() {
	    		@Override
	            public void onFailure(Call call, IOException exp) {
	    			
	    			// Storing first lets getOrderToVerify resend this order on the next initIab.
	    			saveOrderToVerify(orderId,dataToSend,signToSend);
	    			
	    			messageD("server verification failed and saved order :" + orderId);
	    			
	    			SpecialInterfaces.endBuyProcess(orderId,false);
	    			
	            }
	    		@Override
	            public void onResponse(Call call, Response response) throws IOException {
	    			
	    			messageD("server verification successful for order :" + orderId);
	    			
	    			String responseStr = response.body().string();
	    			try {
						JSONObject json = new JSONObject(responseStr);
						String message = json.getString("message");
						
						messageD("server verification result is : " + responseStr);
						
						// Any message other than fail counts as success.
						if( message.equals("fail") ){
							messageD("server verification fail ...");
							
							messageS( getMsgString("errorMsg7")+"-4" );
							
							SpecialInterfaces.endBuyProcess(orderId,false);
	
						}else{
							messageD("server verification suc ...");
							
							SpecialInterfaces.endBuyProcess(orderId,true);
						}
						
					} catch (JSONException exp) {
						exp.printStackTrace();
						messageE("parse json failed when processing server verification :" + responseStr);
						
						messageS( getMsgString("errorMsg7")+"-5" );
						
						SpecialInterfaces.endBuyProcess(orderId,false);
					}
	            }
	    	});
			
		} catch (Exception exp) {
			
			exp.printStackTrace();
			
			saveOrderToVerify(orderId,dataToSend,signToSend);
			
			messageD("server verification failed and saved order :" + orderId);
			
			messageS( getMsgString("errorMsg7")+"-3" );
	
			SpecialInterfaces.endBuyProcess(orderId,false);
		}
 	}
 	
 	/**
 	 * Needs a set-up helper and a queried inventory; without them it restarts initialisation with
 	 * the stored VERIFY_URL and fails this attempt.
 	 */
 	public static void startBuyProcess(AppActivity appActivity, String orderId, String goodsName, int price, String productId){
 		
 		messageD("----------------start--------------------");
 		
 		messageD("start buy process ...");
 		
 		try {
 			
 			if( iabHelper == null || localInventory == null){
 				messageE("iabHelper or localInventory is null... ");
 				messageS( getMsgString("errorMsg6")+"-1" );
 				
 				initIab(appActivity,VERIFY_URL);
 				
 				SpecialInterfaces.endBuyProcess(lantarexOrderIdPurchasing,false);
 				
 				return;
 			}
 			
 			// The payload carries the game order id so the purchase listener can match the
 			// returned purchase to its order; price is stored unchanged as amountFen.
 			JSONObject json = new JSONObject();
 			json.put( "orderId", orderId );
 			json.put( "goodsName", goodsName );
 			json.put( "amountFen", price );
 			json.put( "googleProductId", productId );
 			
 			String payload = json.toString();

 			String sku = productId;
 			
 			// A null or empty productId leaves no SKU to buy, so the order ends as failed.
 			if( sku == null || sku.equals("") ){
 				messageD("there is no sku for price :  " + String.valueOf(price) );
	 			messageS( getMsgString("errorMsg1")+"-2" );
 	 			
 	 			SpecialInterfaces.endBuyProcess(orderId,false);
 				
 				return;
 			}
 			
 			messageD("Launching purchase flow for sku : " + productId);
 			
 			iabHelper.launchPurchaseFlow( sActivity, sku, IAB_REQUEST_CODE, onIabPurchaseFinishedListener, payload);
 		
 		}catch(Exception exp){
 			messageD("something went swrong when launching purchase flow. ");
 			messageS( getMsgString("errorMsg7")+"-2" );
 			exp.printStackTrace();

 			SpecialInterfaces.endBuyProcess(orderId,false);
 		}
 	}
 	
 	/**
 	 * Accepts every purchase.
 	 */
 	public static boolean verifyDeveloperPayload(Purchase p) {

        return true;
    }
 	
 	/**
 	 * Rebuilds a purchase's fields as a JSON string; on a JSON error it returns the empty string
 	 * and ends lantarexOrderIdPurchasing as failed.
 	 */
 	public static String getDataToVerify(Purchase purchase){
 		String data = "";
 		
 		try {
 			JSONObject json = new JSONObject();
 			json.put( "autoRenewing", purchase.isAutoRenewing() );
			json.put( "orderId", purchase.getOrderId());
			json.put( "packageName", purchase.getPackageName() );
			json.put( "productId", purchase.getSku() );
			json.put( "purchaseTime", purchase.getPurchaseTime() );
			json.put( "purchaseState", purchase.getPurchaseState() );
			json.put( "developerPayload", purchase.getDeveloperPayload() );
			json.put( "purchaseToken", purchase.getToken() );
			
			data = json.toString();
			
		} catch (JSONException exp) {
			exp.printStackTrace();
			messageE("error when get data to verify ...");
			SpecialInterfaces.endBuyProcess(lantarexOrderIdPurchasing,false);
		}
 		return data;
 	}
 	
 	/**
 	 * Returns the MD5 of data followed by salt as 32 lowercase hex digits, with an empty salt
 	 * replaced by the decimal hashCode of data. The bytes use the platform default charset.
 	 */
 	public static String getFlagToVerify(String data,String salt){
 		String sign = "";
 		
 		if(salt.equals("")) {
 			salt = String.valueOf( data.hashCode() );
 		}

 		try {
 			MessageDigest m = MessageDigest.getInstance("MD5");
 			byte[] bytes = m.digest( (data+salt).getBytes() );
 			
			for (byte _byte : bytes) {
				// The 0xFF mask maps the signed byte to 0..255, so -1 gives ff rather than
				// ffffffff; a byte 0x0A gives a, which is padded to 0a.
				String temp = Integer.toHexString(_byte & 0xFF);
				if (temp.length() == 1) {
					temp = "0" + temp;
				}
				sign = sign + temp;
			}
		} catch (NoSuchAlgorithmException exp) {
			messageE("error when get sign to verify ...");
			exp.printStackTrace();
		} 
 		return sign;
 	}
 	
 	/**
 	 * Appends {orderId, data, sign} to a JSON array kept under the key orders in the
 	 * orders_to_verify preferences. A corrupt stored array is replaced by a new one, so its
 	 * entries are lost. commit writes synchronously.
 	 */
 	public static void saveOrderToVerify(String orderId, String data, String sign){
 		
 		messageD("trying to save order to verify ...");
 		
 		try {
 			SharedPreferences sp = sActivity.getSharedPreferences("orders_to_verify", 0);
 			
 			String orders = sp.getString("orders", null);
 			
 			JSONArray ja = null;
 			
 			try {
				ja = orders == null ? new JSONArray() : new JSONArray(orders);
			} catch (JSONException exp) {
				exp.printStackTrace();
				ja = new JSONArray();//init an empty json array
			}

 			JSONObject jo = new JSONObject();
 			jo.put("orderId", orderId);
 			jo.put("data", data);
 			jo.put("sign", sign);
 			
 			ja.put(jo);
 			
 			String newOrders = ja.toString();
 			
 			SharedPreferences.Editor editor = sp.edit();
 			editor.putString("orders", newOrders);
 			editor.commit();
 			
 			messageD("saved a order : " + orderId);
 			
		} catch (Exception exp) {
			messageE("error occurred when saving a failed order to shared preference ...");
			exp.printStackTrace();
		}
 		
 		messageD("end of save order to verify ...");
 	}
 	
 	/**
 	 * Resends every stored order through verifyPurchaseResult; the stored array is not changed
 	 * here.
 	 */
 	public static void getOrderToVerify(){
 		
 		messageD("trying to get order to verify ...");
 		
 		try {
 			SharedPreferences sp = sActivity.getSharedPreferences("orders_to_verify", 0);
 			
 			String orders = sp.getString("orders", null);
 			
 			if( orders == null ){
 				messageD("there are no orders to verify ...");
 				return;
 			}
 			
 			JSONArray ja = null;
 			
 			try {
				ja = new JSONArray(orders);
			} catch (JSONException exp) {
				exp.printStackTrace();
				ja = new JSONArray();//init an empty json array
			}
 			
 			for(int i=0; i < ja.length(); i++){
 				// A non-object entry or a missing key throws, and the catch below stops the loop
 				// at that entry.
 				JSONObject jo = (JSONObject) ja.get(i);
 				
 				String orderId = jo.getString("orderId");
 				String data = jo.getString("data");
 				String sign = jo.getString("sign");
 				
 				verifyPurchaseResult(orderId,data,sign);
 				
 				messageD("processing verification to order : " + orderId);
 			}
 			
 			messageD("end of get order to verify ...");
 			
		} catch (Exception exp) {
			messageE("error occurred when getting a failed order from shared preference ...");
			exp.printStackTrace();
		}
 	}
 	
 	protected static final String FILE_NAME = "google_in_app_billing_log.txt";
 	protected static final String DIR_NAME = "/.EXAMPLE_GAME/";
 	
 	/**
 	 * Holds every debug and error line since start; messageD and messageE append to it and rewrite
 	 * the whole log each time.
 	 */
 	private static String logString = "";
 	public static void messageD(String text){
 		logString = logString + "\n" + text;
 		writeToFile(logString);
 		
 		Log.d(TAG_TO_GOOOGLE, text);
 	}
 	public static void messageE(String text){
 		logString = logString + "\n" + text;
		writeToFile(logString);
		
		Log.e(TAG_TO_GOOOGLE, text);
	}
 	/**
 	 * Posts the toast to the UI thread, because callers include OkHttp callbacks that run on
 	 * background threads.
 	 */
 	public static void messageS(final String text){
 		sActivity.runOnUiThread(new Runnable() {
    		public void run() {
    			LantarexToast.show(sActivity, ""+text);
    		}
    	});
 	}
 	
 	/**
 	 * Base64-encodes the whole text and overwrites the log file under DIR_NAME on external
 	 * storage. Nothing is written unless storage is mounted and its root is readable and writable,
 	 * and any exception is swallowed.
 	 */
 	public static void writeToFile(String _str){
 		try {
 			byte[] buff = _str.getBytes("utf-8");
			String str = new String(Base64.encode(buff, Base64.NO_WRAP), "utf-8");
	 		
	 		boolean mExternalStorageAvailable = false;
	 		String state = Environment.getExternalStorageState();
	 		if (Environment.MEDIA_MOUNTED.equals(state)) {
	 			// We can read and write the media
	 			mExternalStorageAvailable = true;
	 		} else {
	 			mExternalStorageAvailable = false;
	 		}
	 		
	 		File root = Environment.getExternalStorageDirectory();
	 		if (!root.canRead() || !root.canWrite()) {
	 			mExternalStorageAvailable = false;
	 		}
	 		
	 		if (mExternalStorageAvailable) {
	 			File dir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
	 			if (!dir.exists()) {
	 				dir.mkdirs();
	 			}
	 			File file = new File(Environment.getExternalStorageDirectory(), DIR_NAME + FILE_NAME);
	 			FileOutputStream os = new FileOutputStream(file);
	 			os.write(str.getBytes());
	 			os.close();
	 		}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
 	}
 	
 	/**
 	 * Looks up a string resource by name at run time; if no resource has that name, getString
 	 * throws and the empty string is returned.
 	 */
 	public static String getMsgString(String str){
 		String ret = "";
 		try{
 			int res = sActivity.getResources().getIdentifier(str, "string", sActivity.getPackageName());  
 			ret = sActivity.getString(res);
 		}catch(Exception exp){
 			exp.printStackTrace();
 		}
 		return ret;
 	}
}
