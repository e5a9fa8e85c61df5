/*
 * Runs the China-build-only real-name flows: registering a name and ID number, checking an ID
 * number for duplicates, and asking whether the current account is already verified. Each of the
 * three request methods first rejects non-China builds with -509, then shows a loading indicator
 * and hides it on each completion path before invoking the caller's callback. Registration and the
 * duplicate check first fetch a CryptoInfo from GameInfoManager and AES-encrypt their inputs with
 * it before sending an AUTHORIZATION request. showChineseRealNameAuthUI chains
 * CheckExistChineseRealName with a confirmation dialog and a separate verification activity,
 * reporting the final outcome through one callback.
 */
package com.galvano.platform.account.core.china;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.galvano.platform.account.JoypleAccountAPI;
import com.galvano.platform.account.exception.type.JoypleExceptionType;
import com.galvano.platform.account.model.common.JoypleAPIError;
import com.galvano.platform.account.net.JoypleAppRequest;
import com.galvano.platform.account.net.JoypleAppResponse;
import com.galvano.platform.account.net.Request;
import com.galvano.platform.account.net.Response;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JR;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.internal.JoypleDialog;
import com.galvano.platform.common.internal.JoypleLoadingManager;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.CryptoInfo;
import com.galvano.platform.common.utils.CryptoUtil;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.common.utils.MessageUtils;
import com.galvano.platform.common.utils.ObjectUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JoypleChinaManager
{
    private static final String TAG = JoypleUtil.GetClassTagName( JoypleChinaManager.class );
    /**
     * Resolved with Class.forName only when the user confirms the dialog, so if this class is
     * absent the failure surfaces as a -500 result rather than at startup.
     */
    private static final String JOYPLE_CHINESE_REALNAME_ACTIVITY = "com.galvano.platform.account.ui.JoypleChineseRealNameActivity";


    /**
     * The instance is created by the holder class's static initializer on the first call, which
     * the JVM runs once and under its class-initialization lock.
     */
    public static JoypleChinaManager GetInstance()
    {
        return JoypleChinaManagerHolder.INSTANCE;
    }

    /**
     * 登記中國實名認證 (姓名, 身份證號加密後傳送)
     */
    public void AddChineseRealName( final Activity activity, final String name, final String idNumber, final JoypleResultCallback<String> callback )
    {
        // These checks run before the loading indicator is shown, so the early returns need no
        // matching hide call.
        if( GameInfoManager.GetInstance().IsChinaBuild() == false )
        {
            callback.onResult( JoypleResult.getFailResult( -509, "addChineseRealName API is only available in China version" ) );
            return;
        }

        // An empty name or ID number fails with -500 before any network or crypto work starts.
        if( ObjectUtils.isEmpty( name ) || ObjectUtils.isEmpty( idNumber ) )
        {
            JoypleLogger.e( TAG + "name or idNumber is empty" );
            callback.onResult( JoypleResult.getFailResult( -500, "name or idNumber is empty" ) );
            return;
        }

        // 圈圈 Show
        JoypleLoadingManager.getInstance().showProgress( activity );


        // The CryptoInfo arrives asynchronously; all encryption and the server call happen inside
        // this callback, so nothing after this statement may assume the request was sent.
        GameInfoManager.GetInstance().RequestCrytInfo( new JoypleResultCallback<CryptoInfo>()
        {
            @Override
            public void onResult( JoypleResult<CryptoInfo> result )
            {
                // On a crypto fetch failure, the original error code and message are forwarded
                // unchanged after hiding the indicator.
                if( false == result.isSuccess() )
                {
                    //圈圈 Hide
                    JoypleLoadingManager.getInstance().hideProgress( activity );
                    callback.onResult( JoypleResult.getFailResult( result.getErrorCode(), result.getErrorMessage() ) );
                    return;
                }

                try
                {
                    // Both fields are encrypted with the same CryptoInfo from this single fetch,
                    // so the server receives them under one key set.
                    String encryptedName = CryptoUtil.AesEncryptWithCryptoInfo( name, result.getContent() );
                    String encryptedIdNumber = CryptoUtil.AesEncryptWithCryptoInfo( idNumber, result.getContent() );

                    Map<String, Object> map = new HashMap();
                    map.put( "name", encryptedName );
                    map.put( "idnumber", encryptedIdNumber);
                    // Sends 1 when GameInfoManager enables duplicate real names and 0 otherwise.
                    map.put( "dup", GameInfoManager.GetInstance().IsEnableChineseRelaNameDuplicate() ? 1:0 );

                    final JoypleAppRequest request = new JoypleAppRequest(  JoypleAccountAPI.ADD_CHINESE_REALNAME );
                    request.setRequestType( Request.RequestType.AUTHORIZATION );
                    request.setParameter( map );

                    // Registration is sent with post, while both check methods use get.
                    request.post( new JoypleAppResponse()
                    {
                        @Override
                        public void onComplete( JSONObject rawData, Response response )
                        {
                            JoypleLoadingManager.getInstance().hideProgress( activity );
                            // The success content is the response's "value" string; org.json's
                            // optString returns an empty string when that key is missing.
                            callback.onResult( JoypleResult.getSuccessResult( rawData.optString("value") ) );
                        }

                        @Override
                        public void onError( Response response )
                        {
                            JoypleLoadingManager.getInstance().hideProgress( activity );

                            // When the response carries no parsed API error, the BAD_REQUEST code
                            // and type are reported; otherwise the server's error code and error
                            // type are passed through.
                            JoypleAPIError apiError = response.getAPIError();
                            if( null == apiError )
                            {
                                callback.onResult( JoypleResult.getFailResult( JoypleExceptionType.BAD_REQUEST.getErrorCode(), JoypleExceptionType.BAD_REQUEST.getErrorType() ) );
                            }
                            else
                            {
                                callback.onResult( JoypleResult.getFailResult( apiError.getErrorCode(), apiError.getErrorType() ) );
                            }
                        }
                    } );
                }
                catch(Exception e)
                {
                    // Catches anything thrown while encrypting or building and posting the
                    // request, hides the indicator, and reports -500 so the callback still fires.
                    e.printStackTrace();
                    JoypleLoadingManager.getInstance().hideProgress( activity );
                    callback.onResult( JoypleResult.getFailResult( -500,  "Crypto Info error.") );
                }
            }
        } );
    }


    /**
     * 中國身份證號的重複性檢查
     */
    public void CheckDuplicateExistChineseIDNumber( final Activity activity, final String idNumber, final JoypleResultCallback<JoypleChineseRealNameInfo> callback )
    {
        // Same China-build guard as registration, but with a message naming this API.
        if( GameInfoManager.GetInstance().IsChinaBuild() == false )
        {
            callback.onResult(JoypleResult.getFailResult( -509, "checkDuplicateExistChineseIDNumber API is only available in China version" ) );
            return;
        }

        // Only the ID number is required here; an empty one fails with -500 before the indicator
        // is shown.
        if( ObjectUtils.isEmpty( idNumber ) )
        {
            JoypleLogger.e( TAG + "idNumber is empty" );
            callback.onResult( JoypleResult.getFailResult( -500, "idNumber is empty" ) );
            return;
        }


        // 圈圈 Show
        JoypleLoadingManager.getInstance().showProgress( activity );

        GameInfoManager.GetInstance().RequestCrytInfo( new JoypleResultCallback<CryptoInfo>()
        {
            @Override
            public void onResult( JoypleResult<CryptoInfo> result )
            {
                if( false == result.isSuccess() )
                {
                    //圈圈 Hide
                    JoypleLoadingManager.getInstance().hideProgress( activity );
                    callback.onResult( JoypleResult.getFailResult( result.getErrorCode(), result.getErrorMessage() ) );
                    return;
                }

                try
                {
                    // Encrypted with the freshly fetched CryptoInfo in the same way as in
                    // AddChineseRealName, so the server can compare it with registered numbers.
                    String encryptedIdNumber = CryptoUtil.AesEncryptWithCryptoInfo( idNumber, result.getContent() );
                    Map<String, Object> map = new HashMap();
                    map.put( "idnumber", encryptedIdNumber);

                    final JoypleAppRequest request = new JoypleAppRequest(  JoypleAccountAPI.CHECK_CHINESE_REALNAME_DUPLICATE );
                    request.setRequestType( Request.RequestType.AUTHORIZATION );
                    request.setParameter( map );

                    // Uses get rather than post, with the encrypted number set as the request
                    // parameter.
                    request.get( new JoypleAppResponse()
                    {
                        @Override
                        public void onComplete( JSONObject rawData, Response response )
                        {
                            JoypleLoadingManager.getInstance().hideProgress( activity );
                            // The whole response object is wrapped, so the caller reads "exists"
                            // and "value" through JoypleChineseRealNameInfo.
                            JoypleChineseRealNameInfo info = new JoypleChineseRealNameInfo( rawData);
                            callback.onResult( JoypleResult.getSuccessResult( info ) );
                        }

                        @Override
                        public void onError( Response response )
                        {
                            JoypleLoadingManager.getInstance().hideProgress( activity );

                            // Error mapping matches the other two requests: BAD_REQUEST when no
                            // API error is parsed, otherwise the server's code and type.
                            JoypleAPIError apiError = response.getAPIError();
                            if( null == apiError )
                            {
                                callback.onResult( JoypleResult.getFailResult( JoypleExceptionType.BAD_REQUEST.getErrorCode(), JoypleExceptionType.BAD_REQUEST.getErrorType() ) );
                            }
                            else
                            {
                                callback.onResult( JoypleResult.getFailResult( apiError.getErrorCode(), apiError.getErrorType() ) );
                            }
                        }
                    } );
                }
                catch(Exception e)
                {
                    // Any exception thrown during encryption or request setup ends here with -500
                    // after the indicator is hidden.
                    e.printStackTrace();
                    JoypleLoadingManager.getInstance().hideProgress( activity );
                    callback.onResult( JoypleResult.getFailResult( -500, "JSON parse error." ) );
                }

            }
        } );
    }



    /**
     * 查詢是否已完成中國實名認證
     */
    public void CheckExistChineseRealName( final Activity activity, final JoypleResultCallback<JoypleChineseRealNameInfo> callback )
    {
        // No input to validate and no crypto step: the request carries no parameters and relies on
        // the AUTHORIZATION request type.
        if( GameInfoManager.GetInstance().IsChinaBuild() == false )
        {
            callback.onResult(JoypleResult.getFailResult( -509, "checkExistChineseRealName API is only available in China version" ) );
            return;
        }

        // 圈圈 Show
        JoypleLoadingManager.getInstance().showProgress( activity );

        final JoypleAppRequest request = new JoypleAppRequest(  JoypleAccountAPI.CHECK_EXIST_CHINESE_REALNAME );
        request.setRequestType( Request.RequestType.AUTHORIZATION );
        request.get( new JoypleAppResponse()
        {
            @Override
            public void onComplete( JSONObject rawData, Response response )
            {
                JoypleLoadingManager.getInstance().hideProgress( activity );
                // On success, the info's isExist() reports whether the account is already
                // verified; showChineseRealNameAuthUI branches on it.
                JoypleChineseRealNameInfo info = new JoypleChineseRealNameInfo( rawData);
                callback.onResult( JoypleResult.getSuccessResult( info ) );
            }

            @Override
            public void onError( Response response )
            {
                JoypleLoadingManager.getInstance().hideProgress( activity );

                // Failures are reported with the same mapping as the other requests, so callers
                // see one error shape across all three.
                JoypleAPIError apiError = response.getAPIError();
                if( null == apiError )
                {
                    callback.onResult( JoypleResult.getFailResult( JoypleExceptionType.BAD_REQUEST.getErrorCode(), JoypleExceptionType.BAD_REQUEST.getErrorType() ) );
                }
                else
                {
                    callback.onResult( JoypleResult.getFailResult( apiError.getErrorCode(), apiError.getErrorType() ) );
                }
            }
        } );
    }


    /**
     * Checks the account's real-name status and, only when it is not yet verified, asks the user
     * to verify through a dialog that launches the verification activity; every other outcome goes
     * straight to the callback.
     */
    public void showChineseRealNameAuthUI( final Activity activity, final JoypleResultCallback<JoypleChineseRealNameInfo> callback )
    {
        //實名主流程
        CheckExistChineseRealName( activity, new JoypleResultCallback<JoypleChineseRealNameInfo>()
        {
            @Override
            public void onResult( JoypleResult<JoypleChineseRealNameInfo> result )
            {
                // The dialog appears only when the check succeeded and reported not verified; a
                // failed check or an already verified account skips it.
                if( result.isSuccess() && result.getContent().isExist() == false )
                {
                    //未完成實名認證流程
                    StringBuilder message = new StringBuilder();
                    // The two policy strings are joined with no separator, so any spacing must be
                    // part of the resources themselves.
                    message.append( JR.getString("ui_chinese_realname_policy_1")).append( JR.getString("ui_chinese_realname_policy_2") );

                    //실명 등록 다이얼로그 UI
                    new JoypleDialog.Builder( activity )
                        .setTitle( JR.getString("ui_chinese_realname_title") )
                        .setMainContent(message.toString() )
                        .setPositiveButton( JR.getString("ui_chinese_realname_go"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                try
                                {
                                    Intent intent = new Intent( activity, Class.forName( JOYPLE_CHINESE_REALNAME_ACTIVITY ) );
                                    // Launches the activity with request code 15014, and the
                                    // listener receives its result code and data.
                                    ActivityResultHelper.startActivityForResult( activity, 15014, intent, new ActivityResultHelper.ActivityResultListener()
                                    {
                                        @Override
                                        public void onActivityResult( int resultCode, Intent data )
                                        {
                                            // 실명 등록 실패처리
                                            if( resultCode != 15015 )
                                            {
                                                // Any result code other than 15015 is reported as
                                                // -510 "User Cancel"; the returned Intent data is
                                                // never read.
                                                callback.onResult( JoypleResult.getFailResult( -510, "User Cancel" ) );
                                            }
                                            else
                                            {
                                                MessageUtils.toast(activity,  JR.getString("ui_chinese_realname_success") );

                                                // Built from null, so this success result has
                                                // isExist() false and getHashIDNumber() null;
                                                // callers must rely on isSuccess() instead.
                                                JoypleChineseRealNameInfo realNameInfo = new JoypleChineseRealNameInfo( null );
                                                callback.onResult( JoypleResult.getSuccessResult( realNameInfo ));
                                            }


                                        }
                                    } );
                                }
                                catch( ClassNotFoundException e )
                                {
                                    e.printStackTrace();
                                    // No activity is started in this case; the callback gets -500
                                    // with the missing class name.
                                    callback.onResult( JoypleResult.getFailResult( -500, JOYPLE_CHINESE_REALNAME_ACTIVITY + " class not found!!!" ) );
                                }
                            }
                        } )
                        .setNegativeButton( JR.getString("ui_chinese_realname_cancel"), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick( DialogInterface dialog, int which )
                            {
                                // Declining gives the same -510 result as an activity that returns
                                // anything other than 15015.
                                callback.onResult( JoypleResult.getFailResult( -510, "User Cancel" ) );
                            }
                        } )
                        .create()
                        .show();
                }
                else
                {
                    // API 오류 또는 이미 실명 인증된 경우 결과를 그대로 전달
                    callback.onResult( result );

                }
            }
        } );
    }

    /**
     * Holder class for the lazily created singleton that GetInstance returns.
     */
    private static final class JoypleChinaManagerHolder
    {
        public static final JoypleChinaManager INSTANCE = new JoypleChinaManager();
    }
}
