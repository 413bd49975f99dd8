/*
 * Runs the login screen: it prepares shared settings and the device id, reports a fresh install to
 * the backend, and then signs the user in by one of three routes. A stored user id and session go
 * straight to InitApplicationTask. A Facebook session is first checked by
 * GetPermissionsFacebookTask and then logged in with GetLoginFacebookTask, and an email goes to
 * GetLoginTask. Each login task either starts InitApplicationTask or opens a popup activity whose
 * result comes back through onActivityResult, which then opens the main screen, the market page,
 * or stays here. InitApplicationTask does its preference, GCM, delay and Chartboost work on the
 * background thread and leaves navigation to the main thread. The tasks share isLoading,
 * isDestroyed, the splash dialog and handlerList, which onDestroy uses to cancel whatever is still
 * running.
 */
package com.obdenia.luckybingo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.applovin.sdk.AppLovinSdk;
import com.chartboost.sdk.Chartboost;
import com.google.android.gcm.GCMRegistrar;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.FacebookLoginActivity;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.GCMServerUtilities;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.network.ApiRequest;
import com.obdenia.network.ApiTask;
import com.obdenia.util.Dashboard;
import com.obdenia.util.Device;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.MusicPlayer;
import com.obdenia.util.UserInfo;
import com.sessionm.api.SessionM;
import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectCore;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class LBLoginScreen extends LuckyActivity {
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(".{1,256}\\@.{1,256}\\..{1,256}");

	private static final String TAG = "LBLoginScreen";
	/**
	 * isDestroyed is set only in onDestroy, and most task callbacks check it before touching views
	 * or preferences. isLoading blocks repeat taps on the Facebook and previous-emails buttons and
	 * is cleared by the various completion paths. The email and contact handlers check m_destroyed
	 * instead, a flag this class reads but never sets.
	 */
	private boolean isDestroyed, isLoading;
	/**
	 * Holds the backend-only GCM re-registration task. It clears itself in onPostExecute, and
	 * onDestroy cancels it if it is still running.
	 */
	AsyncTask<Void, Void, Void> m_registerTask;
	private ObdeNiaBackendHandler llBackend;
	/**
	 * Request codes passed to startActivityForResult. onActivityResult picks its branch by these
	 * values, so each one must stay distinct.
	 */
	private static final int NEW_USER_POPUP_ID = 87923;
	private static final int EXISTING_USER_EMAIL_PASSWORD_POPUP_ID = 87924;
	private static final int FORCE_UPGRADE_POPUP_ID = 87926;
	private static final int UPGRADE_POPUP_ID = 87927;
	private static final int PREVIOUS_EMAILS_POPUP_ID = 87928;
	private static final int FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE = 87929;
	/**
	 * Every login and permission task adds itself here, in its constructor or in onPreExecute, and
	 * its success handler removes it. onDestroy cancels whatever is still listed.
	 */
	private ArrayList<AsyncTask> handlerList;
	/**
	 * Extra put as false on the install-shortcut broadcast in checkIfNewInstall.
	 */
	private static final String EXTRA_SHORTCUT_DUPLICATE = "duplicate";
	private Dialog m_dialog;
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	/**
	 * uptimeMillis stamp taken when InitApplicationTask starts its background work, so that
	 * processAllJSONFromDoInBackground can sleep off only what is left of sign_in_delay.
	 */
	public long m_backendHandlerstartTime;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Consts.dump();
		
		// Done first so the ApiRequest defaults are in place before any task in this method is
		// created.
		ApiRequest.setDefaultServer(Consts.getBackendURL());
		ApiRequest.setDefaultAccessKey(Consts.getAccessKey());

		// The singletons receive the application context, which outlives this activity.
		UserInfo.getSharedInstance().init(getApplicationContext());
		MusicPlayer.getSharedInstance().init(getApplicationContext());

		// Restored before the isSessionValid checks further down in onCreate, which decide between
		// the permission check and secondaryLogin.
		FacebookHelper.restoreSession(this);

		// One editor is shared by every method, and each write through it is followed by commit().
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		llBackend = new ObdeNiaBackendHandler();
		isLoading = false;
		m_dialog = null;

		/* check if this is a new install */
		boolean newInstall = checkIfNewInstall();
		
		/*** DEVICE ID stuff ***/
		String prevDeviceId = userInfo.getString("device_id", null);
		
		/* a stored device id of "unknown" counts as missing and gets replaced */
		if ((prevDeviceId != null) && (prevDeviceId.equalsIgnoreCase("unknown"))) {
			prevDeviceId = null;
		}
		
		// checkIfNewInstall has already stored an id when the key was absent. This branch runs
		// when the stored id is still missing or was reset from "unknown" above, so a stored
		// "UNKNOWN" is replaced by a fresh Device.getDeviceID value.
		if (prevDeviceId == null) {
			String newDeviceId = Device.getDeviceID(this);
			userInfoEditor.putString("device_id", newDeviceId);
			userInfoEditor.commit();
		}

		// Must be created before firstLaunch, because FirstLaunchHandler adds itself to this list
		// in onPreExecute.
		handlerList = new ArrayList<AsyncTask>();

		if (newInstall) {
			firstLaunch();
		}

		setContentView(R.layout.login_view);

		setBackground();

		//Check the required permissions of Facebook
		if(FacebookHelper.getSharedFacebook().isSessionValid()){
			//GET facebook permissions
			new GetPermissionsFacebookTask(this,newInstall).execute();
		}else{
			// With no valid Facebook session, login proceeds at once. Otherwise
			// GetPermissionsFacebookTask calls secondaryLogin later, and only if the needed
			// permissions are present.
			secondaryLogin(newInstall);
		}
		
		AppLovinSdk.initializeSdk(this);
	}

	@Override
	protected void onStart() {
		super.onStart();

		KontagentHelper.startSession(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		MusicPlayer.getSharedInstance().playOrContinue(R.raw.background_song);
	}

	@Override
	protected void onPause() {
		LLLog.d(TAG,"onPause");
		
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Set first so that task callbacks arriving after this point, which test isDestroyed, skip
		// their view and preference work.
		isDestroyed = true;
		llBackend=null;
		userInfo = null;
		userInfoEditor = null;

		if (m_registerTask != null) {
			m_registerTask.cancel(true);
			m_registerTask = null;
		}

		// loop thru to cancel any async tasks.
		if (handlerList != null) {
			// cancel(true) interrupts running background work, and a cancelled AsyncTask does not
			// deliver onPostExecute, so none of these tasks can navigate after destruction.
			for (int i = 0; i < handlerList.size(); i++) {
				if (handlerList.get(i) != null) {
					handlerList.get(i).cancel(true);
				}
			}
			handlerList.clear();
			handlerList = null;
		}
		
		// Dismisses the splash so the dialog does not outlive the activity window.
		removeSplashScreen();
		
		super.onDestroy();
	}
		
	@Override
	protected int getRootViewId() {
		return R.id.login_screen_root_view;
	}
	
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * An install counts as new only when no "device_id" key exists. In that case it stores the id,
	 * sets the Dashboard feature flags to 1, zeroes the daily-bonus and rate-me counters, and
	 * commits. It then adds a launcher shortcut on non-Google-Play builds and connects Tapjoy. The
	 * Tapjoy check reads flags that were set to 1 a few lines earlier.
	 */
	private boolean checkIfNewInstall() {
		boolean newInstall = false;
		if (!userInfo.contains("device_id")) {
			// set the installation's initial values
			String deviceId = Device.getDeviceID(this);
			userInfoEditor.putString("device_id", deviceId);
			Dashboard.getSharedInstance().putInt("localytics", 1);
			Dashboard.getSharedInstance().putInt("pontiflex", 1);
			Dashboard.getSharedInstance().putInt("tapjoy_advertiser", 1);
			Dashboard.getSharedInstance().putInt("tapjoy_publisher", 1);
			Dashboard.getSharedInstance().putInt("sponsorpay_advertiser", 1);
			userInfoEditor.putInt(getString(R.string.APP_DAILY_BONUS_COUNT), 0);
			userInfoEditor.putBoolean(getString(R.string.APP_RATED_BY_USER), false);
			userInfoEditor.putInt(getString(R.string.APP_RATE_ME_LATER_COUNT), 0);
			userInfoEditor.putInt(getString(R.string.APP_RATE_LAST_PROMPT_DAILY_BONUS_COUNT), 0);
			userInfoEditor.commit();
			newInstall = true;
			
			//set up Shortcut
			if (!Consts.isGooglePlayApp()) {
				// The shortcut relaunches this activity through an explicit ACTION_MAIN intent,
				// and is labelled with app_name and the launcher icon.
				Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
				shortcutIntent.setClassName(this, getClass().getName());
				Intent intent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
				intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
				intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
				intent.putExtra(EXTRA_SHORTCUT_DUPLICATE, false);
				Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.bingo_launcher_icon);
				intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
				sendBroadcast(intent);
			}
			
			if ((Dashboard.getSharedInstance().getInt("tapjoy_advertiser", 0) == 1) ||
					(Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) == 1)){
				// Tapjoy is connected only when no instance exists yet. Any exception is logged so
				// that install setup still returns true.
				try {
					if(!TapjoyConnect.hasTapjoyConnectInstance()){
						TapjoyConnect.requestTapjoyConnect(getApplicationContext(), Consts.getTapjoyAppId(), Consts.getTapjoyAppSecret());
					}
				} catch (Exception e) {
					LLLog.e(TAG, e);
				}
			}
		}
		return newInstall;
	}

	/**
	 * Reports the install to "user/firstlaunch". It passes exactly two strings, JSON body then
	 * path, which is what FirstLaunchHandler.doInBackground requires.
	 */
	private void firstLaunch() {
		// inform the backend about a new install
		try {
			String tapjoy_device_id;
			tapjoy_device_id = TapjoyConnectCore.getDeviceID();
			// Math.random() is below 1, so the salt ranges from 0 to Integer.MAX_VALUE - 1. For
			// example, 0.5 gives 1073741823.
			int salt = (int) (Math.random() * Integer.MAX_VALUE);
			// tapjoy_device_id is sent only when Tapjoy has one. Otherwise the body carries just
			// device_id and salt.
			if (tapjoy_device_id != null){
				new FirstLaunchHandler().execute(new JSONObject().
						put("device_id", userInfo.getString("device_id", null)).
						put("tapjoy_device_id", tapjoy_device_id).
						put("salt", salt).
						toString(),"user/firstlaunch");
			}else{
				new FirstLaunchHandler().execute(new JSONObject().
						put("device_id", userInfo.getString("device_id", null)).
						put("salt", salt).
						toString(),"user/firstlaunch");
			}
		} catch (JSONException e) {
			LLLog.e(TAG, e);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
		// After the new-user or existing-user popup succeeds, Chartboost may be started, the
		// spinner is shown, and the main screen opens with CLEAR_TOP while this activity finishes.
		// A cancel only hides the spinner and leaves the login form usable.
		if (requestCode == NEW_USER_POPUP_ID) {
			if (resultCode == RESULT_OK) { // OK
				// initialize chartboost with necessary values on the backend and !userInfo.getFirstLaunch()
				if ((Dashboard.getSharedInstance().getInt("chartboost", 0) == 1) && (!UserInfo.getSharedInstance().getFirstLaunch())){
					initializeChartboost();
				}
				
				// show spinner
				findViewById(R.id.login_screen_spinner).setVisibility(View.VISIBLE);
				Intent intent = new Intent(this, LBMainScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("currency_sale", "currency_sale");
				startActivity(intent);
				finish();
			} else { // cancel
				// hide spinner
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
			}
		} else if (requestCode == EXISTING_USER_EMAIL_PASSWORD_POPUP_ID) {
			if (resultCode == RESULT_OK) { // OK
				// initialize chartboost with necessary values on the backend and !userInfo.getFirstLaunch()
				if ((Dashboard.getSharedInstance().getInt("chartboost", 0) == 1) && (!UserInfo.getSharedInstance().getFirstLaunch())){
					initializeChartboost();
				}
				
				// show spinner
				findViewById(R.id.login_screen_spinner).setVisibility(View.VISIBLE);

				Intent intent = new Intent(this, LBMainScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("currency_sale", "currency_sale");
				startActivity(intent);
				finish();
			} else { // cancel
				// hide spinner
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);

			}
		} else if (requestCode == FORCE_UPGRADE_POPUP_ID) {
			if (resultCode == RESULT_OK) {
				// OK opens the market link for the stored upgrade_package, falling back to this
				// app's own package name, and this screen stays open. Cancel finishes the
				// activity, so a forced upgrade cannot be skipped.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
			} else {
				finish();
			}
		} else if (requestCode == UPGRADE_POPUP_ID) {
			if (resultCode == RESULT_OK) {
				// An optional upgrade that is declined still continues to the main screen, the
				// same as a completed login.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink() + userInfo.getString("upgrade_package", getPackageName()))));
			} else {
				// done with login, go to main screen
				Intent intent = new Intent(this, LBMainScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("currency_sale", "currency_sale");
				startActivity(intent);
				finish();
			}
		} else if (requestCode == PREVIOUS_EMAILS_POPUP_ID) {
			if (resultCode == RESULT_OK) {
				String email = data.getStringExtra("email");
				// A non-empty email starts the same isknown request as the email button. An empty
				// or cancelled choice clears isLoading so the buttons respond again.
				if (email != null && email.length() > 0) {
					new GetLoginTask(email).execute();
					showSplashScreen();
				} else {
					isLoading = false;
				}
			} else {
				isLoading = false;
			}
		} else if (requestCode == FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE) {
			// Handled the same for every resultCode. facebookLoginActivityComplete checks session
			// validity again itself before logging in.
			isLoading = false;
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
			facebookLoginActivityComplete();
		}
	}

	@Override
	public void toast(String message) {
		// Overrides the inherited toast to show the custom toast_view layout for LENGTH_LONG. The
		// login tasks' messages also reach it through InitApplicationTask.toast.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

		// set the text in the view
		TextView tv = (TextView) layout.findViewById(R.id.toast_text);
		tv.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void setBackground() {
		findViewById(R.id.login_screen_root_view).setBackgroundDrawable(getResources().getDrawable(R.drawable.default_background));
	}

	/**
	 * Called from onActivityResult and FirstLaunchHandler on the main thread, and also from
	 * processAllJSONFromDoInBackground on InitApplicationTask's background thread.
	 */
	private void initializeChartboost(){
		Chartboost cb = Chartboost.sharedChartboost();
		cb.onCreate(this, Consts.getChartboostAppId(), Consts.getChartboostAppSignature(), null);
		cb.startSession();
	}
	
	/**
	 * c2dm_auto_logout is read only when "registration_id" is stored, and is then set to true. The
	 * registration attempt below therefore runs when that key is absent or its flag was still
	 * false. For example, once registration_id is stored and the flag is true, later calls do
	 * nothing.
	 */
	private void gcmRegistration() {
		// push notifications
		boolean c2dmAutologout = false;
		if (userInfo.contains("registration_id")) {
			c2dmAutologout = userInfo.getBoolean("c2dm_auto_logout", false);
			if (!c2dmAutologout) {
				userInfoEditor.putBoolean("c2dm_auto_logout", true);
				userInfoEditor.commit();
			}
		} else {
			userInfoEditor.putBoolean("c2dm_auto_logout", true);
			userInfoEditor.commit();
		}
		if (!c2dmAutologout) {
			final String regId = GCMRegistrar.getRegistrationId(this);
			// There are three cases. An empty id sends the REGISTER intent to Google. An id the
			// backend already knows is only logged. An id Google has issued but the backend lacks
			// is sent to the backend again on m_registerTask.
			if (regId.equals("")) {
				// Register with GCM
				Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
				// The "app" extra carries a PendingIntent that identifies this package to the
				// registration service.
				registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
				registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
				startService(registrationIntent);
				LLLog.d(TAG,"GCM -- trying to register with google");
			} else if (GCMRegistrar.isRegisteredOnServer(this)) { // already registered to backend
				LLLog.d(TAG,"GCM -- registration id: " + regId + " is already registered with google and backend server");
			} else { // present on google's server, but not on backend.
				// register again with the backend only
				LLLog.d(TAG, "GCM -- registration id: " + regId + " is already registered with google but not the backend server. " +
						"Attempting to re-register with backend server...");

				// GCMServerUtilities.register runs in doInBackground, off the calling thread.
				m_registerTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						GCMServerUtilities.register(LBLoginScreen.this, regId);
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						m_registerTask = null;
					}
				};
				m_registerTask.execute(null, null, null);
			}
		}
	}

	/**
	 * With a valid Facebook session, a stored user id and session go to InitApplicationTask, and
	 * anything else goes to Facebook login. Without Facebook, only a stored pair starts a task. A
	 * user id of 0 or a null session counts as unknown and leaves the login form showing.
	 */
	private void secondaryLogin(boolean newInstall){
		LLLog.d(TAG, "secondaryLogin");
		
		boolean isUserKnown = false;		
		int llUserId = UserInfo.getSharedInstance().getUserId();
		String sessionId = UserInfo.getSharedInstance().getSessionID();
		
		if (FacebookHelper.getSharedFacebook().isSessionValid()) { // NOTE: Make sure that every Facebook action is preceded by calling isSessionValid() first.
			if(llUserId != 0 && sessionId != null){ //found existing ll_user_id and session_id
				new InitApplicationTask().execute();
			}else{
				new GetLoginFacebookTask().execute();
			}
			isUserKnown = true;
		} else {
			if(llUserId != 0 && sessionId != null){ //found existing ll_user_id and session_id
				LLLog.d(TAG, "user known, ll_user_id: " + llUserId);
				new InitApplicationTask().execute();
				isUserKnown = true;
			}
		}
		
		// if user currently known, show a splash screen
		if (isUserKnown) {
			// The splash is shown only when a task was started above. The task's completion paths
			// remove it.
			showSplashScreen();
		}
		
		//FOR COPYRIGHT
		((TextView)findViewById(R.id.login_screen_obdenia_logo_slogan_obdenia_tm)).
			setText(getString(R.string.login_view_copyright_part_1)+" "+
					Calendar.getInstance().get(Calendar.YEAR)+" "+
					getString(R.string.login_view_copyright_part_2));
	}
	
	/**
	 * The dialog is made non-cancelable, so the back key cannot dismiss it, and only
	 * removeSplashScreen takes it down. It uses the full-screen PSBTheme style.
	 */
	private void showSplashScreen(){
		m_dialog = new Dialog(LBLoginScreen.this, R.style.PSBTheme);
		m_dialog.setContentView(R.layout.splash_screen_view);
		m_dialog.setCancelable(false);
		m_dialog.show();
	}
	
	/**
	 * Null-checked and nulls the field, so calling it twice, or when no splash is up, does
	 * nothing.
	 */
	private void removeSplashScreen(){
		if(m_dialog != null){
			m_dialog.dismiss();
			m_dialog = null;
		}
	}
	
	public void emailLoginButtonClickHandler(View v) {
		// isLoading is not set here. GetLoginTask.onPostExecute clears it when the request ends.
		if (!isLoading && !m_destroyed) {
			String email = ((EditText) findViewById(R.id.emailLoginTextBox)).getText().toString();
			LLLog.d(TAG, email);
			if (EMAIL_ADDRESS_PATTERN.matcher(email).matches()) {
				LLLog.d(TAG, "valid email: " + email);

				new GetLoginTask(email).execute();

				// present a dialog
				showSplashScreen();
			} else {
				LLLog.d(TAG, "Invalid email: " + email);
	
				toast(getString(R.string.login_view_invalid_email_message));
			}

			// The click sound plays for both valid and invalid input.
			playButtonClickSound();
		}
	}

	public void facebookButtonClickHandler(View v) {
		if (!isLoading) {
			isLoading = true;

			playButtonClickSound();

			// The session is forgotten before the validity check. If it still reports valid,
			// GetLogoutFacebookTask logs out and then opens FacebookLoginActivity. Both routes end
			// in FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE, which clears isLoading.
			FacebookHelper.forgetSession();
			if (FacebookHelper.getSharedFacebook().isSessionValid()) { // NOTE: Make sure that every Facebook action is preceded by calling isSessionValid() first.
				new GetLogoutFacebookTask(this).execute();
			} else {
				Intent intent = new Intent(this, FacebookLoginActivity.class);
				startActivityForResult(intent, FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE);
			}
		}
	}

	private void facebookLoginActivityComplete(){
		if(FacebookHelper.getSharedFacebook().isSessionValid()){ // NOTE: Make sure that every Facebook action is preceded by calling isSessionValid() first.
			SharedPreferences.Editor editor = UserInfo.getSharedInstance().getSharedPrefsEditor();

			// The connect flag is read from userInfo but written through the UserInfo editor. It
			// is written once, and only while the tapjoy_advertiser flag is 1.
			if (Dashboard.getSharedInstance().getInt("tapjoy_advertiser", 0) == 1) {
				boolean tapJoyFacebookConnectAction = userInfo.getBoolean(getString(R.string.TAPJOY_FACEBOOK_CONNECT_ACTION), false);
				if (!tapJoyFacebookConnectAction) {
					editor.putBoolean(getString(R.string.TAPJOY_FACEBOOK_CONNECT_ACTION), true);
					UserInfo.getSharedInstance().commitEditor();
				}
			}

			new GetLoginFacebookTask().execute();
			showSplashScreen();
		}		
	}

	public void previousEmailsClickHandler(View v) {
		if (!isLoading) {
			// Cleared again by the PREVIOUS_EMAILS_POPUP_ID branch of onActivityResult, or by
			// GetLoginTask when an email was chosen.
			isLoading = true;

			playButtonClickSound();

			startActivityForResult(new Intent(this, LBLoginPreviousEmailsPopup.class), PREVIOUS_EMAILS_POPUP_ID);
		}
	}

	public void contactUsClickHandler(View v) {
		if (!m_destroyed && !isLoading) {
			playButtonClickSound();

			// Builds a comma-separated summary of the last user name, the OS version and build,
			// the API level, the device, the model, the product and the app version. If the
			// version lookup throws, that part is left off and the mail is still sent.
			String deviceInfo = " Login";
			deviceInfo += ", LastUsed UserName: " + userInfo.getString("ll_user_name", "NoUserNameFound");
			deviceInfo += ", OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
			deviceInfo += ", OS API Level: " + Build.VERSION.SDK;
			deviceInfo += ", Device: " + Build.DEVICE;
			deviceInfo += ", Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
			try {
				deviceInfo += ", LuckyBingo Version: " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}

			Intent i = new Intent(Intent.ACTION_SEND);

			i.setType("text/plain");
			i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.main_screen_email_recipient) });
			// The subject starts with a bracketed random number from 0 to 9999999. For example,
			// 0.1234567 gives "[1234567] ", followed by the subject string and the device info.
			i.putExtra(Intent.EXTRA_SUBJECT, "[" + (int) (Math.random() * 10000000) + "] " + getString(R.string.main_screen_email_subject) + deviceInfo);
			try {
				startActivity(Intent.createChooser(i, getString(R.string.main_screen_send_feedback_header)));
			} catch (ActivityNotFoundException ex) {
				toast(getString(R.string.main_screen_email_error));
			}	
		}
	}

	/**
	 * Sends the first-launch report. onPreExecute registers it in handlerList, doInBackground
	 * posts the body through llBackend, and onPostExecute reads the reply. Unlike the other tasks,
	 * its onPostExecute does not check isDestroyed and is wrapped entirely in a catch that logs.
	 */
	private class FirstLaunchHandler extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				LLLog.d(TAG, "BackendHandler:doInBackground");
				// Any other number of params, or any exception, returns null. onPostExecute turns
				// null into the general error toast.
				if (params.length == 2) { // make sure the json body is sent to backend
					String jsonString = params[0];
					String path = params[1];

					String s = llBackend.sendToBackend(LBLoginScreen.this, Consts.getBackendURL(), Consts.getAccessKey(), jsonString, path);

					if (s != null){
						LLLog.d(TAG, "BackendHandler:doInBackground:result: " + s);
					}
					return s;
				}
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				LLLog.d(TAG, "BackendHandler:onPostExecute");

				if (result != null) {

					try {

						JSONObject json = new JSONObject(result);

						// force_upgrade is checked first, then error, then first_launch_saved, and
						// only one of the three branches runs.
						if (json.has("force_upgrade")) {
							LLLog.d(TAG, "force_upgrade");
							userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
							userInfoEditor.commit();

							// make them upgrade to play the game
							Intent intent = new Intent(LBLoginScreen.this, LBUpgradePopup.class);
							intent.putExtra("message", json.getString("force_upgrade"));
							intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
							intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
							intent.putExtra("image_url", json.getString("upgrade_image_url"));

							startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
						} else if (json.has("error")) { // error case
							LLLog.d(TAG, "error");
							if(json.getJSONObject("error").has("error_message")){
								toast(json.getJSONObject("error").getString("error_message"));
							}else{
								toast(getString(R.string.GENERAL_ERROR_MESSAGE));
							}
						} else if (json.has("data_type") && json.getString("data_type").equals("first_launch_saved")) {
							LLLog.d(TAG, "FIRST LAUNCH SAVED");

							// "message" is read with getString, so a reply without it throws here.
							// The inner catch then skips setFirstLaunch and the Dashboard update
							// below.
							if (!json.getString("message").equals("")) {
								toast(json.getString("message"));
							}

							// While this flag is set, the Chartboost checks in onActivityResult
							// and processAllJSONFromDoInBackground skip their initialization.
							UserInfo.getSharedInstance().setFirstLaunch(true);							

							// initialize Chartboost if enabled from backend
							if (json.optJSONObject("data") != null && json.optJSONObject("data").optInt("chartboost_first_launch") == 1) {
								initializeChartboost();
							}
							
							// initialize Offer Sessionm stuff if enabled from backend
							if (json.optJSONObject("data") != null && json.optJSONObject("data").optInt("sessionm") == 1 && UserInfo.getSharedInstance().getSessionMOffer()) {
								SessionM sm = com.sessionm.api.ext.SessionM.getInstance();
								sm.startSession(LBLoginScreen.this, Consts.getSessionMAppId());
								sm.setAutopresentMode(false);
								sm.logAction("session_m_login_complete");
							}
							

						}

						// Runs after whichever branch matched above, including force_upgrade and
						// error. optJSONObject yields null when "data" is absent or not an object,
						// and that null is what setDashboard then receives.
						JSONObject jsonData = json.optJSONObject("data");
						if (jsonData != null && jsonData.has("notify_if_no_account_hours")) {
							int notifyIfNoAccountHours = jsonData.getInt("notify_if_no_account_hours");
							Dashboard.getSharedInstance().putInt("notify_if_no_account_hours", notifyIfNoAccountHours);
						}

						Dashboard.getSharedInstance().setDashboard(jsonData);

					} catch (JSONException e) {
						LLLog.e(TAG, e);
					}
				} else {
					toast(getString(R.string.GENERAL_ERROR_MESSAGE));
				}

				handlerList.remove(this);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				LLLog.d(TAG, "BackendHandler:onPreExecute");
				handlerList.add(this);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}

		}
	}

	/**
	 * The email constructor asks the login backend whether an address is known. The no-argument
	 * constructor posts to "user/device" and is used when initApplication reports an invalid email
	 * session. Both add themselves to handlerList at construction.
	 */
	private class GetLoginTask extends LBApiTask {
		public GetLoginTask(String email) {
			super(LBLoginScreen.this, "user/email/isknown", Consts.getLoginBackendURL(), Consts.getUmAccessKey());
			LLLog.d(TAG, "GetLoginTask emailKnown constructor");

			m_apiRequest.setParameter("email", email);

			handlerList.add(this);
		}

		public GetLoginTask() {
			super(LBLoginScreen.this, "user/device", Consts.getLoginBackendURL(), Consts.getUmAccessKey());

			handlerList.add(this);
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			if (!isDestroyed) {	
				super.onPostExecute(result);
				
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
				isLoading = false;
			}			
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (!isDestroyed) {
				super.processSuccessOnMainThread(json);
				
				try{
					LLLog.d(TAG, "GetLoginTask.processSuccessfulJSON returned json from backend: " + json);

					// Reply routing covers five cases. force_upgrade opens the forced upgrade
					// popup. success stores the session and starts InitApplicationTask with the
					// splash still up. user_unknown offers account creation.
					// device_unknown_for_email asks for the password. device_unknown only shows
					// the message.
					if (json.has("force_upgrade")) {
						LLLog.d(TAG, "force_upgrade");
						userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
						userInfoEditor.commit();

						// make them upgrade to play the game
						removeSplashScreen();
						Intent intent = new Intent(LBLoginScreen.this, LBUpgradePopup.class);
						intent.putExtra("message", json.getString("force_upgrade"));
						intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
						intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
						intent.putExtra("image_url", json.getString("upgrade_image_url"));
						startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
					} else if (json.has("data_type") && json.getString("data_type").equals("success")) {
						// The session id and user id are stored before InitApplicationTask is
						// constructed, because its constructor reads both from UserInfo.
						UserInfo.getSharedInstance().setSessionID(json.getJSONObject("data").getString("session_id"));
						UserInfo.getSharedInstance().setUserId(json.getJSONObject("data").getInt("ll_user_id"));
						new InitApplicationTask().execute();
					} else if (json.has("data_type") && json.getString("data_type").equals("user_unknown")) {
						// unknown user: offer to create an account for the email
						String email = json.getJSONObject("data").getString("email");
						LLLog.d(TAG, "authenticateEmailLogin:processSuccessfulJSON:user_unknown, email:" + email);
						
						removeSplashScreen();
						Intent intent = new Intent(LBLoginScreen.this, LBNewUserLoginPopup.class);
						intent.putExtra("email", email);
						startActivityForResult(intent, NEW_USER_POPUP_ID);
						
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
	
					} else if (json.has("data_type") && json.getString("data_type").equals("device_unknown_for_email")) {
						// If device is unknown, and supplied email is known by the server
						LLLog.d(TAG, "authenticateEmailLogin:processSuccessfulJSON:device_unknown_for_email");
	
						// store it as a preference to be used as a default
						userInfoEditor.putString("email", json.getJSONObject("data").getString("email"));
						userInfoEditor.commit();
	
	
						removeSplashScreen();
	
						startActivityForResult(new Intent(LBLoginScreen.this, LBExistingUserEmailPasswordPopup.class), EXISTING_USER_EMAIL_PASSWORD_POPUP_ID);
					
					
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
					} else if (json.has("data_type") && json.getString("data_type").equals("device_unknown")) {
						   // device is unknown, and no email passed in
						LLLog.d(TAG, "device_unknown");
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
						removeSplashScreen();	
					}
				}catch(JSONException e){
					LLLog.e(TAG, e);					
				}
					
				// Removed from handlerList only here, when the activity is still alive.
				handlerList.remove(this);
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			LLLog.d(TAG, "GetLoginTask:processError");

			// Checks m_destroyed, not isDestroyed. The splash and spinner are dropped so the form
			// can be used again.
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);

				removeSplashScreen();
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);	
			}
		}	
		
	}

	private class GetLoginFacebookTask extends LBApiTask {

		public GetLoginFacebookTask() {
			// The constructor reads the token and expiry from the shared session, so the task must
			// only be built after isSessionValid. The Tapjoy id is sent when one is available.
			super(LBLoginScreen.this, "user/facebook", Consts.getLoginBackendURL(), Consts.getUmAccessKey());
			LLLog.d(TAG, "GetLoginFacebookTask constructor");

			m_apiRequest.setParameter("facebook_token",				FacebookHelper.getSharedFacebook().getAccessToken());// NOTE: Make sure that every Facebook action is preceded by calling isSessionValid() first.
			m_apiRequest.setParameter("facebook_token_expiration",	FacebookHelper.getSharedFacebook().getAccessExpires());// NOTE: Make sure that every Facebook action is preceded by calling isSessionValid() first.
			
			String tapjoy_device_id;
			tapjoy_device_id = TapjoyConnectCore.getDeviceID();
			if (tapjoy_device_id != null){
				m_apiRequest.setParameter("tapjoy_device_id",tapjoy_device_id);
			}

			handlerList.add(this);
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			LLLog.d(TAG, "GetLoginFacebookTask.processSuccessfulJSON");

			if (!isDestroyed) {
				super.processSuccessOnMainThread(json);
				
				try {
					LLLog.d(TAG, "GetLoginFacebookTask.processSuccessfulJSON returned json from backend: " + json);

					// Only "success" continues to InitApplicationTask. Any other data_type, or a
					// malformed reply, drops the splash and leaves the login form.
					if (json.has("data_type") && json.getString("data_type").equals("success")) {
						UserInfo.getSharedInstance().setSessionID(json.getJSONObject("data").getString("session_id"));
						UserInfo.getSharedInstance().setUserId(json.getJSONObject("data").getInt("ll_user_id"));
						new InitApplicationTask().execute();
					} else {
						removeSplashScreen();
					}
				}catch (JSONException e) {
					LLLog.e(TAG, e);
					removeSplashScreen();
				} 
				
				handlerList.remove(this);
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) { 
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);
				removeSplashScreen();
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Calls the Graph "me/permissions" endpoint itself instead of the base request, then maps the
	 * result onto the base success or error handlers. Before continuing it keeps the newInstall
	 * value it was given, to pass on to secondaryLogin.
	 */
	private class GetPermissionsFacebookTask extends ApiTask {
		//Asynchronous task to check the permissions locally and later force the user to log-out and log-in again if needed.
		boolean newInstall;

		public GetPermissionsFacebookTask(Context context, boolean newInstall) {
			super(context, null);
			LLLog.d(TAG, "GetPermissionsFacebookTask constructor");
			// Turns off the inherited progress-dialog flag, because this task shows
			// login_screen_spinner instead.
			m_showProgressDialog = false;

			this.newInstall = newInstall;
			handlerList.add(this);
		}

		@Override
		protected void onPreExecute() {
			LLLog.d(TAG, "GetPermissionsFacebookTask:onPreExecute");
			findViewById(R.id.login_screen_spinner).setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			LLLog.d(TAG, "GetPermissionsFacebookTask:doInBackground");
			String resultString;

			try {
				resultString = FacebookHelper.getSharedFacebook().request("me/permissions");
		
				if (resultString != null) {
					result = new JSONObject(resultString);
				}
			} catch (MalformedURLException e) {
				LLLog.e(TAG, e);
			} catch (IOException e) {
				LLLog.e(TAG, e);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// A null result, from an exception or an empty reply, goes to
			// processErrorOnMainThread, which shows the login form.
			if (result != null) {
				processSuccessOnMainThread(result);
			} else {
				processErrorOnMainThread(null);
			}
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (!isDestroyed) {
				super.processSuccessOnMainThread(json);

				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);

				try {

					LLLog.d(TAG, "JSON from Facebook is " + json.toString(4));
					
					boolean hasAllPermissions = false;
					
					// Only the first element of "data" is checked, and it must have both the email
					// and the user_birthday keys. An empty array makes getJSONObject(0) throw, and
					// the catch below only logs it, so no login route is started.
					if (json.has("data") && json.getJSONArray("data").getJSONObject(0).has("email") && json.getJSONArray("data").getJSONObject(0).has("user_birthday")){
						hasAllPermissions = true;
					}

					if (!hasAllPermissions){
						// Missing permissions force a logout, and GetLogoutFacebookTask then
						// reopens Facebook login so the user can grant them.
						FacebookHelper.forgetSession();
						new GetLogoutFacebookTask(LBLoginScreen.this).execute();	
					} else { // permission is already accepted.
						secondaryLogin(this.newInstall);
					}
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
				handlerList.remove(this);
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!isDestroyed) {
				super.processErrorOnMainThread(errorJSON);

				// show login screen by default
				isLoading = false;
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Logs out of Facebook and then always reopens FacebookLoginActivity. A logout reply of "true"
	 * is wrapped as {"data_type":"true"}, and other text is parsed as JSON. A reply that fails to
	 * parse becomes null, which leads to the error path.
	 */
	private class GetLogoutFacebookTask extends ApiTask {

		public GetLogoutFacebookTask(Context context) {
			super(context, null);
			LLLog.d(TAG, "GetLogoutFacebookTask constructor");
			m_showProgressDialog = false;

			handlerList.add(this);
		}

		@Override
		protected void onPreExecute() {
			LLLog.d(TAG, "GetLogoutFacebookTask:onPreExecute");
			findViewById(R.id.login_screen_spinner).setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject result = null;
			LLLog.d(TAG, "GetLogoutFacebookTask:doInBackground");
			String resultString;

			try {
				resultString = FacebookHelper.getSharedFacebook().logout(LBLoginScreen.this);
		
				LLLog.d(TAG, "returned resultString from facebook: " + resultString);

				if (resultString.equalsIgnoreCase("true")) {
					result = new JSONObject();
					result.put("data_type", resultString);
				} else if (resultString != null) {
					result = new JSONObject(resultString);
				}
			
			} catch (MalformedURLException e) {
				LLLog.e(TAG, e);
			} catch (IOException e) {
				LLLog.e(TAG, e);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
			return result;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			LLLog.d(TAG, "GetLogoutFacebookTask:onPostExecute");
			if (result != null) {
				processSuccessOnMainThread(result);
			} else {
				processErrorOnMainThread(null);
			}
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			if (!isDestroyed) {
				// Any non-null logout result counts as success and sends the user through Facebook
				// login again.
				super.processSuccessOnMainThread(json);

				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
				Intent intent = new Intent(LBLoginScreen.this, FacebookLoginActivity.class);
				// token has been invalidated, log in again
				startActivityForResult(intent, FACEBOOK_LOGIN_ACTIVITY_REQUEST_CODE);
				handlerList.remove(this);
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!isDestroyed) {
				super.processErrorOnMainThread(errorJSON);

				// show login screen by default
				isLoading = false;
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Calls "initApplication" with the stored user id and session id, plus the Tapjoy id when
	 * present, with request logging on. doInBackground handles the background-safe part of the
	 * reply. processSuccessOnMainThread then chooses the next screen through
	 * processAllJSONFromOnPostExecute.
	 */
	private class InitApplicationTask extends LBApiTask {

		public InitApplicationTask() {
			super(LBLoginScreen.this, "initApplication");
			m_showProgressDialog = false;
			m_apiRequest.setParameter("ll_user_id", UserInfo.getSharedInstance().getUserId());
			m_apiRequest.setParameter("session_id", UserInfo.getSharedInstance().getSessionID());
			String tapjoy_device_id;
			tapjoy_device_id = TapjoyConnectCore.getDeviceID();
			if (tapjoy_device_id != null){
				m_apiRequest.setParameter("tapjoy_device_id",tapjoy_device_id);
			}
			m_apiRequest.setLog(true);

			handlerList.add(this);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LLLog.d(TAG, "initApplicationTask:onPreExecute");
			findViewById(R.id.login_screen_spinner).setVisibility(View.VISIBLE);

			// Set here and cleared in onPostExecute, so the buttons stay blocked for the whole
			// request.
			isLoading = true;
		}
		
		@Override
		protected void onPostExecute(JSONObject result) {
			if (!isDestroyed) {	
				super.onPostExecute(result);
				LLLog.d(TAG, "InitApplicationTask:onPostExecute");
				
				isLoading = false;
			}
		}

		@Override
		protected void toast(String msg) {
			// Routes the task's messages to the activity's custom toast layout.
			LBLoginScreen.this.toast(msg);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			LLLog.d(TAG, "InitApplicationTask:doInBackground");
			// Stamped before the request is sent, so the network time counts toward sign_in_delay.
			// For example, a 2000 ms request under a 3000 ms delay leaves about 1000 ms to sleep.
			m_backendHandlerstartTime = SystemClock.uptimeMillis();

			// Prefs, GCM, the sign-in delay and Chartboost are handled here, off the main thread,
			// so the delay's sleep keeps the splash up without holding the UI.
			JSONObject json = super.doInBackground(params);
			if (json != null) {
				try {
					processAllJSONFromDoInBackground(json);
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
			return json;
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			// Shows the popup or main screen once doInBackground has handled the rest.
			super.processSuccessOnMainThread(json);
	
			try{
				processAllJSONFromOnPostExecute(json);
	
				// The Kontagent session start and application-added event run only when
				// processAllJSONFromOnPostExecute returned without throwing.
				KontagentHelper.startSession(m_context);
				KontagentHelper.applicationAdded(m_context);
						
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
			handlerList.remove(this);
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			if (!m_destroyed) {
				super.processErrorOnMainThread(errorJSON);

				removeSplashScreen();		
				findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);		
			}
		}
	}
	
	/**
	 * Runs on InitApplicationTask's background thread, and only for a successful reply without
	 * "error". It resets preferences when the user changes, stamps last_updated, registers for
	 * GCM, waits out the rest of sign_in_delay, and may start Chartboost.
	 */
	private void processAllJSONFromDoInBackground(JSONObject json) throws JSONException{
		if (!json.has("error")) {
			if (json.has("data_type") && json.getString("data_type").equals("success")) {
				// different user id: delete the previous user's shared preferences
				if(userInfo.getInt("ll_user_id", 0) != json.getJSONObject("data").getJSONObject("user_info").getInt("ll_user_id")){
					UserInfo.getSharedInstance().deleteUserPrefs();
				}
				// Stored as elapsedRealtime, the time since boot, not wall-clock time.
				userInfoEditor.putLong(getString(R.string.last_updated), SystemClock.elapsedRealtime());
				userInfoEditor.commit();

				//PUSH NOTIFICATION
				gcmRegistration();

				// wait out the remaining sign-in delay
				long sign_in_delay = Dashboard.getSharedInstance().getInt("sign_in_delay", 0);
				// Sleeps only when the elapsed time is above 0 and below the delay. With a 3000 ms
				// delay and 1200 ms elapsed it sleeps 1800 ms. A delay of 0 never sleeps.
				if (SystemClock.uptimeMillis() - m_backendHandlerstartTime < sign_in_delay
						&& SystemClock.uptimeMillis() - m_backendHandlerstartTime > 0) {
					LLLog.d(TAG, "waiting....");
					try {
						Thread.sleep(sign_in_delay - (SystemClock.uptimeMillis() - m_backendHandlerstartTime));
					} catch (InterruptedException e) {
						LLLog.e(TAG, e);
					} catch (IllegalArgumentException e) {
						LLLog.e(TAG, e);
					}
				}
				
				// initialize chartboost with necessary values on the backend and !userInfo.getFirstLaunch()
				if ((Dashboard.getSharedInstance().getInt("chartboost", 0) == 1) && (!UserInfo.getSharedInstance().getFirstLaunch())){
					initializeChartboost();
				}
			}
		}
	}
	
	private void processAllJSONFromOnPostExecute(JSONObject json) throws JSONException{
		// The order matters here: force_upgrade, then error, then each data_type. A reply that
		// matches none of them changes nothing, so the splash and spinner stay up.
		if (json.has("force_upgrade")) {
			LLLog.d(TAG, "force_upgrade");
			userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
			userInfoEditor.commit();

			// make them upgrade to play the game
			removeSplashScreen();
			Intent intent = new Intent(LBLoginScreen.this, LBUpgradePopup.class);
			intent.putExtra("message", json.getString("force_upgrade"));
			intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
			intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
			intent.putExtra("image_url", json.getString("upgrade_image_url"));
			startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);

			// Hidden after the popup starts, so the spinner is gone when the user returns from it.
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
		} else if (json.has("error")) { // error case
			LLLog.d(TAG, "error");
			if(json.getJSONObject("error").has("error_message")){
				toast(json.getJSONObject("error").getString("error_message"));
			}else{
				toast(getString(R.string.GENERAL_ERROR_MESSAGE));
			}
			removeSplashScreen();
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
		} else if (json.has("data_type") && json.getString("data_type").equals("success")) {
			LLLog.d(TAG, "success");

			// "upgrade" is optional and labels its cancel as "later". The UPGRADE_POPUP_ID result
			// then opens either the market page or the main screen.
			if (json.has("upgrade")) {
				userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
				userInfoEditor.commit();

				// give them a chance to upgrade
				removeSplashScreen();
				Intent intent = new Intent(LBLoginScreen.this, LBUpgradePopup.class);
				intent.putExtra("message", json.getString("upgrade"));
				intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
				intent.putExtra("cancel_label", getString(R.string.confirm_later_label));
				intent.putExtra("image_url", json.getString("upgrade_image_url"));
				startActivityForResult(intent, UPGRADE_POPUP_ID);
			} else {
				// done with login, go to main screen
				removeSplashScreen();

				Intent intent = new Intent(LBLoginScreen.this, LBMainScreen.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("currency_sale", "currency_sale");
				startActivity(intent);
				finish();
			}

			// Success responses are expected to carry "message". getString throws without it,
			// after navigation has already started. The caller's catch then skips the
			// Kontagent session start.
			if (!json.getString("message").equals("")) {
				toast(json.getString("message"));
			}
		} else if (json.has("data_type") && json.getString("data_type").equals("device_unknown_for_email")) {
			LLLog.d(TAG, "authenticateEmailLogin:onPostExecute:device_unknown_for_email");

			// store it as a preference to be used as a default
			userInfoEditor.putString("email", json.getJSONObject("data").getString("email"));
			userInfoEditor.commit();

			removeSplashScreen();
			startActivityForResult(new Intent(LBLoginScreen.this, LBExistingUserEmailPasswordPopup.class), EXISTING_USER_EMAIL_PASSWORD_POPUP_ID);
		
		
			if (!json.getString("message").equals("")) {
				toast(json.getString("message"));
			}
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
		} else if (json.has("data_type") && json.getString("data_type").equals("user_unknown")) {
			// unknown user: offer to create an account for the email
			String email = json.getJSONObject("data").getString("email");
			LLLog.d(TAG, "authenticateEmailLogin:onPostExecute:user_unknown, email:" + email);

			removeSplashScreen();
			Intent intent = new Intent(LBLoginScreen.this, LBNewUserLoginPopup.class);
			intent.putExtra("email", email);
			startActivityForResult(intent, NEW_USER_POPUP_ID);
			
			if (!json.getString("message").equals("")) {
				toast(json.getString("message"));
			}
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
		} else if (json.has("data_type") && json.getString("data_type").equals("device_unknown")) {
			// device is unknown, and no email passed in
			LLLog.d(TAG, "device_unknown");
			if (!json.getString("message").equals("")) {
				toast(json.getString("message"));
			}

			removeSplashScreen();
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
		} else if ((json.has("data_type")) && (json.getString("data_type").equals("initApplication_invalid_email_session"))) {
			// Gets a new session through "user/device". GetLoginTask's success then starts
			// InitApplicationTask again, with the splash kept up.
			LLLog.d(TAG, "invalid initApplication request. Making deviceKnown method call to obtain new session_id...");
			new GetLoginTask().execute();
		} else if ((json.has("data_type")) && (json.getString("data_type").equals("initApplication_invalid_facebook_session"))) {
			LLLog.d(TAG, "invalid initApplication request. Making facebookLogin method call to obtain new session_id...");
			// Gets a new session through Facebook login. The task reads the stored token when it
			// is constructed here.
			new GetLoginFacebookTask().execute();

			if (!json.getString("message").equals("")) {
				toast(json.getString("message"));
			}
			findViewById(R.id.login_screen_spinner).setVisibility(View.GONE);
		}
	}

}
