package com.obdenia.luckybingo;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import com.vungle.sdk.VunglePub;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{

	private int m_cardCost;
	private boolean isLoading;
	
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	private boolean m_chatEnabled = true;

	private MediaPlayer powerupSound;
	private CountDownTimer powerupTimer;
	private boolean powerupCoolingDown = false;
	private boolean m_singleAutoDaubEnabled;
	private boolean m_everlastingAutoDaubEnabled;
	private boolean m_hasSingleAutoDaub;
	private boolean m_hasEverlastingAutoDaub;	
	private String m_gameType;
	private Dialog m_dialog = null;
	private final Lock m_lock = new ReentrantLock();
	
	public void checkinBingoNotifyClickHandler(View v)
	{
		// This handler checks isLoading but never sets it. It only clears it when the card has no
		// daubs recorded.
		if(isLoading)
		{
			return;
		}
		
		m_lock.lock();
		try
		{
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			int cardNumber = userInfo.getInt("current_card_number", 0);
			int cardId = jsonGame.getJSONArray("card_info").getJSONObject(cardNumber).getInt("card_id");
			
			// A card id of 0 in the current card slot means no card was bought for that slot.
			if(cardId == 0)
			{
				toast(getString(R.string.live_game_screen_buy_card_to_play_text));
			}
			else
			{
				// The daub info is keyed first by game type and then by card id as a string. If
				// the game type entry is missing, a JSONException is thrown, then logged, and
				// nothing is sent.
				if(new JSONObject(userInfo.getString("live_game_daub_info", "{}")).getJSONObject(m_gameType).getJSONObject("daub_info").has(Integer.toString(cardId)))
				{	
					JSONObject cardDaubs = new JSONObject(userInfo.getString("live_game_daub_info", "{}")).getJSONObject(m_gameType).getJSONObject("daub_info").getJSONObject(Integer.toString(cardId));
					
					JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
					JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
					
					// Any stored payout multiplier above 1 counts as exactly 2. A stored 3 still
					// gives a prize multiplier of 2.
					int prizeMultiplier = 1;
					if (powerupInfo.has("payout_multiplier"))
					{
						int payoutMultiplier = powerupInfo.getInt("payout_multiplier");
						if (payoutMultiplier > 1)
						{
							prizeMultiplier = 2;
						}
					}
					
					int gameId = jsonGame.getInt("game_id");
					new LiveBingoTask(prizeMultiplier, cardId, gameId, cardDaubs).execute();
				}
				else
				{
					isLoading = false;
				}			
			}
		}
		catch (JSONException e)
		{
			LLLog.e("LBLiveGameScreen", e);			
		}
		finally
		{
			m_lock.unlock();
		}
		
		// These run even after a JSON failure, because they come after the try block and outside
		// the lock.
		playButtonClickSound();
		KontagentHelper.button("LBLiveGameScreen", "checkin");
		
		animateFreeSpot();
	}
	
	public void paymentClickHandler(View v)
	{
		// Before the tutorial is complete, taps on payment are ignored.
		if(userInfo.getBoolean("lab_tutorial_complete", Consts.TUTORIAL_COMPLETE_DEFAULT))
		{
			if(isLoading) return;
			
			isLoading = true;
			playButtonClickSound();
			KontagentHelper.button("LBLiveGameScreen", "payment");
			
			animateFreeSpot();
			startPaymentActivity(null, 87936);
		}
	}
	
	public void buyCardClickHandler(View v)
	{
		if(isLoading) return;
		
		isLoading = true;
		
		// The first purchase skips the popup and buys exactly one card directly. Later purchases
		// let the player choose a quantity.
		if (userInfo.getBoolean("already_bought_one_card", false))
		{
			Intent intent = new Intent(this, LBBuyMoreCardsPopup.class);
			intent.putExtra("card_cost", m_cardCost);
			startActivityForResult(intent, 87939);
		}
		else
		{
			UserInfo.getSharedInstance().setNumberOfCardsBought(1);
			new BuyCardTask().execute();
		}
		
		KontagentHelper.button("LBLiveGameScreen", "buy_card");
		
		playButtonClickSound();	
		animateFreeSpot();		
	}
	
	public void payTableClickHandler(View v)
	{
		if (isLoading) return;
		LLLog.d("LBLiveGameScreen", "payTableClickHandler");
		isLoading = true;
		
		m_lock.lock();
		try
		{
			// The buttons are swapped before the JSON is read, so they stay swapped if the read
			// fails.
			findViewById(R.id.live_pay_table_btn).setVisibility(View.GONE);
			findViewById(R.id.live_balls_called_btn).setVisibility(View.VISIBLE);
			
			JSONObject jsonGame = UserInfo.getSharedInstance().getLiveGame();
			// The prize popup always shows the cells of the first card, whatever card is currently
			// selected.
			JSONObject jsonCardCells = jsonGame.getJSONArray("card_info").getJSONObject(0).getJSONObject("card_cells");
			
			Intent intent = new Intent(LBLiveGameScreen.this, LBPrizesPopup.class);
			intent.putExtra("first_prize", jsonGame.getString("first_prize"));
			intent.putExtra("second_prize", jsonGame.getString("second_prize"));
			intent.putExtra("third_prize", jsonGame.getString("third_prize"));
			intent.putExtra("other_prize", jsonGame.getString("other_prize"));
			intent.putExtra("pattern_name", jsonGame.getString("pattern_name"));
			intent.putExtra("card_cells", jsonCardCells.toString());
			startActivityForResult(intent, 87927);
		}
		catch (JSONException e)
		{
			LLLog.e("LBLiveGameScreen", e); 
			// isLoading is cleared on failure so that later taps are not blocked.
			isLoading = false;
		}
		catch (Exception e)
		{
			LLLog.e("LBLiveGameScreen", e); 
			isLoading = false;
		}
		finally
		{
			m_lock.unlock();
		}
		
		playButtonClickSound();
		KontagentHelper.button("LBLiveGameScreen", "pay_table");
				
		animateFreeSpot();
	}
	
	public void luckyCharmsClickHandler(View v)
	{		
		Intent intent;
		if (Consts.isGooglePlayApp()) 
		{
			 intent = new Intent(LBLiveGameScreen.this, LBLuckyCharmsPopup.class); 
		}
		else{
			 intent = new Intent(LBLiveGameScreen.this, LBLuckyCharmsPopupAmazon.class);
		}
		startActivityForResult(intent, 87949);
	}
	
	public void chatClickHandler(View v)
	{
		playButtonClickSound();
		showDialog(87942);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{

		// The dialog is built and shown here. The result of the superclass call is returned for
		// every id.
		if (id == 87942)
		{
			m_dialog = new Dialog(this, R.style.MyFloatingWindow);
			m_dialog.setContentView(R.layout.chat_popup_view);
			TextView sendChat = (TextView) m_dialog.findViewById(R.id.send_chat_btn);
			final ImageView disconnectChat = (ImageView) m_dialog.findViewById(R.id.disconnect_chat_btn);
			final ImageView connectChat = (ImageView) m_dialog.findViewById(R.id.connect_chat_btn);
			ImageView reportChat = (ImageView) m_dialog.findViewById(R.id.report_chat_btn);
			ImageView exitChat = (ImageView) m_dialog.findViewById(R.id.exit_chat_btn);

			if (!m_chatEnabled)
			{
				connectChat.setVisibility(View.VISIBLE);
				disconnectChat.setVisibility(View.INVISIBLE);
			}

			sendChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					EditText chatEditText = (EditText) m_dialog.findViewById(R.id.chat_popup_text_box);
					String editTextString = chatEditText.getText().toString();
					if (editTextString != null && editTextString.length() > 0)
					{
						// A banned user's message is only echoed into the local chat box and is
						// not sent.
						if(UserInfo.getSharedInstance().getBannedFromChat() == 0)
						{
							socketio_sendChat(editTextString);
						}
						else
						{
							postToChatBox(userInfo.getString("ll_user_name", "fluffybunny27") + ":", editTextString);
						}
					}
					chatEditText.setText("");
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(chatEditText.getWindowToken(), 0);
					playButtonClickSound();
				}
			});
			
			disconnectChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					socketio_chatLogoutHandler();
					TextView chatTextBox = (TextView) m_dialog.findViewById(R.id.chat_text_box);
					chatTextBox.setText("\n\nDisconnected from chat...");
					disconnectChat.setVisibility(View.INVISIBLE);
					connectChat.setVisibility(View.VISIBLE);
				}
			});
			
			connectChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					socketio_chatLoginHandler();			
					TextView chatTextBox = (TextView) m_dialog.findViewById(R.id.chat_text_box);	
					chatTextBox.setText("\n\nYou are now connected to chat...\n");					
					disconnectChat.setVisibility(View.VISIBLE);
					connectChat.setVisibility(View.INVISIBLE);
				}
			});

			reportChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					Intent intent = new Intent(LBLiveGameScreen.this, LBReportBehaviorPopup.class);
					startActivityForResult(intent, 87940);
				}
			});
			
			
			exitChat.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					m_dialog.cancel();
				}
			});
			
			
			m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					LLLog.d("LBLiveGameScreen", "onCancel");

					// Both cancel and dismiss remove the dialog, so the next showDialog builds a
					// fresh one with the current chat text and connect state.
					removeDialog(87942);
				}
			});

			m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(87942);
				}
			});

			// The stored chat history is HTML and is rendered through Html.fromHtml.
			String chats = userInfo.getString("current_chat_text", "");
			TextView chatTextBox = (TextView) m_dialog.findViewById(R.id.chat_text_box);
			chatTextBox.setText(Html.fromHtml(chats));

			m_dialog.show();
		}
		else if (id == 87948)
		{
			m_dialog = new Dialog(this, R.style.MyFloatingWindow);
			m_dialog.setContentView(R.layout.watch_video_dialog_view);
			int coinsAwarded = Dashboard.getSharedInstance().getInt("video_insufficient_coins_awarded");
			String msg = getString(R.string.incentive_video_body,
					Integer.valueOf(coinsAwarded));

			TextView cancel = (TextView) m_dialog.findViewById(R.id.cancel_btn);
			TextView ok = (TextView) m_dialog.findViewById(R.id.ok_btn);
			TextView bodyText = (TextView) m_dialog.findViewById(R.id.body_text);
			bodyText.setText(msg);

			cancel.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					m_dialog.cancel();
				}
			});
			
			ok.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					playButtonClickSound();
					m_dialog.cancel();

					if (VunglePub.isVideoAvailable())
					{
						VunglePub.displayIncentivizedAdvert(true);
						KontagentHelper.adShown("vungle", "video");
					}
					else
					{
						toast("We're sorry. That video is not available at this time. Please try again later");
						KontagentHelper.adFailed("vungle", "video");
					}
					
				}
			});
			
			m_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				public void onCancel(DialogInterface dialog)
				{
					LLLog.d("LBLiveGameScreen", "onCancel");

					removeDialog(87948);
				}
			});
			
			m_dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				public void onDismiss(DialogInterface dialog)
				{
					removeDialog(87948);
				}
			});         
				
			m_dialog.show();
		}
	
		return super.onCreateDialog(id);
	}
	
	public void socketio_chatLoginHandler()
	{
		m_chatEnabled = true;
		playButtonClickSound();
		KontagentHelper.chatLogin();
	}
	
	public void socketio_chatLogoutHandler()
	{
		m_chatEnabled = false;
		playButtonClickSound();
		KontagentHelper.chatLogout();
	}
	
	 public void autoDaubClickHandler(View v)
	 {
		 // If the player owns both kinds, the single auto-daub takes precedence over the
		 // everlasting one.
		 if (m_hasSingleAutoDaub)
		 {
			 CheckBox cb = (CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox);
			 if (cb.isChecked())
			 {
				 m_singleAutoDaubEnabled = false;
				 cb.setChecked(false);
				 autoDaub(false);
			 }
			 else 
			 {
				 cb.setChecked(true);
				 m_singleAutoDaubEnabled = true;
				 autoDaub(true);
			 }
		 }
		 else if (m_hasEverlastingAutoDaub)
		 {
			 CheckBox cb = (CheckBox)findViewById(R.id.live_game_screen_auto_daub_checkbox);
			 if (cb.isChecked())
			 {
				 m_everlastingAutoDaubEnabled = false;
				 cb.setChecked(false);
				 autoDaub(false);
			 }
			 else 
			 {
				 cb.setChecked(true);
				 m_everlastingAutoDaubEnabled = true;
				 autoDaub(true);
			 }
		 }
		 else
		 {
			 m_lock.lock();
			 int singleAutoDaubCost;
			 try
			 {
				 isLoading = true;
				 // The cost is read under the lock. If the game has no cost entry, -1 is passed to
				 // the purchase screen.
				 singleAutoDaubCost = UserInfo.getSharedInstance().getLiveGame().optInt("LAB_SINGLE_AUTO_DAUB_COST", -1);
			 } 
			 finally
			 {
				 m_lock.unlock();
			 }
			 
			 Intent intent = new Intent(this, LBBuyAutoDaub.class);
			 intent.putExtra("LAB_SINGLE_AUTO_DAUB_COST", singleAutoDaubCost);
			 startActivityForResult(intent, 87933);
		 }
		 
		 playButtonClickSound();
		 KontagentHelper.button("LBLiveGameScreen", "autodaub"); 
	 } 
	  
	 public void powerupBarClickHandler(View v)
	 {		 
		try
		{
			// The game type is stored as a string but must parse as an integer here.
			int gameType = Integer.parseInt(m_gameType);
			// game type 1 is the room without powerups
			if(gameType!=1)
			{
				JSONObject allPowerupInfo = new JSONObject(userInfo.getString("live_game_powerup_info", "{}"));
				JSONObject powerupInfo = allPowerupInfo.getJSONObject(m_gameType);
				int daubsForPowerup = powerupInfo.getInt("daubs_for_powerup");
				// A threshold of zero or less means powerups are off for this room, and the tap
				// does nothing.
				if (daubsForPowerup>0)
				{
					int currentDaubCount = powerupInfo.getInt("powerup_daub_count");		
					if (currentDaubCount>=daubsForPowerup)
					{
						powerupCoolingDown = true;
	
						JSONArray powerupList = powerupInfo.getJSONArray("powerup_list");
						String powerupType = selectPowerup(powerupList);
						
						int cardNumber = userInfo.getInt("current_card_number", 0);
						
						if (powerupType.equals("powerup_2x_payout"))
						{
							powerupInfo.put("payout_multiplier", 2);
							
							((ImageView)findViewById(R.id.lab_double_coins_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_coins_enabled));
						}
						else if (powerupType.equals("powerup_2x_xp"))
						{
							powerupInfo.put("xp_multiplier", 2);
							((ImageView)findViewById(R.id.lab_double_xp_icon)).setImageDrawable(getResources().getDrawable(R.drawable.powerup_xp_enabled));
						}
						
						activatePowerup(powerupType, cardNumber);		
						playSound(powerupSound);
						      
				        //Create timer for cool down
						if (powerupTimer!=null)
						{
							powerupTimer.cancel();
							powerupTimer = null;
						}
						
						((TextView)findViewById(R.id.live_game_screen_powerup_text)).setText(getString(R.string.powerbar_cool_down));
						// The bar stays disabled until onFinish re-enables it, so it cannot be
						// tapped again during the cooldown.
						findViewById(R.id.live_game_screen_powerup_bar).setEnabled(false);
						((ProgressBar)findViewById(R.id.live_game_screen_powerup_bar)).clearAnimation();
						// Ten-second cooldown ticking every 10 ms. The progress value is the
						// milliseconds left divided by 100, so the bar runs from 100 down to 0;
						// with 5000 ms left it shows 50.
						powerupTimer = new CountDownTimer(10000, 10) {
							public void onTick(long millisUntilFinished) {
								((ProgressBar)findViewById(R.id.live_game_screen_powerup_bar)).setProgress((int)millisUntilFinished/100);
							}
		
							public void onFinish() {
								((TextView)findViewById(R.id.live_game_screen_powerup_text)).setText(getString(R.string.powerbar_text));
								((ProgressBar)findViewById(R.id.live_game_screen_powerup_bar)).setProgress(0);
								
								findViewById(R.id.live_game_screen_powerup_white_background_hack).setVisibility(View.INVISIBLE);
								findViewById(R.id.live_game_screen_powerup_bar).setEnabled(true);
								   
								powerupCoolingDown = false;
							}
						}.start();       
						
						// powerupInfo is a child of allPowerupInfo, so the new multiplier and the
						// reset daub count are saved together. The check-in handler reads
						// payout_multiplier back from this same preference.
						powerupInfo.put("powerup_daub_count", 0);
						userInfoEditor.putString("live_game_powerup_info", allPowerupInfo.toString());
						userInfoEditor.commit(); 
					} 
				}
			}
			else
			{
				toast("Sorry, PowerUps are not available in this room (The Basics). Please try our other rooms!");
			}
		}
		catch (JSONException e) 
		{
			LLLog.e("LBLiveGameScreen", e);
		}
	}
}
