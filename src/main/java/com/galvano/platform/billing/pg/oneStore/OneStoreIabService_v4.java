/*
 * Bridges the app's generic billing interface to the store's IapPlugin SDK for product queries,
 * consumption and purchases. The constructor decrypts the app id and API version from the config
 * and enables billing only when that version matches the client's. Every public operation first
 * runs startIabService, which asks for the RECEIVE_SMS permission and lazily creates the plugin
 * shared by all instances. Query and consume commands go through onestoreSendCommand and report to
 * the listener saved by the last requestItemDetails call. Purchases use the plugin's payment
 * request and answer the caller's own callback.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.billing.pg.oneStore.helper.CommandBuilder;
import com.galvano.platform.billing.pg.oneStore.helper.ConverterFactory;
import com.galvano.platform.billing.pg.oneStore.helper.ParamsBuilder;
import com.galvano.platform.billing.pg.oneStore.pdu.Command;
import com.galvano.platform.billing.pg.oneStore.pdu.Response;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.permission.IPermissionCallback;
import com.galvano.platform.common.permission.JoyplePermissionException;
import com.galvano.platform.common.permission.JoyplePermissionHelper;
import com.galvano.platform.common.permission.PermissionStatus;
import com.galvano.platform.common.permission.RuntimePermissions;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;
import com.skplanet.dodo.helper.PaymentParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class OneStoreIabService_v4 implements IIabService
{
	private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v4.class);

	/**
	 * A store response counts as success only when its result code equals this string exactly; any
	 * other code is handled as a failure.
	 */
	private final String RESPONSE_SUCCESS_CODE = "0000";
	
	private final String mAppId;
	private String mRequestId;
	/**
	 * Rebuilt only by a product-info response, so other successful commands report whatever list
	 * the last product query left here, or fail while it is still null.
	 */
	private List<IabSkuDetails> iabInventory;
	private IabPurchase paymentPurchase;
	/**
	 * Set from the first product of a change_product_properties response and otherwise only kept
	 * here.
	 */
	private IabPurchase consumePurchase;
	private int sendCommandResCode;
	private String sendCommandResMsg;
	private int sendPaymentResCode;
	private String sendPaymentResMsg;
	/**
	 * Fixed by the constructor; when false, startIabService fails before asking for any
	 * permission.
	 */
	private boolean billingEnable;
	/**
	 * Per instance, while mIapPlugin is static, so one instance can find the plugin already set
	 * yet still build a new one on its first start.
	 */
	private boolean sInitialized;
	
	/**
	 * Static and created on the UI thread; stopIabService on any instance exits and clears it for
	 * all of them.
	 */
	private static IapPlugin mIapPlugin;
	/**
	 * Static and replaced by each requestItemDetails call, so command results, including errors
	 * from a consume, go to the most recently saved listener.
	 */
	private static JoypleResultCallback<List<IabSkuDetails>> mQueryInventoryListener;
	/**
	 * Product ids for the next command, filled by requestItemDetails or consume just before
	 * onestoreSendCommand reads them through makeCommandRequestParams.
	 */
	private String[] mProductIds;
	private CommandBuilder mBuilder = new CommandBuilder();

	private final String COMMAND_METHOD_REQUEST_PRODUCT_INFO = "request_product_info";
	private final String COMMAND_METHOD_REQUEST_PURCHASE_HISTORY = "request_purchase_history";
	private final String COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES = "change_product_properties";
	private final String COMMAND_METHOD_CHECK_PURCHASABILITY = "check_purchasability";

	private final String COMMAND_ACTION_CANCEL_SUBSCRIPTION = "cancel_subscription";
	private final String COMMAND_ACTION_SUBTRACT_POINTS = "subtract_points";
	
	private final Activity mActivity;
	
	/**
	 * Both config values are decrypted with the client secret; if decryption throws, the raw
	 * config strings are kept and used as they stand.
	 */
	public OneStoreIabService_v4(Activity activity, JSONObject oneStoreConfig, int clientApiVersion)
	{
		mActivity = activity;
		String xorAppId = oneStoreConfig.optString("appid");
		String xorApiVersion = oneStoreConfig.optString("api_version");

		JoypleLogger.d(TAG + "XORtAppId : " + xorAppId + ", XORtApiVersion : " + xorApiVersion);

		String decryptTAppId = xorAppId;
		String decryptApiVersion = xorApiVersion;
		try {
			decryptTAppId = CryptoUtil.deCrypt(xorAppId, GameInfoManager.GetInstance().GetClientSecret());
			decryptApiVersion = CryptoUtil.deCrypt(xorApiVersion, GameInfoManager.GetInstance().GetClientSecret());
		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: " + e);
		}

		JoypleLogger.d(TAG + " decryptTAppId : " + decryptTAppId + ", decryptApiVersion :" + decryptApiVersion + ", clientApiVersion : "
				+ clientApiVersion);

		mAppId = decryptTAppId;

		// The decrypted version must parse as an integer or the constructor throws
		// NumberFormatException; for example, a decrypted "4" with clientApiVersion 4 enables
		// billing, while "3" with 4 disables it.
		int decApiVersion = Integer.parseInt(decryptApiVersion);
		if (decApiVersion == clientApiVersion)
		{
			billingEnable = true;
		}
		else
		{
			billingEnable = false;
		}
	}
	
	/**
	 * Chooses the plugin mode from the game settings, used only when startIabService creates the
	 * plugin.
	 */
	private String getIabPluginMode()
	{
		return GameInfoManager.GetInstance().IsOneStoreIapRelease() ? "release" : "development";
	}

	/**
	 * The command is matched against each Command constant's method() value; an unmatched command
	 * leaves the result null, and only change_product_properties uses the action argument.
	 */
	private String makeCommandRequestParams(String command, String onestoreCommandAction)
	{
		String requestParams = null;

		if (Command.request_product_info.method().equals(command))
		{
			requestParams = mBuilder.requestProductInfo(mAppId);
		}
		else if (Command.request_purchase_history.method().equals(command))
		{
			requestParams = mBuilder.requestPurchaseHistory(mAppId, mProductIds);
		}
		else if (Command.check_purchasability.method().equals(command))
		{
			requestParams = mBuilder.checkPurchasability(mAppId, mProductIds);
		}
		else if(Command.change_product_properties.method().equals(command))
		{
			requestParams = mBuilder.chnageProductProperties(mAppId, onestoreCommandAction, mProductIds);
		}

		return requestParams;
	}
	
	/**
	 * Any null or empty optional value is sent as "", so the built params hold the same six keys
	 * each time; userKey goes into "product_name", paymentKey into "tid" and featuredCode into
	 * "bpinfo".
	 */
	private String makePaymentRequestParams(String productId, String userKey, String paymentKey, String featuredCode)
	{
		ParamsBuilder builder = new ParamsBuilder();
		builder.put("appid", mAppId).put("product_id", productId);

		if(!TextUtils.isEmpty(userKey))
		{
			builder.put("product_name", userKey);
		}
		else
		{
			builder.put("product_name","");
		}

		if(!TextUtils.isEmpty(paymentKey))
		{
			builder.put("tid",paymentKey);
		}
		else
		{
			builder.put("tid","");
		}

		if(!TextUtils.isEmpty(featuredCode))
		{
			builder.put("bpinfo", featuredCode);
		}
		else
		{
			builder.put("bpinfo","");
		}

		return builder.build();
	}
	
	/**
	 * Results come back two ways: through the request callback and through the Bundle returned at
	 * once, and both report failures to mQueryInventoryListener, so one request can cause more
	 * than one report.
	 */
	private void onestoreSendCommand(String method, String onestoreCommandAction)
	{
		String json = makeCommandRequestParams(method, onestoreCommandAction);
		JoypleLogger.d(TAG + " onestoreSendCommand : json :" + json);
		
		// Without a plugin nothing is sent and the saved listener gets a default error at once.
		if(mIapPlugin == null)
		{
			mQueryInventoryListener.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_DEFAULT_ERROR, "ONESTORE_DEFAULT_ERROR(IapPlugin null)"));
			return;
		}

		Bundle req = mIapPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
			@Override
			public void onError(String identifier, String resCode, String resMsg)
			{
				JoypleLogger.d(TAG + " onestoreSendCommand : error : onError() identifier:" + identifier + " code:" + resCode + " msg:" + resMsg);
				sendCommandResCode = Integer.parseInt(resCode);

				// Codes -1 to -6 are lowered by 2200 and every other code by 2000, so "-3"
				// becomes -2203 and "-11" becomes -2011.
				if (sendCommandResCode <= -1 && -7 < sendCommandResCode)
					sendCommandResCode = sendCommandResCode - 2200;
				else
					sendCommandResCode = sendCommandResCode - 2000;

				sendCommandResMsg = resMsg;
				
				JoypleResult joypleResult;
				// Only the message differs between these branches: a mapped code equal to one of
				// the four constants gets that constant's name, and any other keeps the store's
				// message.
				if (sendCommandResCode == IabResult.ONESTORE_UNUSUAL_ERROR_CASE) 
				{
					joypleResult = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE");
				}
				else if (sendCommandResCode == IabResult.ONESTORE_INVAILD_RESPONSE_DATA) 
				{
					joypleResult = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA");
				}
				else if (sendCommandResCode == IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL) 
				{
					joypleResult = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL");
				}
				else if (sendCommandResCode == IabResult.ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL) 
				{
					joypleResult = JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL");
				}	
				else
				{
					joypleResult = JoypleResult.getFailResult(sendCommandResCode, sendCommandResMsg);
				}					
				mQueryInventoryListener.onResult(joypleResult);
			}

			@Override
			public void onResponse(IapResponse response)
			{
				// A missing response or a zero content length is reported as the unusual-error
				// case without parsing anything.
				if (response == null || response.getContentLength() == 0) 
				{
					JoypleLogger.d(TAG + " launchPurchaseFlow : Unusual error case");
					sendCommandResCode = IabResult.ONESTORE_UNUSUAL_ERROR_CASE;
					mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_UNUSUAL_ERROR_CASE"));
				}
				else
				{
					JoypleResult joypleResult;
					Response r = null;

					r = ConverterFactory.getConverter().fromJson(response.getContentToString());

					// A null from the converter means the body could not be turned into a
					// Response, reported as invalid response data.
					if(r == null)
					{
						JoypleLogger.d(TAG + " onestoreSendCommand : invaild response data");
						sendCommandResCode = IabResult.ONESTORE_INVAILD_RESPONSE_DATA;
						mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_INVAILD_RESPONSE_DATA"));
						return;
					}

					if (r.result.code.equals(RESPONSE_SUCCESS_CODE))  //onestore success response ("0000")
					{
						if (method.equals(COMMAND_METHOD_REQUEST_PRODUCT_INFO)) {
							iabInventory = new ArrayList<IabSkuDetails>();
							IabSkuDetails skuInfoList;

							// Only products with validity 0 and kind "consumable" are kept; the
							// price becomes a string by concatenation, so 1100 becomes "1100", and
							// the currency is fixed to "KRW".
							for (Response.Product skuInfo : r.result.product) {
								if ((skuInfo.validity == 0) && ("consumable".equals(skuInfo.kind))) {
									skuInfoList = new IabSkuDetails(skuInfo.type, skuInfo.id, skuInfo.name, skuInfo.kind, skuInfo.price + "", skuInfo.validity, "KRW");
									iabInventory.add(skuInfoList);
								}
							}
						} else if (method.equals(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES)) {
							// The first product of the response is read without a size check; this
							// branch returns without calling any listener, so a successful consume
							// produces no further report here.
							consumePurchase = new IabPurchase(r.result.product.get(0).kind, r.result.product.get(0).id, "", "", "", "");
							return;
						}

						// A successful command sets the stored code to 1 and keeps the store's
						// message.
						sendCommandResCode = 1;
						sendCommandResMsg = r.result.message;

						if (iabInventory == null) {
							joypleResult = JoypleResult.getFailResult(IabResult.ONESTORE_DEFAULT_ERROR, "ONESTORE_DEFAULT_ERROR");
							mQueryInventoryListener.onResult(joypleResult);
							return;
						}

						JoypleLogger.d(TAG + " onestoreSendCommand queryInventoryAsync success : sendCommandResCode :" + sendCommandResCode);

						JoypleLogger.d(TAG + " onestoreSendCommand success json data ::" + response.getContentToString());

						joypleResult = JoypleResult.getSuccessResult(iabInventory);				
						mQueryInventoryListener.onResult(joypleResult);						
					}
					else  	//onestore failed response
					{
						JoypleLogger.d(TAG + " onestoreSendCommand : response.result.code : " + r.result.code);

						// A failure code is passed on as its integer value, so "9100" becomes
						// 9100; a non-numeric code falls back to the default error with a fixed
						// message.
						try {
							sendCommandResCode = Integer.parseInt(r.result.code);
							sendCommandResMsg = r.result.message;
						} catch (NumberFormatException e) {
							sendCommandResCode = IabResult.ONESTORE_DEFAULT_ERROR;
							sendCommandResMsg = "Onestre v4 default error";
						}			
						
						joypleResult = JoypleResult.getFailResult(sendCommandResCode, sendCommandResMsg);	
						mQueryInventoryListener.onResult(joypleResult);
					}
				}
			}
		});
		
		// A null Bundle means the plugin did not accept the request, so the failure is reported
		// here instead of waiting for a callback.
		if (req == null) 
		{
			JoypleLogger.d(TAG + " onestoreSendCommand : req == null");
			sendCommandResCode = IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL;
			mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL"));
		}
		else
		{
			// An accepted request must carry a non-empty "req.id"; its result code and message are
			// then only logged.
			String requestId = req.getString("req.id");
			if (requestId == null || requestId.length() == 0) 
			{
				JoypleLogger.d(TAG + " onestoreSendCommand : id null");
				sendCommandResCode = IabResult.ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL;
				mQueryInventoryListener.onResult(JoypleResult.getFailResult(sendCommandResCode, "ONESTORE_REQUEST_FAILED_REQUEST_ID_NULL"));
			}
			else
			{
				JoypleLogger.d(TAG + " onestoreSendCommand : mRequestId :" + requestId);

				// Read as a plain Object because its type in the Bundle is not assumed here.
				Object resultCode = req.get("req.rescode");
				String resultMessage = req.getString("req.resmsg");

				JoypleLogger.d(TAG + " onestoreSendCommand : resCodeStr :" + resultCode);
				JoypleLogger.d(TAG + " onestoreSendCommand : ResMsg :" + resultMessage);		
			}
		}
	}

	/**
	 * Tests the static plugin, not sInitialized, so the answer covers a plugin created by any
	 * instance.
	 */
	@Override
	public boolean isIabServiceInitialized() {
		JoypleLogger.d(TAG + "isIabServiceInitialized : "+ (mIapPlugin != null) );
		return mIapPlugin != null;
	}

	/**
	 * The permission is requested on every call, including each one made by requestItemDetails,
	 * consume and buyItem, before the plugin is checked.
	 */
	@Override
	public void startIabService(final JoypleResultCallback<Void> callback)
	{
		JoypleLogger.d(TAG + " : startIabService : sInitialized : " + sInitialized);

		if(!billingEnable)
		{
			// The version mismatch found by the constructor is reported with code 3.
			callback.onResult(JoypleResult.getFailResult(3, "API Version data do not match."));
			return;
		}

		JoyplePermissionHelper.RequestPermission(mActivity, android.Manifest.permission.RECEIVE_SMS, new IPermissionCallback()
		{
			@Override
			public void callback(PermissionStatus status, RuntimePermissions[] runtimePermissions, JoyplePermissionException e)
			{
				if (status == PermissionStatus.USER_ALLOWED)
				{
					if (sInitialized)
					{
						callback.onResult(JoypleResult.getSuccessResult());
					}
					else
					{
						// The plugin is created on the UI thread, and the callback runs there
						// before sInitialized is set.
						mActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								mIapPlugin = IapPlugin.getPlugin(mActivity, getIabPluginMode());
								JoypleLogger.d(TAG + "startIabService : mIapPlugin : " + mIapPlugin);

								if (mIapPlugin == null)
								{
									callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_RESPONSE_RESULT_ERROR, "BILLING_RESPONSE_RESULT_ERROR"));

									sInitialized = false;
								}
								else
								{
									callback.onResult(JoypleResult.getSuccessResult());

									sInitialized = true;
								}
							}
						});
					}
				}

				else
				{
					// A denied permission fails the callback first and then shows a long Toast on
					// the UI thread.
					JoypleLogger.d(TAG + "ONE Store required SMS_PERMISSION. But user denied permission");
					callback.onResult(JoypleResult.getFailResult(IabResult.BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED, "BILLING_RESPONSE_RESULT_RECEIVE_SMS_PERMISSION_DENIED"));

					mActivity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							Toast.makeText(mActivity, "One Store 결제 서비스를 위해 휴대폰 SMS 수신 권한이 반드시 필요합니다.", Toast.LENGTH_LONG).show();

						}
					});

				}
			}
		});
	}

	/**
	 * isSubscription is not read; the id list is copied into mProductIds, an empty list giving an
	 * empty array, and a product-info command is sent whose result reaches callback through
	 * mQueryInventoryListener.
	 */
	@Override
	public void requestItemDetails(boolean isSubscription, final List<String> productIds, final JoypleResultCallback<List<IabSkuDetails>> callback)
	{
		startIabService(new JoypleResultCallback<Void>()
		{
			@Override
			public void onResult(JoypleResult<Void> result) 
			{
				if(!result.isSuccess())
				{
					JoypleLogger.d(TAG + "queryInventoryAsync fail : IabResult :" + result);
					callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
				}
				else
				{
					// Saved before the command is sent, because onestoreSendCommand reports only
					// through this static listener.
					mQueryInventoryListener = callback;
					
					JoypleLogger.d(TAG + "queryInventoryAsync success : IabResult :" + result);
					
					int cnt = productIds.size();
					mProductIds = new String[cnt];
					for (int i=0; i<cnt; i++)
					{
						mProductIds[i] = productIds.get(i);
					}
					JoypleLogger.d(TAG + " queryInventoryAsync success : mProductIds :" + mProductIds);
					onestoreSendCommand(COMMAND_METHOD_REQUEST_PRODUCT_INFO,"");
				}						
			}
		});
	}
	
	/**
	 * Reports success with a null inventory and makes no store request.
	 */
	@Override
	public void requestPurchase(JoypleResultCallback<IabInventory> callback)
	{
		callback.onResult(JoypleResult.getSuccessResult(null));
	}
	
	/**
	 * Sends change_product_properties with the subtract_points action for the one product id, then
	 * reports success right away without waiting for the store's answer.
	 */
	@Override
	public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback)
	{
		startIabService(new JoypleResultCallback<Void>()
		{
			@Override
			public void onResult(JoypleResult<Void> result)
			{
				if(!result.isSuccess()) 
				{
					JoypleLogger.d(TAG + " consume fail : IabResult :" + result);
					callback.onResult(result);
				}
				else
				{
					JoypleLogger.d(TAG + " consume success : IabResult :" + result);
					
					mProductIds = new String[1];
					mProductIds[0] = purchase.getProductId();

					JoypleLogger.d(TAG + " consume success : mProductIds :" + mProductIds);

					onestoreSendCommand(COMMAND_METHOD_CHANGE_PRODUCT_PROPERTIES,COMMAND_ACTION_SUBTRACT_POINTS);
					callback.onResult(JoypleResult.getSuccessResult());
				}
			}
		});
	}

	/**
	 * keyResponse is not read; the payment request carries the app id, the product id and the
	 * item's payment key as tid, and results go to the caller's callback rather than the shared
	 * listener.
	 */
	@Override
	public void buyItem(final Activity activity, final JoypleInAppItem itemInfo, JSONObject keyResponse, final JoypleResultCallback<IabPurchase> callback)
	{
		JoypleLogger.d(TAG + "buyItem productId =" + itemInfo.getProductId());
		JoypleLogger.d(TAG + "buyItem extraData =" + itemInfo.getPaymentKey());
		
		startIabService(new JoypleResultCallback<Void>()
		{
			@Override
			public void onResult(JoypleResult<Void> result)
			{
				if(!result.isSuccess())
				{
					callback.onResult(JoypleResult.getFailResult(result));
				}
				else
				{
					// mIapPlugin is read here after startIabService reported success, which
					// happens only once a plugin exists.
					PaymentParams paymentParams = new PaymentParams.Builder(mAppId, itemInfo.getProductId()).addTid(itemInfo.getPaymentKey()).build();
					String requestId = mIapPlugin.sendPaymentRequest(new IapPlugin.RequestCallback()
					{
						@Override
						public void onError(String identifier, String resCode, String resMsg)
						{
							JoypleLogger.d(TAG + " launchPurchaseFlow onError() identifier:" + identifier + " code:" + resCode + " msg:" + resMsg);
							sendCommandResCode = Integer.parseInt(resCode);
							
							// Codes -1 to -6 are lowered by 2200 (-3 becomes -2203), codes below -6
							// by 2000 (-101 becomes -2101), and zero or positive codes are left
							// unchanged.
							if (sendCommandResCode <= -1 && -7 < sendCommandResCode)
								sendCommandResCode = sendCommandResCode - 2200;
							else if (sendCommandResCode < -6)
								sendCommandResCode = sendCommandResCode - 2000;
							
							sendPaymentResMsg = resMsg;
							
							// Inside the open range from -2207 to -2000 the result carries that
							// code and sendPaymentResMsg; any other value is reported as -2000.
							if (-2207 < sendCommandResCode && sendCommandResCode < -2000) 
							{
								callback.onResult(JoypleResult.getFailResult(sendCommandResCode, sendPaymentResMsg));
							}
							else 
							{
								callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_DEFAULT_ERROR, sendPaymentResMsg));
							}
						}
						
						@Override
						public void onResponse(IapResponse response)
						{
							if (response == null || response.getContentLength() <= 0L) 
							{
								JoypleLogger.d(TAG + " launchPurchaseFlow : Unusual error case");											
								callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_UNUSUAL_ERROR_CASE, "ONESTORE_UNUSUAL_ERROR_CASE"));
							}	
							else
							{
								Response r = ConverterFactory.getConverter().fromJson(response.getContentToString());
								
								if(r == null)
								{
									JoypleLogger.d(TAG + " launchPurchaseFlow : invaild response data");
									callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_INVAILD_RESPONSE_DATA, "ONESTORE_INVAILD_RESPONSE_DATA"));
									return;
								}
								
								if (r.result.code.equals(RESPONSE_SUCCESS_CODE)) 
								{
									JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.txid : " + r.result.txid);
									JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.receipt : " + r.result.receipt);
								
									// Built from the first product of the response plus the
									// response identifier, txid, receipt and the item's payment
									// key, with the item's user key added after.
									paymentPurchase = new IabPurchase(r.result.product.get(0).kind, r.result.product.get(0).id, r.identifier, r.result.txid, r.result.receipt, itemInfo.getPaymentKey());
									paymentPurchase.setUserKey(itemInfo.getUserKey());
									
									JoypleLogger.d(TAG + " onestoreSendPayment onResponse: sendPaymentResCode : " + sendPaymentResCode);
									callback.onResult(JoypleResult.getSuccessResult(paymentPurchase));
								}
								else
								{
									JoypleLogger.d(TAG + " launchPurchaseFlow : response.result.code : " + r.result.code);
									// The failure code must parse as an integer; "9100" is
									// reported as 1 and any other code, such as "1001", is passed
									// on as 1001.
									sendPaymentResCode = Integer.parseInt(r.result.code);
									sendPaymentResMsg = r.result.message;
									if (sendPaymentResCode == 9100)
										sendPaymentResCode = 1;
									callback.onResult(JoypleResult.getFailResult(sendPaymentResCode, sendPaymentResMsg));
								}
							}
						}
					}, paymentParams);
					
					// A null request id means the payment request was not started, so the failure
					// is reported at once.
					if (requestId == null) {
						JoypleLogger.d(TAG + " launchPurchaseFlow Bundle req null");
						callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_REQUEST_FAILED_BUNDLE_NULL, "ONESTORE_REQUEST_FAILED_BUNDLE_NULL"));
					}
					else {
						JoypleLogger.d(TAG + " launchPurchaseFlow mRequestId : " + requestId);
						JoypleLogger.d(TAG + "launchPurchaseFlow sendPaymentResCode =" + sendPaymentResCode);
					}
				}
			}
		});
	}
	
	/**
	 * Reports failure code -500 without calling the plugin.
	 */
	@Override
	public void buyItemWithExternalPayment(String productId, String userKey, String developerPayload, JoypleResultCallback<IabPurchase> callback)
	{
		// No supported AP API
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}
	
	/**
	 * Reports failure code -500 without calling the plugin.
	 */
	@Override
	public void getExternalPaymentItems(JoypleResultCallback<List<GoogleExternalPayment>> callback)
	{
		// No supported AP API
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}
	
	/**
	 * Exiting and clearing the static plugin makes isIabServiceInitialized return false, and the
	 * next startIabService creates a new plugin.
	 */
	@Override
	public void stopIabService()
	{
		JoypleLogger.d(TAG + "stopIabService : sInitialized : " + sInitialized);

		if (mIapPlugin != null)
		{
			mIapPlugin.exit();
			mIapPlugin = null;
		}

		sInitialized = false;
	}

	/**
	 * Nothing is paused or resumed here; the plugin is kept until stopIabService.
	 */
	@Override
	public void onPause() {

	}

	@Override
	public void onResume() {

	}

	@Override
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Not This method supported
		return false;
	}
}
