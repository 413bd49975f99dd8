/*
 * Signs in an existing email user from a password screen and loads that user's game state. A
 * validated password goes to GetLoginTask on the login backend. On success it builds a session
 * payload for InitApplicationTask, which posts it to the game backend, stores the returned
 * account, stats and tables in default shared preferences, and sets up push registration off the
 * UI thread. InitApplicationTask.onPostExecute then routes the outcome to an upgrade popup, a
 * toast, another device login or finish(). onActivityResult handles the upgrade popup's answer.
 * The isLoading flag and handlerList are shared between the click handlers, the tasks and
 * onDestroy.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.obdenia.account.FacebookHelper;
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
 * Activity that asks an existing email account for its password; its result is set to RESULT_OK
 * only after initApplication reports success.
 */
public class LBExistingUserEmailPasswordPopup extends LuckyActivity {
	private static final String	TAG						= "LBExistingUserEmailPasswordPopup";
	/**
	 * Request codes for LBUpgradePopup. They let onActivityResult tell the forced upgrade from the
	 * optional one, though both end the same way.
	 */
	private static final int	FORCE_UPGRADE_POPUP_ID	= 87924;
	private static final int	UPGRADE_POPUP_ID		= 87925;
	/**
	 * Default shared preferences of the application. The single editor below is reused by every
	 * step and is written out only at each commit() call.
	 */
	private SharedPreferences		userInfo;
	private SharedPreferences.Editor	userInfoEditor;
	private ObdeNiaBackendHandler		llBackend;
	private Dialog						m_dialog;
	/**
	 * Running InitApplicationTask instances. Each adds itself in onPreExecute and removes itself
	 * in onPostExecute, so onDestroy can cancel whatever is still in flight.
	 */
	private ArrayList<AsyncTask<String, Integer, String>>	handlerList;
	/**
	 * True while an InitApplicationTask is between onPreExecute and onPostExecute; both click
	 * handlers ignore taps while it is set.
	 */
	private boolean						isLoading;
	/**
	 * Background re-registration with the push backend. It is kept so onDestroy can cancel it, and
	 * it is reset to null when it finishes.
	 */
	AsyncTask<Void, Void, Void>			m_registerTask;

	/** Called when the activity is first created. */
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
		setContentView(R.layout.login_existing_email_user_dialog_view);

		KontagentHelper.popup("LBExistingUserEmailPasswordPopup", "shown");
	}

	@Override
	protected int getRootViewId() {
		return R.id.login_existing_email_user_root_view;
	}

	@Override
	protected void onDestroy() {
		// Preferences and the backend handler are dropped before the tasks are cancelled. Any task
		// callback that still runs afterwards would find them null.
		llBackend = null;
		userInfo = null;
		userInfoEditor = null;
		if (m_registerTask != null) {
			m_registerTask.cancel(true);
			m_registerTask = null;
		}
		if (handlerList != null) {
			for (int i = 0; i < handlerList.size(); i++) {
				if (handlerList.get(i) != null)
					handlerList.get(i).cancel(true);
			}
			handlerList.clear();
			handlerList = null;
		}
		// Dismissing the splash dialog before super.onDestroy keeps the dialog from outliving the
		// activity's window.
		removeSplashScreen();
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LLLog.d(TAG, "onActivityResult: requestCode: " + requestCode + " resultCode: " + resultCode);
		// An OK from either upgrade popup opens the market page built from the stored
		// upgrade_package, falling back to this app's own package name. Any other result closes
		// this screen.
		if (requestCode == LBExistingUserEmailPasswordPopup.FORCE_UPGRADE_POPUP_ID) {
			if (resultCode == RESULT_OK) {
				// force Market to open
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink()
						+ userInfo.getString("upgrade_package", getPackageName()))));
			} else {
				finish();
			}
		} else if (requestCode == LBExistingUserEmailPasswordPopup.UPGRADE_POPUP_ID) {
			if (resultCode == RESULT_OK) {
				// force Market to open
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Consts.getMarketLink()
						+ userInfo.getString("upgrade_package", getPackageName()))));
			} else {
				finish();
			}
		}
	}

	@Override
	public void toast(String message) {
		// Shows a long toast with the app's custom toast_view layout instead of the default toast
		// look.
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(message);

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}

	private void showSplashScreen() {
		// Full-screen splash dialog shown while login is in progress. Only the latest dialog is
		// kept in m_dialog, so removeSplashScreen dismisses only that one.
		m_dialog = new Dialog(this, R.style.PSBTheme);
		m_dialog.setContentView(R.layout.splash_screen_view);
		m_dialog.show();
	}

	private void removeSplashScreen() {
		if (m_dialog != null) {
			m_dialog.dismiss();
			m_dialog = null;
		}
	}

	/**
	 * Length checks run locally first. For example, a 21-character password only changes the top
	 * text and sends nothing, while a 6-character one starts the login request. The click sound
	 * and analytics event fire in all three cases.
	 */
	public void acceptButtonClickHandler(View v) {
		if (!isLoading) {
			EditText editText = (EditText) findViewById(R.id.existing_email_user_dialog_password_textbox);
			String password = editText.getText().toString();
			TextView passwordTopTextView;
			// make sure the password is between 1 and 20 chars
			if (password.length() > 20) {
				passwordTopTextView = (TextView) findViewById(R.id.existing_email_user_dialog_top_textview);
				passwordTopTextView.setText(getString(R.string.existing_email_user_password_max_chars_text));
			} else if (password.length() < 1) {
				passwordTopTextView = (TextView) findViewById(R.id.existing_email_user_dialog_top_textview);
				passwordTopTextView.setText(getString(R.string.existing_email_user_password_min_chars_text));
			} else {
				// the password fits conditions, but we still need to check with our
				// backend if its valid.
				new GetLoginTask(password, "user/email/password").execute();
				// The splash appears right after the request is queued. Each result path of
				// GetLoginTask or InitApplicationTask is responsible for removing it.
				showSplashScreen();
			}
			playButtonClickSound();
			KontagentHelper.popup("LBExistingUserEmailPasswordPopup", "accept");
		}
	}

	public void sendPasswordClickHandler(View v) {
		if (!isLoading) {
			// Requests a password reset for the stored email without a progress dialog. The toast
			// is shown at once, before the backend answers.
			new GetLoginTask("user/email/resetpassword").execute();
			String email = UserInfo.getSharedInstance().getSharedPrefs().getString("email", "");
			toast("Emailing your login information to " + email
					+ ". If you have any trouble logging in please contact us at help@support.example");
			playButtonClickSound();
			KontagentHelper.button("LBExistingUserEmailPasswordPopup", "send_password");
		}
	}

	/**
	 * Runs the initApplication call off the UI thread. It expects exactly two params, the JSON
	 * body and the backend path; with any other count doInBackground returns null and the user
	 * sees the general error toast.
	 */
	private class InitApplicationTask extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			try {
				// Start time for the minimum splash duration enforced near the end of the success
				// path.
				long startTime = SystemClock.uptimeMillis();
				if (params.length == 2) {
					String jsonString = params[0];
					String path = params[1];
					String result = llBackend.sendToBackend(LBExistingUserEmailPasswordPopup.this,
							Consts.getBackendURL(), Consts.getAccessKey(), jsonString, path);
					if (result != null) {
						try {
							LLLog.d(TAG, "InitApplicationTask:doInBackground:result: " + result);
							JSONObject json = new JSONObject(result);
							// Preferences are updated only when there is no error key and
							// data_type is success. Every other response is passed through
							// untouched to onPostExecute.
							if (!json.has("error")) {
								if (json.has("data_type")) {
									if (json.getString("data_type").equals("success")) {
										// a different user clears the stored user preferences
										if (userInfo.getInt("ll_user_id", 0) != json.getJSONObject("data")
												.getJSONObject("user_info").getInt("ll_user_id")) {
											UserInfo.getSharedInstance().deleteUserPrefs();
										}
										JSONObject oldJsonAccount = new JSONObject(userInfo.getString(
												"account_info", "{}"));
										JSONObject newJsonAccount = json.getJSONObject("account_info");
										// Records the direction of the coin change against the
										// previously stored account. For example, 100 stored and
										// 150 received gives 1, and 150 stored and 100 received
										// gives -1. Equal values, or no stored account, give 0.
										int coins_delta = 0;
										if (oldJsonAccount != null && oldJsonAccount.length() > 0) {
											if (oldJsonAccount.getInt("coins") < newJsonAccount.getInt("coins")) {
												coins_delta = 1;
											} else if (oldJsonAccount.getInt("coins") > newJsonAccount
													.getInt("coins")) {
												coins_delta = -1;
											}
										}
										userInfoEditor.putInt("coins_delta", coins_delta);
										userInfoEditor.putString("account_info", newJsonAccount.toString());
										JSONObject jsonData = json.getJSONObject("data");
										JSONObject jsonUser = jsonData.getJSONObject("user_info");
										UserInfo.getSharedInstance().setUserId(jsonUser.getInt("ll_user_id"));
										// The logged-in-at-least-once flag is set only for a
										// positive user id.
										if (UserInfo.getSharedInstance().getUserId() > 0) {
											UserInfo.getSharedInstance().setHasLoggedInAtLeastOnce(true);
										}
										userInfoEditor.putString("ll_user_name", jsonUser.getString("ll_user_name"));
										userInfoEditor.putString("user_info", jsonUser.toString());
										userInfoEditor.putString("session_id", jsonData.getString("session_id"));
										userInfoEditor.putString("upgrade_package",
												jsonData.getString("upgrade_package"));
										userInfoEditor.putString("user_stats", jsonData.getJSONObject("user_stats")
												.toString());
										userInfoEditor.putString("game_stats", jsonData.getJSONObject("game_stats")
												.toString());
										userInfoEditor.putString("currency_cost_table",
												jsonData.getJSONArray("currency_cost_table").toString());
										userInfoEditor.putString("lucky_charm_cost_table",
												jsonData.getJSONArray("lucky_charm_cost_table").toString());
										userInfoEditor.putString("ad_assignment",
												jsonData.getJSONArray("ad_assignment").toString());
										// An empty ad_assignment array marks ads as invalid. A
										// non-empty one leaves the flag as it was.
										if (jsonData.getJSONArray("ad_assignment").length() < 1) {
											UserInfo.getSharedInstance().setAdsAreValid(false);
										}

										// The billboard is kept only when its image_url is not
										// JSON null; JSONObject.NULL equals null, so a null URL
										// stores an empty object instead. A missing billboard also
										// stores an empty object.
										if (json.has("billboard")) {
											if (!json.getJSONObject("billboard").get("image_url").equals(null)) {
												userInfoEditor.putString("billboard", json
														.getJSONObject("billboard").toString());
											} else {
												userInfoEditor.putString("billboard", "{}");
											}
										} else {
											userInfoEditor.putString("billboard", "{}");
										}

										if (newJsonAccount.has("user_bonuses")) {
											userInfoEditor.putString("user_bonuses", newJsonAccount
													.getJSONArray("user_bonuses").toString());
										} else {
											userInfoEditor.putString("user_bonuses", "[]");
										}

										// log out of any facebook session
										FacebookHelper.forgetSession();
										// If a social session is still valid after its stored copy
										// is forgotten, it is logged out as well. Errors from that
										// logout are only logged and do not stop the login.
										if (FacebookHelper.getSharedFacebook().isSessionValid()) {
											try {
												FacebookHelper.getSharedFacebook().logout(
														LBExistingUserEmailPasswordPopup.this);
											} catch (MalformedURLException e) {
												LLLog.e(TAG, e);
											} catch (IOException e) {
												LLLog.e(TAG, e);
											}
										}
										Dashboard.getSharedInstance().setDashboard(jsonData);
										// The timestamp is elapsedRealtime, counted from device
										// boot, so it compares only with other elapsedRealtime
										// readings.
										userInfoEditor.putLong(getString(R.string.last_updated),
												SystemClock.elapsedRealtime());
										userInfoEditor.putString("scratch_ticket_info", jsonData.getJSONObject(
												"scratch_ticket_info").toString());
										// SKU and price come from the first purchase_info entry.
										// optString gives an empty string and optDouble gives NaN,
										// stored as "NaN", when that entry lacks the key.
										UserInfo.getSharedInstance().setDailyBonusPurchaseSku(
												jsonData.optJSONObject("extra_scratch_ticket_info")
														.optJSONArray("purchase_info").optJSONObject(0)
														.optString("product_id"));
										UserInfo.getSharedInstance().setDailyBonusPurchasePrice(
												Double.toString(jsonData.optJSONObject("extra_scratch_ticket_info")
														.optJSONArray("purchase_info").optJSONObject(0)
														.optDouble("price_int_do_not_use")));

										// known_users is a per-device list of emails with tutorial
										// progress. It lets a returning email restore
										// lab_tutorial_complete and current_time_in_millis after
										// deleteUserPrefs may have cleared them.
										JSONArray jsonKnownUsers = new JSONArray(userInfo.getString("known_users",
												"[]"));
										if (jsonKnownUsers == null || jsonKnownUsers.length() == 0) {
											jsonKnownUsers = new JSONArray();
										}

										boolean newUser = true;
										for (int i = 0; i < jsonKnownUsers.length(); i++) {
											if (jsonUser.getString("email").equals(
													jsonKnownUsers.getJSONObject(i).getString("email"))) {
												if (jsonKnownUsers.getJSONObject(i).optBoolean(
														"lab_tutorial_complete")) {
													userInfoEditor.putBoolean("lab_tutorial_complete", true);
												}
												if (jsonKnownUsers.getJSONObject(i).has("current_time_in_millis")) {
													userInfoEditor.putLong(
															"current_time_in_millis",
															jsonKnownUsers.getJSONObject(i).getLong(
																	"current_time_in_millis"));
												}
												newUser = false;
											}
										}
										// Only an unseen email changes the list: it is appended
										// with lab_tutorial_complete false. A known email leaves
										// the stored list as it is.
										if (newUser) {
											jsonKnownUsers.put(new JSONObject().put("email",
													jsonUser.getString("email")).put("lab_tutorial_complete",
													false));
											userInfoEditor.putString("known_users", jsonKnownUsers.toString());
										}

										UserInfo.getSharedInstance().setBannedFromChat(
												jsonUser.optInt("banned_from_chat", 0));

										// Commits all account fields before push setup so that the
										// registration checks below read the saved state.
										userInfoEditor.commit();
										// set up c2dm messaging
										if (!userInfo.contains("registration_id")
												|| userInfo.getBoolean("c2dm_auto_logout", false) == false) {
											userInfoEditor.putBoolean("c2dm_auto_logout", true);
											userInfoEditor.commit();
											final String regId = GCMRegistrar
													.getRegistrationId(getApplicationContext());
											// With no registration id yet, a REGISTER intent is
											// sent with a broadcast PendingIntent that identifies
											// this app. An id already known to the backend needs
											// nothing more. Otherwise only the backend
											// registration is retried.
											if (regId.equals("")) {
												Intent registrationIntent = new Intent(
														"com.google.android.c2dm.intent.REGISTER");
												registrationIntent.putExtra("app", PendingIntent.getBroadcast(
														LBExistingUserEmailPasswordPopup.this, 0, new Intent(), 0));
												registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
												startService(registrationIntent);
												LLLog.d(TAG, "GCM -- trying to register with google");
											} else if (GCMRegistrar.isRegisteredOnServer(getApplicationContext())) {
												// Skips registration.
												LLLog.d(TAG, "GCM -- registration id: " + regId
														+ " is already registered with google and backend server");
											} else {
												// Try to register again, but not on the UI thread.
												// It's also necessary to cancel the thread onDestroy(),
												// hence the use of AsyncTask instead of a raw thread.
												LLLog.d(TAG, "GCM -- registration id: " + regId
														+ " is already registered with google but not the backend server. Attempting to re-register with backend server...");
												m_registerTask = new AsyncTask<Void, Void, Void>() {
													@Override
													protected Void doInBackground(Void... params) {
														GCMServerUtilities.register(
																LBExistingUserEmailPasswordPopup.this, regId);
														return null;
													}

													@Override
													protected void onPostExecute(Void result) {
														m_registerTask = null;
													}
												};
												// This task is created from inside doInBackground;
												// onDestroy cancels it through m_registerTask.
												m_registerTask.execute(null, null, null);
											}
										}

										// keep the progress dialog showing for at least 7 seconds
										if (SystemClock.uptimeMillis() - startTime < 7000) {
											LLLog.d(TAG, "waiting....");
											try {
												Thread.sleep(7000 - (SystemClock.uptimeMillis() - startTime));
											} catch (InterruptedException e) {
												LLLog.e(TAG, e);
											}
										}
										KontagentHelper.startSession(LBExistingUserEmailPasswordPopup.this);
										KontagentHelper.applicationAdded(LBExistingUserEmailPasswordPopup.this);
									}
								}
							}
							// The raw result is returned whatever its data_type, so onPostExecute
							// can handle errors, upgrades and stale sessions. A JSONException
							// above returns null, which onPostExecute shows as the general error.
							return result;
						} catch (JSONException e) {
							LLLog.e(TAG, e);
						}

						return null;
					}
					// A null backend result falls through to here and is returned as null, which
					// onPostExecute turns into the general error toast.
					return result;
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
				// hide the progress dialog once the task is done
				if (result != null) {

					try {
						JSONObject json = new JSONObject(result);

						// force_upgrade is checked before error and data_type, so a forced upgrade
						// wins even over an error. The package is committed first because
						// onActivityResult reads it from preferences.
						if (json.has("force_upgrade")) {
							LLLog.d(TAG, "force_upgrade");
							userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
							userInfoEditor.commit();
							Intent intent = new Intent(LBExistingUserEmailPasswordPopup.this, LBUpgradePopup.class);
							intent.putExtra("message", json.getString("force_upgrade"));
							intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
							intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
							intent.putExtra("image_url", json.getString("upgrade_image_url"));
							startActivityForResult(intent, LBExistingUserEmailPasswordPopup.FORCE_UPGRADE_POPUP_ID);
						} else if (json.has("error")) {
							if (json.getJSONObject("error").has("error_message")) {
								toast(json.getJSONObject("error").getString("error_message"));
							} else {
								toast(getString(R.string.GENERAL_ERROR_MESSAGE));
							}
							// An error always closes this screen after the toast, with no result
							// set.
							finish();
						} else if (json.has("data_type")) {
							if (json.getString("data_type").equals("success")) {
								LLLog.d(TAG, "authenticateEmailLogin:onPostExecute:valid password");
								// RESULT_OK is set before either the upgrade popup or finish(), so
								// the caller sees success in both cases.
								setResult(RESULT_OK);
								if (json.has("upgrade")) {
									userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
									userInfoEditor.commit();
									Intent intent = new Intent(LBExistingUserEmailPasswordPopup.this,
											LBUpgradePopup.class);
									intent.putExtra("message", json.getString("upgrade"));
									intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
									intent.putExtra("cancel_label", getString(R.string.confirm_later_label));
									intent.putExtra("image_url", json.getString("upgrade_image_url"));
									startActivityForResult(intent, LBExistingUserEmailPasswordPopup.UPGRADE_POPUP_ID);
								} else {
									finish();
								}
								// The server message is toasted after the popup launch or finish()
								// has been requested. An empty message shows nothing.
								if (!json.getString("message").equals("")) {
									LBExistingUserEmailPasswordPopup.this.toast(json.getString("message"));
								}
							} else if (json.getString("data_type").equals("invalid_password")) {
								LLLog.d(TAG, "authenticateEmailLogin:onPostExecute:invalid_password");
								TextView passwordTopTextView = (TextView) findViewById(R.id.existing_email_user_dialog_top_textview);
								passwordTopTextView.setText(getString(R.string.existing_email_user_invalid_password_text));
								if (!json.getString("message").equals("")) {
									LBExistingUserEmailPasswordPopup.this.toast(json.getString("message"));
								}
							} else if (json.getString("data_type").equals("password_reset")) {
								LLLog.d(TAG, "authenticateEmailLogin:onPostExecute: password reset");
								if (!json.getString("message").equals("")) {
									LBExistingUserEmailPasswordPopup.this.toast(json.getString("message"));
								}
							} else if (json.getString("data_type").equals("user_with_email_does_not_exist")) {
								LLLog.d(TAG, "authenticateEmailLogin:onPostExecute:user with password does not exist");
								if (!json.getString("message").equals("")) {
									LBExistingUserEmailPasswordPopup.this.toast(json.getString("message"));
								}
							} else if (json.getString("data_type").equals("initApplication_invalid_email_session")) {
								LLLog.d(TAG,
										"invalid initApplication request. Making deviceKnown method call to obtain new session_id...");
								// A stale email session triggers a device login on user/device
								// with no email. Its success goes back through
								// processSuccessOnMainThread and starts a fresh
								// InitApplicationTask.
								new GetLoginTask().execute();
							}
						}
					} catch (JSONException e) {
						LLLog.e(TAG, e);
					}
				} else {
					toast(getString(R.string.GENERAL_ERROR_MESSAGE));
				}
				// Cleanup runs after every branch above, including JSON errors, so the buttons
				// unlock and the splash closes whatever the response was.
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
				// Setting the flag here, on the UI thread before doInBackground, blocks repeat
				// taps for the whole initApplication call.
				isLoading = true;
				handlerList.add(this);
			} catch (Exception e) {
				LLLog.e(TAG, e);
			}
		}
	}

	/**
	 * Calls the login backend with the user-management key. Its constructors pick the path and
	 * parameters, and its callbacks either continue into InitApplicationTask or report the outcome
	 * on screen.
	 */
	private class GetLoginTask extends LBApiTask {

		public GetLoginTask(String password, String methodPath) {
			super(LBExistingUserEmailPasswordPopup.this, methodPath, Consts.getLoginBackendURL(),
					Consts.getUmAccessKey());
			// The email comes from preferences with a null default. The password is sent as typed,
			// already limited to 1 to 20 characters by acceptButtonClickHandler.
			m_apiRequest.setParameter("email", userInfo.getString("email", null));
			m_apiRequest.setParameter("password", password);
		}

		public GetLoginTask(String methodPath) {
			super(LBExistingUserEmailPasswordPopup.this, methodPath, Consts.getLoginBackendURL(),
					Consts.getUmAccessKey());
			// The reset request runs without the base class's progress dialog, since the toast
			// already tells the user what is happening.
			m_showProgressDialog = false;
			m_apiRequest.setParameter("email", userInfo.getString("email", null));
		}

		/**
		 * Device login used to renew the session; it sends no email or password parameters.
		 */
		public GetLoginTask() {
			super(LBExistingUserEmailPasswordPopup.this, "user/device", Consts.getLoginBackendURL(),
					Consts.getUmAccessKey());
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			// Skips all handling once the activity reports itself destroyed, so no UI or
			// preference work runs on a finished screen.
			if (!LBExistingUserEmailPasswordPopup.this.m_destroyed) {
				super.processSuccessOnMainThread(json);
				try {
					LLLog.d(TAG, "GetLoginTask.processSuccessfulJSON returned json from backend: " + json);

					// The splash is dismissed before the upgrade popup opens. The popup's answer
					// arrives in onActivityResult.
					if (json.has("force_upgrade")) {
						LLLog.d(TAG, "force_upgrade");
						userInfoEditor.putString("upgrade_package", json.getString("upgrade_package"));
						userInfoEditor.commit();
						removeSplashScreen();
						Intent intent = new Intent(LBExistingUserEmailPasswordPopup.this, LBUpgradePopup.class);
						intent.putExtra("message", json.getString("force_upgrade"));
						intent.putExtra("ok_label", getString(R.string.confirm_upgrade_label));
						intent.putExtra("cancel_label", getString(R.string.confirm_exit_label));
						intent.putExtra("image_url", json.getString("upgrade_image_url"));
						startActivityForResult(intent, LBExistingUserEmailPasswordPopup.FORCE_UPGRADE_POPUP_ID);
					} else if (json.has("data_type") && json.getString("data_type").equals("success")) {
						// On success the new session id is stored at once. It is then packed with
						// the user id, a random salt in 0 to Integer.MAX_VALUE - 1 and the device
						// id, if one is stored, as the initApplication body.
						UserInfo.getSharedInstance().setSessionID(json.getJSONObject("data").getString("session_id"));
						JSONObject jsonSuccess = new JSONObject();
						jsonSuccess.put("ll_user_id", json.getJSONObject("data").getInt("ll_user_id"));
						jsonSuccess.put("session_id", json.getJSONObject("data").getString("session_id"));
						jsonSuccess.put("salt", (int) (Math.random() * Integer.MAX_VALUE));
						String deviceId = userInfo.getString("device_id", null);
						if (deviceId != null) {
							jsonSuccess.put("device_id", deviceId);
						}

						// The splash stays up here; InitApplicationTask removes it when it
						// finishes.
						new InitApplicationTask().execute(jsonSuccess.toString(), "initApplication");
					} else if (json.has("data_type") && json.getString("data_type").equals("invalid_password")) {
						LLLog.d(TAG, "authenticateEmailLogin:processSuccessfulJSON:invalid_password");
						TextView passwordTopTextView = (TextView) findViewById(R.id.existing_email_user_dialog_top_textview);
						passwordTopTextView.setText(getString(R.string.existing_email_user_invalid_password_text));
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
						removeSplashScreen();
					} else if (json.has("data_type") && json.getString("data_type").equals("password_reset")) {
						LLLog.d(TAG, "authenticateEmailLogin:processSuccessfulJSON: password reset");
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
					} else if (json.has("data_type")
							&& json.getString("data_type").equals("user_with_email_does_not_exist")) {
						LLLog.d(TAG, "authenticateEmailLogin:processSuccessfulJSON:user with password does not exist");
						if (!json.getString("message").equals("")) {
							toast(json.getString("message"));
						}
						removeSplashScreen();
					}
				} catch (JSONException e) {
					LLLog.e(TAG, e);
				}
			}
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			// Any backend error removes the splash and closes this screen without setting a
			// result.
			super.processErrorOnMainThread(errorJSON);
			removeSplashScreen();
			finish();
		}
	}
}
