/*
 * Shows the device's contacts that have email addresses in a checkable list, with every row
 * checked at start, and lets the user email them an invitation. It also has buttons that lead to
 * buying coins, gifts, Facebook invites and free-coin offer walls. onCreate fills the list from a
 * Contacts provider query, and updateUi keeps the invite button enabled only while at least one
 * row is checked. Pressing the invite button collects the checked addresses into a BCC list, opens
 * an email chooser, reports the list to the server through EmailInviteTask and closes the screen.
 * Each ...ClickHandler method finishes this activity.
 */
package com.obdenia.account;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.SparseBooleanArray;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.aarki.AarkiOfferActivity;
import com.obdenia.luckybingo.FacebookIncentiveActivity;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.gift.SendGiftActivity;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.network.LBApiTask;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;
import com.sessionm.api.SessionM;
import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteContactsActivity extends LuckyActivity
{
	private static final String TAG = "InviteContactsActivity";
	
	private ListView m_listView;
	private View m_button;
	private TextView m_textView;
	
	/**
	 * Request codes that the handlers below pass to startActivityForResult.
	 */
	private static final int STARTUP_SEND_GIFT_ACTIVITY_ID = 87934;
	private static final int GIFT_INBOX_ACTIVITY_ID = 87937;
	private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87938;
	private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87939;
	private static final int PAYMENT_ACTIVITY_ID = 87940;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.invite_contacts_activity);
		
		View buttonOn = findViewById(R.id.invite_contacts_btn);
		// Shows the contacts tab in its pressed state to mark it as the current screen.
		buttonOn.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_contact_invite_down));
		
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
	
		ImageView iv;
		iv = (ImageView) findViewById(R.id.invite_contacts_carot);			
		// On displays 600 px wide or wider, the caret image is removed from its parent layout.
		if (width >= 600) {
			((RelativeLayout)iv.getParent()).removeView(iv);	
		}
		
		updateGiftBubble();		
		updateFacebookConnectButton();

		m_listView = (ListView) findViewById(android.R.id.list);
		m_listView.setOnItemClickListener(m_onListItemClicked);
		
		// The referral bonus from Dashboard, or 0 when it is absent, is formatted into both the
		// header and the instructions.
		int referrerCoins = Dashboard.getSharedInstance().getInt("referrer_bonus_coins", 0);
		String header = getString(R.string.invite_contacts_header, referrerCoins);				
		String instructions = getString(R.string.invite_contacts_msg, referrerCoins);
			
		((TextView)findViewById(R.id.invite_contacts_header)).setText(header);
		((TextView)findViewById(R.id.instructions)).setText(instructions);
		
		m_button = findViewById(R.id.invite_button);
		m_button.setOnClickListener(m_onButton);
		
     	final View uncheckAllButton = findViewById(R.id.uncheck_all_button);
     	// The tag holds the toggle state. 1 means all rows are checked and the button offers to
     	// uncheck them; 0 means the reverse. It starts at 1 because onCreate checks every row at
     	// the end.
     	uncheckAllButton.setTag(1);
     	if (uncheckAllButton != null) {
     		uncheckAllButton.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v) {
    				playButtonClickSound();
    				// The label and all row checks flip together, so the label always names the
    				// action the next tap will take.
    				int status = (Integer)v.getTag();
    				if (status == 1) {
    			    	m_textView = (TextView) findViewById(R.id.uncheck_all_button);
    			    	m_textView.setText(R.string.check_all_two_lines);
    					setAllChecks(false);
    					v.setTag(0);
    				} else {
    			    	m_textView = (TextView) findViewById(R.id.uncheck_all_button);
    			    	m_textView.setText(R.string.uncheck_all_two_lines);
    			    	setAllChecks(true);
    					v.setTag(1);
    				}
    			}
    		});
     	}

		
		View cancelButton = findViewById(R.id.cancel_button);
		if (cancelButton != null)
			cancelButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					onBackPressed();
				}
			});
		
		
		populateContactList();
		
		// With no contacts, the switcher shows its second child instead of the list.
		if (m_listView.getAdapter().getCount() == 0)
		{
			ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.invite_contacts_view_switcher);
			vs.setDisplayedChild(1);
		}
		// Every row starts checked, and through updateUi this also enables the invite button.
		setAllChecks(true);

		KontagentHelper.popup(TAG, "shown");
		
	}

	@Override
	public void onBackPressed() {
	    super.onBackPressed();
		KontagentHelper.popup(TAG, "cancel");
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		finish();
		return super.onTouchEvent(event);
	}
	
	private void updateGiftBubble() {
    	// The counter is offset to half of one of four equal slots plus a gap, in dp, then scaled
    	// by density. For example, width 480 at density 1.5 gives space 80 and margin 90, so
    	// leftMargin is 135.
    	double NUM_ICONS = 4;
    	int gap = 50;
		Display display = getWindowManager().getDefaultDisplay(); 
		int width = display.getWidth();  // deprecated
		double space  = (width/getResources().getDisplayMetrics().density/NUM_ICONS);
		double margin = space/2 + gap; 
				
		TextView iv;
		iv = (TextView) findViewById(R.id.gift_inbox_counter);			
		RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) iv.getLayoutParams(); 
		params.leftMargin = (int)(margin * getResources().getDisplayMetrics().density); 
		iv.setLayoutParams(params);			
		
		// Shows the number of uncollected gifts, or hides the badge when there are none.
		int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
		if (numGifts > 0) {
			((TextView)findViewById(R.id.gift_inbox_counter)).setText(Integer.toString(numGifts));
		} else {
			findViewById(R.id.gift_inbox_counter).setVisibility(View.GONE);
		}
	}
	
	private void updateFacebookConnectButton() {
		// With a valid Facebook session, the invite-friends button replaces the connect button;
		// otherwise only the connect button shows.
		if (FacebookHelper.getSharedFacebook().isSessionValid()) {
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(TextView.GONE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(TextView.VISIBLE);
		} else {
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(TextView.VISIBLE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(TextView.GONE);
		}		
	}
	
	public void buyCoinsClickHandler(View v) {
		finish();
		playButtonClickSound();
		KontagentHelper.button(TAG, "buy_coins"); 

		Intent intent;
		// Google Play builds open LBAccountPopup and other builds open the Amazon variant; both
		// are tagged with type "carot".
		if (Consts.isGooglePlayApp()) {
			intent = new Intent(this, LBAccountPopup.class);
		} else {
	        intent = new Intent(this, LBAmazonAccountPopup.class);
		}

		intent.putExtra("type", "carot");
		startActivityForResult(intent, PAYMENT_ACTIVITY_ID);		
    }	
	
	public void freeGiftsClickHandler(View v) {
		finish();		
		playButtonClickSound();
		KontagentHelper.button(TAG, "free_gifts"); 
		
		Intent intent;
        int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
        // Uncollected gifts take priority and open the inbox. Otherwise the send screen opens if
        // GiftInfo allows sending, and if it doesn't, a toast says gifting isn't possible.
        if (numGifts > 0) {
         	intent = new Intent(InviteContactsActivity.this, GiftInboxActivity.class);
     		startActivityForResult(intent, GIFT_INBOX_ACTIVITY_ID);     		
        }
        else if (GiftInfo.getSharedInstance().canSend()) {
    		intent = new Intent(this, SendGiftActivity.class);
    		startActivityForResult(intent, STARTUP_SEND_GIFT_ACTIVITY_ID);	    			        	
        } else {
      	    toast(getString(R.string.cant_gift));	 			        	 
        }		
		
    }
	
	public void inviteContactsButtonClickHandler(View v) {	
		playButtonClickSound();
		KontagentHelper.button(TAG, "invite_contacts"); 
		
	   	finish();
	}	
	
	public void facebookButtonClickHandler(View v) {		
	   	finish();
		playButtonClickSound();
		KontagentHelper.button(TAG, "facebook"); 
		
		Intent intent;
		// With a valid session the friends invite list opens; without one, the incentive screen
		// opens instead.
		if (FacebookHelper.getSharedFacebook().isSessionValid())
   		{   			
			intent = new Intent(this, InviteFriendsActivity.class);
    		startActivityForResult(intent, INVITE_FACEBOOK_FRIENDS_ACTIVITY);   			
   		}
   		else
   		{
   			intent = new Intent(InviteContactsActivity.this, FacebookIncentiveActivity.class);
   			startActivityForResult(intent, FACEBOOK_INCENTIVE_ACTIVITY);   			
   		}
    }
	
    public void freeCoinsClickHandler(View v) {
      finish();
      // Aarki wins when its Dashboard flag is 1. Tapjoy opens only when aarki is not 1 and
      // tapjoy_publisher is non-zero. With neither flag set, no offer wall opens, but the click is
      // still logged.
      if (Dashboard.getSharedInstance().getInt("aarki", 0) == 1)
          showAarki();
      else if (Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) == 0 ? false : true)
    	  showTapjoy();

      playButtonClickSound();
      KontagentHelper.button(TAG, "free_coins");
    }	
	
	 private void showAarki() {
	        AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	 }	
    
	 private void showTapjoy() {
	     try {
	        // Tapjoy receives the user id as a string before it shows offers; any exception is
	        // only logged, so no offer wall appears.
	        TapjoyConnect.getTapjoyConnectInstance().setUserID("" + UserInfo.getSharedInstance().getUserId());                
	        TapjoyConnect.getTapjoyConnectInstance().showOffers();
	     } catch (Exception e) {
	       	LLLog.e(TAG, e);
	     }
	 }    
	
    
    
	/**
	 * Any row tap recomputes whether the invite button is enabled.
	 */
	private final AdapterView.OnItemClickListener m_onListItemClicked = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			updateUi();
		}
	};
	
	/**
	 * Reports the invited addresses to "user/email/invite" without a progress dialog and with
	 * m_silent set. Both completion callbacks do nothing once the activity is destroyed; otherwise
	 * they run the base handler and then finish the activity.
	 */
	private class EmailInviteTask extends LBApiTask
	{
		public EmailInviteTask(ArrayList<String> emailAddresses)
		{
			super(InviteContactsActivity.this, "user/email/invite");	
						
			try
			{	     								
				m_apiRequest.setParameter("email_list",	new JSONArray(emailAddresses));			
				m_silent = true;
			    m_showProgressDialog = false;
			}
			catch (JSONException e)
			{
				LLLog.e(InviteContactsActivity.TAG, e);
			}
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json)
		{
			if (!InviteContactsActivity.this.m_destroyed)
			{
				super.processSuccessOnMainThread(json);
				
				InviteContactsActivity.this.finish();
			}
		}
		
		@Override
		protected void processErrorOnMainThread(JSONObject errorJSON)
		{
			if (!InviteContactsActivity.this.m_destroyed)
			{		
				super.processErrorOnMainThread(errorJSON);
				
				InviteContactsActivity.this.finish();
			}
		}
	}
	
	private final View.OnClickListener m_onButton = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			KontagentHelper.button(TAG, "invite_contacts"); 
			ArrayList<String> bcc = new ArrayList<String>();
			// Maps list positions to checked flags. An entry can hold false after a row is
			// unchecked, so valueAt is tested rather than relying on the key alone.
			SparseBooleanArray checkedItems = m_listView.getCheckedItemPositions();
			if (checkedItems != null)
			{
				int checkedItemsCount = checkedItems.size();
				for (int i = 0; i < checkedItemsCount; i++)
				{
					int position = checkedItems.keyAt(i);
					if (checkedItems.valueAt(i))
					{
						Cursor c = (Cursor)m_listView.getAdapter().getItem(position);
						// Column 2 is the email address, matching the projection order _ID,
						// DISPLAY_NAME, Email.DATA in getContactsEmail; null or blank addresses
						// are dropped.
						String email = c.getString(2);
						if (email != null && email.trim().length() > 0)
							bcc.add(email);
					}
				}
				
				String[] bccArray = bcc.toArray(new String[bcc.size()]);
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				int currentFlags = emailIntent.getFlags();
				// Adds FLAG_ACTIVITY_PREVIOUS_IS_TOP to any flags already set, since this activity
				// finishes right after starting the chooser.
				emailIntent.setFlags(currentFlags | android.content.Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
			    String subject = getString(R.string.email_invite_subject);
			    String body = getString(R.string.email_invite_body);
			    emailIntent.setType("plain/text");
				// Recipients go in BCC, so invitees don't see each other's addresses.
				emailIntent.putExtra(android.content.Intent.EXTRA_BCC, bccArray);
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));

				// The server receives the same list whether or not the user actually sends the
				// mail from the chooser.
				new EmailInviteTask(bcc).execute();
				
                // The SessionM action is logged only when its Dashboard flag is 1 and at least 10
                // addresses were collected; with 9, nothing is logged and no RESULT_OK is set.
                if (Dashboard.getSharedInstance().getInt("sessionm", 0) == 1 && bcc.size() >= 10) {
                	LLLog.d(TAG, "SessionM - sent invites to 10+ friends");
               		SessionM sm = com.sessionm.api.ext.SessionM.getInstance();
               		sm.setAutopresentMode(false);
             		sm.logAction("invite_10_friends");
             		
             		Intent resultIntent = new Intent();
             		setResult(RESULT_OK, resultIntent);
                }
				
	
				// This line runs for any number of addresses, including zero, so an empty BCC list
				// still opens the chooser and sends the request.
				finish();
			}
		}
	};
	
	private void populateContactList() 
	{
		Cursor cEmail = getContactsEmail();
		// Maps the two display columns of each row to the name and email views of
		// invite_contact_item. The query also selects _ID, which SimpleCursorAdapter requires in
		// its cursor.
		String[] fields = new String[] 
		{
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA
		};
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, R.layout.invite_contact_item, cEmail, fields, new int[] {R.id.name, R.id.email});
		m_listView.setAdapter(adapter);
	}
	
	private Cursor getContactsEmail() 
	{		      		        			
		// Queries email data rows, so a contact with several addresses appears once per address.
		// Only contacts in a visible group are returned, sorted by display name with localized
		// collation. managedQuery ties the cursor's lifecycle to this activity.
		Uri uri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		
		// What content we want
        String[] vcardProjection = new String[] 
         {
             ContactsContract.Contacts._ID,
             ContactsContract.Contacts.DISPLAY_NAME,
             ContactsContract.CommonDataKinds.Email.DATA
         };
        // Return only visible contacts group
        String vcardSelection =
            ContactsContract.Contacts.IN_VISIBLE_GROUP + "='" +
            ("1") + "'";

        // Sort the resulting vCards in alphabetical order
        String vcardSortOrder =
            ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
		
		return managedQuery(uri, vcardProjection, vcardSelection, null, vcardSortOrder);
	}
	
	@Override
	protected void onDestroy()
	{				
		super.onDestroy();
	}
	
	private void setAllChecks(boolean val)
	{
		// Does nothing when the list is missing. When only the adapter is missing, no rows change
		// but the button state is still recomputed.
		if (m_listView != null)
		{
			Adapter adapter = m_listView.getAdapter();
			if (adapter != null)
			{
				for (int i = 0; i < adapter.getCount(); i++)
				{
					m_listView.setItemChecked(i, val);
				}
			}
			
			updateUi();
		}
	}
	
	private void updateUi()
	{
		// Stops at the first true value. With nothing checked, or with no checked-positions array,
		// the invite button stays disabled.
		boolean enabled = false;
		SparseBooleanArray checkedItems = m_listView.getCheckedItemPositions();
		if (checkedItems != null)
		{
			int checkedItemsCount = checkedItems.size();
			for (int i = 0; i < checkedItemsCount; i++)
			{
				if (checkedItems.valueAt(i))
				{
					enabled = true;
					break;
				}
			}
		}

		m_button.setEnabled(enabled);
	}
}
