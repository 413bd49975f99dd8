package com.obdenia.luckybingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.push.events.PushEvent;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import com.sessionm.api.SessionM;
import com.tapjoy.TapjoyConnect;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {
	
	
	private static boolean m_sessionMEnabled = false;
		
	private String m_gameType;
	
	/** access to the sessionM api for game-related stats */	
	public SessionM sm;
	
	/** local storage */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;

	/** the CountDownTimer for the current game */
	private CountDownTimer timer;
	
	/** true if the timer is currently running */
	private boolean isTimerRunning;
	
	/** these track features that the user can enable if they buy them */
	private boolean m_everlastingAutoDaubEnabled;
	private boolean m_hasSingleAutoDaub;
	private boolean m_singleAutoDaubEnabled;
	
	/** this indicates if we're in the middle of a server request */
	private boolean isLoading;

	/** animations for shiny buttons */
	private ArrayList<View> animatedViewList;

	/** array to stash push events that happen before we've gotten the current
	 * game snapshot loaded */
	private ArrayList<PushEvent> m_pushEventStash = new ArrayList<>();
	
	private final Lock m_lock = new ReentrantLock();
	
	/**
	 * private class to handle the server call that gets the live game over results
	 */
	private class GameOverTask extends LBLiveGameScreenTask {
		public GameOverTask() throws JSONException {
			super(LBLiveGameScreen.this, "game/live/gameover");
			
			m_toastMessageAutomatically = false;
			m_showProgressDialog = false;
			
			// grab the game state data and total up how much game play there was:
			m_lock.lock();
			try {
				JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
				JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
				JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
				JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
				int xp_earned = 0;
				int xp_bonus_earned = 0;
				int coins_earned = 0; 
				int prize_earned = 0;
				int additional_xp_earned = 0;
				
				JSONObject jsonCards = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info");
				JSONObject bonusCards = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info");		
				JSONArray jsonCardIds = jsonCards.names();
				JSONArray bonusCardIds = bonusCards.names();
				for (int i = 0, len = jsonCardIds.length(); i < len; ++i) {
					for (int j = 1; j < 26; ++j) {
						int daubValue = jsonCards.getJSONObject(jsonCardIds.getString(i)).getInt(Integer.toString(j));
						JSONObject bonusInfo = bonusCards.getJSONObject(bonusCardIds.getString(i)).getJSONObject(Integer.toString(j));
						if ((daubValue == 2) || (daubValue == 3)) {
							++xp_earned;
							if (bonusInfo.getString("bonus_type").equals("xp_square")) {
								xp_bonus_earned = xp_bonus_earned + bonusInfo.getInt("bonus_value");
							} else if (bonusInfo.getString("bonus_type").equals("coin_square")) {
								coins_earned = coins_earned + bonusInfo.getInt("bonus_value");
							}
						}
					}
					prize_earned = prize_earned + bonusCards.getJSONObject(bonusCardIds.getString(i)).getInt("prize_value"); 
				}

				if (daubInfo.getJSONObject(m_gameType).has("extra_xp_earned")) {
					additional_xp_earned = daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
					additional_xp_earned = additional_xp_earned * jsonGame.getJSONObject("game_bonus_info").getInt("xp_square_value");
				}

				xp_earned = (xp_earned * jsonGame.getInt("daub_xp")) + xp_bonus_earned + additional_xp_earned;
				if (powerupInfo.has("xp_multiplier") && powerupInfo.getInt("xp_multiplier") > 1) {
					xp_earned = xp_earned * 2;
				}
				
				if (powerupInfo.has("payout_multiplier") && powerupInfo.getInt("payout_multiplier") > 1) {
					coins_earned = coins_earned * 2;
				}
				
				m_apiRequest.setParameter("prize_earned", prize_earned);
				m_apiRequest.setParameter("coins_earned", coins_earned);
				m_apiRequest.setParameter("xp_earned", xp_earned);
				m_apiRequest.setParameter("ll_user_id", UserInfo.getSharedInstance().getUserId());
				m_apiRequest.setParameter("game_id", jsonGame.getInt("game_id"));
				m_apiRequest.setParameter("session_id", userInfo.getString("session_id", null));
			} finally {
				m_lock.unlock();
			}
		}
		
		private void killTimer() {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
		
		private void processXpEarned(JSONObject data) {
			if (data == null) {
				return;
			}
			
			if (data.has("xp_earned") && data.optInt("xp_earned") > 0) {
				userInfoEditor.putInt("xp_delta", 1);
				userInfoEditor.commit();
			}
		}
		
		private void processLevelUp(JSONObject json) throws JSONException {
			if (json == null) {
				return;
			}
						
			if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0) {
				
				// flag the level change:
				userInfoEditor.putInt("level_delta", 1);
				userInfoEditor.commit();
				
				// LOG TO SESSIONM HERE:
				if (m_sessionMEnabled) {
					JSONObject acct = json.optJSONObject("account_info");				
					if (acct != null && acct.getInt("level") == 10) {
						sm.logAction("reach_level_ten");
					} else if (acct != null && acct.getInt("level") == 25) {
						sm.logAction("reach_level_25");
					} else if (acct != null && acct.getInt("level") == 50) {
						sm.logAction("reach_level_50");
					}
				}		

				if (json.getJSONObject("account_info").getInt("level") == 5) {
					FiksuTrackingManager.uploadRegistrationEvent(LBLiveGameScreen.this, "");					
				}
				
				Intent intentLevelup = new Intent(LBLiveGameScreen.this, LBLevelupPopup.class);
				intentLevelup.putExtra("header", getString(R.string.levelup_header));
				intentLevelup.putExtra("message", json.getJSONObject("data").getString("levelup_msg"));
				intentLevelup.putExtra("ok_label", getString(R.string.levelup_accept_label));
				intentLevelup.putExtra("levelup_coin_bonus", json.getJSONObject("data").getString("levelup_coin_bonus"));
				startActivityForResult(intentLevelup, 87932);
			}
		}
		
		private void updateUiForGameIDidntWin(JSONObject json) throws JSONException {
			
			JSONObject data = json.getJSONObject("data");
			
			Intent intent = new Intent(LBLiveGameScreen.this, LBLiveGameOverPopup.class);
			intent.putExtra("header", data.getString("header_msg"));
			intent.putExtra("next_game", data.getString("next_game_msg"));
			intent.putExtra("xp_earned", data.getInt("xp_earned"));
			intent.putExtra("coins_earned", data.getInt("coins_earned"));
			intent.putExtra("winner_json", data.getJSONArray("winner_json").toString());
			intent.putExtra("game_type", Integer.parseInt(m_gameType)); 
			startActivityForResult(intent, 87924);
			
			// ensure that we apply a dimmed overlay to the card
			// so they know the game is over.
			((TextView)findViewById(R.id.game_screen_bingo_card_overlay)).setText(getString(R.string.live_game_game_over_label));
			findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.VISIBLE);			
		}
		
		private void gameOverNoWinner(JSONObject json) throws JSONException {
			LLLog.d("LBLiveGameScreen", "live game over, no winner");

			updateUiForGameIDidntWin(json);
			
			JSONObject data = json.optJSONObject("data");
			processXpEarned(data);
			processLevelUp(json);
		}
		
		private void gameOverSomeoneElseWon(JSONObject json) throws JSONException {
			updateUiForGameIDidntWin(json);
			
			JSONObject data = json.optJSONObject("data");
			processXpEarned(data);
			processLevelUp(json);
		}
		
		private void gameOverYouWin(JSONObject json) throws JSONException {
			// LOG TO SESSIONM HERE:
			if (m_sessionMEnabled && Integer.parseInt(m_gameType) == 7) {	
				sm.logAction("win_bingo_hell");
			}

			JSONObject data = json.getJSONObject("data");
			
			Intent intent = new Intent(LBLiveGameScreen.this, LBLiveGameOverPopup.class);
			intent.putExtra("header", data.getString("header_msg"));
			intent.putExtra("next_game", data.getString("next_game_msg"));
			intent.putExtra("xp_earned", data.getInt("xp_earned"));
			intent.putExtra("coins_earned", data.getInt("coins_earned"));
			intent.putExtra("winner_json", data.getJSONArray("winner_json").toString());
			intent.putExtra("game_type", Integer.parseInt(m_gameType)); 
			startActivityForResult(intent, 87924);
			
			// hide the "game over" overlay and instead show the bingo overlay			
			findViewById(R.id.game_screen_bingo_card_overlay).setVisibility(View.GONE);							
			findViewById(R.id.game_screen_bingo_card_bingo_overlay).setVisibility(View.VISIBLE);
			
			processXpEarned(data);
			processLevelUp(json);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) {
				return;
			}
			
			super.processSuccessOnMainThread(json);
			
			try {
				
				killTimer();
				isTimerRunning = false;
				
				// TAPJOY
				if (!UserInfo.getSharedInstance().getCompletedTapjoyLab()) {
					// make the call to register when the user first completes the lab game
					TapjoyConnect.getTapjoyConnectInstance().actionComplete("YOUR_TAPJOY_ACTION_ID");
					UserInfo.getSharedInstance().setCompletedTapjoyLab(true);
				}
				
				// LOG TO SESSIONM HERE:
				if (m_sessionMEnabled) {
					UserInfo.getSharedInstance().setHasPlayedLabGame(true);
					int numOfLabGamesPlayed = UserInfo.getSharedInstance().getNumberOfLabGamesPlayed();
					boolean hasPlayedPsb = UserInfo.getSharedInstance().getHasPlayedPsbGame();
					boolean hasPlayedInstant = UserInfo.getSharedInstance().getHasPlayedInstantGame();
					
					if (numOfLabGamesPlayed >= 100) {
						sm.logAction("100_games_lab");
						UserInfo.getSharedInstance().setNumberOfLabGamesPlayed(0);
					}else{
						numOfLabGamesPlayed++;
						UserInfo.getSharedInstance().setNumberOfLabGamesPlayed(numOfLabGamesPlayed);
					}
					
					if(Integer.parseInt(m_gameType) == 11){
						sm.logAction("play_fluffys_booty");
					}
					if(hasPlayedPsb && hasPlayedInstant){
						sm.logAction("play_all_three_games");
					}
					LLLog.d("LBLiveGameScreen","SessionM - daily play of Live Action");
					sm.logAction("daily_play_lab");
				}
				
				userInfoEditor.putBoolean("already_bought_one_card", false);
				userInfoEditor.commit();
				String dataType = json.optString("data_type");
				if ("live_game_over_no_winner".equals(dataType)) {
					gameOverNoWinner(json);
				} else if ("live_game_over_with_winner".equals(dataType)) {
					gameOverSomeoneElseWon(json);
				} else if ("live_game_over_you_win".equals(dataType)) {
					gameOverYouWin(json);
				}
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
		}
	}
	
	/**
	 * CountDownTimer to handle rotating the display of the winning pattern
	 */
	private class RotatingPattern extends CountDownTimer {
		private int count = 0;
		private final ImageView iv;

		public RotatingPattern(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			
			iv = (ImageView)findViewById(R.id.lab_winning_pattern);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			if (count == 0) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_1));
				count = count + 1;
			} else if (count == 1) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_2));
				count = count + 1;
			} else if (count == 2) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_3));
				count = count + 1;
			} else if (count == 3) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_4));
				count = count + 1;
			} else if (count == 4) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_5));
				count = count + 1;
			} else if (count == 5) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_6));
				count = count + 1;
			} else if (count == 6) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_7));
				count = count + 1;
			}  else if (count == 7) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_8));
				count = count + 1;
			} else if (count == 8) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_9));
				count = count + 1;
			} else if (count == 9) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_10));
				count = count + 1;
			} else if (count == 10) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_11));
				count = count + 1;
			} else if (count == 11) {
				iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_12));
				count = 0;
			} else {
				count = 0;
			}
		}

		@Override
		public void onFinish() {

		}
	}
	
	/**
	 * Task to get the game snapshot
	 */
	private class GetLiveGameSnapshotTask extends LBLiveGameScreenTask {
		public GetLiveGameSnapshotTask() {
			super(LBLiveGameScreen.this, "game/live/cards");
			
			m_apiRequest.setParameter("game_type", m_gameType);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setLiveSnapshotAcquired(false);
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (m_destroyed) {
				return;
			}
			
			super.processSuccessOnMainThread(json);
			
			try {
				processJSONFromDoInBackground(m_apiRequest.getMethod(), json);
				processJSONFromOnPostExecute(m_apiRequest.getMethod(), json);
				
				// ensure we enable the autodaub if the user has it
									
				JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
				if (daubInfo.getJSONObject(m_gameType).optBoolean("live_single_auto_daub_bought")) {	
					m_hasSingleAutoDaub = true;
					
					if (daubInfo.getJSONObject(m_gameType).getBoolean("live_single_auto_daub_enabled")) {
						m_singleAutoDaubEnabled = true;
					} else {
						m_singleAutoDaubEnabled = false;
					}
				}
				else {
					m_hasSingleAutoDaub = false;
					m_singleAutoDaubEnabled = false;
				}
				
				((CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox)).setChecked(m_everlastingAutoDaubEnabled || m_singleAutoDaubEnabled);
				
				// ensure we apply the shiny box effect to the get more cards button if the
				// user is out of cards...
								
				LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
				if (Integer.parseInt(m_gameType) != 1 && cardsLinearLayout.getChildCount() == 0) {
					Animation throbNextbutton = AnimationUtils.loadAnimation(LBLiveGameScreen.this, R.anim.throbbing_button);
					RelativeLayout buyCardsBtn = (RelativeLayout)findViewById(R.id.live_game_get_more_cards_button);
					buyCardsBtn.startAnimation(throbNextbutton);
					animatedViewList.add(buyCardsBtn);
				}
				
				// display the winning pattern so the user knows what to shoot for
				determinePattern(json.getJSONObject("data").getString("pattern_name"));
				
				// apply powerup images to the lab powerup area
				JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
				if (allPowerupInfo.has(m_gameType)) {
					JSONObject powerupInfo = allPowerupInfo.optJSONObject(m_gameType);
					if (powerupInfo.has("payout_multiplier") && powerupInfo.getInt("payout_multiplier") > 1) {
						((ImageView)findViewById(R.id.lab_double_coins_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_coins_enabled));
					}
					if (powerupInfo.has("xp_multiplier") && powerupInfo.getInt("xp_multiplier") > 1) {
						((ImageView)findViewById(R.id.lab_double_xp_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_xp_enabled));
					}
				}
				
				// now process any push events
				synchronized (m_pushEventStash) {
					setLiveSnapshotAcquired(true);
					processPushEventStash();
				}
				
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);
			
			// without the snapshot, close the screen
			finish();
		}
	}
	
	/**
	 * a version of LBApiTask that handles toasts
	 */
	private class LBLiveGameScreenTask extends LBApiTask {
		public LBLiveGameScreenTask(Context context, String method) {
			super(context, method);
		}		

		@Override
		protected void toast(String msg) {
			LBLiveGameScreen.this.toast(msg);
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();			
			
			// this handles enabling a spinner if a dialog is not specified for
			// a particular task.

			if (!m_showProgressDialog) {
				isLoading = true;
				View spinner = findViewById(R.id.game_screen_spinner);
				if(spinner != null){
					spinner.setVisibility(View.VISIBLE);
				}
			}
		}
		
		@Override
		protected void onPostExecute (JSONObject result){
			super.onPostExecute(result);
									
			// this handles disabling a spinner if a dialog is not specified for
			// a particular task.
			
			if (!m_showProgressDialog) {
				isLoading = false;
				View spinner = findViewById(R.id.game_screen_spinner);
				if (spinner != null) {
					spinner.setVisibility(View.GONE);
				}
			}
		}		
	}
	
	/**
	 * Auxiliary task to report bad behavior of another user
	 */
	private class ReportBehaviorTask extends LBApiTask {
		public ReportBehaviorTask(String report_username) {			
			super(LBLiveGameScreen.this, "user/reportchat", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
			LLLog.d("LBLiveGameScreen","ReportBehaviorTask constructor");
			
			m_apiRequest.setParameter("report_username", report_username);
		}
	}
}
