/*
 * Fetches in-app purchase offers from the app's server, prices them through the Google Play
 * billing service bound by the activity, starts purchase flows, and posts purchase receipts to the
 * server's purchase service to get and store a customer key. Server fetches go through
 * PalmHelper.getWebDataInThread and HttpConnectivity.httpPost, and results return to
 * caller-supplied Handlers as Messages that carry a result code in arg1 or what. getInAppActions
 * parses the server's action list, prices it with queryPricesFromGoogle, and builds InAppAction
 * objects. launchGooglePlay fetches a token, builds a developer payload and starts the buy intent
 * with request code 1001. doActivityResult matches that code and hands the receipt to
 * callPurchaseService, which queryPurchasedItems also feeds with existing purchases.
 * getAndroidTypes clears and then replaces the static productTypeMapCache that
 * getGoogleTypeFromCache reads, so the cache reflects only the last action list it parsed.
 */
package com.quanetix.android.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.sync.HttpConnectivity;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static members; the one piece of state shared between calls is productTypeMapCache.
 */
public class Billing {
	
	/**
	 * Used in two URLs: the token fetch in launchGooglePlay (with gn=true) and the receipt POST in
	 * callPurchaseService.
	 */
	private static final String PURCHASE_SERVICE_API_NAME = "google_in_app_purchase_service";

	/**
	 * Values compared against the RESPONSE_CODE returned by the billing service; in this class OK
	 * is the default for a missing RESPONSE_CODE extra and USER_CANCELED selects the what=1
	 * message.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;  					// success
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;  		// user pressed back or canceled a dialog
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;  	// this billing API version is not supported for the type requested
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;  		// requested SKU is not available for purchase
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;  		// invalid arguments provided to the API. This error can also indicate
    																								// that the application was not correctly signed or properly set up for in-app billing in Google Play, or does 
    																								// not have the necessary permissions in its manifest
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;  				// fatal error during the API action
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;		// Failure to purchase since item is already owned
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;			// Failure to consume since item is not owned
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;	// Network connection is down
	
	public static final String TAG = "UB_BILLING";
	
	/**
	 * Product id to type map, replaced as a whole by getAndroidTypes on each call and read by
	 * getGoogleTypeFromCache.
	 */
	public static HashMap<String, String> productTypeMapCache  = new HashMap<String, String>(); // map android product_id to android inv_type
	
	
    
    /**
     * Queries Google Play for in-app product prices given an array of in-app actions
     * @param activity
     * @param inAppActions
     * @return hashmap of product ids and their corresponding prices
     */
    private static HashMap<String, String> queryPricesFromGoogle(
    		UBActivity activity, JSONArray inAppActions) throws JSONException
    {
    	Log.i(TAG, "queryPricesFromGoogle()");
    	
    	// A null activity or an unbound service gives an empty map, which getInAppActions reports
    	// as result code 2.
    	IInAppBillingService service = (activity == null) ? null : 
    								   activity.getBillingService();
    	if(service == null)
    	{
    		Log.e(TAG, "queryPricesFromGoogle, service is null");
    		return new HashMap<String, String>();
    	}
    	
    	HashMap<String, String> idToPriceMap = 
    			new HashMap<String, String>();
    	
    	try
    	{
    		// A null action array throws here; the NullPointerException is caught below and the
    		// method returns an empty map.
    		int numActions = inAppActions.length();
    		
    		// Kept as two lists because each getSkuDetails call accepts a single item type.
    		ArrayList<String> inappSkuList = new ArrayList<String>();
    		ArrayList<String> subsSkuList = new ArrayList<String>();
    		
    		//get android pref product types, if any
    		HashMap<String,String> androidPrefProdTypes = 
    			getAndroidTypes(inAppActions, PropsLoader.getCreatorId(activity));
    		
    		// Handles three shapes of action: a catalog with android-product-list, where each
    		// entry has its own inv_type; a catalog with a product_id array that shares one
    		// inv_type; and any other action, which has a single product_id and inv_type.
    		for(int i = 0; i < numActions; i++)
    		{
    			JSONObject jsonAction = inAppActions.getJSONObject(i);
    			
    			if(jsonAction.getString("type").equals("catalog"))
    			{
    				if(jsonAction.has("android-product-list"))
    				{
    					JSONArray prodList = 
    							jsonAction.getJSONArray("android-product-list");
    					int numProds = prodList.length();
    					
    					for(int j = 0; j < numProds; j++)
    					{
    						JSONObject obj = prodList.getJSONObject(j);
    						
    						String prodId = obj.getString("product_id");
    						String gPlayInvType = obj.getString("inv_type");
    						
    						//renewable subscription from UB or Google
    						if(gPlayInvType.equalsIgnoreCase(ItemType.subs.name()) ||
    								gPlayInvType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
    								gPlayInvType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()))
    						{
    							subsSkuList.add(prodId);
    						}
    						//any other type of in-app purchase
    						else
    						{
    							inappSkuList.add(prodId);
    						}
    					}
    				}
    				else if(jsonAction.has("product_id"))
    				{
    					JSONArray prodIdList = 
    							jsonAction.getJSONArray("product_id");
    					
    					// With no inv_type on the action, every id in the array defaults to
    					// INAPPSUB.
    					String unboundType = InAppAction.InAppInventoryType.INAPPSUB.name();
    					if(jsonAction.has("inv_type"))
    					{
    						unboundType = jsonAction.getString("inv_type");
    					}
    					
    					int numProds = prodIdList.length();
    					
    					for(int j = 0; j < numProds; j++)
    					{
    						String prodId = prodIdList.getString(j);
    						String gPlayType = "";
    						if(androidPrefProdTypes.containsKey(prodId))
    						{
    							gPlayType = androidPrefProdTypes.get(prodId);
    						}
    						
    						// An id goes to the subscription list when its preferred Play type is
    						// subs or the action-wide type is INAPPSUB or INAPPADDON. With the
    						// INAPPSUB default, every id lands in subs whatever its preferred
    						// type.
    						if(gPlayType.equalsIgnoreCase(ItemType.subs.name()) ||
    								unboundType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
    								unboundType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()))
    						{
    							subsSkuList.add(prodId);
    						}
    						//any other type of in-app purchase
    						else
    						{
    							inappSkuList.add(prodId);
    						}
    					}
    				}
    				else
    				{
    					Log.e(TAG, "in_app_action json object has neither 'product_id' or " +
    							"'android-product-list'");
    				}
    			}
    			else
    			{
    				// For non-catalog actions the subscription set is INAPPADDON, INAPPSUB and
    				// INAPPBUNDLERENEWAL; every other type is priced as inapp.
    				String gPlayInvType = jsonAction.getString("inv_type");
    				String gPlayProdId = jsonAction.getString("product_id");
    				
    				if(gPlayInvType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPADDON.name()) ||
							gPlayInvType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPSUB.name()) ||
							gPlayInvType.equalsIgnoreCase(InAppAction.InAppInventoryType.INAPPBUNDLERENEWAL.name()))
					{
						subsSkuList.add(gPlayProdId);
					}
					else
					{
						inappSkuList.add(gPlayProdId);
					}
    			}
    		}
    		

    		Log.i(TAG, "queryPricesFromGoogle, subsSkuList: " + subsSkuList.size());
	        for(String subSku : subsSkuList)
	        {
	        	Log.i(TAG, " " + subSku);
	        }
            Log.i(TAG, "queryPricesFromGoogle, inappSkuList: " + inappSkuList.size());
            for(String inappSku : inappSkuList)
	        {
	        	Log.i(TAG, " " + inappSku);
	        }
            
	        //get all inapp prices from google play
	        if(inappSkuList.size() > 0)
	        {
	        	// Both queries write into the same map, and subs runs second, so an id returned by
	        	// both keeps its subs price.
	        	queryPricesFromGoogle(activity, service, inappSkuList, 
	        			ItemType.inapp.name(), idToPriceMap);
	        }
	        //get all subs prices from google play
	        if(subsSkuList.size() > 0)
	        {
	        	queryPricesFromGoogle(activity, service, subsSkuList, ItemType.subs.name(), idToPriceMap);
	        }
    	}
    	catch(NullPointerException npe)
    	{
    		// Clears any prices already collected, so the caller gets an empty map rather than a
    		// partial one.
    		npe.printStackTrace();
    		idToPriceMap.clear();
    	}
    	
    	return idToPriceMap;
    }
    
    
    /**
     * Prices one item type for a batch of SKUs and merges productId to price into the caller's
     * map. A RemoteException is logged and leaves the map unchanged, while a malformed details
     * string throws JSONException to the caller.
     */
    private static void queryPricesFromGoogle(
            Activity activity, IInAppBillingService service, 
            ArrayList<String> skuList, 
            String type, HashMap<String, String> idToPriceMap) 
            		throws JSONException 
    {
        String pkgName = activity.getPackageName();
        Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
        
        Bundle skuDetails = null;
        try
        {
        	// Billing API version 3 is requested.
        	skuDetails = 
        			service.getSkuDetails(3, pkgName, type, querySkus);
        }
        catch(RemoteException re)
        {
        	re.printStackTrace();
        }
        
        Log.i(TAG, "pkgName: " + pkgName);
        Log.i(TAG, "type: " + type);
        Log.i(TAG, "querySkus: " + querySkus);
        
        // Stays null after a RemoteException, in which case only a log line is written.
        if(skuDetails != null)
        {
            Set<String> keyset = skuDetails.keySet();
            Log.i(TAG, "skuDetails keySet:");
            for(String k : keyset)
            {
            	Log.i(TAG, " " + k);
            }
            
            ArrayList<String> dlist = 
            	skuDetails.getStringArrayList("DETAILS_LIST");
            // A missing DETAILS_LIST means the query failed; its RESPONSE_CODE is logged for
            // diagnosis.
            if(dlist != null)
            {
            	Log.i(TAG, "details list size: " + dlist.size());
            	for(String detailsStr : dlist)
            	{
            		Log.i(TAG, detailsStr);
	            	JSONObject skuDetailsJson = new JSONObject(detailsStr);
	            	
	            	// Stores the formatted price string exactly as Play returned it, keyed by
	            	// productId.
	            	idToPriceMap.put(skuDetailsJson.getString("productId"), 
	            					 skuDetailsJson.getString("price"));
            	}
            }
            else
            {
            	Log.e(TAG, "dlist is null");
            	if(skuDetails.containsKey("RESPONSE_CODE"))
            	{
            		Log.e(TAG, "response code: " + skuDetails.getInt("RESPONSE_CODE"));
            	}
            }
        }
        else
        {
        	Log.e(TAG, "skuDetails is null");
        }
    }
	
	
	/**
	 * Gets the list of in-app actions and their associated prices
	 * from Google Play, 
	 * if service is != null
	 */
	public static void getInAppActions(
			final UBActivity activity, final Handler postThreadHandler)
	{
		// The customer key and sandbox flag are read once and reused for the URL and for every
		// InAppAction built in the callback.
		final PropsLoader props = PropsLoader.getProperties(activity);
		final String customerKey = props.getCustomerKey();
		final boolean sandboxOn = UBActivity.isSandbox(activity);
		// A Handler built without a Looper binds to the calling thread's Looper, so this method
		// must be called on a thread that has one. The callback parses the reply, prices it and
		// always posts a result from its finally block.
		Handler webHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				String json = (String) msg.obj;
				
				// only populated with in-app actions built from the json and the prices from google play
				ArrayList<InAppAction> gBillActionList = new ArrayList<InAppAction>();

				// Result codes sent in arg1: 0 success, 1 no reply from the server, 2 a missing
				// price, an empty price map or a JSON parse failure.
				int resultCode = 0;
				String previewTitle = "";
				String previewUrl = "";
				StringBuffer json_err = new StringBuffer();

				try
				{
					Log.i(TAG, "in-app-actions json: " + json);
					
					if(json == null)
					{
						// Returning inside try still runs finally, so postThreadHandler gets arg1
						// 1 with an empty action list.
						resultCode = 1;
						return false;
					}
					
					// get all the in-app actions from the api
					JSONArray completeJson = new JSONArray(json);
					
					// Prices are fetched before the first action is read for preview fields.
					HashMap<String,String> idToPriceMap = queryPricesFromGoogle(activity, completeJson);
					
					// check if there are preview title/url associated with the in-app action list

					JSONObject firstJson = completeJson.getJSONObject(0);
					// Preview title and URL come only from the first action. An empty array throws
					// on getJSONObject(0) and ends with result code 2.
					if(firstJson.has("preview_title"))
					{
						previewTitle = firstJson.getString("preview_title");
					}
					if(firstJson.has("preview_url"))
					{
						previewUrl = firstJson.getString("preview_url");
					}
					
					// pare down completeJson into gBillActionList
					if(idToPriceMap.size() > 0)
					{
						for(int actCntr = 0, size = 
							completeJson.length(); actCntr < size; 
								actCntr++)
						{
							JSONObject action = 
								completeJson.getJSONObject(actCntr);
							
							JSONArray productIds = null;
							// Set to 1 when product entries are JSON objects rather than plain id
							// strings.
							int useJsonProd = 0;
							
							if(action.getString("type").equals("catalog"))
							{
								if(action.has("android-product-list"))
								{
									productIds = 
										action.getJSONArray("android-product-list");
									useJsonProd = 1;
								}
								else if(action.has("product_id"))
								{
									productIds = action.getJSONArray("product_id");
								}
								else
								{
									Log.e(TAG, "in_app_action json object has neither 'product_id' or " +
					    							"'android-product-list'");
								}

								String productId = "";
								String productIdsStr = "";
								String priceStr = "";
								
								if(productIds != null)
								{
									for(int i=0, num = productIds.length(); 
															i < num; i++)
									{
										// For object lists this value is replaced below by the
										// object's product_id field.
										productId = 
												productIds.getString(i);
										//get product id from the android-product-list object
										if(useJsonProd != 0)
										{
											JSONObject prodId = 
												(JSONObject) productIds.get(i);
											productId = prodId.getString("product_id");
										}
										
										// Each id adds "&price=<id>|<price>". For example, ids a
										// priced "$1.99" and b with no price give
										// "&price=a|$1.99&price=b|-1234". previewUrl only gets the
										// priced ids.
										priceStr = 
												idToPriceMap.get(productId);
										Log.i(TAG, "productId: " + productId + ", price: " + priceStr);
										
										// if not in the map, then set the price to -1234
										if(priceStr != null)
										{
											productIdsStr += "&price=" +
													productId + "|" + priceStr;
											if(previewUrl != null && previewUrl.length() > 0)
											{
												previewUrl += "&price=" +
													productId + "|" + priceStr;
											}
										}
										else
										{
											Log.e(TAG, "catalog price from Google is null, productId: " + productId);
											productIdsStr += "&price=" +
													productId + "|" + "-1234";
										}
									}
											
									// The action is built from the last id and price left by the
									// loop. That price is null when Play returned none for that
									// id, and an empty list leaves both as empty strings.
									InAppAction inapp = new InAppAction(
												action, productId, priceStr, 
												customerKey, 
												sandboxOn);
									
									// The appended fragment carries the prices of all ids in the
									// catalog, not only the last.
									inapp.appendToUrl(
										productIdsStr);
									inapp.setBuyButtonText(activity);
									
									gBillActionList.add(inapp);
								}
							}
							else 
							{
								// A non-catalog action has one id. A missing price stops the whole
								// loop with code 2, but actions built before it are still posted
								// by finally.
								String productId = 
									action.getString("product_id");
								String price = 
										idToPriceMap.get(productId);
								if(price != null)
								{
									InAppAction inapp = new InAppAction(
										action, productId, price, 
										customerKey, 
										sandboxOn);
									inapp.setBuyButtonText(activity);
									gBillActionList.add(inapp);
								}
								else
								{
									Log.e(TAG, "price from Google is null, productId: " + productId);
									resultCode = 2;
									return false;
								}
							}
						}
					}
					else
					{
						// An empty map means no prices at all, so no actions are built.
						Log.e(TAG, "Billing.getInAppActions() -> idToPriceMap from google is 0 sized");
						resultCode = 2;
					}
				}
				catch(JSONException json_e)
				{
					resultCode = 2;
					json_e.printStackTrace();
				}
				finally
				{
					// Runs on every exit from the try, including the early returns, so
					// postThreadHandler always gets exactly one message.
					Log.i(TAG, "putting actions into parcelableArrayList");
					for(InAppAction a : gBillActionList)
					{
						Log.i(TAG, " " + a.toString());
					}
					
					Bundle bundle = new Bundle();
					Log.i(TAG, "resultCode: " + resultCode + ", num actions: " + gBillActionList.size());
					bundle.putParcelableArrayList("ACTION_LIST", gBillActionList);
					bundle.putString(BundleKeys.PREVIEW_TITLE.name(), previewTitle);
					bundle.putString(BundleKeys.PREVIEW_URL.name(), previewUrl);
					
					Message message = new Message();
					// Consumers read the result code from arg1. The bundle's preview URL already
					// has the price fragments appended.
					message.arg1 = resultCode;
					if(resultCode != 0)
					{
						message.obj = json_err.toString();
					}
					message.setData(bundle);
					postThreadHandler.sendMessage(message);
				}
					
				return false;
			}
		});
		
		// The customer key and sandbox parameters are added only when set. For example, an empty
		// key and sandbox off leave both out.
		String url = props.getBaseUrl(activity)
			+ "apis/in_app_action?pid="
			+ UBActivity.getPartnerId(activity)
			+ "&cid=" + PropsLoader.getCreatorId(activity)
			+ "&pkg=" + activity.getPackageName()
			+ "&dk=46"
			+ "&v=2"
			+ ((customerKey != null && customerKey.length() > 0) ? 
					"&ck="+customerKey : "")
			+ (sandboxOn ? "&sb=true" : "")
			;
		
		Log.i(TAG, "get in app actions, url: " + url);
		// The reply reaches webHandler as msg.obj, where null is treated as a failed fetch.
		PalmHelper.getWebDataInThread(url, webHandler);
	}
	
	
	/**
	 * Checks against Google Play for items the user's already purchased
	 * Presents them to the purchase service so that they can 
	 * be authenticated and a customer key can be sent back
	 */
    public static void queryPurchasedItems(
    		final UBActivity activity, final Handler postHandler)
    {
    	Log.i(TAG, "queryPurchasedItems()");
    	IInAppBillingService service = 
				activity.getBillingService();
    	// With no bound service, what=2 is sent with failure reason 1.
    	if(service == null)
		{
    		Log.e(TAG, "queryPurchasedItems, service is null");
    		
    		// sending error
    		if(postHandler != null)
    		{
    			Message errorMsg = new Message();
    			errorMsg.what = 2;
    			errorMsg.obj = activity.getString(
    					R.string.query_purchase_fail_reason_1);
    			postHandler.sendMessage(errorMsg);
    		}
    		
    		return;
		}
    	
    	Bundle ownedItems = null;
    	Bundle ownedSubsItems = null;
    	Bundle ownedSubsHistItems = null;
    	Bundle response = null;
        
    	try
        {
        	// Active subscriptions are queried first, with API version 3.
        	ownedSubsItems = 
        			service.getPurchases(3, activity.getPackageName(),
        					ItemType.subs.name(), null);
    		ownedItems = 
        			service.getPurchases(3, activity.getPackageName(), 
        					ItemType.inapp.name(), null);
    		
    		logOutBundle(ownedSubsItems, "SUBS: ");
    		logOutBundle(ownedItems, "INAPPS: ");
    		
    		// if there's an active subscription, check for it before 
    		// checking for inapps
    		boolean getActiveSubs = (ownedSubsItems != null &&
    						 (ownedSubsItems.getInt("RESPONSE_CODE") == 0) &&
				             (ownedSubsItems.getStringArrayList(
				            		 "INAPP_PURCHASE_DATA_LIST").size() > 0));
    		// Order of preference: active subscriptions, then subscription history (API version
    		// 6), then in-app purchases. For example, no active subscription and one history
    		// record makes the history bundle the response.
    		if(!getActiveSubs)
    		{
    			ownedSubsHistItems = 
            			service.getPurchaseHistory(6, activity.getPackageName(),
            					ItemType.subs.name(), null, null);
    			logOutBundle(ownedSubsHistItems, "SUBS HISTORY: ");
    			
				if(ownedSubsHistItems != null &&
				   (ownedSubsHistItems.getInt("RESPONSE_CODE") == 0) &&
				   (ownedSubsHistItems.getStringArrayList(
					   "INAPP_PURCHASE_DATA_LIST").size() > 0))
				{
					response = ownedSubsHistItems;
				}
				else
				{
					response = ownedItems;
				}
    		}
    		else
    		{
    			response = ownedSubsItems;
    		}

    		// Failure reason 2 is reported when none of the queries returned a bundle.
    		if(ownedItems == null && ownedSubsItems == null 
    				&& ownedSubsHistItems == null)
	        {
	        	Log.e(TAG, "subs, inapp, and subs history - ownedItems is null");
	        	// sending error
	    		if(postHandler != null)
	    		{
	    			Message errorMsg = new Message();
	    			errorMsg.what = 2;
	    			errorMsg.obj = activity.getString(
	    					R.string.query_purchase_fail_reason_2);
	    			postHandler.sendMessage(errorMsg);
	    		}
	    		return;
	        }
        	
        	int response_code = response.getInt("RESPONSE_CODE");
        	if(response_code == 0)
        	{
        		Log.i(TAG, "response == 0, getting INAPP_PURCHASE_DATA_LIST");
	            ArrayList<String> purchaseDataList = 
	                response.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	            ArrayList<String> signatureList = 
	                response.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	            
	            // Only the first purchase record and its signature are sent. -1 equals
	            // Activity.RESULT_OK, so callPurchaseService takes its posting path, and 0 is the
	            // OK response code.
	            if(purchaseDataList != null && purchaseDataList.size() > 0)
	            {
	            	String data = purchaseDataList.get(0);
	            	String sig = (signatureList == null) ? null : 
	            				  signatureList.get(0);
	            	Log.i(TAG, "purchaseData: " + data + ", signature: " + sig);
	               	callPurchaseService(
	            			activity, -1, 0, data, sig, postHandler);
	            }
	            // no data
	            else 
	            {
	            	if(postHandler != null)
		    		{
	            		// what=1 tells the caller no purchases were found.
	            		postHandler.sendEmptyMessage(1);
		    		}
	            }
        	}
        	else
        	{
        		Log.i(TAG, "response: " + response_code);
        		
        		// sending error
        		if(postHandler != null)
        		{
	    			Message errorMsg = new Message();
	    			errorMsg.what = 2;
	    			errorMsg.obj = activity.getString(
	    					R.string.query_purchase_fail_reason_2);
	    			postHandler.sendMessage(errorMsg);
        		}
        	}
        }
        catch(RemoteException re)
        {
        	// A billing service RemoteException is reported as what=2 with failure reason 2.
        	re.printStackTrace();
        	Log.e(TAG, "queryPurchasedItems re: " + re);
        	
        	// sending error
    		if(postHandler != null)
    		{
    			Message errorMsg = new Message();
    			errorMsg.what = 2;
    			errorMsg.obj = activity.getString(
    					R.string.query_purchase_fail_reason_2);
    			postHandler.sendMessage(errorMsg);
    		}
        }
    }
    
    
    /**
     * Logs the response code and the item, data and signature lists side by side by index. A
     * NullPointerException from a missing list is caught and logged so it does not reach the
     * caller.
     */
    private static void logOutBundle(Bundle bundle, String bundleVar)
    {
    	try
    	{
	    	if(bundle != null)
	    	{
	    		int respCode = bundle.getInt("RESPONSE_CODE");	    		
	    		ArrayList<String> itemIds = 
	    				bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
	    		ArrayList<String> dataList = 
	    				bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
	    		ArrayList<String> sigList = 
	    				bundle.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
	    		
	    		Log.i(TAG, bundleVar + ": respCode: " + respCode);
	    		Log.i(TAG, bundleVar + ": itemList.size(): " + itemIds.size());
	    		
	    		for(int j=0; j<itemIds.size(); j++)
	    		{
	    			Log.i(TAG, " itemList " + j + ": " + itemIds.get(j));
	    			Log.i(TAG, " dataList " + j + ": " + dataList.get(j));
	    			Log.i(TAG, " sigList " + j + ": " + sigList.get(j));
	    		}
	    	}
	    	else
	    	{
	    		Log.i(TAG, bundleVar+" IS NULL");
	    	}
    	}
    	catch(NullPointerException npe)
    	{
    		Log.e(TAG, "logOutBundle npe: " + npe.toString());
    	}
    }
	
	
	/**
	 * Handles the logic invoked when the GooglePlay button is clicked
	 * @param activity
	 * @param action
	 * @param errorHandler
	 */
	public static void launchGooglePlay(
			final UBActivity activity, final InAppAction action, 
			final Handler errorHandler)
	{
		Log.i("TTT", "launch GPLAY");
		
		// A connection type of -1 shows the no-connection dialog and returns without any message
		// to errorHandler.
		if(UBActivity.getConnectionType(activity) == -1)
		{
			UBActivity.getNoConnectionDialog(activity, null, true).show();
			return;
		}
		
		((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
				UBAndroid.AnalyticsView.foryou_view, "", 
				Billing.class.getName(), "");
		
		//props for getting base url and reading customer key
		final PropsLoader props = PropsLoader.getProperties(activity);
		
		/*
		 *  fetch the token to pair with this specific purchase,
		 *  then start the Google Play purchase flow
		 */
		Handler webHandler = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message msg)
			{
				// Codes sent in arg1: 0 buy flow started, 1 no pending intent or getBuyIntent
				// failed remotely, 2 billing unsupported, intent send failure or isBuyIntent
				// RemoteException.
				int resultCode = 0;

				String pkgName = activity.getPackageName();
				String jsonStr = (String)msg.obj;
				String custKey = props.getCustomerKey();
				
				if(jsonStr == null)
				{
					// Returning before the try means errorHandler gets no message when the token
					// fetch fails.
					return false;
				}
				
				// The payload is the trimmed token, the customer key and the device id joined by
				// colons. For example, token T, key K and device D give "T:K:D"; a null key
				// appears as the text null.
				jsonStr = jsonStr.trim() + ":" + custKey + ":";
				
				// append the device id
				String deviceID = UBActivity.getDeviceID(activity);
				jsonStr += deviceID;
				
				try
		        {
					IInAppBillingService service = activity.getBillingService();
		        	int billingAvail = 
		        		service.isBillingSupported(3, pkgName, 
		        				action.getGoogleType());
		            
		        	// 0 is BILLING_RESPONSE_RESULT_OK for the action's Google type.
		        	if(billingAvail == 0)
		        	{
		        		try
		        		{
							Bundle bundle = 
								service.getBuyIntent(3, pkgName, 
										action.getProductId(), 
										action.getGoogleType(), jsonStr);
							Log.i(TAG, "getting buy intent:");
							Log.i(TAG, " pkg: " + pkgName);
							Log.i(TAG, " prod id: " + action.getProductId());
							Log.i(TAG, " google type: " + action.getGoogleType());
							Log.i(TAG, " payload: " + jsonStr);
							
							Set<String> keyset = bundle.keySet();
				            Log.i(TAG, "buyIntentBundle keySet:");
				            for(String k : keyset)
				            {
				            	Log.i(TAG, "k: " + k);
				            	if(bundle.get(k) != null)
				            	{
				            		Log.i(TAG, "v: " + bundle.get(k));
				            	}
				            }
				            
				            if(bundle != null)
		    				{
			    				PendingIntent pi = 
			    					bundle.getParcelable("BUY_INTENT");
			    				if(pi != null)
			    				{
					    			try
					    			{
				    					// Request code 1001 must match the check in
				    					// doActivityResult, which receives the outcome through the
				    					// activity's result callback.
				    					activity.startIntentSenderForResult(pi.getIntentSender(), 
				    							1001, 
				    							new Intent(), Integer.valueOf(0), 
				    							Integer.valueOf(0), 
				    							Integer.valueOf(0));
					    				
					    			}
					    			catch(IntentSender.SendIntentException ise)
					    			{
					    				resultCode = 2;
					            		ise.printStackTrace();
					    			}
			    				}
			    				else
			    				{
			    					Log.e(TAG, "pending intent is null");
			    					resultCode = 1;
			    				}
		    				}
		        		}
		        		catch(RemoteException re)
		        		{
		        			resultCode = 1;
		        			re.printStackTrace();
		        		}
		        	}
		        	else
		        	{
		        		resultCode = 2;
		        	}
		        }
		        catch (RemoteException re)
		        {
		           resultCode = 2;
		           re.printStackTrace();
		        }
				finally
				{
					// report the result code
        			Message errorMsg = new Message();
        			// Runs after every path through the try, so a started flow also reports arg1
        			// 0.
        			errorMsg.arg1 = resultCode;
        			errorHandler.sendMessage(errorMsg);
				}
				
				return false;
			}
			
		});
		
        // The token comes from the purchase service with gn=true, and the reply goes to
        // webHandler.
        PalmHelper.getWebDataInThread(
        	props.getBaseUrl(activity)+"apis/"+PURCHASE_SERVICE_API_NAME+"?gn=true", webHandler);
	}
	
	
	/**
	 * Handles the logic of activity result codes returned for GPlay purchase requests
	 * @param resultCode
	 * @param intent
	 * @return true if the purchase data is being sent to the purchase service
	 */
	public static boolean doActivityResult(
			final UBActivity activity,
			int requestCode, int resultCode, Intent intent, Handler handler)
	{
		Log.i(TAG, "doActivityResult()");
		
		// Only request 1001 with result data is handled. A missing RESPONSE_CODE extra counts as
		// OK, and the return value is callPurchaseService's, so it is true only when resultCode is
		// RESULT_OK.
		if(requestCode == 1001 && intent != null)
		{
			int responseCode = intent.getIntExtra("RESPONSE_CODE", 
					Billing.BILLING_RESPONSE_RESULT_OK);
			
			
                Log.i(TAG, " responseCode: " + responseCode);
                String purchaseData = 
                		intent.getStringExtra("INAPP_PURCHASE_DATA");
                String signature = 
                		intent.getStringExtra("INAPP_DATA_SIGNATURE");
                
                ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(
        				UBAndroid.AnalyticsView.in_app_purchase, "", 
        				Billing.class.getName(), "");
                
                return callPurchaseService(activity,
                		resultCode, responseCode, purchaseData, 
                		signature, handler);
		}
		
		return false;
	}
	
	
	/**
	 * Posts the purchase data to the purchase service and stores the returned customer key
	 * @param activity
	 * @param resultCode
	 * @param responseCode
	 * @param purchaseData
	 * @param signature
	 * @param postHandler
	 * @return true if the purchase data is being posted
	 */
	private static boolean callPurchaseService(
			final UBActivity activity,
			int resultCode, int responseCode, String purchaseData, 
			String signature, final Handler postHandler)
	{
		Log.i(TAG, "callPurchaseService()");
		
		// Activity.RESULT_OK is -1; any other result code goes to the error branch.
		if(resultCode == Activity.RESULT_OK)
		{
			final PropsLoader props = PropsLoader.getProperties(activity);
			
			// Created on the calling thread, so the POST thread's reply is handled there rather
			// than on the worker thread.
			final Handler postThreadHandler = 
				new Handler(new Handler.Callback()
			{
				@Override
				public boolean handleMessage(Message msg)
				{
					String json = (String)msg.obj;
					// A null reply returns with no message to postHandler.
					if(json == null)
					{
						Log.i(TAG, "json null");
						return false;
					}
					json = json.trim();
					Log.i(TAG, "callPurchaseService json: " + json);
					
					Log.i(TAG, "callPurchaseService json length: " + 
							json.length());

					boolean saved = false;
					// check for a customer key in the json 
					try
					{	
						// The reply must carry customer_key, key_status and activation_url.
						// getString throws JSONException for a missing one, which leads to the
						// error message in finally.
						JSONObject actionsJson = new JSONObject(json);
						String customerKey = 
								actionsJson.getString("customer_key");
						if(customerKey == null)
						{
							Log.i(TAG, "customerKey null");
							return false;
						}
						
						String keyStatus = 
								actionsJson.getString("key_status");
						String activationUrl = 
								actionsJson.getString("activation_url");
						
						// set customer key in the properties file and in
						// the properties obj
						props.setCustomerKey(activity, customerKey);
						// inactive sets preview status 2 and active sets 3; any other status
						// leaves it unchanged.
						if(keyStatus.equalsIgnoreCase("inactive"))
						{
							props.setPreviewStatus(2);
						}
						else if(keyStatus.equalsIgnoreCase("active"))
						{
							props.setPreviewStatus(3);
						}
						// An empty or null activation URL falls back to one built from the base
						// URL and key. For example, base B/ and key K give
						// "B/apis/activate-account?akey=K".
						if(activationUrl != null && 
								activationUrl.length() > 0)
						{
							props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, activationUrl);
						}
						else
						{
							String baseUrl = 
									props.getBaseUrl(activity);
							String defaultUrl = baseUrl+"apis/"+"activate-account?akey="+customerKey;
							props.setProperty(PropsLoader.Property.PRE_KEY_ACTIVATE_URL, defaultUrl);
						}
						// saved is set only after the properties are written, and finally uses it
						// to decide whether to report failure.
						props.save(activity);
						saved = true;
					}
					catch(JSONException e)
					{
						e.printStackTrace();
						Log.i(TAG, "JSONException: " + e.getMessage());
						return false;
					}
					finally
					{
						// sending error if the customer key wasn't saved
						if(!saved && postHandler != null)
			    		{
			    			// Failure sends what=2 with reason 3 and the raw reply. The catch
			    			// returns before the success message, so success is sent only when the
			    			// try completes.
			    			Message errorMsg = new Message();
			    			errorMsg.what = 2;
			    			errorMsg.obj = 
		    					activity.getString(R.string.query_purchase_fail_reason_3) + 
		    					" An error may have occurred recording your purchase " + 
		    					"receipt from Google. Please try again later, or contact Tallpine Health. JSON: " + 
		    					((json == null) ? "is null" : json);
			    			postHandler.sendMessage(errorMsg);
			    		}
					}
					
					// sending success msg
					if(postHandler != null)
		    		{
						// what=0 signals the customer key was stored.
						Message successMsg = new Message();
			    		successMsg.what = 0;
		    			postHandler.sendMessage(successMsg);
		    		}
					
					return false;
				}
			});
			
			String url = props.getBaseUrl(activity) +
					"apis/"+ PURCHASE_SERVICE_API_NAME +
					"?";
			
			// specific to purchase being POSTed to the purchase service
	        final String pkgName = activity.getPackageName();
	        // Form fields sent are the package name, the receipt data and its signature; a HashMap
	        // keeps no field order.
	        final HashMap<String,String> pairs = new HashMap<String,String>();
			pairs.put("appID", pkgName);
			pairs.put("IN_APP_PURCHASE_DATA", purchaseData);
			pairs.put("IN_APP_DATA_SIGNATURE", signature);
			
			final String finalUrl = url;
			
			// send the data in a separate thread so as to not do a network call on the UI thread
			new Thread(new Runnable() 
			{
				public void run() 
				{
					try 
					{
						Log.i(TAG, "url: "+ finalUrl);
						Log.i(TAG, "pairs: ");
						for(String key : pairs.keySet())
						{
							Log.i(TAG, " "+key+"="+pairs.get(key));
						}
						
						// The reply, which may be null, is forwarded as msg.obj. An
						// UnknownHostException ends the thread without any message, so postHandler
						// hears nothing.
						String json = HttpConnectivity.httpPost(finalUrl, pairs);
						
						Message msg = new Message();
						msg.obj = json;							
						postThreadHandler.sendMessage(msg);
					}
					catch(UnknownHostException ue) 
					{
						ue.printStackTrace();
						// terminate thread
					}
				}
			} 
			).start();
			
			// true means the POST was started, not that the server accepted it.
			return true;
		}
		else
		{
			// Reason 4 text is set unless resultCode is 1 or RESULT_CANCELED (0), and a
			// user-cancel response switches what to 1. For example, result 0 and response 1 give
			// what=1 with a null obj. postHandler is used without a null check here, so callers
			// reaching this branch must pass one.
			Message errorMsg = new Message();
			errorMsg.what = 2;
			if(resultCode != 1 && 
					resultCode != Activity.RESULT_CANCELED)
			{
				errorMsg.obj = activity.getString(R.string.query_purchase_fail_reason_4) +
						" (result code: " + resultCode + ")";
			}
			
			if(responseCode == BILLING_RESPONSE_RESULT_USER_CANCELED)
			{
				errorMsg.what = 1;
			}
			postHandler.sendMessage(errorMsg);
			
			return false;
		}
	}
	
	
	public static boolean isBuyUrl(String buyUrl)
	{
		return buyUrl.startsWith("iap://");
	}
	
	
	public static String getProductIdFromCatalogButton(String buyUrl)
	{
		int dbIdx = buyUrl.lastIndexOf("db?");
		return (dbIdx > -1) ? buyUrl.substring(dbIdx+3) : "";
	}
	
	
	/**
	 * Builds a product id to type map for the price query and also caches it. A creator id of
	 * "ubjh" reads only the first action; any other creator id reads every action.
	 */
	public static HashMap getAndroidTypes(JSONArray inAppActions, String creatorId)
	{
		HashMap<String,String> pids = 
				new HashMap<String,String>();
		// Cleared first, so paths that return early leave the cache empty rather than stale.
		productTypeMapCache.clear();
		
		// creatorId must be non-null; the comparison ignores case.
		if(creatorId.equalsIgnoreCase("ubjh"))
		{
			try
			{
				Object productId = inAppActions.getJSONObject(0).get("product_id");
				if(productId instanceof JSONArray)
				{
					JSONArray jsonArray = (JSONArray) inAppActions.getJSONObject(0).get("product_id");
					
					String invTypeStr = inAppActions.getJSONObject(0).has("inv_type") ? 
							inAppActions.getJSONObject(0).getString("inv_type") : InAppAction.InAppInventoryType.INAPPSUB.name();
					// inv_type may hold several space separated types, one per product id
					List<String> invTypes = 
							Arrays.asList(invTypeStr.split("\\s* \\s*"));
					
					int len = jsonArray.length();
					for(int i=0; i<len; i++)
					{
						// A single type applies to every id; otherwise the i-th type goes to the
						// i-th id. For example, ids [a,b] with inv_type "X" map both through
						// getInvTypeFromUBType("X").
						pids.put(jsonArray.getString(i), 
								(invTypes.size() == 1) ? InAppAction.getInvTypeFromUBType(invTypes.get(0)) : 
										InAppAction.getInvTypeFromUBType(invTypes.get(i)));
					}
				}
				else
				{
					// A single product id takes the action's type field, or "iap" when absent.
					String type = inAppActions.getJSONObject(0).has("type") ? 
							inAppActions.getJSONObject(0).getString("type") : "iap";
					pids.put(productId.toString(), type);
				}
			}
			catch(JSONException je)
			{
				// In this branch the map collected so far still goes into the cache below.
				Log.e("UB_BILLING", "Billing.getAndroidTypes() - "+je.getMessage());
			}
		}
		else
		{
			// A null array returns an empty map and leaves the cache empty.
			if(inAppActions == null)
			{
				Log.i(TAG, "getAndroidTypes() - json is NULL");
				return pids;
			}
			try
			{
				JSONObject actionJson = null;
				int len = inAppActions.length();
				for(int i=0; i<len; i++)
				{
					actionJson = inAppActions.getJSONObject(i);
					
					// A later action with the same product id overwrites the earlier type.
					if(actionJson.has("android-product-list"))
					{
						JSONArray androProdList = actionJson.getJSONArray("android-product-list");
						int num = androProdList.length();
						for(int j=0; j<num; j++)
						{
							pids.put(androProdList.getJSONObject(j).getString("product_id"), 
									androProdList.getJSONObject(j).getString("inv_type"));
						}
					}
					else if(actionJson.has("product_id"))
					{
						String prodId = 
								actionJson.getString("product_id");
						// getString throws for a missing inv_type, which ends the loop in the
						// catch below.
						String invType = actionJson.getString("inv_type");
						
						if(invType != null)
						{
							pids.put(prodId, invType);
						}
					}	
				}
			}
			catch(JSONException je)
			{
				// Returns the entries collected so far without storing them in the cache.
				Log.e("UB_BILLING", "Billing.getAndroidTypes()-> "+je.getMessage());
				return pids;
			}
		}// end processing result for a creatorId != UBJH
		
		productTypeMapCache = pids;
		
		return pids;
	}
	
	
	public static String getGoogleTypeFromCache(String productId)
	{
		// Gives "" for unknown ids and reflects only the last getAndroidTypes call.
		return productTypeMapCache.containsKey(productId) ? productTypeMapCache.get(productId) : "";
	}
	
	
	/**
	 * Consumes the in-app items the user owns on Google Play
	 */
	public static void consumePurchasedItems(
			final UBActivity activity, final Handler postHandler)
	{
		Log.i(TAG, "consumePurchasedItems()");
		IInAppBillingService service = 
				activity.getBillingService();
		// Even without a service, what=0 is still sent, so the caller always gets exactly one
		// completion message.
		if(service == null)
		{
			Log.e(TAG, "consumePurchasedItems, service is null");
			if(postHandler != null)
			{
				postHandler.sendEmptyMessage(0);
			}
			return;
		}
		
		try
		{
			String pkgName = activity.getPackageName();
			// Only the inapp type is consumed; subscriptions are left untouched.
			consumePurchasedItems(
					service.getPurchases(3, pkgName, ItemType.inapp.name(), null), 
					service, pkgName);
		}
		catch(RemoteException re)
		{
			re.printStackTrace();
			Log.e(TAG, "queryPurchasedItems re: " + re);
		}
		
		// Sent after a RemoteException as well, so what=0 does not mean every item was consumed.
		if(postHandler != null)
		{
			postHandler.sendEmptyMessage(0);
		}
	}
	
	
	/**
	 * Consumes each owned purchase record in turn. Records that fail to parse are skipped, and a
	 * RemoteException from consumePurchase stops the loop and reaches the caller.
	 */
	private static void consumePurchasedItems(Bundle ownedItems, 
			IInAppBillingService service, String pkgName) throws RemoteException
	{
		if(ownedItems == null)
		{
			return;
		}
		
		if(ownedItems.getInt("RESPONSE_CODE") == 0)
		{
			ArrayList<String> purchaseDataList = 
					ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			if(purchaseDataList != null && purchaseDataList.size() > 0)
			{
				for(String purchaseData : purchaseDataList)
				{
					JSONObject purchaseJson = null;
					try
					{
						purchaseJson = new JSONObject(purchaseData);
					}
					catch(JSONException je)
					{
						Log.e("jjj", "consumePurchasedItems, jsonException, purchaseData: " + purchaseData);
					}
					
					if(purchaseJson != null)
					{
						// Uses the "token" field when present, otherwise "purchaseToken",
						// otherwise "".
						service.consumePurchase(3, pkgName, 
								purchaseJson.optString("token", purchaseJson.optString("purchaseToken")));
					}
				}
			}
		}
	}
	
	
    // keys for the preview title/url in the action list bundle
    public enum BundleKeys
    {
    	/**
    	 * The constant names, through name(), are the bundle keys for the preview strings posted
    	 * by getInAppActions.
    	 */
    	PREVIEW_TITLE,
    	PREVIEW_URL,
    }
    
    
    private enum ItemType
    {
    	/**
    	 * Lowercase names are passed through name() as the billing service item types and are
    	 * compared case-insensitively with inv_type values.
    	 */
    	inapp,
    	subs,
    }
}
