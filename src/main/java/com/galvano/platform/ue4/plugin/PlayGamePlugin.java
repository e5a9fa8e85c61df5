package com.galvano.platform.ue4.plugin;

import com.galvano.platform.account.core.JoypleGooglePlayGame;
import com.galvano.platform.common.JoypleResult;
import com.galvano.platform.common.JoypleResultCallback;
import com.galvano.platform.common.log.JoypleLogger;
import com.galvano.platform.common.utils.JoypleUtil;
import com.galvano.platform.ue4.JoypleConfig;
import com.galvano.platform.ue4.UE4SendObject;

/**
 * 구글 플레이 게임 서비스 플러그인.
 * 
 * UE4에서 구글 플레이 게임 서비스에 접근하기 위해 동작하는 플러그인 클래스입니다.
 * 
 */
public class PlayGamePlugin {

	private static final String TAG = JoypleUtil.GetClassTagName(PlayGamePlugin.class);

	/**
	 * Shared reply for all Play Games callbacks with a Void result. Code 1 or 0 is sent with no
	 * response data. The error code and message are added only on failure.
	 */
	private void SendMessage(String callbackID, String methodName, JoypleResult<Void> result) {
		
	      boolean isSuccess = result.isSuccess();
	      
	      // 1 : 성공, 0 : 실패
	      int ue4Code = isSuccess ? 1 : 0;
	      UE4SendObject.Builder builder = new UE4SendObject.Builder(callbackID, ue4Code);
	      builder.methodName(methodName);
	      builder.logTag(TAG);
	      
	      if(!isSuccess) {
	         builder.errorCode(result.getErrorCode());
	         builder.errorMessage(result.getErrorMessage());
	      }
	            
	      UE4SendObject sendObject = builder.build();
	      sendObject.SendUE4Message();
	}

  /**
   * 현재 구글 계정의 인증 완료 상태를 리턴한다.
   * @return 인증이 완료된 경우 true, 그렇지 않은경우 false를 리턴다.
   */
	public boolean IsAuthenticated() {

		JoypleLogger.v(TAG + "IsAuthenticated ( )");

		// The login state is returned directly, with no callback and no message to UE4.
		return JoypleGooglePlayGame.getInstance().isPlayGmaeLoginIn();
	}

  /**
   * 업적에 진전상황을 기록합니다.
   * @param achievementID 업적 어이디
   * @param progress 업적 진행값
   * @param callbackID UE4에서 함수를 구분하기 위한 값.
   */
	public void ReportProgress(String achievementID, final float progress, final String callbackID) {

		JoypleLogger.v(TAG + "ReportProgress ( achId : %s, progress : %f ,callbackId : %s)", achievementID, progress, callbackID);

		JoypleGooglePlayGame.getInstance().reportProgress(JoypleConfig.UEGameActivity, achievementID, progress, new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				// progress is forwarded as given; the label names it "step".
				SendMessage(callbackID, "ReportProgress(achId, step, callbackID)", result);
			}
		});

	}

  /**
   * 리더보드를 업데이트합니다.
   * @param leaderBoardID 리더보드 아이디
   * @param score 리더보드 점수
   */
	public void ReportScore(String leaderBoardID, long score) {

		JoypleLogger.v(TAG + "ReportScore ( leaderBoardId : %s, score : %d)", leaderBoardID, score);

		// submitScore takes the score before the leaderboard ID, the reverse of this method's
		// parameters. No callback is given, so UE4 gets no reply.
		JoypleGooglePlayGame.getInstance().submitScore(JoypleConfig.UEGameActivity, score, leaderBoardID);
	}

  /**
   * 업적관리화면을 보여줍니다.
   * @param callbackID : UE4에서 함수를 구분하기 위한 값.
   */
	public void ShowAchievementsByUI(final String callbackID) {

		JoypleLogger.v(TAG + "ShowAchievementsByUI ( callbackId : %s )", callbackID);

		JoypleGooglePlayGame.getInstance().showAchievements(JoypleConfig.UEGameActivity, new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				// The label sent is "ShowAchievementsUI", not this method's name.
				SendMessage(callbackID, "ShowAchievementsUI(callbackID)", result);
			}
		});
	}

  /**
   * 리더보드화면을 띄웁니다.
   * @param leaderboardID 리더보드화면에 표시할 아이디
   * @param callbackID UE4에서 함수를 구분하기 위한 값.
   */
	public void ShowLeaderboardByUI(String leaderboardID, final String callbackID) {

		JoypleLogger.v(TAG + "ShowLeaderboardByUI ( leaderboardId : %s, callbackId : %s)", leaderboardID, callbackID);

		JoypleGooglePlayGame.getInstance().showLeaderBoardById(JoypleConfig.UEGameActivity, leaderboardID, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				// The label sent is "ShowLeaderboardUI", not this method's name.
				SendMessage(callbackID, "ShowLeaderboardUI(leaderboardId, callbackID)", result);
			}
		});
	}

  /**
   * 구글 플레이 게임 서비스 로그인 처리를 합니다.
   * @param callbackID UE4에서 함수를 구분하기 위한 값.
   */
	public void SignIn(final String callbackID) {

		JoypleLogger.v(TAG + "SignIn ( callbackId : %s )", callbackID);

		JoypleGooglePlayGame.getInstance().logIn(JoypleConfig.UEGameActivity, new JoypleResultCallback<Void>() {
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendMessage(callbackID, "SignIn(callbackID)", result);
			}
		});
	}

  /**
   * 구글 플레이 게임 서비스 로그아웃 입니다.
   * @param callbackID UE4에서 함수를 구분하기 위한 값.
   */
	public void SignOut(final String callbackID) {

		JoypleLogger.v(TAG + "SignOut ( callbackId : %s )", callbackID);

		JoypleGooglePlayGame.getInstance().logOut(JoypleConfig.UEGameActivity, new JoypleResultCallback<Void>() {
			
			@Override
			public void onResult(JoypleResult<Void> result) {
				SendMessage(callbackID, "SignOut(callbackID)", result);
			}
		});
	}

  /**
   * 비디오 녹화기능을 제공합니다.
   * @param callbackID UE4에서 함수를 구분하기 위한 값.
   */
	public void VideoRecording(final String callbackID) {

		JoypleLogger.v(TAG + "VideoRecording ( callbackId : %s )", callbackID);

		JoypleGooglePlayGame.getInstance().videoRecording(JoypleConfig.UEGameActivity, new JoypleResultCallback<Void>() {

			@Override
			public void onResult(JoypleResult<Void> result) {
				SendMessage(callbackID, "VideoRecording(callbackID)", result);
			}
		});
	}
}
