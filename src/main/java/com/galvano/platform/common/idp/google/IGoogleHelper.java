/*
 * Interface the Google module implements, covering sign-in, the Play Games session, leaderboards,
 * achievements and recording. Calls that show screens take an Activity and answer through
 * JoypleResultCallback. The getters and the Play Games flag read state from earlier calls.
 */
package com.galvano.platform.common.idp.google;

import android.app.Activity;

import com.galvano.platform.common.JoypleResultCallback;

/**
 * What JoypleGoogleService calls on the Google module (sign-in and Play Games), which it loads
 * by reflection.
 */
public interface IGoogleHelper {
    void init(Activity activity, boolean isSignInCheck, JoypleResultCallback<Void> callback);

    void goolgeLogIn(Activity activity, JoypleResultCallback<Void> callback);

    void googleAutoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void expires();

    String getIdToken();

    String getUserId();

    boolean isPlayGmaeLoginIn();

    /**
     * submitScore has no callback, so its outcome is not reported to the caller.
     */
    void submitScore(Activity activity, long score, String googleLeaderBoardId);

    void playGameLogIn(Activity activity, JoypleResultCallback<Void> callback);

    void playGameAutoLogin(Activity activity, JoypleResultCallback<Void> callback);

    void playGameLogOut(JoypleResultCallback<Void> callback);

    void reportProgress(Activity activity, String achId, double pValue, JoypleResultCallback<Void> callback);

    void showLeaderBoardById(Activity activity, String googleLeaderBoardId, JoypleResultCallback<Void> callback);

    void showAchievements(Activity activity, JoypleResultCallback<Void> callback);

    void videoRecording(Activity activity, JoypleResultCallback<Void> callback);
}
