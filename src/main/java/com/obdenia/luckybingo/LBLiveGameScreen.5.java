package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.ui.AlphaTextView;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Live-game screen. Each card's daub and bonus state is kept as JSON in shared preferences under
 * m_gameType, so one game type's state never overwrites another's.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{
	
	private ArrayList<View> animatedViewList;
	
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	
	private MediaPlayer daubSound;
	private MediaPlayer freeSpotSound = null;
	private MediaPlayer creditAccountSound;
	private MediaPlayer debitAccountSound;
	private MediaPlayer levelupSound;
	private MediaPlayer earnXPSound;
	private MediaPlayer switchCardSound;
	Animation earnXpAnimation;
	Animation valueIncreaseAnimation;
	Animation valueDecreaseAnimation;
	Animation freeSpotAnimation;
	private String m_gameType;
	private boolean isLoading;
	/**
	 * Guards the read-modify-write of "live_game_daub_info" in handleDaubs and
	 * daubingClickHandler, so one save cannot drop the other's changes.
	 */
	private final Lock m_lock = new ReentrantLock();
	
	
	/**
	 * Holds the XP and coins that one daub earned.
	 */
	private class DaubValues {
		protected int xp_earned;
		protected int coins_earned;
		
		public DaubValues(int xp_earned, int coins_earned )
		{
			this.xp_earned = xp_earned;
			this.coins_earned = coins_earned;
		}
		
		public int getXpEarned()
		{
			return xp_earned;
		}
		
		public int getCoinsEarned()
		{
			return coins_earned;
		}
	}
	
	
	/**
	 * Makes sure every card in the live game has stored daub and bonus state. When the stored
	 * game_id differs from the live game's, that game type's state is rebuilt. Otherwise only
	 * cards not seen before are added, and existing daubs and powerups are kept.
	 */
	private void handleDaubs()
	{	
		m_lock.lock();
		
		try
		{
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			
			if (jsonGame != null)
			{
				// Daubing card info...
				JSONArray jsonCards = jsonGame.optJSONArray("card_info");
				
				if (jsonCards != null) {
					try
					{				
						// These per-board values default to 0 when absent. The daubs_for_powerup
						// and powerup_* keys read below are required, and a missing one throws, so
						// nothing is saved for this game.
						JSONObject jsonGameBonusInfo = jsonGame.getJSONObject("game_bonus_info");
						int xpSquaresPerBoard = 0;
						int xpSquareValue = 0;
						int coinSquaresPerBoard = 0;
						int coinSquareValue = 0;
						if(jsonGameBonusInfo.has("xp_squares_per_board")) xpSquaresPerBoard = jsonGameBonusInfo.getInt("xp_squares_per_board");
						if(jsonGameBonusInfo.has("xp_square_value")) xpSquareValue = jsonGameBonusInfo.getInt("xp_square_value");
						if(jsonGameBonusInfo.has("coin_squares_per_board")) coinSquaresPerBoard = jsonGameBonusInfo.getInt("coin_squares_per_board");
						if(jsonGameBonusInfo.has("coin_square_value")) coinSquareValue = jsonGameBonusInfo.getInt("coin_square_value");
						
						JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
						JSONObject powerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
						
						// Setup daub info object for this game session if there is none...
						if (!daubInfo.has(m_gameType) || daubInfo.getJSONObject(m_gameType).getInt("game_id") != jsonGame.getInt("game_id")) {
							// Erase old client side daub/bonus info and assign new...
							JSONObject tempDaubInfo = new JSONObject();
							JSONObject tempDaubCardsInfo = new JSONObject();
							JSONObject tempBonusCardsInfo = new JSONObject();
							JSONObject tempPowerupInfo = new JSONObject();
							JSONArray tempPowerupList = new JSONArray();
							// Multipliers start at 1, meaning no boost until a powerup applies.
							tempPowerupInfo.put("payout_multiplier", 1);
							tempPowerupInfo.put("xp_multiplier", 1);
							
							if(jsonGameBonusInfo.getInt("daubs_for_powerup") > 0) {
								tempPowerupInfo.put("daubs_for_powerup", jsonGameBonusInfo.getInt("daubs_for_powerup"));
								tempPowerupInfo.put("powerup_daub_count", 0);
							}
							if(jsonGameBonusInfo.getInt("powerup_2x_payout") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_2x_payout");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_2x_xp") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_2x_xp");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_single_free_spot") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_single_free_spot");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_double_free_spot") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_double_free_spot");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_extra_coin_square") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_extra_coin_square");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							if(jsonGameBonusInfo.getInt("powerup_extra_xp_square") > 0) {
								JSONObject powerupObject = new JSONObject();
								powerupObject.put("powerup_type", "powerup_extra_xp_square");
								powerupObject.put("powerup_count", 0);
								tempPowerupList.put(powerupObject);
							}
							// "powerup_list" is written only when at least one powerup type is
							// enabled.
							if(tempPowerupList.length() > 0) tempPowerupInfo.put("powerup_list", tempPowerupList);
							
							int len = jsonCards.length();
							
							for (int i = 0; i < len; i++ ) {
								// init daub info
								JSONObject tempDaubCardInfo = new JSONObject();
								
								// init bonus info
								JSONObject tempBonusCardInfo = new JSONObject();
								// This one object is stored under all 25 cell keys. Cells are
								// later replaced, never edited, so the sharing is harmless.
								// Editing one cell's object in place would change every cell.
								JSONObject tempBonusCardSquareInfo = new JSONObject();
								tempBonusCardInfo.put("prize_value", 0);
								
								// Cells are keyed "1" to "25", and 0 means not daubed.
								for (int j = 1; j < 26; j++ ) {
									tempDaubCardInfo.put(Integer.toString(j), 0);
									
									tempBonusCardSquareInfo.put("bonus_type", "no_bonus");
									tempBonusCardSquareInfo.put("bonus_value", 0);
									tempBonusCardInfo.put(Integer.toString(j), tempBonusCardSquareInfo);
								}
								
								// XP squares are placed before coin squares. Both only take cells
								// still marked "no_bonus", so they never overlap. The combined
								// count must stay at or below 24, because cell 13 is excluded and
								// the placement loop would otherwise never end.
								if(xpSquaresPerBoard > 0) {
									JSONObject bonusSquareInfo = new JSONObject();
									bonusSquareInfo.put("bonus_type", "xp_square");
									bonusSquareInfo.put("bonus_value", xpSquareValue);
									for (int j = 0; j < xpSquaresPerBoard; j++) {
										assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
									}
								}
								
								if(coinSquaresPerBoard > 0) {
									JSONObject bonusSquareInfo = new JSONObject();
									bonusSquareInfo.put("bonus_type", "coin_square");
									bonusSquareInfo.put("bonus_value", coinSquareValue);
									for (int j = 0; j < coinSquaresPerBoard; j++) {
										assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
									}
								}
								
								// Both maps are keyed by card_id as a string, e.g. 4071 becomes
								// "4071".
								tempDaubCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempDaubCardInfo);
								tempBonusCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempBonusCardInfo);
							}
				
							tempDaubInfo.put("game_id", jsonGame.getInt("game_id"));
							
							tempDaubInfo.put("daub_info", tempDaubCardsInfo);
							tempDaubInfo.put("bonus_info", tempBonusCardsInfo);
							daubInfo.put(m_gameType, tempDaubInfo);
							// Powerup info is written only here, when the game changes. The else
							// branch leaves it untouched.
							powerupInfo.put(m_gameType, tempPowerupInfo);
							
							userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
							userInfoEditor.putString("live_game_powerup_info", powerupInfo.toString());
							userInfoEditor.commit();
							
							
						}
						else {
							
							// Existing cards keep their daubs and bonus placement; only new
							// card_ids get fresh state.
							JSONObject tempDaubInfo = daubInfo.getJSONObject(m_gameType);
							JSONObject tempDaubCardsInfo = tempDaubInfo.getJSONObject("daub_info");
							JSONObject tempBonusCardsInfo = tempDaubInfo.getJSONObject("bonus_info");
						
							//check for new cards and create daub objects for them...
							int len = jsonCards.length();
							
							for (int i = 0; i < len; i++ ) {
								if(!tempDaubCardsInfo.has(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id"))))
								{
									// init daub info
									JSONObject tempDaubCardInfo = new JSONObject();
									
									// init bonus info
									JSONObject tempBonusCardInfo = new JSONObject();
									JSONObject tempBonusCardSquareInfo = new JSONObject();
									tempBonusCardInfo.put("prize_value", 0);
									
									for (int j = 1; j < 26; j++ ) {
										tempDaubCardInfo.put(Integer.toString(j), 0);
										
										tempBonusCardSquareInfo.put("bonus_type", "no_bonus");
										tempBonusCardSquareInfo.put("bonus_value", 0);
										tempBonusCardInfo.put(Integer.toString(j), tempBonusCardSquareInfo);
									}
									
									if(xpSquaresPerBoard > 0) {
										JSONObject bonusSquareInfo = new JSONObject();
										bonusSquareInfo.put("bonus_type", "xp_square");
										bonusSquareInfo.put("bonus_value", xpSquareValue);
										for (int j = 0; j < xpSquaresPerBoard; j++) {
											assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
										}
									}
									
									if(coinSquaresPerBoard > 0) {
										JSONObject bonusSquareInfo = new JSONObject();
										bonusSquareInfo.put("bonus_type", "coin_square");
										bonusSquareInfo.put("bonus_value", coinSquareValue);
										for (int j = 0; j < coinSquaresPerBoard; j++) {
											assignBonusCell(tempBonusCardInfo, bonusSquareInfo);
										}
									}
									
									tempDaubCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempDaubCardInfo);
									tempBonusCardsInfo.put(Integer.toString(jsonCards.getJSONObject(i).getInt("card_id")), tempBonusCardInfo);
								}
							}
							
							tempDaubInfo.put("daub_info", tempDaubCardsInfo);
							tempDaubInfo.put("bonus_info", tempBonusCardsInfo);
							daubInfo.put(m_gameType, tempDaubInfo);
							
							userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
							userInfoEditor.commit();
						}
					}
					catch(JSONException e) {
						LLLog.e("LBLiveGameScreen", e);
					}
				}
			}
		
		}
		finally
		{
			m_lock.unlock();
		}	
	}
	
	// Puts the bonus on a random cell that has no bonus yet, skipping the free spot (13)
	private void assignBonusCell(JSONObject tempBonusCardInfo, JSONObject bonusSquareInfo )
	{
		try
		{	   
			int randomCell = -1;
		   
		   // Retries until it draws a cell other than 13 that still has no bonus. This needs at
		   // least one such cell to exist.
		   do
		   {
			   randomCell = getRandomNumber(25);
		   }while(randomCell == 13 || !tempBonusCardInfo.getJSONObject(Integer.toString(randomCell)).getString("bonus_type").equals("no_bonus"));
		   
		   // All bonus squares of one type share the same bonusSquareInfo object.
		   tempBonusCardInfo.put(Integer.toString(randomCell), bonusSquareInfo);
	   }
	   catch(Exception e)
	   {
		   LLLog.e("LBLiveGameScreen", e);
	   } 
	}
	
	/**
	 * Shows coins, level and XP. Each *_delta flag of 1 (or -1 for coins) plays its animation and
	 * sound once, then is reset to 0 so it is not replayed on the next refresh.
	 */
	private void updateAccountInfo() {
		try {
			JSONObject jsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
			
			if (jsonAccount.length() > 0)
			{
				TextView xp_text = (TextView)findViewById(R.id.xp_value);
				TextView coins_text = (TextView)findViewById(R.id.coins_value);
				
				// Update wallet amount values
				int coins = jsonAccount.getInt("coins");
				// Groups thousands, e.g. 1234567 shows as "1,234,567".
				DecimalFormat formatter = new DecimalFormat("#,###");
				coins_text.setText( formatter.format( coins ) );
				
				// Seven-digit amounts switch to 11sp text (unit 2 is TypedValue.COMPLEX_UNIT_SP).
				if( coins >= 1000000 )
				{
					((TextView)findViewById(R.id.coins_value)).setTextSize(2, 11);
				}
				
				updateLevelText(jsonAccount);
				
				int coins_delta = userInfo.getInt("coins_delta", 0);
				int xp_delta = userInfo.getInt("xp_delta", 0);
				int level_delta = userInfo.getInt("level_delta", 0);
				
				if (coins_delta == 1) {
					playSound(creditAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					coins_text.startAnimation(valueIncreaseAnimation);
					// The view is recorded in animatedViewList.
					animatedViewList.add(coins_text);
				}
				else if (coins_delta == -1) {
					playSound(debitAccountSound);
					userInfoEditor.putInt("coins_delta", 0);
					userInfoEditor.commit();
					if (valueDecreaseAnimation == null) {
						valueDecreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_decrease);
					}
					// Only the decrease animation gets the AlphaTextView listener.
					valueDecreaseAnimation.setAnimationListener(AlphaTextView.getListener());
					coins_text.startAnimation(valueDecreaseAnimation);
					animatedViewList.add(coins_text);
				}
				
				
				if (xp_delta == 1) {
					userInfoEditor.putInt("xp_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					xp_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(xp_text);
				}
				if (level_delta == 1) {
					playSound(levelupSound);
					userInfoEditor.putInt("level_delta", 0);
					userInfoEditor.commit();
					if (valueIncreaseAnimation == null) {
						valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
					}
					TextView level_text = (TextView)findViewById(R.id.level_value);
					level_text.startAnimation(valueIncreaseAnimation);
					animatedViewList.add(level_text);
				}
			}

		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
	}
	
	private void animateFreeSpot() {
		if (freeSpotAnimation == null) {
			freeSpotAnimation = AnimationUtils.loadAnimation(this, R.anim.animate_free_spot);
		}
		ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
		if (freeSpot != null) {
			freeSpot.startAnimation(freeSpotAnimation);
		}
	}
	
	private void animateLargeBingoBall() {
		// This reuses the free-spot animation object for the large ball.
		if (freeSpotAnimation == null) {
			freeSpotAnimation = AnimationUtils.loadAnimation(this, R.anim.animate_free_spot);
		}
		ImageView freeSpot = (ImageView)findViewById(R.id.live_game_screen_ball_large);
		if (freeSpot != null) {
			freeSpot.startAnimation(freeSpotAnimation);
		}
	}

	/**
	 * Shows the floating earned-XP text, with coins added when any were earned. The text is hidden
	 * again when the animation ends.
	 */
	private void performXPAnimation(int xp_earned, int coins_earned) {
		if (xp_earned > 0) {
			if (earnXpAnimation == null) {
				earnXpAnimation = AnimationUtils.loadAnimation(this, R.anim.earn_xp);
			}
			
			final TextView earnedXpTextView = (TextView)findViewById(R.id.lab_earned_xp_animation_view);
			
			if (coins_earned > 0) {
				earnedXpTextView.setText("+" + xp_earned + "XP\n" 
						+ "AND " + coins_earned + "\n" + "COINS!");
				playSound(creditAccountSound);
			}
			else {
				earnedXpTextView.setText("+" + xp_earned + "XP!");
				playSound(earnXPSound);
			}
			
			earnedXpTextView.setVisibility(View.VISIBLE);
			
			earnXpAnimation.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					earnedXpTextView.setVisibility(View.GONE);
				}
			});
			earnedXpTextView.startAnimation(earnXpAnimation);
			animatedViewList.add(earnedXpTextView);
		}
	}
	
	public void backClickHandler(View v) {
		if (!isLoading) {
			// Game type 15 asks for confirmation before leaving, with request code 87950. Other
			// types leave at once. m_gameType must be numeric, or parseInt throws.
			if( Integer.parseInt(m_gameType) == 15)
			{
				Intent intent = new Intent(this, LBConfirmPopup.class);
				intent.putExtra("header", getString(R.string.warning_on_exit_header));
				intent.putExtra("message", getString(R.string.warning_on_exit_body));
				intent.putExtra("ok_label", getString(R.string.warning_on_exit_accept_btn));
				intent.putExtra("cancel_label", getString(R.string.warning_on_exit_cancel_btn));
				startActivityForResult(intent, 87950);
			}
			else
			{
				// isLoading is left set, which blocks repeat back and daub taps while the screen
				// closes.
				isLoading = true;
				playButtonClickSound();
				
				KontagentHelper.button("LBLiveGameScreen", "back");
				
				super.onBackPressed();
			}
		}
	}

	/**
	 * Daubs the tapped cell on the current card. Taps are ignored while isLoading is set or while
	 * either card overlay is visible.
	 */
	public void daubingClickHandler(View v) {
		if (!isLoading) {
			try {					
				if (findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != View.VISIBLE &&
						findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != View.VISIBLE) {
					// Set before the work and cleared after, so a second tap during processing is
					// ignored.
					isLoading = true;
					
					m_lock.lock();
					
					try
					{
						JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
						
						// This uses the card at index current_card_number, defaulting to the first
						// card.
						JSONObject jsonCard = jsonGame.getJSONArray("card_info").getJSONObject(userInfo.getInt("current_card_number", 0));
						JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
						
						JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
						
						int card_id = jsonCard.getInt("card_id");
						
						// A card_id of 0 means no card has been bought in this slot.
						if (card_id == 0) {
							toast(getString(R.string.live_game_screen_buy_card_to_play_text));
						} else {
							// Daub the cell
							String cellNumber = ((String)v.getTag()).split("_")[1];
							
							DaubValues daubValues = daub( (TextView)v, cellNumber, false, jsonGame, jsonCard, daubInfo, jsonBallsCalled);
							
							int xp_earned = daubValues.getXpEarned();
							int coins_earned = daubValues.getCoinsEarned();
							
							playSound(daubSound);
							animateFreeSpot();
							
							if (xp_earned > 0) {
								performXPAnimation(xp_earned, coins_earned);
							}
							
							// Saves only when stored daub state exists, so an empty "{}" is never
							// written back.
							if(daubInfo.length() > 0)
							{
								userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
								userInfoEditor.commit();
							}
						}
					}
					finally
					{
						m_lock.unlock();
					}
				}
			} catch (JSONException e) {
				LLLog.e("LBLiveGameScreen", e);
			}
			// This runs after a JSONException too, so later taps are not locked out.
			isLoading = false;
		}
	}

	/**
	 * Only animates the free spot and plays its sound; nothing is stored.
	 */
	public void freeSpotClickHandler(View v) {
		if (findViewById(R.id.game_screen_bingo_card_overlay).getVisibility() != View.VISIBLE &&
				findViewById(R.id.game_screen_bingo_card_bingo_overlay).getVisibility() != View.VISIBLE) {
			if (valueIncreaseAnimation == null) {
				valueIncreaseAnimation = AnimationUtils.loadAnimation(this, R.anim.value_increase);
			}
			ImageView freeSpot = (ImageView)findViewById(R.id.bingo_card_free_spot);
			if (freeSpot != null) {
				freeSpot.startAnimation(valueIncreaseAnimation);
			}
			playSound(freeSpotSound);
		}
	}

	public void cardClickHandler(View v) {
		int cardNumber = Integer.parseInt((String)v.getTag());
		
		// Read before updateCard so the comparison sees the previously selected card.
		int oldCardNumber = userInfo.getInt("current_card_number", 0);
		updateCard(cardNumber);
		// The switch sound plays only when a different card is chosen.
		if (oldCardNumber != cardNumber) {
			playSound(switchCardSound);
			animateFreeSpot();
		}
	} 
}
