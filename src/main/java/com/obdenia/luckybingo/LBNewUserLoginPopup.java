/*
 * Shows a confirmation screen for creating a new account from an email address passed in the
 * launching intent, and on accept runs a two-step login. GetLoginTask posts the email to the login
 * backend; on success it passes the returned user id and session id to InitApplicationTask. That
 * task calls initApplication off the main thread and stores the returned user, account, stats,
 * cost-table, billboard and known-user data in the default shared preferences and the UserInfo
 * singleton. Back on the main thread it finishes, shows an error toast, or opens an upgrade popup
 * whose result onActivityResult handles. The isLoading flag, the splash dialog and handlerList are
 * shared by the click handlers, both tasks and onDestroy, and onCreate must have set them up
 * first.
 */
package com.obdenia.luckybingo;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.obdenia.account.FacebookHelper;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.push.GCMServerUtilities;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.luckybingo.utils.ObdeNiaBackendHandler;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finishes with RESULT_OK only after a successful initApplication; on every other way out it
 * finishes without setting a result, so the caller sees the default cancelled result.
 */
public class LBNewUserLoginPopup extends LuckyActivity {

	private static final String TAG = "LBNewUserLoginPopup";
	
	/**
	 * Request codes for LBUpgradePopup, which let onActivityResult tell a forced upgrade from an
	 * optional one.
	 */
	private static final int FORCE_UPGRADE_POPUP_ID = 87924;
	private static final int UPGRADE_POPUP_ID = 87925;

	/**
	 * The same editor instance is reused from the background task and the main thread, and its
	 * writes stay pending until one of the commit calls.
	 */
	private SharedPreferences userInfo;
	private SharedPreferences.Editor userInfoEditor;
	private ObdeNiaBackendHandler llBackend;
	/**
	 * Guards both buttons so repeated taps while a login is in flight do nothing.
	 */
	private boolean isLoading = false;
	private Dialog m_dialog = null;
	/**
	 * Holds each InitApplicationTask from its onPreExecute to its onPostExecute, so onDestroy can
	 * cancel the ones still running.
	 */
	private ArrayList<AsyncTask<String, Integer, String>> handlerList;
	private String m_email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LLLog.d(TAG, "onCreate");
		
		userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		userInfoEditor = userInfo.edit();
		llBackend = new ObdeNiaBackendHandler();
		isLoading = false;
		m_dialog = null;
		handlerList = new ArrayList<AsyncTask<String, Integer, String>>();
		
		// The activity must be started with an extras bundle carrying "email"; b is not checked
		// for null.
		Bundle b = getIntent().getExtras();
		m_email = b.getString("email");

		// Reuses a generic confirm layout and overwrites its texts; the top text is HTML built
		// from a format string that takes the email.
		setContentView(R.layout.confirm_popup_view);
		((TextView) findViewById(R.id.confirm_popup_header)).setText(getString(R.string.new_email_user_dialog_header));
		((TextView) findViewById(R.id.confirm_popup_top_textview)).setText(Html.fromHtml(getString(R.string.new_email_user_dialog_bottom_text, m_email)));
		((TextView) findViewById(R.id.confirm_popup_cancel_button)).setText(getString(R.string.new_email_user_dialog_cancel_button_label_bottom_text));
		((TextView) findViewById(R.id.confirm_popup_accept_button)).setText(getString(R.string.new_email_user_dialog_accept_button_label));

	}

	@Override
	protected void onDestroy() {
		LLLog.d(TAG, "onDestroy");

		llBackend = null;
		userInfo = null;
		userInfoEditor = null;
		
		// Cancels a pending backend re-registration for push messages, started near the end of a
		// successful initApplication.
		if (m_registerTask != null) {
			m_registerTask.cancel(true);
			m_registerTask = null;
		}

		// cancel(true) interrupts a running doInBackground, which can also cut short its splash
		// sleep; a cancelled AsyncTask gets onCancelled instead of onPostExecute.
		if (handlerList != null) {
			for (int i = 0; i < handlerList.size(); i++) {
				if (handlerList.get(i) != null) {
					handlerList.get(i).cancel(true);
				}
			}
			handlerList.clear();
			handlerList = null;
		}
		
		// Dismisses any splash dialog still showing before the activity goes away.
		removeSplashScreen();
		super.onDestroy();
	}

	@Override
	protected int getRootViewId() {
		return R.id.confirm_popup_root_view;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void toast(String message) {
		// Shows the message in the app's own toast layout, with the long duration, instead of the
		// default toast look.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view,
				(ViewGroup) findViewById(R.id.toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);

		// For either popup, RESULT_OK opens the store page for the stored upgrade_package, or for
		// this app's own package if none is stored, and the activity stays open; any other result
		// finishes it.
		if (requestCode == FORCE_UPGRADE_POPUP_ID) { // force upgrade
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(Consts.getMarketLink()
								+ userInfo.getString("upgrade_package",
										getPackageName()))));
			} else {
				finish();
			}
		} else if (requestCode == UPGRADE_POPUP_ID) {
			if (resultCode == RESULT_OK) {
				startActivity(new Intent(
						Intent.ACTION_VIEW,
						Uri.parse(Consts.getMarketLink()
								+ userInfo.getString("upgrade_package",
										getPackageName()))));
			} else {
				finish();
			}
		}
	}
	
	private void showSplashScreen()
	{
		// Full-screen themed dialog that stays up through both tasks; m_dialog is null whenever no
		// splash is showing.
		m_dialog = new Dialog(LBNewUserLoginPopup.this, R.style.PSBTheme); 
		m_dialog.setContentView(R.layout.splash_screen_view); 
		m_dialog.show();   		 
	}
	
	private void removeSplashScreen()
	{
		if (m_dialog != null) { 
			m_dialog.dismiss();  
			m_dialog = null; 
	    }
	}
	
	/**
	 * Sets isLoading before finishing, so a second tap during the finish does nothing.
	 */
	public void cancelButtonClickHandler(final View v) {
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();
			finish();
		} 
	}
	
	public void acceptButtonClickHandler(final View v) {
		if (!isLoading) {
			// isLoading is set here, so a second tap starts no second login, and cleared by the
			// force-upgrade path or at the end of InitApplicationTask. The splash is dismissed by
			// the login error path, the force-upgrade path, or the end of InitApplicationTask.
			isLoading = true;
			// The one-argument constructor uses the new-user-by-email endpoint.
			new GetLoginTask(m_email).execute();
			playButtonClickSound();
			
			showSplashScreen();
		}
	}
	
	// make initApplication request and store the returned user data
	private class InitApplicationTask extends AsyncTask<String, Integer, String> {

		
		/**
		 * Expects exactly two params, the request JSON and the backend path; with any other count
		 * the task returns null and the general error is shown.
		 */
		@Override
		protected String doInBackground(String... params) {
			try {
				LLLog.d(TAG, "InitApplicationTask:doInBackground");
				// Start of the timing used to hold the splash for at least 7 seconds on success.
				long startTime = SystemClock.uptimeMillis();
				String result = null;

				if (params.length == 2) {
					final String jsonString = params[0];
					final String path = params[1];

					result = llBackend.sendToBackend(LBNewUserLoginPopup.this,
							Consts.getBackendURL(), Consts.getAccessKey(),
							jsonString, path);
					if(result != null)
					{
						JSONObject json;
						try {
							LLLog.d(TAG, "InitApplicationTask:doInBackground:result: "	+ result);
							json = new JSONObject(result);
							// An error reply is not handled here; it goes to onPostExecute
							// unchanged.
							if (json.has("error")) {
								// do nothing
								
							} else if (json.has("data_type") && json.getString("data_type").equals("success")) {
								
								// test to see if this is a different ll_user_id
								int newUserId = json.getJSONObject("data").getJSONObject("user_info").getInt("ll_user_id");
								// The stored id defaults to 0, so on a first login a returned id
								// such as 42 differs and the old user prefs are deleted before
								// anything new is written.
								int userId = userInfo.getInt("ll_user_id", 0);
								if (userId != newUserId)
								{
									// get rid of all previous shared preferences for user data
									UserInfo.getSharedInstance().deleteUserPrefs();
								}
								
								// determine if user gained or lost coins
								JSONObject newJsonAccount = json.getJSONObject("account_info");
								// The "{}" default has length 0, so coins_delta stays 0 on a first
								// login; old coins 100 and new coins 150 give 1, and 150 then 100
								// give -1.
								JSONObject oldJsonAccount = new JSONObject(userInfo.getString("account_info", "{}"));
								int coins_delta = 0; 
								if (oldJsonAccount != null && oldJsonAccount.length() > 0) {
									if (oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins"))
									{
										coins_delta = 1;
									}
									else if (oldJsonAccount.getInt("coins") > newJsonAccount.getInt("coins"))
									{
										coins_delta = -1;
									}
								}
								// These writes stay pending in the editor until the commit further
								// down.
								userInfoEditor.putInt("coins_delta", coins_delta);
								userInfoEditor.putString("account_info", newJsonAccount.toString());
								
								// get data
								JSONObject jsonData = json.getJSONObject("data");
								JSONObject jsonUser = jsonData.getJSONObject("user_info");
								
								// store possibly new user data
								UserInfo.getSharedInstance().setUserId(jsonUser.getInt("ll_user_id"));
								// Only a positive id marks the user as having logged in at least
								// once.
								if (UserInfo.getSharedInstance().getUserId() > 0)
								{
									UserInfo.getSharedInstance().setHasLoggedInAtLeastOnce(true);
								}
								userInfoEditor.putString("ll_user_name", jsonUser.getString("ll_user_name"));
								userInfoEditor.putString("user_info", jsonUser.toString());
								userInfoEditor.putString("session_id", jsonData.getString("session_id"));
								userInfoEditor.putString("upgrade_package", jsonData.getString("upgrade_package"));
								userInfoEditor.putString("user_stats", jsonData.getJSONObject("user_stats").toString());
								userInfoEditor.putString("game_stats", jsonData.getJSONObject("game_stats").toString());
								userInfoEditor.putString("currency_cost_table", jsonData.getJSONArray("currency_cost_table").toString());
								userInfoEditor.putString("lucky_charm_cost_table", jsonData.getJSONArray("lucky_charm_cost_table").toString());
								
								// store new data
								userInfoEditor.putString("ad_assignment", jsonData.getJSONArray("ad_assignment").toString());
								
								// An empty ad list marks ads invalid; a non-empty one leaves the
								// flag as it was and never sets it back to true here.
								if (jsonData.getJSONArray("ad_assignment").length() < 1)
								{
									UserInfo.getSharedInstance().setAdsAreValid(false);
								}
								
								
								
								// set billboard info
								if (json.has("billboard")) {
									// JSONObject.NULL equals null, so a billboard whose image_url
									// is JSON null is stored as "{}", the same as no billboard. A
									// billboard without an image_url key throws JSONException,
									// skips the commit below and fails the login.
									if (json.getJSONObject("billboard")
											.get("image_url").equals(null)) {
										userInfoEditor.putString("billboard", "{}");
									} else {
										userInfoEditor.putString("billboard", json.getJSONObject("billboard").toString());
									}
								} else {
									userInfoEditor.putString("billboard", "{}");
								}
								

									
								 
								// create an empty array if the user has no bonuses
								if (newJsonAccount.has("user_bonuses")) {	
									userInfoEditor.putString("user_bonuses", newJsonAccount.getJSONArray("user_bonuses").toString());
								} else {
									userInfoEditor.putString("user_bonuses", "[]");
								}

								
								//set dashboard from data
								Dashboard.getSharedInstance().setDashboard(jsonData);
								
								// logOut Facebook from previous user
								FacebookHelper.forgetSession();
								if(FacebookHelper.getSharedFacebook().isSessionValid())
								{
									try {
										FacebookHelper.getSharedFacebook().logout(LBNewUserLoginPopup.this);
									} catch (MalformedURLException e) {
										LLLog.e(TAG, e);
									} catch (IOException e) {
										LLLog.e(TAG, e);
									}
								}
								
								// set gift data
								JSONObject giftData = jsonData.optJSONObject("gift_data");
								// Gift data is optional; when it is absent, GiftInfo keeps what it
								// already held.
								if (giftData != null)
								{
									GiftInfo.getSharedInstance().setGiftInfo(giftData);
								}
								
								// remember when the data was last updated
								userInfoEditor.putLong(getString(R.string.last_updated), SystemClock.elapsedRealtime());
								
								userInfoEditor.putString("scratch_ticket_info", jsonData.getJSONObject("scratch_ticket_info").toString());
								// optJSONObject returns null for a missing key, so a reply without
								// extra_scratch_ticket_info or purchase_info throws here; the
								// outer catch then makes the task return null. A missing price
								// becomes NaN, stored as "NaN".
								UserInfo.getSharedInstance().setDailyBonusPurchaseSku(jsonData.optJSONObject("extra_scratch_ticket_info").optJSONArray("purchase_info").optJSONObject(0).optString("product_id"));
								UserInfo.getSharedInstance().setDailyBonusPurchasePrice(Double.toString(jsonData.optJSONObject("extra_scratch_ticket_info").optJSONArray("purchase_info").optJSONObject(0).optDouble("price_int_do_not_use")));
								
								// HANDLE KNOWN EMAILS
								JSONArray jsonKnownUsers = new JSONArray(userInfo.getString("known_users", "[]"));
								if (jsonKnownUsers == null || jsonKnownUsers.length() == 0)
								{
									jsonKnownUsers = new JSONArray();
								}
								boolean newUser = true;
								
								// The loop has no break, so duplicate entries for one email are
								// each applied. The tutorial flag is only ever set to true here,
								// never reset to false.
								for (int i = 0; i < jsonKnownUsers.length(); i++)
								{
									if (jsonUser.getString("email").equals(jsonKnownUsers.getJSONObject(i).getString("email")))
									{
										// set flag to skip first time experience
										if (jsonKnownUsers.getJSONObject(i).optBoolean("lab_tutorial_complete"))
										{
											userInfoEditor.putBoolean("lab_tutorial_complete", true);
										}
										// restore stored current_time_in_millis
										if (jsonKnownUsers.getJSONObject(i).has("current_time_in_millis"))
										{
											long currentTimeInMillis = jsonKnownUsers.getJSONObject(i).getLong("current_time_in_millis");
											userInfoEditor.putLong("current_time_in_millis", currentTimeInMillis);
										}
										
										newUser = false;
									}
								}
								// A new email is appended with the tutorial flag false;
								// known_users is only rewritten when an entry was added.
								if (newUser)
								{
									jsonKnownUsers.put(new JSONObject().put("email", jsonUser.getString("email")).put("lab_tutorial_complete", false));
									
									userInfoEditor.putString("known_users", jsonKnownUsers.toString());
								}
								
								// chat ban
								UserInfo.getSharedInstance().setBannedFromChat(jsonUser.optInt("banned_from_chat", 0)); 
								
								// Persists every value written above in one synchronous commit.
								userInfoEditor.commit();
								
								// automagic C2DM registration
								// only attempt if no registration id is stored or c2dm_auto_logout hasn't been performed
								if (!userInfo.contains("registration_id") || !userInfo.getBoolean("c2dm_auto_logout", false))
								{	
									userInfoEditor.putBoolean("c2dm_auto_logout", true);
									userInfoEditor.commit();
									
									String regId = GCMRegistrar.getRegistrationId(getApplicationContext());
									// GCMRegistrar returns an empty string when the app holds no
									// registration id, so a REGISTER intent is sent with a
									// PendingIntent that identifies the app.
									if ("".equals(regId)) {
										Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
										registrationIntent.putExtra("app", PendingIntent.getBroadcast(LBNewUserLoginPopup.this, 0, new Intent(),0));
										registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
										startService(registrationIntent);
										LLLog.d(TAG, "GCM -- trying to register with google");
									} else {
										
										// The id is already known to Google, so only the backend
										// registration may be missing.
										if(GCMRegistrar.isRegisteredOnServer(getApplicationContext()))
										{
											LLLog.d(TAG, "GCM -- registration id: " + regId + " is already registered with google and backend server");
										}
										else
										{
											LLLog.d(TAG, "GCM -- registration id: " + regId + " is already registered with google but not the backend server. Attempting to re-register with backend server...");
											final String __regId = regId;
											// Runs the backend registration off the main thread;
											// the field lets onDestroy cancel it, and
											// onPostExecute clears it when it is done.
											m_registerTask = new AsyncTask<Void, Void, Void>() 
											{

												@Override
												protected Void doInBackground(Void... params) {
													GCMServerUtilities.register(LBNewUserLoginPopup.this, __regId);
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
								
								long endTime = SystemClock.uptimeMillis();
								
								// Holds the splash for at least 7 seconds in total: a backend call
								// that took 2500 ms leads to a 4500 ms sleep. An interrupt, as
								// from cancel(true), is logged and the task continues.
								if (endTime - startTime < 7000) // keep the splash screen up for at least 7 seconds
								{
									LLLog.d(TAG, "waiting....");

									try {
										Thread.sleep(7000 - (endTime - startTime));
									} catch (InterruptedException e) {
										LLLog.e(TAG, e);
									}
								}
								
								//Kontagent session start AND install
								KontagentHelper.startSession(LBNewUserLoginPopup.this);
								KontagentHelper.applicationAdded(LBNewUserLoginPopup.this);
								
								
							}
						} catch (JSONException e) {
							LLLog.e(TAG, e);
							return null;
						}
					}
				}
				// The raw response is returned for errors, so onPostExecute can decide what to
				// show. A reply that can't be read or stored gives null, the general error.
				return result;

			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
			return null;
		}

		/**
		 * Runs on the main thread and checks the reply in order: force_upgrade, error, success,
		 * existing email, invalid session. A reply matching none of these leaves the activity open
		 * with the splash removed.
		 */
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			try {
				LLLog.d(TAG, "InitApplicationTask:onPostExecute");
				if(result != null)
				{
					JSONObject json;
					try {
						json = new JSONObject(result);
						if (json.has("force_upgrade")) {
							LLLog.d(TAG, "force_upgrade");
							// Stores the package before opening the popup, so onActivityResult can
							// build the store link from it.
							userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
							userInfoEditor.commit();
							
							Intent intent = new Intent(LBNewUserLoginPopup.this, LBUpgradePopup.class);
							intent.putExtra("message", json.getString("force_upgrade"));
							intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
							intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
							intent.putExtra("image_url", json.getString("upgrade_image_url"));

							startActivityForResult(intent,
									FORCE_UPGRADE_POPUP_ID);
						} else if (json.has("error")) {
							LLLog.d(TAG, "error");
							if (json.getJSONObject("error").has("error_message"))
							{
								toast(json.getJSONObject("error").getString("error_message"));
							}
							else
							{
								toast(getString(R.string.GENERAL_ERROR_MESSAGE));
							}
							finish();
						} else if (json.has("data_type") && json.getString("data_type").equals("success")) {
							LLLog.d(TAG, "success");
							// The result is set before the activity finishes or the optional
							// upgrade popup opens.
							setResult(RESULT_OK);
							if (json.has("upgrade")) {
								userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
								userInfoEditor.commit();

								Intent intent = new Intent(LBNewUserLoginPopup.this, LBUpgradePopup.class);
								intent.putExtra("message", json.getString("upgrade"));
								intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
								intent.putExtra("cancel_label", getString(R.string.confirm_later_label));
								intent.putExtra("image_url", json.getString("upgrade_image_url"));

								startActivityForResult(intent, UPGRADE_POPUP_ID);
							} else {
    							finish();
							}
							
							// On success and existing-email replies a "message" key is required;
							// its absence throws after finish or the popup has started, and the
							// inner catch lets the cleanup below still run.
							if (!json.getString("message").equals("")) {
								toast(json.getString("message"));
							}
						} // end if success
						else if (json.has("data_type") && json.getString("data_type").equals("user_with_email_already_exists")) {
							LLLog.d(TAG, "user with email already exists");
							finish();
							
							if (!json.getString("message").equals("")) {
								toast(json.getString("message"));
							}
						}
						
						else if (json.has("data_type") && json.getString("data_type").equals("initApplication_invalid_email_session")) {
							// Starts the device-based login, which starts another
							// InitApplicationTask on success; the cleanup below still removes this
							// splash meanwhile.
							LLLog.d(TAG, "invalid initApplication request. Making deviceKnown method call to obtain new session_id...");
							(new GetLoginTask()).execute();
						}

					} catch (JSONException e) {
						LLLog.e(TAG, e);
					}
				}
				else
				{
					toast(getString(R.string.GENERAL_ERROR_MESSAGE));
				}

				// Cleanup reached on every path except an exception thrown outside the inner JSON
				// catch.
				isLoading = false;
				handlerList.remove(this);
				removeSplashScreen();
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			try {
				LLLog.d(TAG, "InitApplicationTask:onPreExecute");
				// Registers the task so onDestroy can cancel it, and sets isLoading again for
				// logins restarted from the invalid-session path.
				isLoading = true;
				handlerList.add(this);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
		}

	}
	
	
	
	/**
	 * Login request to the login backend; the constructor chooses the endpoint: the email form
	 * posts to the new-user endpoint with an "email" parameter, the no-argument form to the device
	 * endpoint with no parameters.
	 */
	private class GetLoginTask extends LBApiTask {
		public GetLoginTask(String email)
		{
			super(LBNewUserLoginPopup.this, 
					"user/email/newuser", 
					Consts.getLoginBackendURL(), 
					Consts.getUmAccessKey());
			LLLog.d(TAG, "GetLoginTask newUser constructor");
			
			m_apiRequest.setParameter("email", email);
		}
	
		public GetLoginTask()
		{
			super(LBNewUserLoginPopup.this, 
					"user/device", 
					Consts.getLoginBackendURL(), 
					Consts.getUmAccessKey());
			LLLog.d(TAG, "GetLoginTask deviceKnown constructor");
		}
		
		@Override
		protected void processSuccessOnMainThread(JSONObject json)
		{
			LLLog.d(TAG, "GetLoginTask.processSuccessfulJSON");
			// m_destroyed, from the base activity, skips all handling once the activity has been
			// destroyed.
			if (!LBNewUserLoginPopup.this.m_destroyed)
			{
				super.processSuccessOnMainThread(json);
				
				try {
					LLLog.d(TAG, "GetLoginTask.processSuccessfulJSON returned json from backend: " + json);
					if (json.has("force_upgrade")) {
						LLLog.d(TAG, "force_upgrade");
						userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
						userInfoEditor.commit();
						
						isLoading = false;
						removeSplashScreen();
						
						Intent intent = new Intent(LBNewUserLoginPopup.this, LBUpgradePopup.class);
						intent.putExtra("message", json.getString("force_upgrade"));
						intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
						intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
						intent.putExtra("image_url", json.getString("upgrade_image_url"));

						startActivityForResult(intent, FORCE_UPGRADE_POPUP_ID);
					} else if (json.has("data_type") && json.getString("data_type").equals("success")) {
					
						
						// set session id immediately
						UserInfo.getSharedInstance().setSessionID(json.getJSONObject("data").getString("session_id"));
						String deviceId = userInfo.getString("device_id", null);
						
						//do initApplication call
						JSONObject jsonSuccess = new JSONObject();
						jsonSuccess.put("ll_user_id", json.getJSONObject("data").getInt("ll_user_id"));
						jsonSuccess.put("session_id", json.getJSONObject("data").getString("session_id"));
						// A random int from 0 up to Integer.MAX_VALUE - 1, added to every
						// initApplication request.
						jsonSuccess.put("salt", (int)(Math.random()*Integer.MAX_VALUE));
						// only send device id if one is stored
						if (deviceId != null)
						{
							jsonSuccess.put("device_id", deviceId);
						}
						
						// Passes the two params that InitApplicationTask requires: the request
						// JSON and the "initApplication" path.
						new InitApplicationTask().execute(jsonSuccess.toString(), "initApplication");
						
					} // end if success
					else if (json.has("data_type") && json.getString("data_type").equals("user_with_email_already_exists")) {
						// An existing email finishes without a result and toasts the server's
						// message when it is non-empty.
						LLLog.d(TAG, "user with email already exists");
						finish();
						
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
					}
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			// Any login error removes the splash and finishes; isLoading is not reset because the
			// activity is closing.
			super.processErrorOnMainThread(errorJSON);
			removeSplashScreen();
			finish();
		}
	};



	
	
	/**
	 * Backend re-registration task for push messages; null when none is running.
	 */
	AsyncTask<Void, Void, Void> m_registerTask;

}
