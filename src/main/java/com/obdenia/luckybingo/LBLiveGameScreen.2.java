package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.PushServiceListener;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.ui.LBAdPopup;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.mopub.mobileads.MoPubInterstitial;
import com.sessionm.api.SessionM;
import com.vungle.sdk.VunglePub;
import java.util.ArrayList;

/**
 * Live game screen. Each popup returns here by request code, and most branches clear isLoading and
 * waitingForBingo once it closes.
 */
public class LBLiveGameScreen extends LuckyActivity implements PushServiceListener, MoPubInterstitial.MoPubInterstitialListener
{
	private String m_gameType;
	private int m_cardCost;
	public SessionM sm;
	
	private boolean m_showLuckyCharmsPopup;
	
	private Handler m_handler;
	private ArrayList<String> m_lettersCalled;
	private ArrayList<String> m_ballsCalled;
	private ArrayList<Integer> m_imagesCalled;
	private ArrayList<MediaPlayer> ballSounds;
	private boolean isLoading;
	/**
	 * These flags are static and outlive a single instance of this screen within the process.
	 */
	private static boolean m_fireAd;
	private static boolean m_fireSessionM;
	private static boolean m_sessionMEnabled;
	private static boolean m_videoIncentiveAdEnabled;
	private static boolean liveActionAdEnabled;
	private static boolean m_hasShownCurrentJackpotPopup = false;
	private MoPubInterstitial m_interstitialAd;
	
	Bitmap bmap = null;
	
	private boolean waitingForBingo;
	
	private SharedPreferences userInfo;
	
	/**
	 * Posts the reported user name to user/reportchat on the user management server.
	 */
	private class ReportBehaviorTask extends LBApiTask 
	{
        public ReportBehaviorTask(String report_username)
        {
			super(LBLiveGameScreen.this, "user/reportchat", Consts.getUserMgmtUrl(), Consts.getUmAccessKey());
			
			LLLog.d("LBLiveGameScreen", "ReportBehaviorTask constructor");
           
			m_apiRequest.setParameter("report_username", report_username);
        }
     }
	
	private int m_previousBingosLeft = 0;
	// hard code the lucky charms
    private boolean m_ownsClover   = false;
    private boolean m_ownsPenny      = false;
    private boolean m_ownsRabbitFoot = false;
    private boolean m_ownsHorseShoe  = false;
    private boolean m_ownsTroll     = false;
	
	@Override
	protected void onActivityResult(int activityRequestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(activityRequestCode, resultCode, intent);  
		LLLog.d("LBLiveGameScreen", "onActivityResult: requestCode:" + activityRequestCode + " resultCode: " + resultCode);
				
		switch(activityRequestCode)
		{
			case 87923:
				
				isLoading = false;
				waitingForBingo = false;
				
				break;
				
			case 87924:
				// A game type that is not numeric throws NumberFormatException here and in
				// redrawAllViews. Type 15 closes the screen instead of reloading the game.
				if(Integer.parseInt(m_gameType) == 15)
				{
					toast("The panda loves you. Buy another ticket to play again.");
					finish();
				}
				else
				{
					isLoading = false;
					m_fireAd = true;
					m_fireSessionM = true;
					
					// redrawAllViews calls setContentView and replaces every view, so
					// redrawLuckyCharms has to come after it or the charm images would land on
					// discarded views.
					redrawAllViews();
					getLiveGameSnapshot();
					redrawLuckyCharms();
				}
				
			
				break;
				
			case 87926:
			
				if(resultCode == RESULT_OK)
				{
					// upgrade this package via the market
					startActivity(new Intent(Intent.ACTION_VIEW,
					Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package",getPackageName()))));
				}
				else // closing the dialog will close the app 
				{
					// just close the app, there's no activity to go back to
					finish();
				}
			
				break;
			
			case 87927:
				isLoading = false;
				// The pay table button replaces the balls-called button once this popup returns.
				findViewById(R.id.live_pay_table_btn).setVisibility(View.VISIBLE);
				findViewById(R.id.live_balls_called_btn).setVisibility(View.GONE);
				break;
				
			case 87933:

				isLoading = false;
				waitingForBingo = false;
				if (resultCode == RESULT_OK)
				{
					String type = intent.getStringExtra("type");
					// Only "single" and "everlasting" start an autodaub task; any other type does
					// nothing.
					if(type.equals("single"))
					{
						new LabSingleGameAutodaubTask().execute();
					}
					else if(type.equals("everlasting"))
					{
						new LabAutodaubTask().execute();
					}
				}
				
				break;
				
			case 87935:
				findViewById(R.id.game_screen_spinner).setVisibility(View.GONE);
				autoDaubClickHandler(findViewById(R.id.live_game_screen_auto_daub_button));
				break;
				
			case 87939:
				isLoading = false;
				waitingForBingo = false;
				if (resultCode == RESULT_OK)
				{
					new BuyCardTask().execute();
				}
				
				break;
				
			case 87938:
				
				if(m_showLuckyCharmsPopup)
				{
					// do the popup
					m_showLuckyCharmsPopup = false;
					Intent gift_intent;
					if (Consts.isGooglePlayApp())
					{
						gift_intent = new Intent(this, LBLuckyCharmsPopup.class);
					}
					else
					{
						gift_intent = new Intent(this, LBLuckyCharmsPopupAmazon.class);
					}
					startActivityForResult(gift_intent, 87949);
				}
				
				// This is static, so the reset applies to any instance of this screen.
				m_hasShownCurrentJackpotPopup = false;
				
				isLoading = false;
				waitingForBingo = false;
				
				break;
				
			case 87949:
				// getBoolean returns false for an absent key, so a charm missing from the extras
				// clears ownership.
				boolean clover	   = intent.getExtras().getBoolean("clover");
				boolean penny	  = intent.getExtras().getBoolean("penny");
				boolean rabbit	  = intent.getExtras().getBoolean("rabbit_foot");
				boolean horseshoe  = intent.getExtras().getBoolean("horse_shoe");
				boolean troll	= intent.getExtras().getBoolean("troll");
				
				m_ownsClover = clover;
				m_ownsPenny = penny;
				m_ownsRabbitFoot = rabbit;
				m_ownsHorseShoe = horseshoe;
				m_ownsTroll = troll;
				
				LLLog.d("LBLiveGameScreen", "lucky charms " +
						  "m_ownsClover: " + m_ownsClover + 
						 ", penny: " + m_ownsPenny + 
						 ", rabbit: " + m_ownsRabbitFoot + 
						 ", horseshoe: " + m_ownsHorseShoe +
					 	  ", troll: " + m_ownsTroll);
				
				redrawLuckyCharms();
				isLoading = false;
				waitingForBingo = false;
				
				break;
				
			case 87950:
				
				if (resultCode == RESULT_OK)
				{
					finish();
				}
				else
				{
					isLoading = false;
					waitingForBingo = false;
				}
				
				break;
				
				
			case 87940:

				isLoading = false;
				waitingForBingo = false;
				if (resultCode == RESULT_OK)
				{
					String reported_user = intent.getExtras().getString("ll_user_name");
					new ReportBehaviorTask(reported_user).execute();
				}
				
				break;
				
				
			case 87947:
				findViewById(R.id.game_screen_spinner).setVisibility(View.INVISIBLE);
				if(resultCode == RESULT_OK)
				{
					startShadowPurchase();
				}
				else
				{
					// A declined offer leads to a video only when the incentive is enabled and a
					// video is available; otherwise the failure is logged.
					if (m_videoIncentiveAdEnabled)
					{
						
						if (VunglePub.isVideoAvailable())
						{
							showDialog(87948);
						}
						else
						{
							KontagentHelper.adFailed("vungle", "video");
						}
					}
				}
				isLoading = false;
				break;
				
				
			case 87943:
				if (liveActionAdEnabled)
				{
					loadMoPubInterstitials();
				}
				// Closing the ad popup clears the ad flag but keeps SessionM armed for the next
				// round.
				m_fireAd = false;
				m_fireSessionM = true;
				isLoading = false;
				break;
				
			case 87944:
				if (resultCode == RESULT_OK)
				{
					// Cleared before the check below, so accepting skips the interstitial reload.
					// The field is static, so later instances of this screen in the same process
					// see it too.
					liveActionAdEnabled = false;

					Intent continue_intent = new Intent(this, LBContinuePopup.class);
					continue_intent.putExtra("header", getString(R.string.turn_off_ads_header));
					continue_intent.putExtra("message", getString(R.string.turn_off_ads_body));
					continue_intent.putExtra("ok_label", getString(R.string.accept_button_label));
					startActivity(continue_intent);
				}
				
				if (liveActionAdEnabled)
				{
					loadMoPubInterstitials();
				}
				handleSessionM();
				isLoading = false;
				break;
				
				
				
			case 87946:
				
				if(resultCode == RESULT_OK)
				{
					updateAccountInfo();
				}
				else
				{
					if (m_videoIncentiveAdEnabled)
					{
						
						if (VunglePub.isVideoAvailable())
						{
							showDialog(87948);
						}
						else
						{
							KontagentHelper.adFailed("vungle", "video");
						}
					}
				}
				
				break;
				
			default:
				isLoading = false;
				waitingForBingo = false;
				break;
		};
		// This runs after every request code, so the 87946 success path refreshes account info
		// twice.
		updateAccountInfo();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void toast(String msg)
	{
		LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_view,(ViewGroup) findViewById(R.id.toast_layout_id));
    	TextView text = (TextView) layout.findViewById(R.id.toast_text);
    	text.setText(msg);
    	Toast toast = new Toast(getApplicationContext());
    	toast.setDuration(Toast.LENGTH_LONG);
    	toast.setView(layout);
    	toast.show();
	}
	
	public void toast_short(String msg)
	{
		LayoutInflater inflater = getLayoutInflater();
    	View layout = inflater.inflate(R.layout.toast_bingo_view,(ViewGroup) findViewById(R.id.toast_bingo_layout_id));
    	TextView text = (TextView) layout.findViewById(R.id.toast_bingo_text);
    	text.setText(msg);
    	Toast toast = new Toast(getApplicationContext());
    	toast.setDuration(Toast.LENGTH_SHORT);
    	// Anchored to the right edge, 10 px in from it, and centred vertically.
    	toast.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL, -10, 0);
    	toast.setView(layout);
    	toast.show();
	}

	/**
	 * Releases every MediaPlayer before dropping the list and always leaves a new empty list.
	 * nullSounds leaves ballSounds null, so nothing can be added after it.
	 */
	private void resetSounds()
	{
		if(ballSounds != null)
		{
		  for(int i = 0; i < ballSounds.size(); i++)
		  {
			  ballSounds.get(i).release();
		  }
		    
		  ballSounds.clear();
		  ballSounds = null;
		}
  
		 // scrub prior ball sounds
		ballSounds = new ArrayList<MediaPlayer>();
	}
	
	private void nullSounds()
	{
		if(ballSounds != null)
		{
		  for(int i = 0; i < ballSounds.size(); i++)
		  {
			  ballSounds.get(i).release();
		  }
		    
		  ballSounds.clear();
		  ballSounds = null;
		}
	}
	
	
	private void setBackground(int gameType) 
	{
    	 // Types without a case, including 1, keep the default background.
    	 int resid = R.drawable.default_background;
    	 
    	 switch(gameType)
    	 {
	    	 case 2:
	    		 resid = R.drawable.live_background_2;
	    		 break;
	    		 
	    	case 3:
	    		 resid = R.drawable.live_background_3;
	    		 break;
	    		 
	    	case 4:
	    		 resid = R.drawable.live_background_4;
	    		 break;
	    		 
	    	case 5:
	    		 resid = R.drawable.live_background_5;
	    		 break;
	    		 
	    	case 6:
	    		 resid = R.drawable.live_background_6;
	    		 break;
	    		 
	    	case 7:
	    		 resid = R.drawable.live_background_7;
	    		 break;
	    		 
	    	case 8:
	    		 resid = R.drawable.live_background_8;
	    		 break;
	    		 
	    	case 9:
	    		 resid = R.drawable.live_background_9;
	    		 break;
	    	
	    	case 10:
	    		 resid = R.drawable.live_background_10;
	    		 break;
	    	
	    	case 11:
	    		 resid = R.drawable.live_background_11;
	    		 break;
	    	
	    	case 12:
	    		 resid = R.drawable.live_background_12;
	    		 break;
	    	
	    	case 13:
	    		 resid = R.drawable.live_background_13;
	    		 break;
	    		 
	    	case 14:
	    		 resid = R.drawable.live_background_14;
	    		 break;
	    		 
	    	case 15:
	    		 resid = R.drawable.live_background_15;
	    		 break;
	    		
	    		 
	    	default:
	    		 break;
    	 }
       
    	 BitmapFactory.Options options=new BitmapFactory.Options();
    	 // This marks the decoded pixels as purgeable, so the system may reclaim them under memory
    	 // pressure.
    	 options.inPurgeable=true;
    	 bmap = BitmapFactory.decodeResource(getResources(), resid, options);
    	 this.findViewById(R.id.live_game_root_view).setBackgroundDrawable(new BitmapDrawable(bmap));
	}
	
	private void handleSessionM()
	{
		if(m_sessionMEnabled)
		{
			Runnable r = new Runnable()
			{
				  public void run()
				  {
					  if (sm != null) 
					  {
							  sm.presentActivity(SessionM.ActivityType.ACHIEVEMENT);
					  }
				  }
			};

			// No runnable is posted after destroy. sm is checked when the runnable runs, 2000 ms
			// later, because it may be null by then.
			if (!m_destroyed)
				m_handler.postDelayed(r, 2000L);
		}
		
	}
	
	private void redrawAllViews() 
	{  
		 // Old drawables are unbound before the new layout is set, so the previous background
		 // bitmap can be reclaimed before the next one is decoded.
		 View target = findViewById(R.id.live_game_root_view); 
		 if (target != null)
		 {
		           unbindDrawables(target);
		           System.gc();//reclaim some memory before allocating more
		 }
	
		setContentView(R.layout.live_game_screen_view);
		setBackground(Integer.parseInt(m_gameType));
		
       
		((TextView) findViewById(R.id.live_game_screen_card_price_value)).setText(Integer.toString(m_cardCost));
    	// The bingo counter and the called-ball lists are reset with the new layout. The lists are
    	// cleared in place, so anything sharing them also sees them empty.
    	m_previousBingosLeft = 0;
    	
    	
    	m_ballsCalled.clear();
        m_lettersCalled.clear();
        m_imagesCalled.clear();
	}
	
	private void redrawLuckyCharms()
	{
		if(m_ownsClover)	((ImageView) findViewById(R.id.clover_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_clover));
		if(m_ownsPenny)		((ImageView) findViewById(R.id.penny_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_penny));
		if(m_ownsRabbitFoot)((ImageView) findViewById(R.id.rabbit_foot_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_rabbits_foot));
		if(m_ownsHorseShoe)	((ImageView) findViewById(R.id.horse_shoe_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_horse_shoe));
		if(m_ownsTroll)		((ImageView) findViewById(R.id.troll_img)).setImageDrawable(getResources().getDrawable( R.drawable.icon_charm_troll));
	}
	
	private void handleAdLogic()
	{
		AdClassification adClass = new AdClassification("live_action");
		
		// Both interstitial types fall back to LBAdPopup (87944) when MoPub is not ready. Any
		// other type skips the ad and reloads the game directly.
		String adType = adClass.showRandom();
		
		if(adType.equals("interstitial_ad"))
		{
			if (m_interstitialAd.isReady())
			{
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			}
			else
			{
				Intent intent_lab = new Intent(this, LBAdPopup.class);
				intent_lab.putExtra("static_ad_id", Consts.getMoPubLabStaticAd());
				intent_lab.putExtra("static_banner_id", Consts.getMoPubLabBannerAd());
				startActivityForResult(intent_lab, 87944);
			}
		}
		else if(adType.equals("interstitial_video"))
		{
			
			if (m_interstitialAd.isReady())
			{
				m_interstitialAd.show();
				KontagentHelper.adShown("mopub", "interstitial");
			}
			else
			{
				Intent intent_lab = new Intent(this, LBAdPopup.class);
				intent_lab.putExtra("static_ad_id", Consts.getMoPubLabStaticAd());
				intent_lab.putExtra("static_banner_id", Consts.getMoPubLabBannerAd());
				startActivityForResult(intent_lab, 87944);
			}
		}
		else if(adType.equals("static_ad"))
		{
			Intent intent_lab = new Intent(this, LBAdPopup.class);
			intent_lab.putExtra("static_ad_id", Consts.getMoPubLabStaticAd());
			intent_lab.putExtra("static_banner_id", Consts.getMoPubLabBannerAd());
			startActivityForResult(intent_lab, 87944);
		}
		else
		{
			// This order matches the 87924 path: views first, then the snapshot and charms on the
			// new layout.
			redrawAllViews();
			getLiveGameSnapshot();
			handleSessionM();
			redrawLuckyCharms();
			
	    	isLoading = false;
		}
	}
	
	public boolean hasBeenGreaterThan24Hours()
	{
		long lastTimeDisplayed = UserInfo.getSharedInstance().getCurrentTimeInMillis();
		
		long currentTime = System.currentTimeMillis();
		long intervalTime = Dashboard.getSharedInstance().getLong("video_insufficient_coins_interval_time", 86400000L);

		// Zero means the popup was never shown. The default interval is 86400000 ms (24 h), but
		// the dashboard value can override it, so the method name holds only for the default.
		return lastTimeDisplayed == 0 || (currentTime - lastTimeDisplayed) > intervalTime;
	}

}
