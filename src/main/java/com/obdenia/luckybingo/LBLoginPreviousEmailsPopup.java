/*
 * Lets the user choose one of the email addresses saved on this device and returns it to the
 * caller. updateScreen reads the known_users JSON from default shared preferences into a list, and
 * a row click records the chosen email. On confirm, the stored Facebook session is forgotten; if
 * the Facebook session is still valid, GetLogoutFacebookTask logs out in the background before the
 * email is returned, and otherwise the email is returned at once. Cancel returns RESULT_CANCELED
 * with no data.
 */
package com.obdenia.luckybingo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obdenia.account.FacebookHelper;
import com.obdenia.network.ApiTask;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBLoginPreviousEmailsPopup extends LuckyActivity {

	private static final String TAG = "LBLoginPreviousEmailsPopup";

	/**
	 * An empty string means nothing has been picked yet; the row click listener in updateScreen
	 * fills it in.
	 */
	private String m_emailString;
  private SharedPreferences userInfo;
	/**
	 * Set only once a confirm or cancel actually proceeds, so that later taps are ignored while
	 * the logout task runs or the activity closes.
	 */
	private boolean isLoading;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LLLog.d(TAG, "onCreate");

    userInfo = PreferenceManager.getDefaultSharedPreferences(getApplication());
		isLoading = false;
		m_emailString = "";
		updateScreen();
    KontagentHelper.popup(TAG, "shown");
	}

	@Override
	protected void onDestroy() {
		LLLog.d(TAG, "onDestroy");
		userInfo = null;
		super.onDestroy();
	}

  @Override
  protected int getRootViewId() {
    return R.id.login_previous_emails_popup_root_view;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  private void updateScreen() {
    LLLog.d(TAG, "updateScreen");

    setContentView(R.layout.login_previous_emails_popup_view);

    try {
      // The default of [] makes a missing preference take the no-emails branch below.
      JSONArray jsonKnownUsers = new JSONArray(userInfo.getString("known_users", "[]"));
      if(jsonKnownUsers != null && jsonKnownUsers.length() > 0)
      {
        ListView pastEmailsListView = (ListView)findViewById(R.id.login_previous_used_emails_list_view);

        ArrayList<String> emails = new ArrayList<String>();
        for(int i = 0 ; i<jsonKnownUsers.length() ; i++) {
          // Each element must be an object with an email key; if one lacks it, the catch below
          // ends the method before any adapter is set.
          emails.add(jsonKnownUsers.getJSONObject(i).getString("email"));
        }

        pastEmailsListView.setAdapter(
            new ArrayAdapter<String>(this, R.layout.previous_email_view, R.id.login_past_email, emails));

        pastEmailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
          @Override
          public void onItemClick(AdapterView<?> av, View v, int position, long id)
          {
            v.setSelected(true);
            // The email is read back from the row's text view rather than from the list by
            // position.
            m_emailString = ((TextView)v.findViewById(R.id.login_past_email)).getText().toString();
          }
        });
      }
      else
      {
        ((TextView)findViewById(R.id.confirm_popup_header)).setText(getString(R.string.login_screen_no_previous_emails_used_on_this_device_label));
        ((TextView)findViewById(R.id.confirm_popup_accept_button)).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_scalable_disabled));
        ((TextView)findViewById(R.id.confirm_popup_accept_button)).setClickable(false);
      }
    } catch (JSONException e) {
      LLLog.e(TAG, e);
    }
  }

	public void selectEmailClickHandler(View target) {
		if (!isLoading) {
      LLLog.d(TAG, "selectEmailClickHandler email = " + m_emailString);

			// With no selection, the popup shows a toast and stays open, and isLoading stays false
			// so the user can pick and try again.
			if (m_emailString.equals("")) {
				toast("Please select an email address to log in with.");
			} else {
				isLoading = true;
        playButtonClickSound();
        // The stored session is forgotten first. If the Facebook session still reports valid
        // afterwards, the logout call goes to the background task.
        FacebookHelper.forgetSession();
        if(FacebookHelper.getSharedFacebook().isSessionValid()) {
          new GetLogoutFacebookTask(this, m_emailString).execute();
        } else {

          Intent resultIntent = new Intent();
          resultIntent.putExtra("email", m_emailString);
          setResult(RESULT_OK, resultIntent);
          finish();
        }
			}
		}
	}

	public void cancelButtonClickHandler(View target) {
    try {
      if (!isLoading) {
        isLoading = true;
        playButtonClickSound();
        setResult(RESULT_CANCELED);
        finish();
        // Runs after finish(), which only schedules the close, so the tracking call still happens.
        KontagentHelper.popup(TAG, "cancel");
      }
    } catch(Exception e) {
      LLLog.e(TAG, e);
    }
	}

  private class GetLogoutFacebookTask extends ApiTask {
    String email;

    public GetLogoutFacebookTask(Context context, String email)
    {
      super(context, null);
      LLLog.d(TAG, "GetLogoutFacebookTask constructor");
      this.email = email;
      m_showProgressDialog = false;
    }

    @Override
    protected JSONObject doInBackground(Void...unused) {
      JSONObject result = null;
      LLLog.d(TAG, "GetLogoutFacebookTask:doInBackground");
      try {
        String resultString = FacebookHelper.getSharedFacebook().logout(LBLoginPreviousEmailsPopup.this);
        LLLog.d(TAG, "returned resultString from facebook: " + resultString);
        // A plain true reply is wrapped in an object with no error_code, so onPostExecute treats
        // it as success. Any other reply is parsed as JSON, and any exception leaves result null.
        if(resultString.equalsIgnoreCase("true")) {
          result = new JSONObject();
          result.put("data_type",resultString);
        } else if(resultString != null) {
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
        // A reply with error_code, or no reply at all, goes to the error path; both paths close
        // the popup.
        if (result.has("error_code")) {
          processErrorOnMainThread(result);
        } else {
          this.processSuccessOnMainThread(result);
        }
      } else {
        processErrorOnMainThread(null);
      }
    }

    @Override
    protected void processSuccessOnMainThread(JSONObject json) {
      // Skips the result if the activity was destroyed while the logout ran in the background.
      if (!LBLoginPreviousEmailsPopup.this.m_destroyed) {
        super.processSuccessOnMainThread(json);
        LLLog.d(TAG, "GetLogoutFacebookTask:processSuccessfulJSON");

        Intent resultIntent = new Intent();
        resultIntent.putExtra("email", email);
        setResult(RESULT_OK,resultIntent);
        email = null;
        finish();
      }
    }

    @Override
    protected void processErrorOnMainThread(JSONObject errorJSON) {
      if (!LBLoginPreviousEmailsPopup.this.m_destroyed) {
        super.processErrorOnMainThread(errorJSON);
        LLLog.d(TAG, "GetLogoutFacebookTask:processError");
        Intent resultIntent = new Intent();
        resultIntent.putExtra("email", email);
        // A failed logout still returns the chosen email, but with RESULT_CANCELED, so the caller
        // can tell the outcome from the result code.
        setResult(RESULT_CANCELED, resultIntent);
        email = null;
        finish();
      }
    }
  }

}
