package com.obdenia.luckybingo;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// This file shows one section of the LBLiveGameScreen class. This section handles
// auto-daubing, daubing individual cells, and powerup activation and meter updates.
// Members used here but declared elsewhere in the class:
//   private boolean addBonusCell(int cardNumber, String type, int amount)
//   private int getRandomNumber(int listSize)
//   private int updateHowFarAwayFromBingo(boolean enabled, boolean isCurrentCard, JSONObject jsonGame, JSONObject jsonBallsCalled, int cardNumber, JSONObject daubValue)
//   private void updateSmallCards(RelativeLayout individualCard, int cardNumber, JSONObject json)
//   private class DaubTask extends AsyncTask<Integer, Void, Void>
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener {
	private ArrayList<View> animatedViewList;
	private MediaPlayer creditAccountSound;
	private MediaPlayer earnXPSound;
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	private String m_gameName;
	private String m_gameType;
	Animation earnXpAnimation;
	private final Lock m_lock = new ReentrantLock();
	private boolean waitingForBingo;
	private boolean currentlyRunning;
	private boolean powerupCoolingDown = false;

	/**
	 * XP and coins earned by one daub, summed by autoDaub.
	 */
	private class DaubValues {
		protected int xp_earned;
		protected int coins_earned;

		public DaubValues(int xp_earned, int coins_earned) {
			this.xp_earned = xp_earned;
			this.coins_earned = coins_earned;
		}

		public int getXpEarned() {
			return xp_earned;
		}

		public int getCoinsEarned() {
			return coins_earned;
		}
	}

	/**
	 * Holds m_lock for the whole read-modify-write of the daub preference and the shared live
	 * game, so it cannot interleave with activatePowerup.
	 */
	private void autoDaub(boolean enabled) {
		m_lock.lock();
		try {
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			JSONArray jsonCards = jsonGame.getJSONArray("card_info");
            JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
			JSONObject jsonBallsCalled = jsonGame.getJSONObject("balls_called");
			RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);
			int xp_earned = 0;
			int coins_earned = 0;
			int currentCardNumber = userInfo.getInt("current_card_number", 0);
			JSONObject jsonCurrentCard = jsonCards.getJSONObject(currentCardNumber);
			boolean isCurrentCard;
			if(currentCardNumber == userInfo.getInt("current_card_number", 0))
				isCurrentCard = true;
			else
				isCurrentCard = false;
			if (enabled) {
				for(int i=1;i<26;i++)
				{
					if(i != 13)
					{
						// Cells 1 to 25 except 13, the center cell, which daub() also skips. XP
						// and coins from every cell are summed into one DaubTask.
						DaubValues daubValues = daub((TextView)bingoCard.findViewWithTag(getString(R.string.daub_tag)+i), Integer.toString(i), enabled, jsonGame, jsonCurrentCard, daubInfo, jsonBallsCalled);
						xp_earned += daubValues.getXpEarned();
						coins_earned += daubValues.getCoinsEarned();
					}
				}
				// Read after the loop because daub() writes new states into this same daubInfo
				// object, so the distance count sees this pass's daubs.
				JSONObject daubValue = daubInfo.getJSONObject(jsonGame.getString("game_type")).getJSONObject("daub_info").
				getJSONObject(Integer.toString(jsonCurrentCard.getInt("card_id")));
				int numberAway = updateHowFarAwayFromBingo(enabled, isCurrentCard, jsonGame,
						jsonBallsCalled, currentCardNumber, daubValue);
				// A negative distance is shown as 25, the full card size.
				if(numberAway < 0)
				{
					numberAway = 25;
				}
				// Set on jsonGame before setLiveGame so the shared game holds the new distance.
				jsonGame.getJSONArray("card_info").getJSONObject(currentCardNumber).put("number_away", numberAway);
				// An empty daubInfo is never written back, so a missing preference stays "{}" and
				// is not replaced.
				if(daubInfo != null && daubInfo.length() > 0) {
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
				}
				if(jsonGame != null && jsonGame.length() > 0)
					UserInfo.getSharedInstance().setLiveGame(jsonGame);
				// The task is skipped while a bingo is pending or one is already running, and that
				// pass's XP and coins are then not sent.
				if(!waitingForBingo && !currentlyRunning) {
					new DaubTask(true).execute(new Integer[]{xp_earned, coins_earned});
				}
				LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
				if(cardsLinearLayout.getChildCount() != 0)
				{
					// Assumes the small cards are laid out in card-number order.
					RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(currentCardNumber);
					updateSmallCards(individualCard, currentCardNumber, jsonCurrentCard);
				}
			} else {
				JSONObject daubValue = daubInfo.getJSONObject(jsonGame.getString("game_type")).getJSONObject("daub_info").
				getJSONObject(Integer.toString(jsonCurrentCard.getInt("card_id")));
				int numberAway = updateHowFarAwayFromBingo(enabled, isCurrentCard, jsonGame,
						jsonBallsCalled, currentCardNumber, daubValue);
				if(numberAway < 0)
					numberAway = 25;
				jsonGame.getJSONArray("card_info").getJSONObject(currentCardNumber).put("number_away", numberAway);
				if(daubInfo != null && daubInfo.length() > 0) {
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
				}
				if(jsonGame != null && jsonGame.length() > 0)
					UserInfo.getSharedInstance().setLiveGame(jsonGame);
				if(!waitingForBingo) {
					new DaubTask(false).execute(new Integer[]{xp_earned, coins_earned});
				}
				LinearLayout cardsLinearLayout = (LinearLayout)findViewById(R.id.game_screen_more_cards_linear_layout);
				if(cardsLinearLayout.getChildCount() != 0) {
					RelativeLayout individualCard = (RelativeLayout)cardsLinearLayout.getChildAt(currentCardNumber);
					updateSmallCards(individualCard, currentCardNumber, jsonCurrentCard);
				}
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}

	/**
	 * Daub states per cell, as the transitions below apply them: 0 and 1 are undaubed, 1 and 3 are
	 * drawn as daubed, 2 and 3 belong to a called ball, 4 is never changed. With the ball called,
	 * 0 or 1 (autodaub) goes to 3 and pays XP, 1 (manual) goes to 0, 2 goes to 3 with no pay, and
	 * 3 (manual) goes to 2. With it not called, only manual taps act, toggling 0/1 and 2/3. A
	 * result of -1 means no change and nothing is drawn or saved.
	 */
	private DaubValues daub(TextView daubTextView, String cellValue,
			boolean autodaub, JSONObject jsonGame, JSONObject jsonCard, JSONObject daubInfo,
			JSONObject jsonBallsCalled) {
		int xp_earned = 0;
		int coins_earned = 0;
		try {
			if (!jsonGame.has("game_result") || !jsonGame.getJSONObject("game_result").has("game_over")) {
				int card_id = jsonCard.getInt("card_id");
				// card_id 0 and the center cell are never daubed.
				if (card_id != 0 && !cellValue.equals(Integer.toString(13))) {
					String daubCellValue = cellValue;
					int daubValue = -1;
					if (daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").has(Integer.toString(card_id))) {
						int priorDaubValue = daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").
							getJSONObject(Integer.toString(card_id)).getInt(daubCellValue);
						if(priorDaubValue != 4) {
							JSONObject priorBonusValue = daubInfo.getJSONObject(m_gameType).getJSONObject("bonus_info").
								getJSONObject(Integer.toString(card_id)).getJSONObject(daubCellValue);
							int cellValue1 = jsonCard.getJSONObject("card_cells").getJSONObject(daubCellValue).getInt("value");
							String bonusType = priorBonusValue.getString("bonus_type");
							if(jsonBallsCalled.getInt(Integer.toString(cellValue1)) > 0) {
								if(priorDaubValue == 1) {
									if(autodaub)	{
										daubValue = 3;
										xp_earned = jsonGame.getInt("daub_xp");
										// Game type 1 has no powerup meter. While a powerup cools
										// down, daubs still pay but do not fill the meter.
										if(Integer.parseInt(m_gameType) != 1 && !powerupCoolingDown) {
											incrementPowerupMeter(1, jsonCard, daubInfo);
										}
										if(!bonusType.equals("no_bonus")) {
											int bonusValue = priorBonusValue.getInt("bonus_value");
											if(bonusType.equals("xp_square")) {
												xp_earned += bonusValue;
											} else if(bonusType.equals("coin_square")) {
												coins_earned += bonusValue;
											}
										}
									} else {
										daubValue = 0;
									}
								} else if(priorDaubValue == 2) {
									daubValue = 3;
								} else if(priorDaubValue == 3) {
									if(!autodaub)
										daubValue = 2;
								} else if(priorDaubValue == 0) {
									daubValue = 3;
									xp_earned = jsonGame.getInt("daub_xp");
									if(Integer.parseInt(m_gameType) != 1 && !powerupCoolingDown) {
										incrementPowerupMeter(1, jsonCard, daubInfo);
									}
									if(!bonusType.equals("no_bonus")) {
										int bonusValue = priorBonusValue.getInt("bonus_value");
										if(bonusType.equals("xp_square")) {
											xp_earned += bonusValue;
										} else if(bonusType.equals("coin_square")) {
											coins_earned += bonusValue;
										}
									}
								}
							} else {
								if(priorDaubValue == 1) {
									if(!autodaub)
										daubValue = 0;
								} else if(priorDaubValue == 2) {
									if(!autodaub)
										daubValue = 3;
								} else if(priorDaubValue == 3) {
									if(!autodaub)
										daubValue = 2;
								} else if(priorDaubValue == 0) {
									if(!autodaub)
										daubValue = 1;
								}
							}
							// Only a real transition touches the view and the stored state, so an
							// autodaub over an uncalled ball leaves the cell as it was.
							if(daubValue >= 0) {
								if(daubTextView != null) {
									if(daubValue == 1 || daubValue == 3)
									{
										// xp_earned is above zero only on the paying transitions,
										// so the bonus pop-up plays once, when the cell first pays
										// out, and not on later toggles.
										if(xp_earned > 0 && (bonusType.equals("coin_square") || bonusType.equals("xp_square")))
										{
											RelativeLayout bingoCard = (RelativeLayout) findViewById(R.id.game_screen_bingo_card_frame);
											final ImageView bonusAnim = (ImageView) bingoCard.findViewWithTag(new StringBuilder().append("bonus_square_").append(daubCellValue).toString());
											if(bonusAnim != null)
											{
												if(bonusType.equals("coin_square"))
													bonusAnim.setImageDrawable(getResources().getDrawable(R.drawable.coins));
												else
													bonusAnim.setImageDrawable(getResources().getDrawable(R.drawable.xp_square));

												bonusAnim.setVisibility(View.VISIBLE);

												// Load the animation for this image
												Animation animShow = AnimationUtils.loadAnimation(LBLiveGameScreen.this,
												R.anim.animate_bonus_spot);
												animShow.setAnimationListener(new Animation.AnimationListener(){

													public void onAnimationStart(Animation arg0) {
													}

													public void onAnimationRepeat(Animation arg0) {
													}

													public void onAnimationEnd(Animation arg0) {
														bonusAnim.setVisibility(View.GONE);
													}

												});
												bonusAnim.startAnimation(animShow);
											}
										}
										daubTextView.setTextColor(getResources().getColor(R.color.white));
										// Type 1 and any unlisted type fall to the default red
										// daub.
										switch(Integer.parseInt(m_gameType))	
										{
											default:
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_red));
												break;
											case 2:
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_2));
												break;
											}
												
											case 3:
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_3));
												break;
											}
												
											case 4:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_4));
												break;
											}
												
											case 5:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_5));
												break;
											}
												
											case 6:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_6));
												break;
											}
												
											case 7:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_7));
												break;
											}
												
											case 8:								
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_8));
												break;
											}
												
											case 9:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_9));
												break;
											}
												
											case 10:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_10));
												break;
											}
												
											case 11:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_11));
												break;
											}
												
											case 12:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_12));
												break;
											}
												
											case 13:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_13));
												break;
											}	
												
											case 14:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_14));
												break;
											}	
											case 15:	
											{
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.daub_live_15));
												break;
											}
										}
										// Removes the shadow that the gray bonus art adds below.
										if(!bonusType.equals("no_bonus"))
											daubTextView.setShadowLayer(0, 0, 0, getResources().getColor(R.color.white));
									} else if(daubTextView.getBackground() != null) {
										daubTextView.setBackgroundDrawable(null);
										daubTextView.setTextColor(getResources().getColor(R.color.black));
										// State 2 keeps a plain background. Only state 0 gets the
										// gray bonus art back, so the bonus hint shows only while
										// the cell has not been paid.
										if(daubValue != 2 && !bonusType.equals("no_bonus")) {
											if(bonusType.equals("xp_square")) {
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.xp_square_gray));
												daubTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.white));
											} else if(bonusType.equals("coin_square")) {
												daubTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.coin_square_gray));
												daubTextView.setShadowLayer(2, 2, 2, getResources().getColor(R.color.white));
											}
										}
									}
								}
								if(daubInfo != null && daubInfo.length() > 0)
									daubInfo.getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(card_id)).put(daubCellValue, daubValue);
							}
						}
					}
				}
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
		// On a JSONException this returns whatever was earned before the throw, but the new state
		// is not saved for the cell.
		return new DaubValues(xp_earned, coins_earned);
	}

	/**
	 * With increment 0 this only redraws the bar and saves nothing. Example: 3 of 10 daubs gives
	 * progress 30. At 10 of 10 or more the bar is 100, throbs, and the white background shows. A
	 * goal of 0 or less leaves the bar untouched.
	 */
	private void incrementPowerupMeter(int increment, JSONObject jsonCard, JSONObject daubInfo) {
		try {
            JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
			JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
			int daubsForPowerup = powerupInfo.getInt("daubs_for_powerup");
			if (daubsForPowerup > 0) {
				ProgressBar powerupBar = (ProgressBar)findViewById(R.id.live_game_screen_powerup_bar);
				// A white background view placed behind the bar is shown only while the meter is full,
				// and hidden (invisible) otherwise.
				int currentDaubCount = powerupInfo.getInt("powerup_daub_count");
				currentDaubCount += increment;
				if (daubsForPowerup > currentDaubCount) {
					powerupBar.setProgress((int) ((double) currentDaubCount / (double) daubsForPowerup * 100.0));
					findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);
				} else {
					powerupBar.setProgress(100);
					// Animate throbbing
					Animation throbPowerBar = AnimationUtils.loadAnimation(LBLiveGameScreen.this, R.anim.throbbing_power_bar);
					powerupBar.startAnimation(throbPowerBar);
					findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.VISIBLE);
				}
				if(increment > 0) {
					powerupInfo.put("powerup_daub_count", currentDaubCount);
					userInfoEditor.putString("live_game_powerup_info", allPowerupInfo.toString());
					userInfoEditor.commit();
				}
			}
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
	}

	/**
	 * getRandomNumber is used as 1-based here, hence the - 1. It retries until a pick is allowed
	 * and raises that entry's count in the passed array. Returns null on a JSONException.
	 */
	private String selectPowerup(JSONArray powerupList) {
		String powerup_type = null;
		try {
			// Double payout and double XP can only be picked once
			while (true) {
    			int powerupIndex = getRandomNumber(powerupList.length());
    			JSONObject powerup = powerupList.getJSONObject(powerupIndex - 1);
    			// && binds before ||: any other type is always allowed, and the two doubling
    			// powerups only while their count is 0 or less.
    			if (!powerup.getString("powerup_type").equals("powerup_2x_payout") && !powerup.getString("powerup_type").equals("powerup_2x_xp") || powerup.getInt("powerup_count") <= 0) {
    				int powerup_count = powerup.getInt("powerup_count");
    				powerup_count++;
    				powerup.put("powerup_count", powerup_count);
    				powerup_type = powerup.getString("powerup_type");
    				break;
    			}
            }
		} catch (JSONException e) {
			LLLog.e("LBLiveGameScreen", e);
		}
		return powerup_type;
	}

	/**
	 * Takes m_lock like autoDaub, since both rewrite the stored daub info. Catching Exception
	 * keeps a failure here from leaving the lock held.
	 */
	private void activatePowerup(final String powerupType, int cardNumber) {
		m_lock.lock();
		try {
			String animationString = null;
            int additional_xp_earned = 0;
            JSONObject daubInfo = new JSONObject(userInfo.getString("live_game_daub_info", "{}"));
            JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
            KontagentHelper.powerUp(m_gameName, powerupType);
            if (powerupType.equals("powerup_2x_payout")) {
            	animationString = "Double PAYOUT!";
            } else if (powerupType.equals("powerup_2x_xp")) {
            	animationString = "Double XP!";
            } else if (powerupType.equals("powerup_single_free_spot")) {
            	animationString = "Extra free spot!";
            	// When no bonus cell could be added, the powerup turns into an XP credit. The
            	// stored counter grows by one, e.g. 2 becomes 3.
            	if(!addBonusCell(cardNumber, "free_spot", 1)) {
            		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
            			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
            		additional_xp_earned++;
            		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
            	}
            } else if (powerupType.equals("powerup_double_free_spot")) {
            	animationString = "TWO extra free spots!";
            	// Falls back to one free spot, then to the XP credit.
            	if(!addBonusCell(cardNumber, "free_spot", 2)) {
            		animationString = "Extra free spot!";
                	if(!addBonusCell(cardNumber, "free_spot", 1)) {
                		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
                			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
                		additional_xp_earned++;
                		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
    					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
    					userInfoEditor.commit();
                	}
            	}
            } else if (powerupType.equals("powerup_extra_coin_square")) {
            	animationString = "Extra coin square!";
            	if(!addBonusCell(cardNumber, "coin_square", 1)) {
            		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
            			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
            		additional_xp_earned++;
            		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
    				userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
    				userInfoEditor.commit();
            	}
            } else if (powerupType.equals("powerup_extra_xp_square")) {
            	animationString = "Extra XP square!";
            	if(!addBonusCell(cardNumber, "xp_square", 1)) {
            		if(daubInfo.getJSONObject(m_gameType).has("extra_xp_earned"))
            			additional_xp_earned += daubInfo.getJSONObject(m_gameType).getInt("extra_xp_earned");
            		additional_xp_earned++;
            		daubInfo.getJSONObject(m_gameType).put("extra_xp_earned", additional_xp_earned);
					userInfoEditor.putString("live_game_daub_info", daubInfo.toString());
					userInfoEditor.commit();
            	}
            }
			// Loaded once and reused. The listener is replaced on each call, so only the latest
			// text view is hidden at the end.
			if(earnXpAnimation == null)
				earnXpAnimation = AnimationUtils.loadAnimation(LBLiveGameScreen.this, R.anim.earn_xp);
			final TextView earnedXpTextView = (TextView) findViewById(R.id.lab_earned_xp_animation_view);
			// The message shows the game's xp_square_value, not the counter kept above.
			if(additional_xp_earned > 0)
    		{
    			int value = jsonGame.getJSONObject("game_bonus_info").getInt("xp_square_value");
    			earnedXpTextView.setText("+"+value+" Free XP Bonus");
    		}
    		else
        		earnedXpTextView.setText(animationString);
            earnedXpTextView.setVisibility(View.VISIBLE);
    		earnXpAnimation.setAnimationListener(new Animation.AnimationListener(){

    			public void onAnimationStart(Animation arg0) {
    			}

    			public void onAnimationRepeat(Animation arg0) {
    			}

    			public void onAnimationEnd(Animation arg0) {
    				earnedXpTextView.setVisibility(View.GONE);
    			}

    		});
    		earnedXpTextView.startAnimation(earnXpAnimation);
    		animatedViewList.add(earnedXpTextView);
    		// The coin powerup plays the coin sound, all others the XP sound.
    		if(powerupType.equals("powerup_extra_coin_square"))
    			playSound(creditAccountSound);
    		else
    			playSound(earnXPSound);
		} catch(Exception e) {
			LLLog.e("LBLiveGameScreen", e);
		} finally {
			m_lock.unlock();
		}
	}
}
