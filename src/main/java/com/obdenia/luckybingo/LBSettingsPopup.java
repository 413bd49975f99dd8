/*
 * Shows a settings screen whose switches mirror stored preferences and shared user state, and
 * saves each change as soon as the user taps a control. On create it reads optional game extras
 * and then fills the controls through updateSettingsScreen. On API 14 and later the controls are
 * Switch views, otherwise CheckBox views, chosen by m_deviceCompatible. Autodaub changes go to the
 * server through AutoDaubTask, which sets isLoading so the handlers that check it ignore taps
 * while it runs. Its success path keeps XP and level-up data that the back handlers return to the
 * caller. Upgrade and logout popups report back through onActivityResult, which can close the
 * screen with RESULT_OK.
 */
package com.obdenia.luckybingo;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.fiksu.asotracking.FiksuTrackingManager;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class LBSettingsPopup extends LuckyActivity
{
	// Dialog IDs
	private final static int TIME_DIALOG_ID = 87941;
	/**
	 * FORCE_UPGRADE_POPUP_ID and CONFIRM_LOGOUT_ACTIVITY_ID are the request codes matched in
	 * onActivityResult; any other code returns there without closing the screen.
	 */
	private final static int FORCE_UPGRADE_POPUP_ID = 87943;
  private final static int CONFIRM_LOGOUT_ACTIVITY_ID = 87944;
	/**
	 * Set while leaving through back or while AutoDaubTask runs; handlers that check it do nothing
	 * while it is true, and only the task's success and error paths set it false again.
	 */
	private boolean isLoading;
	private final static String TAG = "LBSettingsPopup";
	
	/**
	 * Filled from the AutoDaubTask response and sent back to the caller by the back handlers; zero
	 * and empty strings mean nothing to report.
	 */
	private int m_xpEarned;
	/**
	 * Static, so its value is shared across instances of this screen; -1 means the game extras
	 * were absent, and then AutoDaubTask leaves out in_game and game_id.
	 */
	private static int m_alreadyCheckedIn;
	private String m_levelUpText;
	private String m_levelUpBonus;
	 /**
	  * An empty string means there is no game context; set together with m_alreadyCheckedIn in
	  * onCreate.
	  */
	 private static String m_gameId;
	 /**
	  * True on API 14 and later; decides whether each toggle view is cast to Switch or CheckBox.
	  */
	 private boolean m_deviceCompatible;
	
	 // For setting time of psb checkin
	private Calendar m_Calendar;
		
	/**
	 * The "h:mm a" pattern gives 12-hour text, so 14:05 shows as "2:05 PM".
	 */
	private SimpleDateFormat m_TimeFormat;

	/**
	 * The tappable view that opens the time picker; it is enabled only while the check-in reminder
	 * is on.
	 */
	private TextView m_PickTime;
	/**
	 * Shows the reminder time, in black while the reminder is on and in gray while it is off.
	 */
	private TextView m_TimeDisplay;

	/**
	 * Loaded from the stored reminder time in onCreateDialog, replaced by the picker's choice in
	 * m_TimeSetListener, then read by psbUpdateTimeDisplay.
	 */
	private int m_Hour;
	private int m_Minute;

	//Shared Preferences
	private SharedPreferences userInfo;
	/**
	 * Created once in onCreate and reused for every preference write in this screen.
	 */
	private SharedPreferences.Editor userInfoEditor;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LLLog.d(TAG, "onCreate");

		userInfo = PreferenceManager.getDefaultSharedPreferences(this.getApplication());
		userInfoEditor = userInfo.edit();

		isLoading = false;
		m_xpEarned = 0;
		m_levelUpText = "";
		m_levelUpBonus = "";
    // ICE_CREAM_SANDWICH is API 14, the same level named by @TargetApi(14) on the methods that
    // cast to Switch.
    m_deviceCompatible = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH;
		
		setContentView(R.layout.settings_popup_view);

		// Both extras must be present; if either one is missing, the screen falls back to no game
		// context.
		if(getIntent().hasExtra("game_id") && getIntent().hasExtra("in_game")) {
			m_gameId = getIntent().getStringExtra("game_id");
			m_alreadyCheckedIn = getIntent().getIntExtra("in_game", 0);
		} else {
			m_gameId = "";
			m_alreadyCheckedIn = -1;
		}
		// Must run after setContentView, because it looks up the views of that layout.
		updateSettingsScreen();
	}

	@Override
	protected void onResume()
	{
		LLLog.d(TAG, "onResume");
		super.onResume();
		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}

	@Override
	protected void onDestroy() 
	{
		LLLog.d(TAG, "onDestroy");
		userInfo = null;
		userInfoEditor = null;
		super.onDestroy();
	}

	@Override
	protected int getRootViewId() 
	{
		return R.id.settings_popup_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);		  
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);

		switch (requestCode) 
		{
		case FORCE_UPGRADE_POPUP_ID:
			if (resultCode == Activity.RESULT_OK)
			{
				// OK from the upgrade popup opens the market listing for the stored
				// upgrade_package, or for this app's package if none is stored; the shared block
				// below then closes the screen.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
			} 
			else 
			{
				//If the user canceled out of the popup, just get out
				setResult(Activity.RESULT_OK);	
				finish();
			}
			break;
    // Logout needs no work of its own; the shared block below finishes the screen when the user
    // confirmed.
    case CONFIRM_LOGOUT_ACTIVITY_ID:
      break;
    default:
      // Unknown request codes return here and never reach the finishing block.
      return;
		}
    // Reached only for the two known codes: on OK the spinner is shown, RESULT_OK goes back to the
    // caller and the screen closes.
    if (resultCode == Activity.RESULT_OK)
    {
      findViewById(R.id.settings_screen_spinner).setVisibility(View.VISIBLE);
      Intent intent = new Intent();
      setResult(Activity.RESULT_OK, intent);
      finish();
    }
	}

  @TargetApi(14)
  public void updateSettingsScreen()
	{
		LLLog.d(TAG, "updateSettingsScreen");

		//Set initial values for the settings switches
		try {
			// If auto_daub is absent, including the "{}" default, autodaub shows as off and the
			// other switches still load their saved values.
			JSONObject jsonStats = new JSONObject(userInfo.getString("user_stats", "{}"));
      // Both branches load the same values and differ only in the widget class used for the cast.
      if( m_deviceCompatible ){
        Switch checkbox = (Switch)findViewById(R.id.my_account_autodaub_checkbox);
        checkbox.setChecked(jsonStats.optInt("auto_daub", 0) == 1);

        Switch backgroundMusicButton = (Switch) findViewById(R.id.my_account_background_music_checkbox);
        // Background music and sound effects default to on when they were never saved.
        backgroundMusicButton.setChecked(userInfo.getBoolean("background_music", true));

        Switch allSoundEffects = (Switch) findViewById(R.id.my_account_background_all_sound_checkbox);
        allSoundEffects.setChecked(userInfo.getBoolean("all_sound_effects", true));

        Switch psbCheckinReminder = (Switch) findViewById(R.id.my_account_psb_checkin_reminder_checkbox);
        psbCheckinReminder.setChecked(UserInfo.getSharedInstance().getPsbCheckinReminder());

        Switch notificationsButton = (Switch) findViewById(R.id.my_account_gift_push_notifications_checkbox);
        // The push switches show the inverse of the stored disable flags, so checked means
        // notifications are on.
        notificationsButton.setChecked(!UserInfo.getSharedInstance().getDisableGiftPushNotifications());

        Switch allPushNotificationsButton = (Switch) findViewById(R.id.my_account_all_push_notifications_checkbox);
        allPushNotificationsButton.setChecked(!UserInfo.getSharedInstance().getDisableAllPushNotifications());
      } else {
        CheckBox checkbox = (CheckBox)findViewById(R.id.my_account_autodaub_checkbox);
        checkbox.setChecked(jsonStats.optInt("auto_daub", 0) == 1);

        CheckBox backgroundMusicButton = (CheckBox) findViewById(R.id.my_account_background_music_checkbox);
        backgroundMusicButton.setChecked(userInfo.getBoolean("background_music", true));

        CheckBox allSoundEffects = (CheckBox) findViewById(R.id.my_account_background_all_sound_checkbox);
        allSoundEffects.setChecked(userInfo.getBoolean("all_sound_effects", true));

        CheckBox psbCheckinReminder = (CheckBox) findViewById(R.id.my_account_psb_checkin_reminder_checkbox);
        psbCheckinReminder.setChecked(UserInfo.getSharedInstance().getPsbCheckinReminder());

        CheckBox notificationsButton = (CheckBox) findViewById(R.id.my_account_gift_push_notifications_checkbox);
        notificationsButton.setChecked(!UserInfo.getSharedInstance().getDisableGiftPushNotifications());

        CheckBox allPushNotificationsButton = (CheckBox) findViewById(R.id.my_account_all_push_notifications_checkbox);
        allPushNotificationsButton.setChecked(!UserInfo.getSharedInstance().getDisableAllPushNotifications());
      }
		}
		catch (JSONException e)
		{
			// A malformed user_stats string throws in the JSONObject constructor, so no switch
			// gets set, but the reminder time setup below still runs.
			LLLog.e(TAG, e);
		}

		m_PickTime = (TextView)findViewById(R.id.my_account_psb_checkin_reminder_time);
		m_TimeDisplay = (TextView)findViewById(R.id.my_account_psb_checkin_reminder_display_time);

		m_TimeFormat = new SimpleDateFormat("h:mm a");
		// set time
		UserInfo.getSharedInstance().setPsbCheckinReminderNotifyTime(UserInfo.getSharedInstance().getPsbCheckinReminderNotifyTime());
		// Shows the stored reminder time in the 12-hour format.
		m_TimeDisplay.setText(m_TimeFormat.format(UserInfo.getSharedInstance().getPsbCheckinReminderNotifyTime()));

		// The picker can be opened only while the reminder is on; psbCheckinReminderClickHandler
		// keeps this in step later.
		if (UserInfo.getSharedInstance().getPsbCheckinReminder())
		{
			m_PickTime.setEnabled(true);
			m_TimeDisplay.setTextColor(Color.BLACK);
		}
		else
		{
			m_PickTime.setEnabled(false);
			m_TimeDisplay.setTextColor(Color.GRAY);	
		}

		// Opens the reminder time picker
		View.OnClickListener clickListener = new View.OnClickListener()
		{
			public void onClick(View v)
			{
				showDialog(TIME_DIALOG_ID);
			}
    }; 
    // Tapping calls showDialog, which builds the picker through onCreateDialog.
    m_PickTime.setOnClickListener(clickListener);
    }

	//--------------------------------------------------------------------------
	// onClick Handlers
	//--------------------------------------------------------------------------

	public void backButtonClickHandler(View v)
	{
		// The flag stops a second tap from setting a result twice once the screen is already
		// closing.
		if (!isLoading)
		{
			isLoading = true;
			playButtonClickSound();
			Intent resultIntent = new Intent();
			// Extras are added only when something was earned, so the caller sees no xp or levelup
			// keys otherwise.
			if (m_xpEarned > 0)
			{
				resultIntent.putExtra("xp", m_xpEarned);
			}
			if (!m_levelUpText.equals(""))
			{
				resultIntent.putExtra("levelup_msg", m_levelUpText);
				resultIntent.putExtra("levelup_coin_bonus", m_levelUpBonus);
			}
			// The result is RESULT_CANCELED even when extras are present; the upgrade and logout
			// exits return RESULT_OK instead.
			setResult(Activity.RESULT_CANCELED, resultIntent);
			finish();
		}
	}

  @Override
  public void onBackPressed()
  {
    // Mirrors backButtonClickHandler for the hardware back key, except that it plays no click
    // sound and lets the base class close the screen.
    if (!isLoading)
    {
      isLoading = true;
      Intent resultIntent = new Intent();
      if (m_xpEarned > 0)
      {
        resultIntent.putExtra("xp", m_xpEarned);
      }
      if (!m_levelUpText.equals(""))
      {
        resultIntent.putExtra("levelup_msg", m_levelUpText);
        resultIntent.putExtra("levelup_coin_bonus", m_levelUpBonus);
      }
      setResult(Activity.RESULT_CANCELED, resultIntent);
      super.onBackPressed();
    }
  }

	public void checkForUpdateClickHandler(View v)
	{
		if (!isLoading)
		{
			playButtonClickSound();

			// Opens the market listing for the stored upgrade package, or for this app's package
			// when none is stored.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
		}
	}

  @TargetApi(14)
  public void giftPushNotifications(View v)
  {
    if (!isLoading)
    {
      if (m_deviceCompatible) {
        Switch button = (Switch) findViewById(R.id.my_account_gift_push_notifications_checkbox);
        // Inverts the widget's current state and stores the matching disable flag: turning the
        // switch off stores true.
        if (button.isChecked()) {
          button.setChecked(false);
          UserInfo.getSharedInstance().setDisableGiftPushNotifications(true);
        } else {
          button.setChecked(true);
          UserInfo.getSharedInstance().setDisableGiftPushNotifications(false);
        }
      } else {
        CheckBox button = (CheckBox) findViewById(R.id.my_account_gift_push_notifications_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          UserInfo.getSharedInstance().setDisableGiftPushNotifications(true);
        } else {
          button.setChecked(true);
          UserInfo.getSharedInstance().setDisableGiftPushNotifications(false);
        }
      }
      playButtonClickSound();
    }
  }

  @TargetApi(14)
  public void allPushNotifications(View v)
  {
    if (!isLoading)
    {

      if (m_deviceCompatible) {
        Switch button = (Switch) findViewById(R.id.my_account_all_push_notifications_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          // Same scheme as the gift switch, but it stores the flag that covers all push
          // notifications.
          UserInfo.getSharedInstance().setDisableAllPushNotifications(true);
        } else {
          button.setChecked(true);
          UserInfo.getSharedInstance().setDisableAllPushNotifications(false);
        }
      } else {
        CheckBox button = (CheckBox) findViewById(R.id.my_account_all_push_notifications_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          UserInfo.getSharedInstance().setDisableAllPushNotifications(true);
        } else {
          button.setChecked(true);
          UserInfo.getSharedInstance().setDisableAllPushNotifications(false);
        }
      }
      playButtonClickSound();
    }
  }

  @TargetApi(14)
  public void backgroundMusicClickHandler(View v)
  {
    if (!isLoading)
    {
      if(m_deviceCompatible) {
        Switch button = (Switch) findViewById(R.id.my_account_background_music_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          // Each change is committed at once, and playback stops or starts right away to match.
          userInfoEditor.putBoolean("background_music", false);
          userInfoEditor.commit();
          MusicPlayer.getSharedInstance().stop();
        } else {
          button.setChecked(true);
          userInfoEditor.putBoolean("background_music", true);
          userInfoEditor.commit();
          MusicPlayer.getSharedInstance().play(R.raw.background_song);
        }
      } else {
        CheckBox button = (CheckBox) findViewById(R.id.my_account_background_music_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          userInfoEditor.putBoolean("background_music", false);
          userInfoEditor.commit();
          MusicPlayer.getSharedInstance().stop();
        } else {
          button.setChecked(true);
          userInfoEditor.putBoolean("background_music", true);
          userInfoEditor.commit();
          MusicPlayer.getSharedInstance().play(R.raw.background_song);
        }
      }
      userInfoEditor.commit();
      playButtonClickSound();
    }
  }

  @TargetApi(14)
  public void soundsClickHandler(View v)
  {
    if (!isLoading)
    {
      if( m_deviceCompatible ){
        Switch button = (Switch) findViewById(R.id.my_account_background_all_sound_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          // Only the preference changes here; nothing is played or stopped.
          userInfoEditor.putBoolean("all_sound_effects", false);
          userInfoEditor.commit();
        } else {
          button.setChecked(true);
          userInfoEditor.putBoolean("all_sound_effects", true);
          userInfoEditor.commit();
        }
      } else {
        CheckBox button = (CheckBox) findViewById(R.id.my_account_background_all_sound_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          userInfoEditor.putBoolean("all_sound_effects", false);
          userInfoEditor.commit();
        } else {
          button.setChecked(true);
          userInfoEditor.putBoolean("all_sound_effects", true);
          userInfoEditor.commit();
        }
      }
      userInfoEditor.commit();
      playButtonClickSound();
    }
  }

	public void rateUsClickHandler(View v)
	{
		if (!isLoading)
		{
			playButtonClickSound();
			// Opens the same market link as the update button.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
		}
	}

  public void privacyPolicyClickHandler(View v)
  {
    if (!isLoading)
    {
      playButtonClickSound();
      // Opens the privacy page in whatever app handles ACTION_VIEW for that address.
      Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games-studio.example/privacy"));
      startActivity(browserIntent);
    }
  }

	public void contactUsClickHandler(View v)
	{
		playButtonClickSound();

		// Create a string containing some misc device info
		String DeviceInfo = " ";
		// Device details are gathered into one string that is appended to the email subject.
		DeviceInfo += "UserName: " + userInfo.getString("ll_user_name", "NoUserNameFound");
		DeviceInfo += ", OS Version: " + System.getProperty("os.version") + "(" + android.os.Build.VERSION.INCREMENTAL + ")";
		DeviceInfo += ", OS API Level: " + android.os.Build.VERSION.SDK;
		DeviceInfo += ", Device: " + android.os.Build.DEVICE;
		DeviceInfo += ", Model (and Product): " + android.os.Build.MODEL + " (" + android.os.Build.PRODUCT + ")";
		try
		{
			// getPackageInfo can throw; the version is then left out and the error only logged.
			DeviceInfo += ", LuckyBingo Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			try {
				LLLog.e(TAG, e);
			} catch (Exception e1) {
			}
		}
		DeviceInfo += "/5.7-67-8-14-0";

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.main_screen_email_recipient) });
		// The subject starts with a bracketed random number from 0 to 9999999, for example
		// "[4821337] ", followed by the subject string and the device details.
		i.putExtra(Intent.EXTRA_SUBJECT, "[" + (int)(10000000*Math.random()) + "] " + getString(R.string.main_screen_email_subject) + DeviceInfo);

		try
		{
			// With no app able to send, ActivityNotFoundException is caught and shown through the
			// custom toast.
			startActivity(Intent.createChooser(i, getString(R.string.main_screen_send_feedback_header)));
		}
		catch (android.content.ActivityNotFoundException e)
		{
			toast(getString(R.string.main_screen_email_error));
		}
	}

  // Brings up confirm logout dialog
  public void logoutClickHandler(View v) {
    // Records the logout button event before opening the confirm popup.
    KontagentHelper.button("LBSettingsPopup", "logout");
    Intent intent = new Intent(this, LBConfirmPopup.class);
    intent.putExtra("header", getString(R.string.home_screen_confirm_delete_header));
    intent.putExtra("message", getString(R.string.main_screen_logout_confirm_logout_text));
    intent.putExtra("ok_label", getString(R.string.main_screen_logout_confirm_logout_label));
    intent.putExtra("cancel_label", getString(R.string.cancel_button_label));
    // The answer arrives in onActivityResult; only a confirming RESULT_OK finishes this screen.
    startActivityForResult(intent, CONFIRM_LOGOUT_ACTIVITY_ID);
  }

  @TargetApi(14)
  public void autodaubClickHandler(View v)
	{
    // Assigned in every branch, since the event call below is reached only inside the isLoading
    // check.
    boolean autoDaubIsNowTurnedOn;
		if (!isLoading)
		{
      if( m_deviceCompatible ){
        Switch button = (Switch)findViewById(R.id.my_account_autodaub_checkbox);
        if (button.isChecked()) {
          button.setChecked(false);
          autoDaubIsNowTurnedOn = false;
          // The widget flips before the server answers; 0 asks to turn autodaub off and 1 to turn
          // it on, and processErrorOnMainThread flips the widget back if the request fails.
          new AutoDaubTask(0, m_alreadyCheckedIn).execute();
        } else {
          button.setChecked(true);
          autoDaubIsNowTurnedOn = true;

          new AutoDaubTask(1, m_alreadyCheckedIn).execute();
        }
      } else {
			CheckBox button = (CheckBox)findViewById(R.id.my_account_autodaub_checkbox);

        if (button.isChecked()) {
				button.setChecked(false);
          autoDaubIsNowTurnedOn = false;
				new AutoDaubTask(0, m_alreadyCheckedIn).execute();
			} else {
				button.setChecked(true);
          autoDaubIsNowTurnedOn = true;
				new AutoDaubTask(1, m_alreadyCheckedIn).execute();
			}
      }
			playButtonClickSound();
      // Reports the state the user just chose, not the server's answer.
      KontagentHelper.autodaub(autoDaubIsNowTurnedOn);
		}
	}

  @TargetApi(14)
  public void psbCheckinReminderClickHandler(View v)
  {
    if (!isLoading)
    {
      if( m_deviceCompatible ){
          Switch button = (Switch) findViewById(R.id.my_account_psb_checkin_reminder_checkbox);
          // Flips the widget first, then stores its new checked state as the reminder setting.
          button.setChecked(!button.isChecked());
          UserInfo.getSharedInstance().setPsbCheckinReminder(button.isChecked());
        } else {
          CheckBox button = (CheckBox) findViewById(R.id.my_account_psb_checkin_reminder_checkbox);
          button.setChecked(!button.isChecked());
          UserInfo.getSharedInstance().setPsbCheckinReminder(button.isChecked());
        }

      playButtonClickSound();
      // Reads the stored value back, so the picker's state follows what UserInfo now holds.
      if (UserInfo.getSharedInstance().getPsbCheckinReminder())
      {
        m_PickTime.setEnabled(true);
        m_TimeDisplay.setTextColor(Color.BLACK);
      }
      else
      {
        m_PickTime.setEnabled(false);
        m_TimeDisplay.setTextColor(Color.GRAY);	
      }
    }
  }

  public void psbCheckinTimeClickHandler(View v)
  {
    // Fetches the time view again and attaches the same listener that updateSettingsScreen sets,
    // so a later tap opens the picker.
    m_PickTime = (TextView)findViewById(R.id.my_account_psb_checkin_reminder_time);

    View.OnClickListener clickListener = new View.OnClickListener()
    {
      public void onClick(View v)
      {
        showDialog(TIME_DIALOG_ID);
      }
    }; 
    m_PickTime.setOnClickListener(clickListener);
	}

  // Shows the chosen psb reminder time and stores it
  private void psbUpdateTimeDisplay()
	{
		// A fresh Calendar carries today's date and the current seconds, so only the hour and
		// minute come from the picker; choosing 19:30 shows "7:30 PM" and stores today's date at
		// that time.
		m_Calendar = Calendar.getInstance();
		m_Calendar.set(Calendar.HOUR_OF_DAY, m_Hour);
		m_Calendar.set(Calendar.MINUTE, m_Minute);
		m_TimeDisplay.setText(m_TimeFormat.format(m_Calendar.getTime()));
		UserInfo.getSharedInstance().setPsbCheckinReminderNotifyTime(m_Calendar.getTime());
	}

  /**
   * Called when the user confirms the picker; the hour and minute must be stored before
   * psbUpdateTimeDisplay reads them.
   */
  private final TimePickerDialog.OnTimeSetListener m_TimeSetListener = new TimePickerDialog.OnTimeSetListener()
        {
	        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
	        {
		        m_Hour = hourOfDay;
		        m_Minute = minute;
		        psbUpdateTimeDisplay();
	        }
        };

  @Override
	protected Dialog onCreateDialog(int id)
	{
		final Dialog dialog;
		// getHours and getMinutes of Date give 0 to 23 and 0 to 59. Activity.showDialog builds a
		// dialog once per id and then reuses it, so these initial values are read when the picker
		// is first created.
		m_Hour = UserInfo.getSharedInstance().getPsbCheckinReminderNotifyTime().getHours();
		m_Minute = UserInfo.getSharedInstance().getPsbCheckinReminderNotifyTime().getMinutes();
		
		switch (id)
		{
		  case TIME_DIALOG_ID:
		  {
			  // The false argument asks for a 12-hour picker, matching the "h:mm a" display.
			  dialog = new TimePickerDialog(this, m_TimeSetListener, m_Hour, m_Minute, false);
			  break;
		  }
		  default:
			  // Unknown ids get no dialog.
			  dialog = null;
		}
		return dialog;
	}

	//--------------------------------------------------------------------------
	// Tasks
	//--------------------------------------------------------------------------

	private class AutoDaubTask extends LBApiTask
	{
		/**
		 * autoDaub is 0 or 1; inGame is sent only when the screen has a game context.
		 */
		public AutoDaubTask(final int autoDaub, final int inGame)
		{
			super(LBSettingsPopup.this, "user/settings/autodaub");
			m_apiRequest.setParameter("autodaub_setting", autoDaub);
			// The check reads the static fields set in onCreate, so both game extras must have
			// been present.
			if (!m_gameId.equals("") && m_alreadyCheckedIn != -1) {
				m_apiRequest.setParameter("in_game", inGame);
				m_apiRequest.setParameter("game_id", m_gameId);
			}
			// Shows a progress dialog while the request runs.
			m_showProgressDialog = true;
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Blocks the handlers that check isLoading until the success or error path resets it.
			isLoading = true;
		}

		@Override
		protected JSONObject doInBackground(Void... v)
		{
			// The base class performs the request on the background thread; a matching answer is
			// then saved under "game_id_" plus its id, so game 42 is stored under "game_id_42".
			JSONObject json = super.doInBackground(v);
			try
			{
				if (json != null)
				{
					boolean hasError = json.has("error");
					// Only the autodaub_updated_on answer is saved; error answers and other data
					// types leave the preferences unchanged.
					if (!hasError && json.getString("data_type").equals("autodaub_updated_on"))
					{
						JSONObject data = json.getJSONObject("data");
						userInfoEditor.putString("game_id_" + data.getInt("game_id"), data.toString()); 
						userInfoEditor.commit();
					}
				}
			}
			catch (Exception e)
			{
				// Parse errors are only logged, and the JSON is still returned for the main-thread
				// step.
				LLLog.e(TAG, e);
			}
			return json;
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json)
		{
			super.processSuccessOnMainThread(json);
			LLLog.d(TAG, "AutoDaubTask:processSuccessfulJSON");

			try
			{
				// A missing data_type throws JSONException, which is caught below; isLoading is
				// still reset afterward.
				String dataType = json.getString("data_type");

				if (dataType.equals("autodaub_updated_on"))
				{
					LLLog.d(TAG, "autodaub updated on ");
					if (json.getJSONObject("data").has("xp_earned"))
					{
						// A positive xp_earned also sets xp_delta to 1 as a marker, and the amount
						// goes back to the caller on back.
						m_xpEarned = json.getJSONObject("data").getInt("xp_earned");
						if (m_xpEarned > 0)
						{
							userInfoEditor.putInt("xp_delta", 1);
							userInfoEditor.commit();
						}
					}

					// A level-up counts only when levelup_msg is present and not empty; then
					// level_delta is set to 1 as a marker.
					if (json.getJSONObject("data").has("levelup_msg") && json.getJSONObject("data").getString("levelup_msg").length() > 0)
					{
						userInfoEditor.putInt("level_delta", 1);
						userInfoEditor.commit();
						// Reaching level 5 uploads a registration event through the tracking
						// library.
						if(json.getJSONObject("account_info").getInt("level") == 5)
						 {
								FiksuTrackingManager.uploadRegistrationEvent(LBSettingsPopup.this, "");					
						 }
						// Kept until back is pressed, then returned as levelup_msg and
						// levelup_coin_bonus.
						m_levelUpText = json.getJSONObject("data").getString("levelup_msg");
						m_levelUpBonus = json.getJSONObject("data").getString("levelup_coin_bonus");
					}
				}
			}
			catch (JSONException e)
			{
				LLLog.e(TAG, e);
			}
			// Reset after every path through this method, including the ones where JSON parsing
			// failed.
			isLoading = false;
		}
    
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON)
		{
			super.processErrorOnMainThread(errorJSON);
			((CompoundButton) findViewById(R.id.my_account_autodaub_checkbox)).toggle();
			isLoading = false;
		} 
	}
    
  @Override
  public void toast(final String message) 
  {
    LayoutInflater inflater = getLayoutInflater();
    // Shows the message in the app's own toast layout for a long duration instead of the default
    // toast look.
    View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

    TextView text = (TextView) layout.findViewById(R.id.toast_text);
    text.setText(message);

    Toast toast = new Toast(getApplicationContext());
    toast.setDuration(Toast.LENGTH_LONG);
    toast.setView(layout);
    toast.show();
  }		 
}
