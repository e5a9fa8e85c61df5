/*
 * Connects the app to the store app's in-app billing service over AIDL and puts it behind the
 * IIabService interface, reporting every outcome through a JoypleResultCallback. Each public
 * operation wraps its work in a Runnable and passes it to executeServiceRequest. That method binds
 * if needed, handles a missing or outdated store app with an install/update dialog, and checks
 * billing support, which may lead to a login dialog. Only then does it hand the Runnable to
 * JoypleThreadManager. All requests share the bound IInAppPurchaseService, its ServiceConnection
 * and mApiVersion, and the install and login paths reset the first two to force a fresh bind. Raw
 * store response codes are offset by 1000 and mapped to IabResult codes and messages in
 * getResponseResult.
 */
package com.galvano.platform.billing.pg.oneStore;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.galvano.platform.billing.GoogleExternalPayment;
import com.galvano.platform.billing.IabInventory;
import com.galvano.platform.billing.IabPurchase;
import com.galvano.platform.billing.IabResult;
import com.galvano.platform.billing.IabSkuDetails;
import com.galvano.platform.billing.JoypleInAppItem;
import com.galvano.platform.billing.pg.IIabService;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleThreadManager;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.onestore.extern.iap.IInAppPurchaseService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneStoreIabService_v5 implements IIabService {

	/**
	 * Request codes handed to ActivityResultHelper for the install/update page, the store login
	 * activity and the purchase activity; the three are kept distinct from each other.
	 */
	private static final int REQUEST_CODE_UPDATE_INSTALL = 16000;
	private static final int REQUEST_CODE_LOGIN = 16001;
	private static final int REQUEST_CODE_PURCHASE = 16002;

	/**
	 * Package and service class of the store's billing component; buildIapServiceIntent targets
	 * this component explicitly and isServiceInstalled checks the same package, so both depend on
	 * these values.
	 */
	private static final String ONESTORE_APP_PACKAGE = "com.skt.skaf.OA00018282";
	private static final String ONESTORE_APP_CLASS = "com.onestore.extern.iap.InAppPurchaseService";
	/**
	 * Product type sent with every purchase, purchase history and product detail request.
	 */
	private static final String PRODUCT_TYPE = "inapp";
	private static final String TAG = JoypleUtil.GetClassTagName(OneStoreIabService_v5.class);

	private Activity mActivity;
	private Context mContext;

	/**
	 * Shared binding state: mService is non-null only from onServiceConnected until a disconnect
	 * or a forced reset, and isIabServiceInitialized reads it to decide whether to bind again.
	 */
	private IInAppPurchaseService mService = null;
	private ServiceConnection mServiceConnection = null;
	/**
	 * Sent as the first argument of every service call; the constructor sets it from the decrypted
	 * configuration, and it stays -1 only until then.
	 */
	private int mApiVersion = -1;
	/**
	 * True only when the configured API version equals the version the client passed in;
	 * startIabService refuses to bind while it is false.
	 */
	private boolean billingEnable = false;

	/**
	 * Reads "appid" and "api_version" from the config JSON and decrypts both with the game's
	 * client secret; if decryption throws, the raw strings are used as they are. The version
	 * string must parse as an int, or Integer.parseInt throws NumberFormatException out of the
	 * constructor. Example: a decrypted version "5" with apiVersion 5 sets mApiVersion to 5 and
	 * enables billing; with apiVersion 4, mApiVersion is still 5 but billing stays disabled.
	 */
	public OneStoreIabService_v5(Activity activity, JSONObject jsonObject, int apiVersion) {
		mActivity = activity;
		mContext = activity.getApplicationContext();

		String xorTAppId = jsonObject.optString("appid");
		String xorTApiVersion = jsonObject.optString("api_version");

		JoypleLogger.d(TAG + "XORtAppId : "+xorTAppId+", XORtApiVersion : "+xorTApiVersion);

		String decryptTAppId = xorTAppId;
		String decryptApiVersion = xorTApiVersion;
		try {
			decryptTAppId = CryptoUtil.deCrypt(xorTAppId, GameInfoManager.GetInstance().GetClientSecret());
			decryptApiVersion = CryptoUtil.deCrypt(xorTApiVersion, GameInfoManager.GetInstance().GetClientSecret());

		} catch (Exception e) {
			JoypleLogger.d(TAG + "exception: "+e);
		}

		JoypleLogger.d(TAG + "decryptTAppId : " + decryptTAppId + ", decryptApiVersion :" + decryptApiVersion+", clientApiVersion : "+apiVersion);

		
		mApiVersion = Integer.parseInt(decryptApiVersion);
		billingEnable = (Integer.parseInt(decryptApiVersion) == apiVersion);
	}

	/**
	 * True once onServiceConnected has stored the binder, and until a disconnect or a forced reset
	 * clears it.
	 */
	public boolean isIabServiceInitialized() {
		return mService != null;
	}

	/**
	 * When billingEnable is false this fails with code 3 and never binds. Otherwise it binds and
	 * checks billing support through executeServiceRequest, and the Runnable reports success only
	 * after both pass. Errors from that setup chain reach the same callback.
	 */
	public void startIabService(final JoypleResultCallback<Void> callback) {

		if(!billingEnable){
			callback.onResult(JoypleResult.getFailResult(3,"API Version data do not match."));
		}else{
			JoypleLogger.d(TAG + "OneStore Service Start ");
			executeServiceRequest(new Runnable() {

				@Override
				public void run() {
					callback.onResult(JoypleResult.getSuccessResult());

				}
			},new JoypleResultCallback<Void>() {

				@Override
				public void onResult(JoypleResult<Void> result) {
					callback.onResult(result);

				}
			});
		}

	}

	public void onPause() {

	}

	public void onResume() {

	}

	/**
	 * Unbinds through mContext, the same context bindService used; does nothing if no connection
	 * was made or the last one was cleared.
	 */
	public void stopIabService() {
		if (mServiceConnection != null)
			mContext.unbindService(mServiceConnection);
	}
	
	/**
	 * External payment is not offered on this store path, so this method and
	 * getExternalPaymentItems fail with -500 at once.
	 */
	public void buyItemWithExternalPayment(final String productId, final String userKey, final String developerPayload
			, final JoypleResultCallback<IabPurchase> callback) {
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}
	public void getExternalPaymentItems(final JoypleResultCallback<List<GoogleExternalPayment>> callback) {
		callback.onResult(JoypleResult.getFailResult(-500, "Not Supported AP"));
	}
	/**
	 * Asks the bound service for a purchase intent built from the item's product id, name and PG
	 * developer payload. It launches that intent and builds an IabPurchase from the returned
	 * "purchaseData". Failures at any step (remote call, response code, missing result data, JSON)
	 * go to callback. The second callback only forwards setup failures, because the Runnable
	 * delivers success itself.
	 */
	public void buyItem(final Activity activity, final JoypleInAppItem item, JSONObject jsonObject,
			final JoypleResultCallback<IabPurchase> callback) {
		JoypleLogger.d(TAG + "OneStore Service 결제 시작");
		executeServiceRequest(new Runnable() {

			@Override
			public void run() {

				Bundle buyIntentBundle = null;

				try {
					buyIntentBundle = mService.getPurchaseIntent(mApiVersion, mContext.getPackageName(), item.getProductId(), item.getName(),
							PRODUCT_TYPE, item.getPGDeveloperPayload());
							JoypleLogger.d(TAG + "Test 1 : " +item.getProductId()+", test 2 : "+item.getName()+"test 3 : "+item.getPGDeveloperPayload());
				} catch (RemoteException e) {
					callback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
					return;
				}
				// A null bundle or a nonzero responseCode becomes a failed result here, so
				// "purchaseIntent" is read only from a successful response.
				JoypleResult<Void> result = getResponseResult(buyIntentBundle);

				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(result));
					return;
				}

				// The intent is started for REQUEST_CODE_PURCHASE, and its outcome arrives in the
				// listener below rather than through handleActivityResult.
				Intent purchaseIntent = buyIntentBundle.getParcelable("purchaseIntent");
				ActivityResultHelper.startActivityForResult(activity, REQUEST_CODE_PURCHASE, purchaseIntent,
						new ActivityResultHelper.ActivityResultListener() {

							@Override
							public void onActivityResult(int resultCode, Intent data) {
								if (data == null) {
									callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING,
											"응답 데이터 파싱 오류.(원스토어에서 데이터를 보내지 않음)"));
									return;
								}
								// The result extras carry their own responseCode, which is checked
								// before purchaseData is parsed; the activity resultCode is not
								// consulted.
								JoypleResult<Void> result = getResponseResult(data.getExtras());
								if (!result.isSuccess()) {
									callback.onResult(JoypleResult.getFailResult(result));
									return;
								}
								String responseData = data.getStringExtra("purchaseData");
								try {
									IabPurchase iabPurchase = new IabPurchase();
									// setOnStoreV5 throws JSONException on malformed purchase
									// data, which is reported as a parsing error.
									iabPurchase.setOnStoreV5(responseData);
									callback.onResult(JoypleResult.getSuccessResult(iabPurchase));
								} catch (JSONException e) {
									callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, "응답 데이터 파싱 오류"));
								}
							}
						});
			}
		}, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess())
					callback.onResult(JoypleResult.getFailResult(result));
			}
		});
	}

	/**
	 * Consumes the purchase by its token through the bound service; on a successful response the
	 * callback receives success.
	 */
	public void consume(final IabPurchase purchase, final JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG + "OneStore Service consume 시작");
		executeServiceRequest(new Runnable() {

			@Override
			public void run() {
				Bundle consumeBundle = null;
				try {
					consumeBundle = mService.consumePurchase(mApiVersion, mContext.getPackageName(), purchase.getToken());
				} catch (RemoteException e) {
					e.printStackTrace();
					callback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
					return;
				}

				JoypleResult<Void> result = getResponseResult(consumeBundle);
				if (!result.isSuccess()) {
					return;
				}
				JoypleLogger.d(TAG + "OneStore Service consume 성공");
				callback.onResult(JoypleResult.getSuccessResult());
			}
		}, new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {

			}
		});
	}

	/**
	 * Collects every unconsumed in-app purchase by paging through getPurchases. The first call
	 * sends an empty continuation key, and each later call sends the key returned by the previous
	 * page. Example: page one returns two purchases and key "k", and page two returns one purchase
	 * and no key, so the callback gets one inventory of three. Any remote, response or JSON
	 * failure ends the whole query and drops the pages already read.
	 */
	public void requestPurchase(final JoypleResultCallback<IabInventory> callback) {
		JoypleLogger.d(TAG + "OneStore Service consume 처리 안된 구매 내역 조회");
		executeServiceRequest(new Runnable() {

			@Override
			public void run() {
				String continuationKey = "";
				IabInventory inventory = new IabInventory();
				// Each pass is one remote call; the loop ends only through the empty-key check
				// below or a failure return.
				while (true) {
					Bundle purchaseHistoryBundle = null;
					try {
						purchaseHistoryBundle = mService.getPurchases(mApiVersion, mContext.getPackageName(), PRODUCT_TYPE,
								continuationKey);
					} catch (RemoteException e) {
						e.printStackTrace();
						callback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
						return;
					}

					JoypleResult<Void> result = getResponseResult(purchaseHistoryBundle);
					if (!result.isSuccess()) {
						callback.onResult(JoypleResult.getFailResult(result));
						return;
					}
					// The key is taken from this page before its list is parsed; TextUtils.isEmpty
					// below treats a missing (null) key the same as an empty one.
					continuationKey = purchaseHistoryBundle.getString("continuationKey");
					ArrayList<String> responseDatas = purchaseHistoryBundle.getStringArrayList("purchaseDetailList");
					// A page may carry no detail list; it then adds nothing, but its key still
					// decides whether to fetch another page.
					if (responseDatas != null) {
						try {
							for (String data : responseDatas) {
								IabPurchase iabPurchase = new IabPurchase();
								iabPurchase.setOnStoreV5(data);
								inventory.addPurchase(iabPurchase);
							}
						} catch (JSONException e) {
							callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, "응답 데이터 파싱 오류."));
							return;
						}
					}
					if (TextUtils.isEmpty(continuationKey)) {
						break;
					}
				}
				callback.onResult(JoypleResult.getSuccessResult(inventory));
			}
		}, new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess())
					callback.onResult(JoypleResult.getFailResult(result));
			}
		});
	}

	
	/**
	 * Fetches in-app product details for all productIds in one call. The ids are copied into an
	 * ArrayList because Bundle.putStringArrayList takes that type, so a null productIds makes the
	 * copy throw NullPointerException. Failures keep the mapped error code and message.
	 */
	public void requestItemDetails(final boolean isSubscription, final List<String> productIds,
			final JoypleResultCallback<List<IabSkuDetails>> callback) {
		executeServiceRequest(new Runnable() {

			@Override
			public void run() {

				ArrayList<String> skuList = new ArrayList<>(productIds);
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("productDetailList", skuList);
				Bundle skuDetails = null;
				try {
					skuDetails = mService.getProductDetails(mApiVersion, mContext.getPackageName(), PRODUCT_TYPE, querySkus);
				} catch (RemoteException e) {
					callback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
					return;
				}

				JoypleResult<Void> result = getResponseResult(skuDetails);
				if (!result.isSuccess()) {
					callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
					return;
				}				
				
				try {
					// The response returns the details under the same "productDetailList" key as
					// the request; a missing list yields an empty result, not a failure.
					List<IabSkuDetails> detailsList = getProductInfoInventory(skuDetails.getStringArrayList("productDetailList"));
					callback.onResult(JoypleResult.getSuccessResult(detailsList));
				} catch (JSONException e) {
					callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, "응답 데이터 파싱 오류."));
				}
			}
		}, new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess())
					callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
			}
		});
	}
	
	/**
	 * Builds each IabSkuDetails from a product JSON string's type, productId, title and integer
	 * price; the other constructor arguments are fixed, and the currency is always "KRW". The
	 * price goes through optInt and string concatenation, so {"price":1100} gives "1100", and a
	 * missing or non-numeric price gives "0". A malformed string throws JSONException, which
	 * aborts the whole list.
	 */
	private List<IabSkuDetails> getProductInfoInventory(List<String> productDetailList) throws JSONException {
		List<IabSkuDetails> list = new ArrayList<>();
		if (productDetailList != null) {
			for (String productDetail : productDetailList) {
				JSONObject data = new JSONObject(productDetail);
				list.add(new IabSkuDetails(data.optString("type"), data.optString("productId"),
						data.optString("title"), "", data.optInt("price") + "",
						-1, "KRW"));
			}
		}
		return list;
	}

	/**
	 * Binds to the billing service unless a binder is already held, in which case it succeeds at
	 * once. Success is reported from onServiceConnected, not when bindService returns, so callers
	 * go on only once mService is usable. If the service intent cannot be resolved, the connection
	 * is dropped and the result is ONESTORE_RESULT_NEED_UPDATE, which executeServiceRequest
	 * answers with the install/update dialog.
	 */
	private void startServiceConnection(final JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG + "Starting in-app billing setup.");
		// If already initialized do nothing.
		if (isIabServiceInitialized()) {
			callback.onResult(JoypleResult.getSuccessResult());
			return;
		}

		mServiceConnection = new ServiceConnection() {
			// Called when the service is connected
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppPurchaseService.Stub.asInterface(service);
				callback.onResult(JoypleResult.getSuccessResult());
			}

			// Called when the service is disconnected
			public void onServiceDisconnected(ComponentName name) {
				// Clearing both fields makes the next request bind again from scratch.
				mService = null;
				mServiceConnection = null;
			}
		};

		try {
			Intent serviceIntent = buildIapServiceIntent();
			mContext.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
		} catch (ClassNotFoundException e) {
			mServiceConnection = null;
			callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_RESULT_NEED_UPDATE, "원스토어 서비스앱의 인스톨/업데이트가 필요합니다"));
		}
	}

	/**
	 * Builds an explicit intent for the billing component and action. When resolveService returns
	 * null, meaning the package or its service is absent, it throws ClassNotFoundException, which
	 * startServiceConnection catches.
	 */
	private Intent buildIapServiceIntent() throws ClassNotFoundException {
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(ONESTORE_APP_PACKAGE, ONESTORE_APP_CLASS));
		serviceIntent.setAction("com.onestore.extern.iap.InAppBillingService.ACTION");

		if (mContext.getPackageManager().resolveService(serviceIntent, 0) == null)
			throw new ClassNotFoundException();

		return serviceIntent;
	}

	/**
	 * Shared gate for every billing operation: bind, check billing support, then hand runnable to
	 * JoypleThreadManager. callback receives only failures from this setup, and the runnable
	 * reports its own outcome. When binding fails, the install/update dialog runs instead, and
	 * after a successful install or update the runnable starts directly from that dialog's result.
	 */
	private void executeServiceRequest(final Runnable runnable, final JoypleResultCallback<Void> callback) {
		startServiceConnection(new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {
				if (!result.isSuccess()) {
					updateOrInstallDialog(new JoypleResultCallback<Void>() {

						@Override
						public void onResult(JoypleResult<Void> result) {
							if (!result.isSuccess()) {
								callback.onResult(result);
							} else {
								if (runnable != null) {
									JoypleThreadManager.getInstance().execute(runnable);
								}
							}
						}
					});
					return;
				}

				// checkBillingSupported may run the login or update dialog first; its callback
				// fires only after that flow ends.
				checkBillingSupported(new JoypleResultCallback<Void>() {

					@Override
					public void onResult(JoypleResult<Void> result) {
						if (!result.isSuccess()) {
							callback.onResult(result);
						} else {
							if (runnable != null) {
								JoypleThreadManager.getInstance().execute(runnable);
							}
						}
					}
				});
			}
		});
	}

	/**
	 * Asks the user to install or update the store app, using the update wording when the package
	 * is already present. On confirm it opens the install page and, once the package is detected,
	 * clears the binding state and binds again; the result of that bind is the final result.
	 * Cancel fails with code 1. The dialog is shown through runOnUiThread because
	 * checkBillingSupported calls this from a Runnable run by JoypleThreadManager.
	 */
	private void updateOrInstallDialog(final JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG + "원스토어 업데이트/인스톨 시작");
		String message = "원스토어 서비스 설치 후 구매가 가능합니다.\n원스토어 서비스를 설치하시겠습니까?";
		String mainMessage = "확인";
		if (isServiceInstalled()) {
			message = "원스토어 서비스 업데이트 후 구매가 가능합니다.\n원스토어 서비스를 업데이트하시겠습니까?";
			mainMessage = "업데이트";
		}

		final JoypleDialog.Builder builder = new JoypleDialog.Builder(mActivity).setTitle(-14540254,
				"원스토어").setMainContent(-10066330, message).setPositiveButton(mainMessage,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								oneStoreUpdateOrInstall(new JoypleResultCallback<Void>() {

									@Override
									public void onResult(JoypleResult<Void> result) {
										if (!result.isSuccess()) {
											callback.onResult(result);
											return;
										}

										// mService must be null here, or startServiceConnection
										// would return the old binder at once without binding
										// again.
										mService = null;
										mServiceConnection = null;
										startServiceConnection(new JoypleResultCallback<Void>() {

											@Override
											public void onResult(JoypleResult<Void> result) {
												callback.onResult(result);
											}
										});
									}
								});
							}
						}).setNegativeButton("취소", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								callback.onResult(JoypleResult.getFailResult(1, "취소되었습니다."));
							}
						});
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				builder.create().show();
			}
		});
	}

	/**
	 * Opens the store's download guide page in a viewer activity. When that activity returns,
	 * success depends only on whether the store package is now installed, and resultCode is
	 * ignored. Any exception while starting it fails with -3501.
	 */
	private void oneStoreUpdateOrInstall(final JoypleResultCallback<Void> callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				try {
					String downloadUrl = "http://m.onestore.co.kr/mobilepoc/etc/downloadGuide.omp";
					Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
					downloadIntent.setData(Uri.parse(downloadUrl));
					ActivityResultHelper.startActivityForResult(mActivity, REQUEST_CODE_UPDATE_INSTALL, downloadIntent,
							new ActivityResultHelper.ActivityResultListener() {

								@Override
								public void onActivityResult(int resultCode, Intent data) {
									if (!isServiceInstalled()) {
										callback.onResult(JoypleResult.getFailResult(1, "취소되었습니다."));
									} else {
										callback.onResult(JoypleResult.getSuccessResult());
									}
								}
							});
				} catch (Exception e) {
					callback.onResult(JoypleResult.getFailResult(-3501,
							"원스토어 서비스 설치/업데이트 페이지 이동 중 알 수 없는 오류가 발생하였습니다."));
				}
			}
		};

		JoypleThreadManager.getInstance().execute(runnable);
	}

	/**
	 * Same structure as updateOrInstallDialog, but for login: confirm runs oneStoreLogin and on
	 * success clears the binding and binds again, while cancel fails with code 1.
	 */
	private void oneStoreLoginDialog(final JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG + "원스토어 로그인 시작");
		final JoypleDialog.Builder builder = new JoypleDialog.Builder(mActivity).setTitle(-14540254,
				"원스토어").setMainContent(-10066330,
						"원스토어 로그인 후 구매가 가능합니다\n" + " 원스토어 로그인 하시겠습니까?").setPositiveButton(
								"확인", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										oneStoreLogin(new JoypleResultCallback<Void>() {

											@Override
											public void onResult(JoypleResult<Void> result) {
												if (!result.isSuccess()) {
													callback.onResult(result);
													return;
												}

												mService = null;
												mServiceConnection = null;
												startServiceConnection(new JoypleResultCallback<Void>() {

													@Override
													public void onResult(JoypleResult<Void> result) {
														callback.onResult(result);
													}
												});
											}
										});
									}
								}).setNegativeButton("취소", new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										callback.onResult(
												JoypleResult.getFailResult(1,
														"결제가 취소되었습니다."));
									}
								});
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				builder.create().show();
			}
		});

	}

	/**
	 * Needs a bound mService, which it has because it is reached only through
	 * checkBillingSupported on a connected service. It gets a login intent from the service,
	 * launches it for REQUEST_CODE_LOGIN and reports the responseCode from the returned extras. A
	 * null result intent counts as a parsing error.
	 */
	private void oneStoreLogin(final JoypleResultCallback<Void> callback) {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				Bundle loginBundle = null;

				try {
					loginBundle = mService.getLoginIntent(mApiVersion, mContext.getPackageName());
				} catch (RemoteException e) {
					e.printStackTrace();
					callback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
					return;
				}
				JoypleResult<Void> result = getResponseResult(loginBundle);

				if (!result.isSuccess()) {
					callback.onResult(result);
					return;
				}

				Intent loginIntent = loginBundle.getParcelable("loginIntent");
				ActivityResultHelper.startActivityForResult(mActivity, REQUEST_CODE_LOGIN, loginIntent,
						new ActivityResultHelper.ActivityResultListener() {

							@Override
							public void onActivityResult(int resultCode, Intent data) {
								if (data == null) {
									callback.onResult(JoypleResult.getFailResult(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING,
											"응답 데이터 파싱 오류.(원스토어에서 데이터를 보내지 않음)"));
								} else {
									JoypleResult<Void> result = getResponseResult(data.getExtras());
									callback.onResult(result);
								}
							}
						});
			}
		};

		JoypleThreadManager.getInstance().execute(runnable);
	}

	/**
	 * Asks the bound service whether billing is supported for this package and API version, and
	 * maps the int code the same way as bundle responses. NEED_UPDATE and NEED_LOGIN are not final
	 * results: each opens its dialog and passes callback on, so the dialog's result becomes this
	 * check's result. Other failures and success go straight to callback.
	 */
	private void checkBillingSupported(final JoypleResultCallback<Void> callback) {
		JoypleLogger.d(TAG + "checkBillingSupported 시작");
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				int responseCode = -1;
				try {
					responseCode = mService.isBillingSupported(mApiVersion, mContext.getPackageName());
				} catch (RemoteException e) {
					e.printStackTrace();
					callback.onResult(JoypleResult.getFailResult(IabResult.IABHELPER_REMOTE_EXCEPTION, "원스토어 서비스와 연결을 할 수 없습니다."));
					return;
				}

				JoypleResult<Void> result = getResponseResult(responseCode);

				if (!result.isSuccess()) {
					if (result.getErrorCode() == IabResult.ONESTORE_RESULT_NEED_UPDATE) {
						updateOrInstallDialog(callback);
					} else if (result.getErrorCode() == IabResult.ONESTORE_RESULT_NEED_LOGIN) {
						oneStoreLoginDialog(callback);
					} else
						callback.onResult(result);
				} else
					callback.onResult(result);
			}
		};

		JoypleThreadManager.getInstance().execute(runnable);
	}

	/**
	 * True when the package manager knows the store package; a NameNotFoundException means it is
	 * not installed.
	 */
	private boolean isServiceInstalled() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(ONESTORE_APP_PACKAGE, 0);
			if (packageInfo == null)
				return false;
			else
				return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Maps a service response bundle to a result by offsetting the raw "responseCode" by 1000 and
	 * matching it against the IabResult ONESTORE_* codes, each with its own message. Example: a
	 * raw 0 gives 1000, the only success, while a raw 5 gives 1005 and fails with that code. A
	 * null bundle fails as a data parsing error. Bundle.getInt returns 0 for a missing key, so a
	 * bundle without "responseCode" counts as success.
	 */
	private JoypleResult<Void> getResponseResult(Bundle result) {

		JoypleResult.Builder<Void> resultBuilder = new JoypleResult.Builder<Void>();

		if (result == null) {
			return resultBuilder.status(0).error(IabResult.ONESTORE_IAP_ERROR_DATA_PARSING, "응답 데이터 파싱 오류.").build();
		}

		int errorCode = 1000 + result.getInt("responseCode");
		switch (errorCode) {
		case 1000:
			resultBuilder.status(1);
			break;
		case IabResult.ONESTORE_RESULT_USER_CANCELED:
			resultBuilder.status(0).error(errorCode, "결제가 취소되었습니다.");
			break;
		case IabResult.ONESTORE_RESULT_SERVICE_UNAVAILABLE:
			resultBuilder.status(0).error(errorCode, "단말 또는 서버 네트워크 오류가 발생하였습니다.");
			break;
		case IabResult.ONESTORE_RESULT_BILLING_UNAVAILABLE:
			resultBuilder.status(0).error(errorCode, "구매 처리 과정에서 오류가 발생하였습니다.");
			break;
		case IabResult.ONESTORE_RESULT_ITEM_UNAVAILABLE:
			resultBuilder.status(0).error(errorCode, "상품이 판매중이 아니거나 구매할 수 없는 상태입니다.");
			break;
		case IabResult.ONESTORE_RESULT_DEVELOPER_ERROR:
			resultBuilder.status(0).error(errorCode, "올바르지 않은 구매 요청입니다.");
			break;
		case IabResult.ONESTORE_RESULT_ERROR:
			resultBuilder.status(0).error(errorCode, "정의되지 않은 기타 오류가 발생했습니다.");
			break;
		case IabResult.ONESTORE_RESULT_ITEM_ALREADY_OWNED:
			resultBuilder.status(0).error(errorCode, "이미 아이템을 소유하고 있습니다.");
			break;
		case IabResult.ONESTORE_RESULT_ITEM_NOT_OWNED:
			resultBuilder.status(0).error(errorCode, "아이템을 소유하고 있지 않아 comsume 할 수 없습니다.");
			break;
		case IabResult.ONESTORE_RESULT_FAIL:
			resultBuilder.status(0).error(errorCode, "결제 가능 여부 및 결제 수단 확인 후 다시 결제해주세요.");
			break;
		case IabResult.ONESTORE_RESULT_NEED_LOGIN:
			resultBuilder.status(0).error(errorCode, "구매를 위해 원스토어 로그인이 필요합니다.");
			break;
		case IabResult.ONESTORE_RESULT_NEED_UPDATE:
			resultBuilder.status(0).error(errorCode, "원스토어 서비스앱의 업데이트가 필요합니다.");
			break;
		case IabResult.ONESTORE_RESULT_SECURITY_ERROR:
			resultBuilder.status(0).error(errorCode, "비정상 앱에서 결제가 요청되었습니다.");
			break;
		case IabResult.ONESTORE_IAP_ERROR_SIGNATURE_VERIFICATION:
			resultBuilder.status(0).error(errorCode, "구매정보의 서명 검증 에러.");
			break;
		case IabResult.ONESTORE_IAP_ERROR_ILLEGAL_ARGUMENT:
			resultBuilder.status(0).error(errorCode, "정상적이지 않는 파라미터 입력.");
			break;
		case IabResult.ONESTORE_IAP_ERROR_UNDEFINED_CODE:
			resultBuilder.status(0).error(errorCode, "정의되지 않는 에러.");
			break;

		// Any offset code with no case of its own keeps that code and gets a generic message.
		default:
			resultBuilder.status(0).error(errorCode, "정의되지 않은 기타 오류가 발생했습니다.");
			break;
		}
		return resultBuilder.build();
	}

	/**
	 * Wraps a bare code, as returned by isBillingSupported, in a bundle so it goes through the
	 * same mapping.
	 */
	private JoypleResult<Void> getResponseResult(int responseCode) {
		Bundle bundle = new Bundle();
		bundle.putInt("responseCode", responseCode);
		return getResponseResult(bundle);
	}

	/**
	 * Returns false for every request, because this class receives activity results through the
	 * listeners it registers with ActivityResultHelper.
	 */
	public boolean handleActivityResult(int requestCode, int responseCode, Intent intent) {
		return false;
	}
}
