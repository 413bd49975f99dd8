/*
 * Shows Facebook friends who are not yet app users so the player can send them app-request
 * invites, filling in the hooks of BaseFriendsActivity (layout, friend query, history file, share
 * action, check limit). The static m_type, read from the launching intent, picks the layout and
 * decides whether the carot, gift bubble and connect button are set up. Selected uids go through
 * doFacebookAction into the "apprequests" dialog. AppRequestsListener then stamps each returned
 * recipient in m_mapUidToDate and posts them with FacebookInviteTask, whose success and error
 * handlers both finish the activity.
 */
package com.obdenia.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.util.Dashboard;
import com.obdenia.util.LLLog;
import com.obdenia.util.TimeUtils;
import com.sessionm.api.SessionM;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteFriendsActivity extends BaseFriendsActivity
{
	private static final String TAG = "InviteFriendsActivity";

	/**
	 * Static, so it is shared by every instance; each onCreate overwrites it, and initialize and
	 * getLayoutId read it.
	 */
	private static String m_type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    kontagentTag = "InviteFriendsActivity";
	    // Assigned before super.onCreate runs, so any hook called during base creation already
	    // sees this launch's type.
	    m_type = getIntent().getStringExtra("type");
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void initialize()
	{
		super.initialize();

		int referrerCoins = Dashboard.getSharedInstance().getInt("referrer_bonus_coins", 0);
		String header = getString(R.string.invite_facebook_friends_header, referrerCoins);
		String instructions = getString(R.string.invite_facebook_friends_msg, referrerCoins);

		((TextView)findViewById(R.id.facebook_invite_header)).setText(header);
		((TextView)findViewById(R.id.instructions)).setText(instructions);

		// Only the default layout (no "type" extra) gets carot placement, the gift bubble and the
		// connect-button swap.
		if (m_type == null) {
	        Display display = getWindowManager().getDefaultDisplay();
	        int screenWidth = display.getWidth();
            ImageView iv = (ImageView)findViewById(R.id.facebook_invite_carot);
	        // The 600 threshold is compared against the raw pixel width from getWidth, not dp.
	        if (screenWidth >= 600) {
	            // remove carot for large screens
	            RelativeLayout parent = (RelativeLayout)iv.getParent();
	            parent.removeView(iv);
	        } else {
	            // align carot with the gift icon
	            double x = .375 * screenWidth / getResources().getDisplayMetrics().density + 25; // align with center of gift icon
	            RelativeLayout.LayoutParams params;
	            params = (RelativeLayout.LayoutParams)iv.getLayoutParams();
	            // x is in dp and is scaled back to pixels here. For example, a 480 px screen at
	            // density 1.5 is 320 dp, giving .375*320+25 = 145 dp, times 1.5 = 217 px after
	            // truncation.
	            params.leftMargin = (int)(x * getResources().getDisplayMetrics().density); // convert dp to pixels
	            iv.setLayoutParams(params);
	        }

	        // Uses the pressed-state drawable as the invite button's background.
	        findViewById(R.id.invite_facebook_friends_button_invisible).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_facebook_invite_down));

            updateGiftBubble();
            updateFacebookConnectButton();
		}
	}

	private void updateGiftBubble()
	{
	    Display display = getWindowManager().getDefaultDisplay();
	    int screenWidth = display.getWidth();

        // E.g. a 480 px wide screen at density 1.5 is 320 dp, giving .125*320+50 = 90, times 1.5 = 135 px.
        double x = .125 * screenWidth / getResources().getDisplayMetrics().density + 50; // align with center of gift icon
        TextView tv = (TextView)findViewById(R.id.gift_inbox_counter);
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams)tv.getLayoutParams();
        params.leftMargin = (int)(x * getResources().getDisplayMetrics().density); // convert dp to pixels
        tv.setLayoutParams(params);

	    // A positive uncollected-gift count is shown in the bubble; zero hides the bubble
	    // entirely.
	    int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
	    if (numGifts > 0) {
	        ((TextView)findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
	    } else {
	        findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
	    }
	}

	private void updateFacebookConnectButton()
	{
	    // Exactly one of the two buttons stays visible: invite when the shared session is valid,
	    // connect otherwise.
	    if (FacebookHelper.getSharedFacebook().isSessionValid()) {
	        findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.GONE);
	        findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.VISIBLE);
	    } else {
	        findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.VISIBLE);
	        findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.GONE);
	    }
	}

	@Override
	protected CharSequence getDateString(Date date, JSONObject jsonObject) {
        String s;
        // Used when jsonObject is null or reading "first_name" throws, in which case the trace is
        // printed.
        String userFacebook = "this friend";
        if(jsonObject != null){
            try {
                if (jsonObject.getString("first_name") != null) {
                    userFacebook = jsonObject.getString("first_name");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (date == null) {
            s = String.format("You've never invited %s", userFacebook);
        } else {
            // Elapsed milliseconds since the last invite are divided by 1000 before formatting, so
            // TimeUtils receives seconds.
            long timeElapsed = new Date().getTime() - date.getTime();
            s = String.format("You last invited %s %s ago",userFacebook, TimeUtils.timeIntervalAsLessThanString(timeElapsed/1000));
        }
        return s;
	}


	@Override
	protected String getFbQuery()
	{
        // FQL query for the current user's friends that are not already app users, sorted by name.
        return "select name, current_location, uid, pic_square, first_name, is_app_user from user where uid in (select uid2 from friend where uid1=me()) and not is_app_user order by name";
	}

	@Override
	protected String getHistoryFile()
	{
		return "invite_friends_history";
	}

	@Override
	protected int getLayoutId() {
	    // Any non-null type, whatever its value, selects the layout without the carot.
	    return m_type != null ? R.layout.invite_friends_no_carot_activity : R.layout.invite_friends_activity;
	}

	@Override
	protected int getItemLayoutId() {
	    return R.layout.invite_friend_item;
	}

    @Override
    protected String getShareInfoAction() {
        return "invite_friends";
    }

    @Override
    protected boolean getIncludeRecipientFbId()
    {
        return false;
    }

    @Override
    protected void doFacebookAction(List<String> uids)
	{
	    String to = null;

	    // Joins the uids with commas, e.g. ["11","22","33"] gives "11,22,33"; an empty list leaves
	    // to null and no dialog opens.
	    for (String uid : uids) {
	        if (to == null) {
	            to = new String(uid);
	        } else {
	            to = to + "," + uid;
	        }
	    }

	    if (to != null) {
            Bundle params = new Bundle();
            params.putString("message", getString(R.string.facebook_invite_text));
            params.putString("to", to);

            // The listener keeps the original list; the recipients it acts on are re-read from the
            // dialog's response.
            FacebookHelper.getSharedFacebook().dialog(this, "apprequests", params, new AppRequestsListener(uids));
	    }
	}

   @Override
    protected int getCheckLimit()
    {
        // The same count of 10 is the invite threshold checked in FacebookInviteTask.
        return 10;
    }

	/**
	 * Posts the invited uids as a JSON array to "user/facebook/invite" and remembers how many
	 * there were.
	 */
	private class FacebookInviteTask extends LBApiTask
	{
		private int size;

		public FacebookInviteTask(ArrayList<String> uids) {
			super(InviteFriendsActivity.this, "user/facebook/invite");

			try {
			    // size is set before the JSONArray is built, so it is kept even if setting the
			    // parameter throws.
			    size = uids.size();
				m_apiRequest.setParameter("fb_id_list", new JSONArray(uids));
			} catch (JSONException e) {
				LLLog.e(TAG, e);
			}
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json) {
			super.processSuccessOnMainThread(json);
	        int sessionM = Dashboard.getSharedInstance().getInt("sessionm", 0);
            // The SessionM action and RESULT_OK are only produced when the dashboard flag is
            // exactly 1 and at least 10 uids were sent. Otherwise no result is set, but the
            // activity still finishes.
            if (sessionM == 1 && size >= 10) {
                LLLog.d(TAG, "SessionM - sent invites to 10+ friends");
                SessionM sm = com.sessionm.api.ext.SessionM.getInstance();
                sm.setAutopresentMode(false);
                sm.logAction("invite_10_friends");
                // create an intent for a result to send to the calling view
                Intent resultIntent = new Intent();
                // report RESULT_OK to the caller
                InviteFriendsActivity.this.setResult(Activity.RESULT_OK, resultIntent);
            }
            InviteFriendsActivity.this.finish();
		}

		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON) {
			super.processErrorOnMainThread(errorJSON);
			InviteFriendsActivity.this.finish();
		}
	}

	private class AppRequestsListener implements Facebook.DialogListener
	{
	    private final List<String> m_uids;

	    public AppRequestsListener(List<String> uids)
	    {
	        m_uids = uids;
	    }

		@Override
		public void onComplete(Bundle values) {
		    ArrayList<String> uids = new ArrayList<String>();
		    Date now = new Date();
		    int index = 0;

		    // The response lists recipients under keys to[0], to[1] and so on. Reading stops at
		    // the first missing index, so a gap hides any later keys.
		    while (true) { // there must be a better way to parse this response
	            String key = String.format("to[%d]", index++);
	            String uid = values.getString(key);
	            if (uid != null) {
	                uids.add(uid);

	                // Every recipient in one response gets the same timestamp in the inherited
	                // uid-to-date map.
	                m_mapUidToDate.put(uid, now);
	            } else {
	                break;
	            }
		    }

	        // uids is always a non-null list here, so the task runs even when no recipients were
	        // parsed.
	        if (uids != null) {
	            new FacebookInviteTask(uids).execute();
	        }
		}

		@Override
		public void onFacebookError(FacebookError e) {
		    // Errors only show a short toast; the activity stays open and no invite is posted.
		    Toast.makeText(InviteFriendsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(DialogError e) {
            // Same handling as onFacebookError.
            Toast.makeText(InviteFriendsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel() {
		    // ignore
		}
	}
}
