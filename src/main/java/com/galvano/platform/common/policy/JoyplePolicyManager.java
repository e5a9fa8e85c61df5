/*
 * Runs the policy flow: it asks the servers which policies exist and which ones the user has
 * agreed to, shows either a click-wrap overlay or a full policy screen, and posts the agreements
 * back. Each server call shows a loading indicator first and hides it on both the success and
 * error paths before calling back. The show methods report JOYPLE_POLICY_START, SHOW and END to
 * the status manager, and both record the agreement in shared preferences once the user finishes.
 * ShowSelectPolicyUI picks between the two screens using the same new-UI setting that decides the
 * "isClickbar" parameter.
 */
package com.galvano.platform.common.policy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.widget.RelativeLayout;

import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.account.ui.common.GalvanoViewEventListener;
import com.galvano.platform.account.ui.view.GalvanoAgreementView;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleProxyActivity;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.internal.JoypleStatusManager;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.policy.ui.JoyplePolicyActivity;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JoyplePolicyManager
{
	private static final String TAG = JoypleUtil.GetClassTagName(JoyplePolicyManager.class);

	private static final String MOBILE_TERMS_URI = "/provision";
	private static final String POLICY_HOST = "https://policy.publisher.example";

	/**
	 * The holder class creates the single instance lazily; JVM class initialisation makes that
	 * creation happen only once, even under concurrent calls.
	 */
	private static final class JoyplePolicyHolder
	{
		public static final JoyplePolicyManager INSTANCE = new JoyplePolicyManager();
	}

	public static JoyplePolicyManager GetInstance()
	{
		return JoyplePolicyHolder.INSTANCE;
	}

	/**
	 * Fetches the user's policy status from the content server as an authorized GET; on success
	 * the whole response body goes to JoypleCheckUserPolicyResult.
	 */
	public void CheckUserPolicy(final Activity activity, final JoypleResultCallback<JoypleCheckUserPolicyResult> callback)
	{
		String url = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy";
		
		JoypleAppRequest request = new JoypleAppRequest(url);  
 
		request.addParameter("len", GameInfoManager.GetInstance().GetJoypleLanguage());
		// The new policy UI sends "N" and the click-wrap sends "Y"; UpdateUserPolicy sends the
		// same value.
		request.addParameter("isClickbar", GameInfoManager.GetInstance().IsEnableNewPolicyUi() ? "N" : "Y");
		request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());

		request.setRequestType(Request.RequestType.AUTHORIZATION);
		
		JoypleLoadingManager.getInstance().showProgress(activity);
		request.get(new JoypleAppResponse()
		{

			@Override
			public void onComplete(JSONObject jsonObject, Response response)
			{
				JoypleLoadingManager.getInstance().hideProgress(activity);
				callback.onResult(JoypleResult.getSuccessResult(new JoypleCheckUserPolicyResult(jsonObject)));
			}

			@Override
			public void onError(Response errorResponse)
			{
				JoypleLoadingManager.getInstance().hideProgress(activity);
				// The failure message is the API error's type string, and the failure code is its
				// error code.
				int errorCode = errorResponse.getAPIError().getErrorCode();
				String errorMsg = errorResponse.getAPIError().getErrorType();
				callback.onResult(JoypleResult.getFailResult(errorCode, errorMsg));
			}
		});
	}

	/**
	 * Builds the public terms page link from the SDK language, falling back to "en": "jp" gives
	 * POLICY_HOST + "/ja/provision", while "ko" has no language segment and gives POLICY_HOST +
	 * "/provision".
	 */
	public String GetClickBarGalvanoPolicy()
	{
		String lan = GameInfoManager.GetInstance().GetJoypleLanguage();
		if (TextUtils.isEmpty(lan))
			lan = "en";
		// SDK language codes differ from the policy site's path codes
		lan = lan.equals("jp") ? "ja" : lan.equals("cs") ? "zh" : lan.equals("ct") ? "zt" : lan;
		String baseUrl = lan.equals("ko") ? POLICY_HOST : POLICY_HOST + "/" + lan;
		return baseUrl + MOBILE_TERMS_URI;
	}

	/**
	 * Fetches raw policy info from the common server for a language code chosen by the caller, and
	 * passes the result through unchanged after hiding the loading indicator.
	 */
	public void RequestClickBarPolicyInfo(final Activity activity, String lanCode,
			final JoypleResultCallback<JSONObject> callback)
	{
		String URL = JoypleServer.getInstance().getCommonServerUrl() + "/policy/info";
		AbstractRequest.Builder builder = new AbstractRequest.Builder(URL).method(HttpMethod.GET)
				.addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
				.addParameters("lan", lanCode)
				.addParameters("mcc", DeviceUtilsManager.getInstance().getMcc());
		
		JoypleLoadingManager.getInstance().showProgress(activity);
		
		new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestClickBarPolicyInfo",
				new JoypleResultCallback<JSONObject>()
				{

					@Override
					public void onResult(JoypleResult<JSONObject> result)
					{
						JoypleLoadingManager.getInstance().hideProgress(activity);
						callback.onResult(result);
					}
				}));
	}

	/**
	 * Fetches the policy list in the SDK language and turns each element of "info" into a
	 * JoyplePolicyInfo, keeping server order; a missing "info" array gives an empty list as a
	 * success. The list is an ArrayList, which ShowPolicyUI relies on when it casts it for the
	 * Intent extra.
	 */
	public void RequestPopUpPolicyInfo(final Activity activity, final JoypleResultCallback<List<JoyplePolicyInfo>> callback)
	{
		String URL = JoypleServer.getInstance().getCommonServerUrl() + "/v2/policy/info";
		AbstractRequest.Builder builder = new AbstractRequest.Builder(URL).method(HttpMethod.GET)
				.addParameters("gcode", GameInfoManager.GetInstance().GetGameCode())
				.addParameters("lan", GameInfoManager.GetInstance().GetJoypleLanguage())
				.addParameters("mcc", DeviceUtilsManager.getInstance().getMcc());
		
		JoypleLoadingManager.getInstance().showProgress(activity);

		new JSONRequestRunner(builder).call(new JoypleServerResponseHandler(TAG + "requestJoyplePolicyInfo",
				new JoypleResultCallback<JSONObject>()
				{
					@Override
					public void onResult(JoypleResult<JSONObject> result)
					{
						JoypleLoadingManager.getInstance().hideProgress(activity);
						// Progress is hidden before the result is checked, so it also goes away on
						// failure.
						if (result.isSuccess())
						{

							List<JoyplePolicyInfo> policyData = new ArrayList<JoyplePolicyInfo>();
							JSONArray infoArr = result.getContent().optJSONArray("info");

							for (int i = 0; infoArr != null && i < infoArr.length(); i++)
							{
								JoyplePolicyInfo info = new JoyplePolicyInfo(infoArr.optJSONObject(i));
								policyData.add(info);
							}
							callback.onResult(JoypleResult.getSuccessResult(policyData));
						}
						else
						{
							callback.onResult(JoypleResult.getFailResult(result.getErrorCode(),
									result.getErrorMessage()));
						}
					}
				}));
	}

	/**
	 * Shows the older agreement overlay unless the EULA was already accepted; in that case the
	 * callback gets an empty list.
	 */
	public void ShowClickWrap(final Activity activity,
			final JoypleResultCallback<List<JoyplePolicyInfo>> callback)
	{
		// START is reported before the EULA check, so even the shortcut path reports START and
		// then END.
		JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
		if (Joyple.getInstance().isAllowedEULA() == true)
		{
			JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
			
			List<JoyplePolicyInfo> policyData = new ArrayList<JoyplePolicyInfo>();
			callback.onResult(JoypleResult.getSuccessResult(policyData));
		}

		else
		{
			JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
			// Views can only be added on the UI thread. The dim layer goes in first so that the
			// agreement view is drawn above it, and both fill the content area.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
					
					final RelativeLayout dimView = new RelativeLayout(activity);
					dimView.setBackgroundResource(JR.color("Black"));
					dimView.setAlpha(0.65f);
					// Swallow touches so the dimmed background blocks the game underneath
					dimView.setOnTouchListener(new View.OnTouchListener()
					{

						@Override
						public boolean onTouch(View v, MotionEvent ev)
						{
							return true;
						}
					});

					activity.addContentView(dimView, params);

					final GalvanoAgreementView wrapview = new GalvanoAgreementView(activity);

					activity.addContentView(wrapview, params);
					wrapview.setOnGalvanoViewEvent(new GalvanoViewEventListener()
					{
						@Override
						public void onReceiveEvent(GalvanoViewEventListener.GalvanoViewEvent eventtype)
						{
							JoypleLogger.d(" showClickWrapView  wrapview");
							// Other events are ignored, so the overlay stays up until an agreement
							// succeeds.
							if (eventtype.equals(GalvanoViewEventListener.GalvanoViewEvent.SUCCESS_AGREEMENT))
							{
								JoypleSharedPreferenceManager.setAgreementStatus(Joyple.getContext(), true);
								
								JoypleStatusManager.getInstance()
										.notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);

								// Removal errors, such as a view that is already detached, are
								// only printed, so the callback still fires.
								try
								{
									((ViewManager) dimView.getParent()).removeView(dimView);
									((ViewManager) wrapview.getParent()).removeView(wrapview);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								// The overlay offers no per-policy choices, so the result is a
								// fixed list of PRIVACY and SERVICE_AD, both agreed and both
								// required under the type-only constructor.
								List<JoyplePolicyInfo> policyData = new ArrayList<JoyplePolicyInfo>();
								policyData.add(new JoyplePolicyInfo(PolicyType.PRIVACY, true));
								policyData.add(new JoyplePolicyInfo(PolicyType.SERVICE_AD, true));
								callback.onResult(JoypleResult.getSuccessResult(policyData));
							}
						}
					});
				}
			});

		}
	}

	/**
	 * Shows the full policy screen: after the EULA shortcut it fetches the list, passes it to
	 * JoyplePolicyActivity under "arrJoyplePolicyInfo", and returns the list that comes back in
	 * the result Bundle under the same key. A failed fetch is forwarded as a failure and no screen
	 * is shown.
	 */
	public void ShowPolicyUI(final Activity activity,
			final JoypleResultCallback<List<JoyplePolicyInfo>> callback)
	{
		JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_START);
		if (Joyple.getInstance().isAllowedEULA() == true)
		{
			JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
			List<JoyplePolicyInfo> policyData = new ArrayList<JoyplePolicyInfo>();
			callback.onResult(JoypleResult.getSuccessResult(policyData));
		}
		else
		{
			// The progress shown for this fetch is hidden inside RequestPopUpPolicyInfo before
			// this callback runs.
			RequestPopUpPolicyInfo(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>()
			{

				@Override
				public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
				{
					if (result.isSuccess())
					{
						JoypleStatusManager.getInstance().notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_SHOW);
						List<JoyplePolicyInfo> policyData = result.getContent();
						
						Intent policyIntent = new Intent(activity, JoyplePolicyActivity.class);
						policyIntent.putExtra("arrJoyplePolicyInfo", (ArrayList<JoyplePolicyInfo>) policyData);

						// The receiver is bound to the main looper, so onReceiveResult and the
						// callback run on the main thread.
						JoypleProxyActivity.RunJoypleActivity(activity, policyIntent,
								new ResultReceiver(new Handler(Looper.getMainLooper()))
								{
									@Override
									protected void onReceiveResult(int resultCode, Bundle resultData)
									{
										// The agreement is saved and END is reported for any
										// result code; only the returned list depends on what the
										// activity put back.
										JoypleSharedPreferenceManager
												.setAgreementStatus(Joyple.getContext(), true);
										
										JoypleStatusManager.getInstance()
												.notityStatus(JoypleStatusManager.Status.JOYPLE_POLICY_END);
										
										ArrayList<JoyplePolicyInfo> content = (ArrayList<JoyplePolicyInfo>) resultData
												.getSerializable("arrJoyplePolicyInfo");
										callback.onResult(JoypleResult.getSuccessResult(content));
									}
								});
					}
					else
					{
						callback.onResult(JoypleResult.getFailResult(result.getErrorCode(),
								result.getErrorMessage()));
					}

				}
			});
		}
	}

	/**
	 * Chooses the full screen when the new policy UI is enabled, and the click-wrap otherwise.
	 */
	public void ShowSelectPolicyUI(final Activity activity,
			final JoypleResultCallback<List<JoyplePolicyInfo>> callback)
	{
		if (GameInfoManager.GetInstance().IsEnableNewPolicyUi())
			ShowPolicyUI(activity, callback);
		else
		{
			// The loading indicator is hidden while the overlay is up and shown again before the
			// result is forwarded, so the caller gets control back with it visible.
			JoypleLoadingManager.getInstance().hideProgress(activity);
			ShowClickWrap(activity, new JoypleResultCallback<List<JoyplePolicyInfo>>()
			{
				@Override
				public void onResult(JoypleResult<List<JoyplePolicyInfo>> result)
				{
					JoypleLoadingManager.getInstance().showProgress(activity);
					callback.onResult(result);
				}
			});
		}
	}

	/**
	 * Posts the user's choices as an authorized JSON request; each entry adds {type, agreed
	 * "Y"/"N"} in list order, and an empty list sends an empty array. Success carries no content;
	 * errors are logged and forwarded with the API error code and type.
	 */
	public void UpdateUserPolicy(final Activity activity, List<JoyplePolicyInfo> policyInfos,
			final JoypleResultCallback<Void> callback)
	{
		String url = JoypleServer.getInstance().getContentServerUrl() + "/v2/users/policy/update";
		JoypleAppRequest request = new JoypleAppRequest(url);

		request.setRequestType(Request.RequestType.AUTHORIZATION);
		request.setContentType(Request.ContentType.JSON);
		request.setBodyType(Request.BodyType.JSON);
		
		request.addParameter("len", GameInfoManager.GetInstance().GetJoypleLanguage());
		request.addParameter("isClickbar",  GameInfoManager.GetInstance().IsEnableNewPolicyUi() ? "N" : "Y");
		request.addParameter("mcc", DeviceUtilsManager.getInstance().getMcc());

		JSONArray arr = new JSONArray();
		for (JoyplePolicyInfo info : policyInfos)
			arr.put(info.getUpdatePolicyJsonData());

		request.addParameter("agreedPolicyList", arr);
		
		JoypleLoadingManager.getInstance().showProgress(activity);
		request.post(new JoypleAppResponse()
		{

			@Override
			public void onComplete(JSONObject jsonObject, Response response)
			{
				JoypleLoadingManager.getInstance().hideProgress(activity);
				callback.onResult(JoypleResult.getSuccessResult());
			}

			@Override
			public void onError(Response errorResponse)
			{
				JoypleLoadingManager.getInstance().hideProgress(activity);
				int errorCode = errorResponse.getAPIError().getErrorCode();
				String errorMsg = errorResponse.getAPIError().getErrorType();
				JoypleLogger.d(TAG + "updateUserPolicy Failed!!! " + errorCode + ", " + errorMsg);
				callback.onResult(JoypleResult.getFailResult(errorCode, errorMsg));
			}
		});
	}

}
