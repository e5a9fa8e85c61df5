/*
 * Wraps one Google sign-in client and the last signed-in account. logIn and autoLogin both first
 * call prepareClient, which builds or rebuilds the client from the registered provider's server
 * client id. They then get a Task either from the sign-in screen's result or from a silent
 * sign-in. Both tasks end in handleGoogleSignInAccount, which stores the account and calls the
 * callback once with success or an error code. The token and user id getters read that stored
 * account, and logOut and init clear it.
 */
package com.galvano.platform.idp.google;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

/**
 * Google sign-in for account login: an ID token for the game server (its audience is the server
 * client id of the registered Google auth provider) and the Google user id. "Signed in" means
 * only that mGoogleAccount is non-null.
 */
public class GoogleSignService
{
    private static String TAG = JoypleUtil.GetClassTagName(GoogleSignService.class);

    /**
     * Passed to ActivityResultHelper so the sign-in screen's result is routed to the listener
     * below.
     */
    private static final int REQUEST_CODE_GOOGLE_SIGN_IN = 9001;

    private GoogleSignInAccount mGoogleAccount;
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * The id the current client was built with, compared on each login to decide whether to
     * rebuild the client.
     */
    private String mServerClientId;

    /**
     * Drops any previous sign-in. The client is made at the first login, when the auth provider
     * has been registered.
     */
    public void init()
    {
        mGoogleAccount = null;
    }

    /**
     * Makes the sign-in client for the server client id of the registered Google auth provider,
     * again when that id has changed. Without it the callback gets -500 and false is returned.
     */
    private boolean prepareClient(Activity activity, JoypleResultCallback<Void> callback)
    {
        IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
        // Each failure path has already called the callback, so callers must return when false
        // comes back.
        if ( authInfo == null )
        {
            callback.onResult( JoypleResult.<Void>getFailResult( -500, "Google authorization setting error." ) );
            return false;
        }

        String serverClientId = authInfo.getAuthProviderId();
        if ( TextUtils.isEmpty(serverClientId) )
        {
            callback.onResult( JoypleResult.<Void>getFailResult( -500, "Google authorization setting error.(serverClientId is null)" ) );
            return false;
        }

        // Example: if the provider's id changes from A to B, the next login builds a new client
        // that requests ID tokens for B; with the same id the client is reused.
        if ( mGoogleSignInClient == null || !serverClientId.equals(mServerClientId) )
        {
            GoogleSignInOptions options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverClientId)
                    .requestEmail()
                    .build();
            mGoogleSignInClient = GoogleSignIn.getClient(activity, options);
            mServerClientId = serverClientId;
        }
        return true;
    }

    /**
     * A successful task stores the account; a failed one maps to -501 for a cancel and -500
     * otherwise, with the account left as it was.
     */
    private void handleGoogleSignInAccount( Task<GoogleSignInAccount> completedTask, JoypleResultCallback<Void> callback )
    {
        try
        {
            // getResult rethrows the task's failure as ApiException, which is how failed results
            // from both the screen and silent sign-in reach the catch.
            mGoogleAccount = completedTask.getResult(ApiException.class);
            JoypleLogger.d(TAG + "Google SignIn Success!!");
            callback.onResult( JoypleResult.getSuccessResult() );
        }
        catch (ApiException e)
        {
            JoypleLogger.d(TAG + "Google SignInResult : failed code = " + e.getStatusCode() );

            int errCode = -500;
            String errMsg = "Google Auth Error (" + e.getStatusCode() + ")";
            // Any other status s yields -500 with the text "Google Auth Error (s)".
            if ( e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED )
            {
                errCode = -501;
                errMsg = "User canceled log in.";
            }

            callback.onResult( JoypleResult.<Void>getFailResult(errCode, errMsg) );
        }
    }

    /**
     * Opens Google's sign-in screen; its result comes back through
     * JoypleActivityHelper.onActivityResult.
     */
    public void logIn(final Activity activity, final JoypleResultCallback<Void> callback)
    {
        if ( !prepareClient(activity, callback) )
            return;

        ActivityResultHelper.startActivityForResult(
                activity, REQUEST_CODE_GOOGLE_SIGN_IN, mGoogleSignInClient.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data)
                    {
                        // The result code is not checked; success or cancel is read from the
                        // intent data alone by getSignedInAccountFromIntent.
                        handleGoogleSignInAccount( GoogleSignIn.getSignedInAccountFromIntent(data), callback );
                    }
                });
    }

    /**
     * Signs in without a screen; fails when the app is no longer signed in to Google.
     */
    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback)
    {
        if ( !prepareClient(activity, callback) )
            return;

        // Task listeners added without an executor run on the main thread, so the callback arrives
        // there.
        mGoogleSignInClient.silentSignIn().addOnCompleteListener(new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> completedTask)
            {
                handleGoogleSignInAccount( completedTask, callback );
            }
        });
    }

    public void logOut()
    {
        // The sign-out task is not awaited; the account is cleared at once and the client is kept
        // for the next login.
        if ( mGoogleSignInClient != null )
            mGoogleSignInClient.signOut();

        mGoogleAccount = null;
    }

    /**
     * Empty when not signed in.
     */
    public String getIdToken()
    {
        // An account whose ID token is null also gives "".
        return ( mGoogleAccount != null && mGoogleAccount.getIdToken() != null ) ? mGoogleAccount.getIdToken() : "";
    }

    public String getUserId()
    {
        return ( mGoogleAccount != null ) ? mGoogleAccount.getId() : "";
    }
}
