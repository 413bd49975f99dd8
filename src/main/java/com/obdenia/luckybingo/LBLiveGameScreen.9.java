package com.obdenia.luckybingo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.obdenia.luckybingo.push.PushService;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.push.events.BallCallEvent;
import com.obdenia.luckybingo.push.events.BingoEvent;
import com.obdenia.luckybingo.push.events.ChatMessageEvent;
import com.obdenia.luckybingo.push.events.ConnectionEvent;
import com.obdenia.luckybingo.push.events.GameOverEvent;
import com.obdenia.luckybingo.push.events.GameOverReminderEvent;
import com.obdenia.luckybingo.push.events.NewGameMessageEvent;
import com.obdenia.luckybingo.push.events.NumUsersUpdateEvent;
import com.obdenia.luckybingo.push.events.PushEvent;
import com.obdenia.luckybingo.push.events.ReauthorizeEvent;
import com.obdenia.luckybingo.push.events.SocketErrorEvent;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import com.vungle.sdk.VunglePub;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for a live bingo game. Game push events are held back until a game snapshot is in
 * place, and each one is checked against the current live game id before it changes state.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{
	/**
	 * Guards reads and writes of the shared live game JSON in UserInfo. Push handlers and the
	 * stash replay both take it.
	 */
	private final Lock m_lock = new ReentrantLock();
	
	/**
	 * Static, so these flags outlive this activity instance and carry over to the next one.
	 */
	private static boolean m_fireSessionM = false;
	private static boolean m_fireAd = false;
	private static boolean m_videoIncentiveAdEnabled;
	
	private static String m_productId = "";
	private CountDownTimer timer;
	private CountDownTimer animationTimer;
	private CountDownTimer nextGameTimer;
	private boolean waitingForBingo;
	private Handler m_handler;
	private static boolean liveActionAdEnabled;
	private boolean m_showLuckyCharmsPopup;
	private PushService m_pushService;
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	private boolean m_chatEnabled = true;
	private boolean m_snapshotAcquired = false;
	private boolean m_gameIsLive = false;
	
	private ArrayList<PushEvent> m_pushEventStash = new ArrayList<PushEvent>();
	
	/**
	 * Static, so the current jackpot popup shows at most once per process, not once per screen.
	 */
	private static boolean m_hasShownCurrentJackpotPopup = false;
	
	private class VunglePubEventListener implements VunglePub.EventListener
	{
		
		@Override
		public void onVungleAdEnd()
		{
			LLLog.d("LBLiveGameScreen", "onVungleAdEnd");
		}

		@Override
		public void onVungleAdStart()
		{
			LLLog.d("LBLiveGameScreen", "onVungleAdStart");
		}

		@Override
		public void onVungleView(final double watched, final double length)
		{
			LLLog.d("LBLiveGameScreen", "onVungleView -- watched = " + watched + ", length = "+ length);
			runOnUiThread(new Runnable() {
				public void run() {
					if(watched >= length) {
						new WatchVideoRewardTask(1).execute();
						KontagentHelper.adVideoCompleted("vungle");
					} 
					else {
						toast("You must watch the entire video to earn your LuckyCoins.");
						KontagentHelper.adVideoNotCompleted("vungle");
					}
				}
			});
			m_videoIncentiveAdEnabled = false;
			UserInfo.getSharedInstance().setCurrentTimeInMillis(System.currentTimeMillis());
		}
		
	}
	
	/**
	 * A force_upgrade key wins over everything else, even error and data_type. On the non-error
	 * paths, getString("message") throws JSONException when the key is missing.
	 */
	private void processJSONFromOnPostExecute(String method, JSONObject json)
			throws JSONException
	{
		LLLog.d("LBLiveGameScreen", "processJSONFromOnPostExecute, method "+method);
		
		if (json.has("force_upgrade")){
			LLLog.d("LBLiveGameScreen", "force_upgrade");
			userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
			userInfoEditor.commit();
			Intent intent = new Intent(this, LBUpgradePopup.class);
			intent.putExtra("message", json.getString("force_upgrade"));
			intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
			intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
			intent.putExtra("image_url", json.getString("upgrade_image_url"));
			startActivityForResult(intent, 87926);
		}
		else if(!json.has("error") && json.has("data_type") )
		{
			String dataType = json.getString("data_type");
				if (dataType.equals("live_game_info")) 
				{
					LLLog.d("LBLiveGameScreen", "live game info");
					
					// At most one of the ad or SessionM fires per response. Its static flag is
					// cleared first, so it fires only once.
					if ( m_fireAd && liveActionAdEnabled) {
						m_fireAd = false;
						handleAdLogic();
					}
					else if (m_fireSessionM) {
						m_fireSessionM = false;
						handleSessionM();
					}
					
					updateGameScreen(0, true);
					
					if ( !json.getString("message").equals("") )
					{
						toast(json.getString("message"));
					}
					
					switchToNewGame(json.getJSONObject("data").getInt("game_id"));
					
					if (json.getJSONObject("data").getInt("roll_prize") == 1) {
						LLLog.d("LBLiveGameScreen", "current jackpot popup");
						
						if (!m_hasShownCurrentJackpotPopup)
						{
							int jackpotValue = json.getJSONObject("data").getInt("first_prize");
							Intent currentJackpot = new Intent(this, LBCurrentJackpotPopup.class);
							currentJackpot.putExtra("current_jackpot", Integer.toString(jackpotValue));
							startActivityForResult(currentJackpot, 87938);
							
							m_hasShownCurrentJackpotPopup = true;
						}
						
						// The how-to popup shows only once. The stored preference keeps it hidden
						// across launches.
						if(!UserInfo.getSharedInstance().getRollingBingoPopupDisplay() 
								&& userInfo.getBoolean("display_roll_bingo_popup", true)){
							LLLog.d("LBLiveGameScreen", "roll prize popup");
							userInfoEditor.putBoolean("display_roll_bingo_popup", false);
							userInfoEditor.commit();
							
							Intent intent = new Intent(this, LBHowToPlayRollPrizePopup.class);
							startActivityForResult(intent, 87937);
						}
					}
					else {
						if (m_showLuckyCharmsPopup) {
							m_showLuckyCharmsPopup = false;
							Intent intent;
							if (Consts.isGooglePlayApp())
								intent = new Intent(this, LBLuckyCharmsPopup.class);
							else
								intent = new Intent(this, LBLuckyCharmsPopupAmazon.class);
							
							startActivityForResult(intent, 87949);
						}
					}
				}
				else if (dataType.equals("no_live_games")){
					LLLog.d("LBLiveGameScreen", "no live games");
					if ( !json.getString("message").equals("") )
					{
						toast(json.getString("message"));
					}
				}
				else if (dataType.equals("socket_auth_successful")){
					LLLog.d("LBLiveGameScreen", "socket Auth id: "+json.getJSONObject("data").getString("socket_auth_id"));
					String socket_auth_id = json.getJSONObject("data").getString("socket_auth_id");
					String socketIpAddr = json.getJSONObject("data").getString("socket_server_ip");
					String socketPort = json.getJSONObject("data").getString("socket_server_port");
					connectChatSocket(socket_auth_id, socketIpAddr, socketPort);
					if (!json.getString("message").equals(""))
						toast(json.getString("message"));
				} 
				else if (dataType.equals("socket_auth_unsuccessful")) {
					if (!json.getString("message").equals(""))
						toast(json.getString("message"));
				}
				
				// This runs for every data_type, including ones that match no branch above.
				updateAccountInfo();
		}
		else
		{
			LLLog.d("LBLiveGameScreen", "error");
			if ( json.has("error") && json.getJSONObject("error").has("error_message") )
			{
				toast( json.getJSONObject("error").getString("error_message") );
			}
			else
				toast(getString(R.string.GENERAL_ERROR_MESSAGE));
		}
	}
	
	/**
	 * Both gameOver and gameOverReminder end up here. m_gameIsLive keeps the game-over task from
	 * running twice for one game.
	 */
	private void handleGameOver()
	{
		if (timer != null){
			timer.cancel();
			timer = null;
		}
	
		if (m_gameIsLive){
			((ProgressBar) findViewById(R.id.live_game_screen_progress_bar_til_next_ball_call)).setProgress(100);
			((ProgressBar) findViewById(R.id.live_game_screen_powerup_bar)).setProgress(0);
			((ProgressBar) findViewById(R.id.live_game_screen_powerup_bar)).setEnabled(false);
			
			findViewById(R.id.powerbar_logo_disabled).setVisibility(View.VISIBLE);
			findViewById(R.id.powerbar_logo).setVisibility(View.GONE);
			findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);

			if ( !waitingForBingo )
			{
				try
				{
					GameOverTask task = new GameOverTask();
					task.execute();
					// Cleared only when building and starting the task does not throw, so a later
					// event can try again.
					m_gameIsLive = false;
				}
				catch (JSONException exception)
				{
					LLLog.e("LBLiveGameScreen", exception);
				}
			}
			else
			{
				// Retry later while a bingo claim is still pending
				final Runnable r = new Runnable()
				{
				 	public void run() 
				 	{
				 		handleGameOver();
				 	}
				 };
				 	
				// With no handler the retry is dropped, and nothing re-checks until the next
				// game-over event.
				if (m_handler != null)
				    m_handler.postDelayed(r, 3000);
			}
		}
		return;
	}
	
	/**
	 * Only these depend on snapshot state. Chat, connection, reauthorize and socket error events
	 * are always handled at once.
	 */
	private boolean shouldStashEvent(PushEvent event) {
		return (event instanceof BallCallEvent ||
		       event instanceof GameOverEvent ||
		       event instanceof GameOverReminderEvent ||
		       event instanceof BingoEvent ||
		       event instanceof NumUsersUpdateEvent ||
		       event instanceof NewGameMessageEvent) ;
	}
	
	@Override
	public void onPushEvent(PushEvent event) {
		// Ignore events once the activity is destroyed
		if(m_destroyed)
			return;
		
		LLLog.d("LBLiveGameScreen", "socketio onPushEvent Received event " + event.getClass().getSimpleName());
		
		if (shouldStashEvent(event)) {	
			// Taken on the stash so that a live event cannot slip between the stash replay and its
			// clear.
			synchronized (m_pushEventStash) {
				if (m_snapshotAcquired) {
					LLLog.d("LBLiveGameScreen", "socketio onPushEvent Not stashing game event " + event.getClass().getSimpleName() + ", we have a snapshot ");
					processPushEvent(event);
				} else {
					LLLog.d("LBLiveGameScreen", "socketio onPushEvent Stashing game event " + event.getClass().getSimpleName());
					m_pushEventStash.add(event);
				}
			}
		} else {
			LLLog.d("LBLiveGameScreen", "socketio onPushevent event " + event.getClass().getSimpleName() + " is not a game related event... processing it regardless of snapshot state");
			processPushEvent(event);
		}
	}

	/**
	 * Replays stashed events that are newer than the snapshot. For example, with a snapshot
	 * timestamp of 1000 and game 42, an event at 1000 is dropped, an event at 1001 for game 42 is
	 * handled, and an event at 1001 for game 43 is dropped. A zero timestamp on either side drops
	 * the event.
	 */
	private void processPushEventStash() {
		LLLog.d("LBLiveGameScreen", "socketio processPushEventStash");
		synchronized (m_pushEventStash) {
			long liveGameTimeStamp = 0;
			long liveGameId = 0;
			
			// Grab a few items from UserInfo
			m_lock.lock();
			try {
				liveGameTimeStamp = UserInfo.getSharedInstance().getLiveGame().optLong("timestamp");
				liveGameId = UserInfo.getSharedInstance().getLiveGame().optInt("game_id");
			} finally {
				m_lock.unlock();
			}
			LLLog.d("LBLiveGameScreen", "socketio processPushEventStash liveGameTimeStamp " + liveGameTimeStamp + ", liveGameId " + liveGameId);
			
			for (PushEvent pushEvent : m_pushEventStash) {
				long timeStamp = pushEvent.getTimestamp();
				LLLog.d("LBLiveGameScreen", "socketio processPushEventStash event " + pushEvent.getClass().getSimpleName() + ", ts: " + timeStamp + ", gameId: " + pushEvent.getGameId());
				if ((timeStamp == 0) || (liveGameTimeStamp == 0) || (timeStamp <= liveGameTimeStamp) || (pushEvent.getGameId() != liveGameId)) {
					LLLog.d("LBLiveGameScreen", "socketio ignoring stashed event " + pushEvent.getClass().getSimpleName());
					continue;
				}
				LLLog.d("LBLiveGameScreen", "socketio processing stashed event " + pushEvent.getClass().getSimpleName());
				processPushEvent(pushEvent);
			}
			// The stash is emptied even when every event in it was skipped.
			m_pushEventStash.clear();
		}
	}

	private void processPushEvent(PushEvent event) {
		LLLog.d("LBLiveGameScreen","socketio processPushEvent " + event.getClass().getSimpleName());
		if (event instanceof ChatMessageEvent) {
			chatMessage((ChatMessageEvent)event);
		}
		else if (event instanceof ConnectionEvent) {
			handleConnectionEvent((ConnectionEvent)event);
		}
		else if (event instanceof NewGameMessageEvent) {
			newGame((NewGameMessageEvent)event);
		}	
		else if (event instanceof ReauthorizeEvent) {
			reauthorize((ReauthorizeEvent)event);
		}
		else if (event instanceof SocketErrorEvent) {
			final String message = "We're sorry, we were unable to establish a connection with the internet. Please try again later";
			toast(message);
		}
		else {
			// Game 0 means no live game is known, so every game event is treated as a mismatch.
			int liveGameId = 0;
			m_lock.lock();
			try {
				JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
				if (liveGame != null)
					liveGameId = liveGame.optInt("game_id", 0);
			} finally {
				m_lock.unlock();
			}
			LLLog.d("LBLiveGameScreen", "socketio processPushEvent liveGameId is " + liveGameId);
			if ((liveGameId == 0) || (liveGameId != event.getGameId())) {
				LLLog.d("LBLiveGameScreen", "socketio processPushEvent not processing event with game id " + event.getGameId());
				boolean emitChangeGame = true;
				// For game-over events the channel switch happens only while a game is live, so a
				// stale game-over after the game ended does not resubscribe.
				if ((event instanceof GameOverReminderEvent) || (event instanceof GameOverEvent))
					emitChangeGame = m_gameIsLive;
				if (emitChangeGame) {
					LLLog.d("LBLiveGameScreen", "socketio processPushEvent "  + event.getClass().getSimpleName() + " game id does not match current live game, emitting changeGame");
					// Moves the subscription to the channel of the game the client thinks is live.
					// The event itself is not processed.
					m_pushService.unSubscribeAllChannels();
					m_pushService.subscribe(Integer.toString(liveGameId));
				}
				return;
			}

			LLLog.d("LBLiveGameScreen", "socketio processPushEvent " +  event.getClass().getSimpleName() + " game id matches live game " + liveGameId + ", processing");
			if (event instanceof BallCallEvent) {
				ballCall((BallCallEvent)event);
			}
			else if (event instanceof GameOverEvent) {
				gameOver((GameOverEvent)event);
			}
			else if (event instanceof GameOverReminderEvent) {
				gameOverReminder((GameOverReminderEvent)event);
			}
			else if (event instanceof BingoEvent) {
				bingo((BingoEvent)event);
			}
			else if (event instanceof NumUsersUpdateEvent) {
				numUsersUpdate((NumUsersUpdateEvent)event);
			}
		}
	}

	/**
	 * Uses a fresh connection. A CONNECTION_SUCCEEDED event then asks for a new snapshot.
	 */
	private void reauthorize(ReauthorizeEvent event) {
		m_pushService.disconnect();
		m_pushService.connect(this);
	}
	
	private void handleConnectionEvent(ConnectionEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio handleConnectionEvent");
		// Each successful connection requests a snapshot, because events missed while disconnected
		// are only recovered through it.
		if (event.getType() == ConnectionEvent.Type.CONNECTION_SUCCEEDED) {
			LLLog.d("LBLiveGameScreen", "socketio handleConnectionEvent - requesting snapshot");
			getLiveGameSnapshot();
		}
		else if ((event.getType() == ConnectionEvent.Type.ERROR) ||
				 (event.getType() == ConnectionEvent.Type.CONNECTION_FAILED)) {
			final String message = "We're sorry, we had a difficult time find connecting to the server. Pleas try again later";
			toast(message);
		}
	}
	
	private void chatMessage(ChatMessageEvent event) {
		if (m_chatEnabled)
			postToChatBox(event.getSubject(), event.getMessage());
	}
	
	/**
	 * The list refresh runs while the lock is held, so it sees the counts just written.
	 */
	private void numUsersUpdate(NumUsersUpdateEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio numUsersUpdate");
	
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("max_bingos", event.getMaxBingos());
			liveGame.put("bingos_left", event.getBingosLeft());
			liveGame.put("player_count", event.getPlayerCount());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
			updateBallList(false);
		} catch(JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
	
	private void bingo(BingoEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio bingo");
		
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("max_bingos", event.getMaxBingos());
			liveGame.put("bingos_left", event.getBingosLeft());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
			
			toast_short(event.getUserName()+" just got a bingo!");
			updateBallList(false);
		} catch(JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
	
	private void gameOver(GameOverEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio gameOver");
	
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("bingos_left", event.getBingosLeft());
			liveGame.put("max_bingos", event.getMaxBingos());
			liveGame.put("balls_left", event.getBallsLeft());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
		
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
		
		handleGameOver();
	}
	
	private void gameOverReminder(GameOverReminderEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio gameOverReminder");
		
		handleGameOver();
	}
	
	private void newGame(NewGameMessageEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio newGame");
	}
	
	private void ballCall(BallCallEvent event) {
		LLLog.d("LBLiveGameScreen", "socketio ballCall");
		
		m_lock.lock();
		try {
			JSONObject liveGame = UserInfo.getSharedInstance().getLiveGame();
			liveGame.put("current_ball", event.getCurrentBall());
			liveGame.put("balls_called", event.getBallsCalled());
			liveGame.put("balls_left", event.getBallsLeft());
			liveGame.put("max_live_balls_called", event.getMaxLiveBallsCalled());
			liveGame.put("milliseconds_to_next_ball_call", event.getMillisecondsToNextBallCall());
			UserInfo.getSharedInstance().setLiveGame(liveGame);
			
			// A ball call means the game is running, so any countdown to the next game is stopped.
			if (nextGameTimer != null) {
				nextGameTimer.cancel();
				nextGameTimer = null;
			}
			
			updateBallList(true);
		} catch(JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
	
	private void determinePattern(String pattern){
		//set image for pattern
		ImageView iv = (ImageView) findViewById(R.id.lab_winning_pattern);
		if (pattern.equals("Any Bingo")){
			if (animationTimer != null)
				animationTimer.cancel();
			
			// Runs for 800000 ms with a tick every 1000 ms. The previous animation is cancelled
			// first so that two never run at once.
			animationTimer = new RotatingPattern(800000, 1000);
			animationTimer.start();
		} else if (pattern.equals("Picnic Table")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_picnictable));
		} else if (pattern.equals("Lucky 7")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_num_7));
		} else if (pattern.equals("Anchor")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_anchor));
		} else if (pattern.equals("Tree")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_christmastree));
		} else if (pattern.equals("Diamond")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_fulldiamond));
		} else if (pattern.equals("Layer Cake")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_layercake));
		} else if (pattern.equals("Frame Outside")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_largeframe));
		} else if (pattern.equals("Little Jackpost")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_littlejackpost));
		} else if (pattern.equals("Letter C")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_c));
		} else if (pattern.equals("Cover All")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_coverall));
		} else if (pattern.equals("Letter X")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_x));
		} else if (pattern.equals("Letter H")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_h));
		} else if (pattern.equals("Four Corners")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_4cornerstamps));
		} else if (pattern.equals("Bow Tie")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_bowtie));
		} else if (pattern.equals("Champagne Glass")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_champagneglass));
		} else if (pattern.equals("Hollow Diamond")){
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_hollowdiamond));
		} else if (pattern.equals("Checkerboard")){
			// Any other pattern name leaves the current image unchanged.
			iv.setImageDrawable(getResources().getDrawable(R.drawable.pattern_checkerboard));
		}
	}
	
	private void setLiveSnapshotAcquired(boolean val) {
		m_snapshotAcquired = val;
	}
	
	public void startShadowPurchase() {
		Intent intent;
		if(Consts.isGooglePlayApp())
		{
			intent = new Intent(this, LBAutoPurchase.class);
		}
		else
		{
			intent = new Intent(this, LBAutoPurchaseAmazon.class);
		}
		
		// An empty product id is left off the intent rather than sent as an empty extra.
		if (!m_productId.equals(""))
			intent.putExtra("product_id", m_productId);
		intent.putExtra("coin_package", true);
		startActivityForResult(intent, 87946);
	}
}
