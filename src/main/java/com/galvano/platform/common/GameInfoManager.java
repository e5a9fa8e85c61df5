/*
 * Keeps the SDK-wide game settings in one lazily created instance. Initialize stores the game
 * code, client secret, market, version name, language and application context, which the getters
 * and network requests read. Some flags come from host setters. Others, with the webview
 * orientations and log level, are overwritten by the key-info reply in requestKeyInfo, which also
 * caches the CryptoInfo that RequestCrytInfo reuses while it reports itself valid.
 * RequestIpToNation caches the country code IsKorea checks. SettingGoogleAdid chains an
 * advertising-ID lookup, a hash check against stored preferences, a crypto fetch and an encrypted
 * upload, and stores the new hashes only when the upload completes.
 */
package com.galvano.platform.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.internal.JoypleScreenOrientation;
import com.galvano.platform.common.internal.net.JoypleServerResponseHandler;
import com.galvano.platform.common.internal.net.http.AbstractRequest;
import com.galvano.platform.common.internal.net.http.HttpMethod;
import com.galvano.platform.common.internal.net.http.JSONRequestRunner;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.log.collection.JoypleLogManager;
import com.galvano.platform.common.server.JoypleServer;
import com.galvano.platform.common.utils.CodecUtils;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.DeviceUtilsManager;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.ObjectUtils;

import org.json.JSONObject;

public class GameInfoManager
{
	/**
	 * INSTANCE is built when GetInstance first touches this holder class, and JVM class
	 * initialization makes that happen once.
	 */
	private static final class GameInfoManagerHolder {
		public static final GameInfoManager INSTANCE = new GameInfoManager();
	}
	
    private static final String TAG = JoypleUtil.GetClassTagName(GameInfoManager.class);
    
    // 조이플 게임 코드
	private int mGameCode = -1;
    
	// 조이플 Client Secret
	private String mClientSecret = "";
    
    // 게임 버전
	private String mGameVer = "";
	
	// 구글API를 통해 받아온 ADID
	private String mGoogleAdid = "";
	
	// 구글API AdTracking 활성화 여부
	private boolean mGoogleAdidTrackingEnabled = true;
	
	// 조이플 언어
	private String mJoypleLanguage = "";
	
	// 암복호화 키정보
	private CryptoInfo mCryptoInfo;
	
	// 조이플 공지 팝업 UI사용 정보
	private boolean mbUseMaintenanceJoyplePopUpUI = false; 
	
	// UI 2.0의 계정연동 UI를 사용하느냐
	private boolean mbUseAccountLinkUIByDuplicate = true;
	
	// Use New Policy UI
	private boolean mbEnableNewPolicyUI = false;
	
	/**
	 * Holds the country code from the last successful RequestIpToNation reply and stays empty
	 * until then; IsKorea compares it to kr after lowercasing, so KR also matches.
	 */
	private String mCountryCode = "";
		
	// Joyple Webview Orientation
	private JoypleScreenOrientation mWebviewOrientation = JoypleScreenOrientation.AUTO;
	
	// Helpdesk Webview Orientation
	private JoypleScreenOrientation mHelpdeskWebviewOrientation = JoypleScreenOrientation.AUTO;

	// 중국향 빌드 여부
	private boolean mbIsChinaBuild = false;
	
	// 중국 실명인증 중복처리 지원 여부
	private boolean mbEnableChineseRelaNameDuplicate = true;
	
	// SDK 동의절차 스킵 여부  
	private boolean mbIgnoreEula = false;
	
	// KakaoPlayerId
	private String mKakaoPlayerId = "";
	
	// For 원스토어 인앱결제
	private boolean mbOneStoreIapRelease  = true;
	
	// Market
	private Market mMarket;
	
	// 조이플 싱글톤 인스턴스 생성
	public static GameInfoManager GetInstance() {
		return GameInfoManagerHolder.INSTANCE;
	}

	/**
	 * Written only by initializeContext and kept once set; volatile so a write on one thread is
	 * visible to other threads, such as the callbacks in SettingGoogleAdid, that read it.
	 */
	private volatile Context mMainContext;

	// 조이플 Client Secret
	public String GetClientSecret()
	{
		return mClientSecret;
	}
	
	// 조이플 게임 코드
	public int GetGameCode()
	{
		return mGameCode;
	}
	
	// 게임 버전
	public String GetGameVer()
	{
		return mGameVer;
	}

	// 구글API를 통해 받아온 ADID를 반환 - 구글API Tracking 비활성화 일경우에는 빈 값 반환
	public String GetGoogleAdid()
	{
		// When the last lookup found ad tracking limited, callers get an empty string instead of
		// the stored ID.
		if (mGoogleAdidTrackingEnabled)
		{
			return mGoogleAdid;
		}
		else 
		{
			return "";
		}
	}		
	
	public JoypleScreenOrientation GetHelpdeskWebviewOrientation()
	{
		return mHelpdeskWebviewOrientation;
	}
	
	// 조이플 언어
	public String GetJoypleLanguage()
	{
		return mJoypleLanguage;
	}
	
	public String GetKakaoPlayerId()
	{
		return mKakaoPlayerId;
	}

	public Context GetMainContext()
	{
		return mMainContext;
	}
	
	public Market GetMarket() { return mMarket; }
	
	// Joyple Webview Orientation
	public JoypleScreenOrientation GetWebviewOrientation()
	{
		return mWebviewOrientation;
	}
	
	// 조이플 시작
	public void Initialize(Context context, String clientSecret,int gameCode, Market market)
	{
		// 조이플 게임코드
		mGameCode = gameCode;
		// 조이플 Client Secret
		mClientSecret = clientSecret;
		
		// The cached CryptoInfo is dropped just below, so the next RequestCrytInfo asks the server
		// again with this secret.
		mMarket = market;
		// 암복호화 정보 초기화
		mCryptoInfo = null;
		
		// 조이플에서 사용할 컨텍스트 초기화
		initializeContext(context);

		// 앱 버전 정보 초기화 
		try
		{
			// Reads versionName of this app's own package; if the package lookup throws
			// NameNotFoundException, the version falls back to empty.
			mGameVer = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{			
			mGameVer = "";
		}

		// 언어설정값이 없을 경우 시스템의 언어설정값으로 설정.
		if(TextUtils.isEmpty(mJoypleLanguage))
		{
			// A language set earlier through SetJoypleLanguage survives Initialize; only a null or
			// empty one is replaced by the device language.
			mJoypleLanguage = DeviceUtilsManager.getDeviceLanguage(context);
		}
	}
	
	// 조이플에서 사용할 컨텍스트 초기화
	private void initializeContext(Context context) 
	{
		JoypleLogger.d(TAG + "applicationContext start");
		// 조이플 전체에서 사용할 컨텍스트를 application 레벨 컨텍스트로 설정하기 위해 
		if (context != null && mMainContext == null) {
			Context applicationContext = context.getApplicationContext();
			if (applicationContext != null) {
				JoypleLogger.d(TAG + "applicationContext not null");
			} else {
				JoypleLogger.d(TAG + "applicationContext is null");
			}
			// Falls back to the passed context when getApplicationContext returns null; because of
			// the null check above, a later Initialize with another context keeps this first
			// value.
			mMainContext = applicationContext != null ? applicationContext : context;
		}
	}
	
	// 중국향 Build 여부
	public boolean IsChinaBuild()
	{
		return mbIsChinaBuild;
	}
	
	// 중국 실명인증 중복처리 지원 여부
	public boolean IsEnableChineseRelaNameDuplicate() 
	{
		return mbEnableChineseRelaNameDuplicate;
	}
	
	public boolean IsEnableNewPolicyUi() 
	{
		return mbEnableNewPolicyUI;
	}
	
    public boolean IsIgnoreEula() 
    {
    	return mbIgnoreEula;
    }
    
    public boolean IsKorea() 
    {
		// Either check is enough: the MCC string from DeviceUtilsManager equal to 450, or the
		// cached country code equal to kr. With no cached code yet, only the MCC decides.
		String mcc = DeviceUtilsManager.getInstance().getMcc();
		if ((mcc.equals("450"))) {
			return true;
		}
		if (this.mCountryCode.toLowerCase().equals("kr")) {
			return true;
		}
		return false;	
	}
    
    public boolean IsOneStoreIapRelease()
    {
    	return mbOneStoreIapRelease;
    }
	
	public boolean IsUIAccountLinkByDuplicate()
	{
		return mbUseAccountLinkUIByDuplicate;
	}
	
	// 조이플 공지 팝업 UI사용 정보
	public boolean IsUseMaintenanceJoyplePopUpUi()
	{
		return mbUseMaintenanceJoyplePopUpUI;
	}
	
	// 조이플 커뮤니티 URL 요청
	// Callback: 조이플커뮤니티 URL
	public void RequestCommunityUrl(final JoypleResultCallback<String> callback)
	{
		// Sends a GET to the common server's /community/url with the game code and language, so a
		// call made before Initialize sends gcode -1.
		String url = JoypleServer.getInstance().getCommonServerUrl() + "/community/url";
		final AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
		.method(HttpMethod.GET)
		.addParameters("gcode", mGameCode)
		.addParameters("lan", mJoypleLanguage);
		
		(new JSONRequestRunner(builder)).call(new JoypleServerResponseHandler(TAG + "getCommunityUrl", new JoypleResultCallback<JSONObject>() {
			@Override
			public void onResult(JoypleResult<JSONObject> result) {
				if (result.isSuccess()) {
					JSONObject jobj = result.getContent();
					// optString gives an empty string when url is absent, so a success reply
					// without it still yields success with an empty URL.
					String communityUrl = jobj.optString("url");
					
					if(callback != null)
					{
						callback.onResult(JoypleResult.getSuccessResult(communityUrl));
					}
				}
				else {
					// Failures keep the same code and message and are only retyped to the String
					// result.
					if (callback != null) {
						callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
					}
				}
			}
		}
		));
	}
	
	// 암복호화 키정보 요청
	public void RequestCrytInfo(final JoypleResultCallback<CryptoInfo> callback)
	{
		// 전에 받은 크립토 정보가 유효하면 바로 리턴
		if(mCryptoInfo != null && mCryptoInfo.IsValidCrypto()) {
			// The cached CryptoInfo is returned without a network call. Otherwise, or once it
			// stops reporting itself valid, requestKeyInfo fetches a new one and replaces the
			// cache.
			if (callback != null) {
				callback.onResult(JoypleResult.getSuccessResult(mCryptoInfo));
			}
			return;
		}

		// 크립토 정보를 서버로 부터 받아서 셋팅
		requestKeyInfo(callback);
	}
	
	// 서버에서 복호화키를 받아오기 위함
	private void requestKeyInfo(final JoypleResultCallback<CryptoInfo> callback) 
	{
		JoypleLogger.d(TAG + "Request to requestKeyInfo");

		// Sends the client secret as c in a POST. The reply carries the crypto keys and several UI
		// and log settings, so every key refresh may change those fields.
		String url = JoypleServer.getInstance().getCommonServerUrl() + "/key/info";
        	
		// create request.
        final AbstractRequest.Builder builder = new AbstractRequest.Builder(url)
		.method(HttpMethod.POST)
        .addParameters("c", mClientSecret);

        (new JSONRequestRunner(builder)).call(new JoypleServerResponseHandler(TAG + "requestKeyInfo", new JoypleResultCallback<JSONObject>() {
              @Override
              public void onResult(JoypleResult<JSONObject> result) 
              {
            	  // On failure no field changes: the settings and the cached CryptoInfo keep their
            	  // old values, and the error is passed through.
            	  if (!result.isSuccess())
            	  {
            		  if (callback != null) 
            		  {
            			  callback.onResult(JoypleResult.getFailResult(result.getErrorCode(), result.getErrorMessage()));
            		  }
            	  }
            	  else
            	  {
            		  
            		  JSONObject jobj = result.getContent();
            		  
            		  // optInt gives 0 when joyple_notice_ui is missing, so the popup UI stays off
            		  // unless the server sends a nonzero value.
            		  int joypleNoticeUIValue = jobj.optInt("joyple_notice_ui");
            		  
            		  mbUseMaintenanceJoyplePopUpUI = (joypleNoticeUIValue == 0) ? false : true;
            		  
            		  // Here the default is 1, so a missing sdk_ui_account_link_flag keeps the
            		  // account-link UI on; only an explicit 0 turns it off.
            		  int sdkUILinkFlag = jobj.optInt("sdk_ui_account_link_flag", 1);
            		  
            		  mbUseAccountLinkUIByDuplicate = (sdkUILinkFlag == 0) ? false : true;
            		  
            		  /// Joyple Webview Ratation Setting
            		  final int webviewRotation = jobj.optInt("webview_rotation");
            		  mWebviewOrientation = JoypleScreenOrientation.findByJoypleScreenValue(webviewRotation);
            		  
            		  /// Helpdesk Webview Ratation Setting
            		  final int helpdeskWebviewRotation = jobj.optInt("helpdesk_webview_rotation");
            		  mHelpdeskWebviewOrientation = JoypleScreenOrientation.findByJoypleScreenValue(helpdeskWebviewRotation);
            		  
            		  // The log level defaults to 1 when absent, and logging is started again with
            		  // it on each successful key fetch.
            		  int aosLogLevel = jobj.optInt("aos_log_level", 1);
            		  JoypleLogManager.getInstance().startWithLogLevel(aosLogLevel);
            		  
            		  // The t, k and i fields form the new CryptoInfo. It replaces the cache even
            		  // when some fields are missing, because optInt and optString fall back to 0
            		  // and empty.
            		  mCryptoInfo = new CryptoInfo(jobj.optInt("t"), jobj.optString("k"), jobj.optString("i"));
            		  if (callback != null) {
                          callback.onResult(JoypleResult.getSuccessResult(mCryptoInfo));
                      }
            	  }
              }
        }));
	}
	
	public void RequestIpToNation(final JoypleResultCallback<String> callback)
	{
		// A cached country code answers at once only when a callback is given; with a null
		// callback the lookup still runs, so the code gets cached.
		if ( ObjectUtils.isEmpty(mCountryCode) == false && callback != null)
		{
			callback.onResult(JoypleResult.getSuccessResult(mCountryCode));

			return;
		}
		else
		{
			// Sends the device's local IP address as the ip parameter, to the branch server's host.
			final AbstractRequest.Builder builder = new AbstractRequest.Builder(JoypleServer.getInstance().getBranchUrl().replaceFirst("^(\\w+://[^/]+).*$", "$1") + "/code/country")
			.method(HttpMethod.GET)
			.addParameters("ip", DeviceUtilsManager.getInstance().getLocalIpAddress());
			
			(new JSONRequestRunner(builder)).call(new JoypleServerResponseHandler(TAG + "requestIpToNation", new JoypleResultCallback<JSONObject>()
			{
				@Override
				public void onResult(JoypleResult<JSONObject> result)
				{
					if (result.isSuccess())
					{
						JSONObject jobj = result.getContent();
						// optString stores an empty string when code is missing, and the next call
						// then treats it as uncached and asks again.
						mCountryCode = jobj.optString("code");
						
						if (callback != null)
						{
							callback.onResult(JoypleResult.getSuccessResult(mCountryCode));
						}
					}
				}
			}));
		}
	}	
	
	// 중국향 빌드 세팅
	public void SetChinaBuild(boolean isChinaBuild)
	{
		mbIsChinaBuild = isChinaBuild;
	}

    
    // SDK 동의절차 스킵 여부 세팅
    public void SetIgnoreEula(boolean isIgnoreEula)
    {
    	mbIgnoreEula = isIgnoreEula;
    }

	// 조이플 언어 설정
    public void SetJoypleLanguage(String joypleLanguage)
    {
    	mJoypleLanguage = joypleLanguage;
    }
    
    public void SetKakaoPlayerId(String kakaoPlayerId) 
    {
    	mKakaoPlayerId = kakaoPlayerId;
    }
    
    public void SetNewPolicyUi(boolean isEnableUI)
    {
    	mbEnableNewPolicyUI = isEnableUI;
    }
	
	public void SetOneStoreIapRelease(boolean isRelease)
	{
		mbOneStoreIapRelease = isRelease;
	}

    // 중국 실명인증 중복처리 지원 여부 세팅
    public void SetUseChineseRealNameDuplicate(boolean isEnable)
    {
    	mbEnableChineseRelaNameDuplicate = isEnable;
    }
        
    /**
     * An empty userKey only logs. Otherwise the advertising-info task runs in the background, and
     * its callback drives every later step.
     */
    public void SettingGoogleAdid(final String userKey)
	{
		if(ObjectUtils.isEmpty(userKey))
		{
			JoypleLogger.d(TAG + "UserKey is empty!!!");
		}
		else
		{			
			GoogleAdvertisingInfoAsyncTask googleAdvertisingInfoAsyncTask = new GoogleAdvertisingInfoAsyncTask()
			.SetCallback(new JoypleResultCallback<JoyplePairResult<String,Boolean>>(){
	
				@Override
				public void onResult(JoypleResult<JoyplePairResult<String, Boolean>> result)
				{
					if(!result.isSuccess())
					{
						JoypleLogger.d(TAG + "GoogleAdvertisingInfoAsyncTask failed");
					}
					else
					{
						// These fields are updated before the checks below, so GetGoogleAdid
						// reflects the new lookup even when nothing is uploaded.
						mGoogleAdid = result.getContent().GetFirst();
						mGoogleAdidTrackingEnabled = result.getContent().GetSecond();
						JoypleLogger.d(TAG + "Google Adid : %s, GoogleAdidTrackingEnabled : %s", mGoogleAdid, mGoogleAdidTrackingEnabled);
						// Work continues only when both the advertising ID and the device ID from
						// DeviceUtilsManager are non-empty.
						if(!ObjectUtils.isEmpty(mGoogleAdid) && !ObjectUtils.isEmpty(DeviceUtilsManager.getJoypleDeviceId(mMainContext)))
						{
							// AdTracking 활성화가 아닌경우 mGoogleAdid 값을 비워줌
							if(!mGoogleAdidTrackingEnabled)
							{
								// With tracking limited the ID is cleared, so hashAdid below is
								// the hash of the empty string.
								mGoogleAdid = "";
							}

							String hashAdid = CodecUtils.sha256hash(mGoogleAdid);
							String preferenceAdid = JoypleSharedPreferenceManager.getHashAdvertisingId(mMainContext);

							String hashUserkey = CodecUtils.sha256hash(userKey);
							String preferenceUserKey = JoypleSharedPreferenceManager.getHashUserkey(mMainContext);

							// The upload is skipped when both hashes equal those stored by an
							// earlier completed upload. For example, the same user and ID on a
							// later launch send nothing, while a new user key or a switch to
							// limited tracking changes a hash and sends again.
							if(hashAdid.equals(preferenceAdid) && hashUserkey.equals(preferenceUserKey))
							{
								JoypleLogger.d(TAG + "preferenceAdid && preferenceUserKey && preferenceGoogleAdidTrackingEnabled equal!!");
							}
							else
							{
								// Reuses the cached keys when they are valid, or fetches new ones,
								// which also refreshes the settings requestKeyInfo writes.
								RequestCrytInfo(new JoypleResultCallback<CryptoInfo>() {
									@Override
									public void onResult(JoypleResult<CryptoInfo> retCryptoInfo) 
									{
										try {
											if(!retCryptoInfo.isSuccess())
											{
												JoypleLogger.d(TAG + "RequestCrytInfo is failed");
											}
											else
											{
												// The user key and device ID are always encrypted.
												// The ad ID is encrypted only with tracking enabled;
												// otherwise an empty adid goes out with adid_state
												// 0.
												String userkey = CryptoUtil.AesEncryptWithCryptoInfo(userKey, retCryptoInfo.getContent());
												String udid = CryptoUtil.AesEncryptWithCryptoInfo(DeviceUtilsManager.getJoypleDeviceId(mMainContext), retCryptoInfo.getContent());
												String adid = (mGoogleAdidTrackingEnabled) ? CryptoUtil.AesEncryptWithCryptoInfo(mGoogleAdid, retCryptoInfo.getContent()) : "";
												final int adidState = (mGoogleAdidTrackingEnabled) ? 1 : 0;

												JoypleAppRequest request = new JoypleAppRequest(JoypleAccountAPI.ADVERTISINGID_COLLECT_URI);
												request.addParameter("c", GameInfoManager.GetInstance().GetClientSecret());
												request.addParameter("userkey", userkey);
												request.addParameter("udid", udid);
												request.addParameter("adid", adid);
												request.addParameter("adid_state", adidState);

												JoypleAppResponse responseListener = new JoypleAppResponse() {
													@Override
													public void onComplete(JSONObject jsonObject, Response response)
													{
														JoypleLogger.i(TAG + "collectAdvertisingId onComplete called");
														// Hashes are stored only after the server answers
														// without error, so after a failed upload the next
														// SettingGoogleAdid call sends again.
														JoypleSharedPreferenceManager.setHashAdvertisingId(mMainContext, hashAdid);
														JoypleSharedPreferenceManager.setHashUserkey(mMainContext, hashUserkey);
													}

													@Override
													public void onError(Response response)
													{
														// A failure without an answer from the server carries no API error.
														final int errorCode = response.getAPIError() == null ? -500 : response.getAPIError().getErrorCode();
														final String errorMessage = response.getAPIError() == null ? "NO_RESPONSE" : response.getAPIError().getErrorType();
														JoypleLogger.i(TAG + "collectAdvertisingId, errorCode:%d, errorMessage:%s", errorCode, errorMessage);
													}																						 
												};
												request.post(responseListener);
											}
										} catch (Exception e) {
											// Exceptions from encryption or building the request
											// are printed, and no hashes are stored.
											e.printStackTrace();
										}

									}
								});
							} 

						}
						else
						{
							JoypleLogger.d(TAG + "Google Adid or androidId is empty!!");
						}
					}
				}});
			// The task gets the stored context as params[0], which its background lookup casts to
			// Context.
			googleAdvertisingInfoAsyncTask.execute(mMainContext);
		}
	}
    
    
}
