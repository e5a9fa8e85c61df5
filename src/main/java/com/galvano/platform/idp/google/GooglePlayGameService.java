/*
 * Wraps the Google Play Games client: it signs the user in interactively or silently, keeps the
 * signed-in account, and uses that account for achievements, leaderboards and the video capture
 * overlay. init must run before logIn or autoLogin, because both use the sign-in client it builds.
 * A successful sign-in stores the account, which isSignedIn tests and each game call needs, and
 * sets a stored permission flag that autoLogin checks; logOut clears both. The screen-opening
 * calls launch intents through ActivityResultHelper with their own request codes and turn the
 * activity result into a success or failure callback.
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
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.galvano.platform.account.core.Joyple;
import com.galvano.platform.common.ActivityResultHelper;
import com.galvano.platform.common.AuthType;
import com.galvano.platform.common.GameInfoManager;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.JoypleSharedPreferenceManager;
import com.galvano.platform.common.idp.IIdpAuthInfo;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayGameService
{
    private static String TAG = JoypleUtil.GetClassTagName(GooglePlayGameService.class);

    /**
     * Each launched screen has its own request code, so ActivityResultHelper can route each result
     * to the listener registered with it.
     */
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN   = 9002;
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT= 9003;
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD= 9004;
    private static final int REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING  = 9005;

    /**
     * Set by a successful handleGoogleSignInAccount and cleared by init and logOut; isSignedIn
     * reads only this field.
     */
    private GoogleSignInAccount mGoogleAccount;
    private GoogleSignInClient mPlayGameSignInClient;
    /**
     * Filled asynchronously after sign-in from the players client; init clears it, and logOut
     * leaves it as is.
     */
    private Player mPlayer;

    /**
     * The client is created once per instance, asking for an ID token for the server client id of
     * the registered Google auth provider, if there is one. The account and player are cleared on
     * every call, so calling init drops any previous sign-in.
     */
    public void init(Activity activity)
    {
        if( mPlayGameSignInClient == null )
        {
            GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);
            IIdpAuthInfo authInfo = Joyple.getInstance().getAuthProvider(AuthType.GOOGLE);
            // An ID token is requested only when a provider id is configured; without that request
            // the signed-in account carries no ID token.
            if ( authInfo != null && !TextUtils.isEmpty(authInfo.getAuthProviderId()) )
                options.requestIdToken(authInfo.getAuthProviderId());
            mPlayGameSignInClient = GoogleSignIn.getClient(activity, options.build());
        }

        mGoogleAccount = null;
        mPlayer = null;
    }

    public boolean isSignedIn() {
        return (mGoogleAccount != null);
    }

    /**
     * Turns a finished sign-in task into the callback result. getResult throws ApiException on
     * failure, so mGoogleAccount is assigned only when the sign-in succeeded.
     */
    private void handleGoogleSignInAccount( final Activity activity, Task<GoogleSignInAccount> completedTask, final JoypleResultCallback<Void> callback )
    {
        try
        {
            JoypleLogger.d(TAG + "Google Play Game SignIn Success!!");
            mGoogleAccount = completedTask.getResult(ApiException.class);

            // Attaches Play Games popups to this activity's window.
            Games.getGamesClient(activity, mGoogleAccount).setViewForPopups(activity.getWindow().getDecorView());

            // The current player is fetched asynchronously. Success is reported below without
            // waiting for it, so mPlayer can still be null when the callback runs, and a failed
            // fetch leaves mPlayer unchanged.
            Games.getPlayersClient(activity, mGoogleAccount).getCurrentPlayer().addOnSuccessListener(
                    new OnSuccessListener<Player>()
                    {
                        @Override
                        public void onSuccess(Player player)
                        {
                            mPlayer = player;
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e)
                        {

                        }
                    });

            // Records the sign-in, which autoLogin requires before it tries a silent sign-in.
            JoypleSharedPreferenceManager.setAllowedPlayGames(activity, true);

            if ( callback != null )
                callback.onResult( JoypleResult.getSuccessResult() );
        }
        catch (ApiException e)
        {
            JoypleLogger.d(TAG + "Google Play Game SignInResult : failed code = " + e.getStatusCode() );

            int errCode = -500;
            String errMsg = "Google Play Game Auth Error (" + e.getStatusCode() + ")";

            // A user-cancelled sign-in gets its own code, -501, and its own message. Any other
            // status keeps -500 with the status in the message; for example, status 7 gives
            // "Google Play Game Auth Error (7)".
            if ( e.getStatusCode() == GoogleSignInStatusCodes.SIGN_IN_CANCELLED )
            {
                // 사용자 취소..
                errCode = -501;
                errMsg = "User canceled log in.";
            }

            callback.onResult( JoypleResult.getFailResult(errCode, errMsg) );
        }

    }


    /**
     * Opens the interactive sign-in screen, then parses the result intent into a task that goes
     * through the same handler as a silent sign-in. init must have run, since this uses
     * mPlayGameSignInClient.
     */
    public void logIn(final Activity activity, final JoypleResultCallback<Void> callback)
    {
        ActivityResultHelper.startActivityForResult(
                activity, REQUEST_CODE_GOOGLE_PLAYGAME_ID_TOKEN, mPlayGameSignInClient.getSignInIntent(), new ActivityResultHelper.ActivityResultListener() {
                    @Override
                    public void onActivityResult(int resultCode, Intent data)
                    {
                        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                        handleGoogleSignInAccount( activity, task , callback);
                    }
                });
    }

    public void autoLogin(final Activity activity, final JoypleResultCallback<Void> callback)
    {
        // Silent sign-in is tried only after an earlier successful sign-in set the flag and no
        // logOut has cleared it since.
        if (!JoypleSharedPreferenceManager.getAllowedPlayGames(activity)) {
            callback.onResult( JoypleResult.getFailResult( -500, "Google Play Game service does not allow automatic login! " )  );
            return;
        }

        // The completed task, whether it succeeded or failed, is passed to
        // handleGoogleSignInAccount, which sends the result to the callback.
        mPlayGameSignInClient.silentSignIn().addOnCompleteListener( new OnCompleteListener<GoogleSignInAccount>() {
            @Override
            public void onComplete(Task<GoogleSignInAccount> completedTask) {
                handleGoogleSignInAccount( activity, completedTask, callback);
            }
        } );
    }

    /**
     * The flag is cleared through the main context rather than an activity, so this also works
     * from expires and from the result handlers, which pass no activity. Clearing the account is
     * what turns isSignedIn false and makes the game calls refuse work.
     */
    public void logOut( JoypleResultCallback<Void> callback )
    {
        JoypleSharedPreferenceManager.setAllowedPlayGames(GameInfoManager.GetInstance().GetMainContext(), false );

        if ( mPlayGameSignInClient != null )
            mPlayGameSignInClient.signOut();

        mGoogleAccount = null;
        if ( callback != null )
            callback.onResult( JoypleResult.getSuccessResult() );
    }

    /**
     * progress 로부터 Achievement 정보 설정 - 구글 관련 처리
     */
    private boolean setAchievementValue( final Activity activity, String achievementId, double progress, Map<String, Achievement> achievementIdInfos )
    {
        JoypleLogger.d(TAG + "Achievement id = %s, progress = %.2f",achievementId, progress);

        boolean result = false;
        // Checked again here because the achievement load in reportProgress is asynchronous, and
        // logOut may run before it completes.
        if (!isSignedIn())
        {
            JoypleLogger.e(TAG + "setAchievementValue() :  NOT SIGNED IN GOOGLE PLAY GAME SERVICE");
            return result;
        }

        Achievement achievementInfo = achievementIdInfos.get( achievementId );
        // An id missing from the loaded list fails without any request to the service.
        if (achievementInfo == null)
            return result;

        JoypleLogger.d(TAG + "Achievement state "  + achievementInfo.getState());

        try
        {
            if (achievementInfo.getType() == Achievement.TYPE_INCREMENTAL)
            {
                int curSteps = achievementInfo.getCurrentSteps();
                int totalSteps = achievementInfo.getTotalSteps();
                // Progress is a percentage, mapped to steps with rounding. For example, 50 with 10
                // total steps gives 5. 99.8 with 100 total steps rounds to 100, which would
                // complete the achievement, so below 100 percent the count is lowered to 99.
                int steps = (int) Math.round(progress / 100.0D * totalSteps);
                if ((progress < 100.0D) && (totalSteps == steps))
                {
                    JoypleLogger.d(TAG + "Achievement progress = %.2f, totalSteps = %d, result = %d", progress, totalSteps, steps);
                    steps--;
                }
                JoypleLogger.d(TAG + "Achievement curSteps = %d, totalSteps = %d, result = %d", curSteps, totalSteps, steps);
                // true means the setSteps request was issued; its outcome is not awaited.
                Games.getAchievementsClient(activity, mGoogleAccount).setSteps(achievementId, steps);
                result = true;
            }
            else
            {
                // A non-incremental achievement has no partial state: 100 or more unlocks it, and
                // any lower value returns false, so reportProgress reports a failure.
                if (progress >= 100.0D)
                {
                    JoypleLogger.d(TAG + "progress " + progress +"interpreted as UNLOCK");
                    Games.getAchievementsClient( activity, mGoogleAccount).unlock(achievementId);
                    result = true;
                }
                else {
                    JoypleLogger.d(TAG + "Progress " + progress + "not enough to unlock");
                }
            }

            return result;
        }
        catch (Exception e)
        {
            // Any exception from the achievements client is logged with the id and counted as a
            // failure.
            JoypleLogger.e(e, TAG + "setAchievementValue() : achievement id = %s", achievementId);
        }
        return false;
    }


    public void reportProgress(final Activity activity, final String achId, final double pValue, final JoypleResultCallback<Void> callback )
    {
        JoypleLogger.d(TAG + "reportProgress() achId = %s, pValue = %.2f",achId, pValue);
        // Fails at once, without loading anything, when not signed in.
        if ( isSignedIn() == false )
        {
            callback.onResult( JoypleResult.getFailResult( -500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE" ) );
            return;
        }

        // load(false) lets the client answer from cached data instead of forcing a reload from the
        // server; the list is then indexed by achievement id.
        Task<AnnotatedData<AchievementBuffer>> task = Games.getAchievementsClient(activity, mGoogleAccount).load(false);

        task.addOnSuccessListener(new OnSuccessListener<AnnotatedData<AchievementBuffer>>()
        {
            @Override
            public void onSuccess(AnnotatedData<AchievementBuffer> achievementBufferAnnotatedData)
            {
                AchievementBuffer buffer = achievementBufferAnnotatedData.get();
                Map<String, Achievement> achievementIdInfos = new HashMap<>();
                for (Achievement achievement : buffer) {

                    achievementIdInfos.put(achievement.getAchievementId(), achievement);
                }
                // The callback succeeds only when setAchievementValue issued an unlock or setSteps
                // request.
                if ( setAchievementValue( activity, achId, pValue, achievementIdInfos ) )
                    callback.onResult( JoypleResult.getSuccessResult() );
                else
                    callback.onResult( JoypleResult.getFailResult( -500, "reportProgress error" ) );
                // The buffer is released only after setAchievementValue has run, because the
                // Achievement entries in the map are read from it.
                buffer.release();
            }
        })
        .addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult( JoypleResult.getFailResult( -500, e.getMessage() ) );
            }
        });
    }

    /**
     * When not signed in, the score is only logged and dropped; the submit itself is not awaited,
     * and no result is reported to the caller.
     */
    public void submitScore(final Activity activity, final long score, final String googleLeaderBoardId )
    {
        JoypleLogger.d(TAG + "submitScore()  score : %d, leaderBoardID : %s",score, googleLeaderBoardId);
        if (!isSignedIn())
        {
            JoypleLogger.e(TAG + "submitScore() :  NOT SIGNED IN GOOGLE PLAY GAME SERVICE");
            return;
        }

        Games.getLeaderboardsClient( activity, mGoogleAccount).submitScore(googleLeaderBoardId, score);
    }

    public void showAchievements(final Activity activity, final JoypleResultCallback<Void> callback )
    {
        JoypleLogger.d(TAG + "showAchievements()");
        if ( isSignedIn() == false )
        {
            callback.onResult( JoypleResult.getFailResult( -500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE" ) );
            return;
        }

        // Exceptions thrown while building the request are printed only, and in that case the
        // callback is not invoked.
        try
        {
            Games.getAchievementsClient(activity, mGoogleAccount).getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
            {
                @Override
                public void onSuccess(Intent intent)
                {
                    ActivityResultHelper.startActivityForResult(
                            activity, REQUEST_CODE_GOOGLE_PLAYGAME_ACHIEVEMENT, intent, new ActivityResultHelper.ActivityResultListener() {
                                @Override
                                public void onActivityResult(int resultCode, Intent data)
                                {
                                    if ( resultCode == Activity.RESULT_OK )
                                    {
                                        callback.onResult( JoypleResult.getSuccessResult() );
                                    }
                                    else
                                    {
                                        int errCode = -500;
                                        String errMsg = "Google Play Game showAchievements Error (" + resultCode + ")";
                                        // A cancelled screen gets -501 but keeps the generic
                                        // message. Result code 10001 gets -520 and also triggers
                                        // logOut, so later calls see isSignedIn as false.
                                        if ( resultCode == Activity.RESULT_CANCELED )
                                        {
                                            // 사용자 취소..
                                            errCode = -501;
                                        }
                                        if ( resultCode == 10001 )
                                        {
                                            errCode = -520;
                                            logOut(null);
                                        }

                                        callback.onResult( JoypleResult.getFailResult( errCode, errMsg ) );
                                    }
                                }
                            });
                }
            }).addOnFailureListener(new OnFailureListener()
            {
                @Override
                public void onFailure(Exception e)
                {
                    JoypleLogger.d(TAG + "Failed : " + e.getMessage());
                    callback.onResult( JoypleResult.getFailResult( -500, e.getMessage() ) );
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void showLeaderBoardById(final Activity activity, final String googleLeaderBoardId, final JoypleResultCallback<Void> callback )
    {
        JoypleLogger.d(TAG + "showLeaderBoardById()  leaderboard ID : %s",googleLeaderBoardId);
        if ( isSignedIn() == false )
        {
            callback.onResult( JoypleResult.getFailResult( -500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE" ) );
            return;
        }

        // A null or empty id opens the list of all leaderboards; any other id opens that one
        // leaderboard's screen.
        final Task<Intent> intentTask = (TextUtils.isEmpty(googleLeaderBoardId)) ?
                        Games.getLeaderboardsClient( activity, mGoogleAccount).getAllLeaderboardsIntent() :
                        Games.getLeaderboardsClient( activity, mGoogleAccount).getLeaderboardIntent(googleLeaderBoardId);

        intentTask.addOnSuccessListener(new OnSuccessListener<Intent>()
        {
            @Override
            public void onSuccess(Intent intent)
            {
                ActivityResultHelper.startActivityForResult(
                        activity, REQUEST_CODE_GOOGLE_PLAYGAME_LEADERBOARD, intent, new ActivityResultHelper.ActivityResultListener() {
                            @Override
                            public void onActivityResult(int resultCode, Intent data)
                            {
                                if ( resultCode == Activity.RESULT_OK )
                                {
                                    callback.onResult( JoypleResult.getSuccessResult() );
                                }
                                else
                                {
                                    int errCode = -500;
                                    String errMsg = "Google Play Game showLeaderBoardById Error (" + resultCode + ")";
                                    if ( resultCode == Activity.RESULT_CANCELED )
                                    {
                                        // 사용자 취소..
                                        errCode = -501;
                                        errMsg = "User canceled";
                                    }
                                    // The mapping follows showAchievements, except that a cancel
                                    // here also replaces the message with "User canceled".
                                    if ( resultCode == 10001 )
                                    {
                                        errCode = -520;
                                        logOut(null);
                                    }

                                    callback.onResult( JoypleResult.getFailResult( errCode, errMsg ) );
                                }
                            }
                        });
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult( JoypleResult.getFailResult( -500, e.getMessage() ) );
            }
        });
    }

    public void videoRecording( final Activity activity, final JoypleResultCallback<Void> callback)
    {
        JoypleLogger.d(TAG + "videoRecording()");

        if ( isSignedIn() == false)
        {
            callback.onResult( JoypleResult.getFailResult( -500, "NOT_SIGNED_IN_GOOGLE_PLAY_GAME_SERVICE_SERVICE" ) );
            return;
        }

        // Opens the Play Games capture overlay and maps its result with the same codes as the
        // achievement and leaderboard screens.
        Games.getVideosClient( activity, mGoogleAccount).getCaptureOverlayIntent().addOnSuccessListener(new OnSuccessListener<Intent>()
        {
            @Override
            public void onSuccess(Intent intent)
            {   
                ActivityResultHelper.startActivityForResult(
                    activity, REQUEST_CODE_GOOGLE_PLAYGAME_RECORDING, intent, new ActivityResultHelper.ActivityResultListener() {
                        @Override
                        public void onActivityResult(int resultCode, Intent data)
                        {
                            if (resultCode == Activity.RESULT_OK)
                            {
                                callback.onResult( JoypleResult.getSuccessResult() );
                            }
                            else
                            {
                                int errCode = -500;
                                String errMsg = "Google Play Game showAchievements Error (" + resultCode + ")";
                                if ( resultCode == Activity.RESULT_CANCELED )
                                {
                                    // 사용자 취소..
                                    errCode = -501;
                                    errMsg = "User canceled";
                                }
                                if ( resultCode == 10001 )
                                {
                                    errCode = -520;
                                    logOut(null);
                                }
                                
                                callback.onResult( JoypleResult.getFailResult( errCode, errMsg ) );
                            }
                        }
                    });
            }
        }).addOnFailureListener(new OnFailureListener()
        {
            @Override
            public void onFailure(Exception e)
            {
                JoypleLogger.d(TAG + " Failed : " + e.getMessage());
                callback.onResult( JoypleResult.getFailResult( -500, e.getMessage() ) );
            }
        });
    }

    /**
     * Empty string when signed out. When signed in, it is the account's token, which exists only
     * if init requested one.
     */
    public String getIdToken()
    {
        return (mGoogleAccount != null) ? mGoogleAccount.getIdToken() : "";
    }

    public String getUserId()
    {
        // The Google account id, or an empty string when not signed in.
        return ( mGoogleAccount != null ) ? mGoogleAccount.getId() : "";
    }
}
