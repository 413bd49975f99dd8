/*
 * Shows a popup of received gifts in which each gift can be collected or sent back, plus buttons
 * that close the popup and lead to buying coins, offer walls, invites or sending a gift. The inbox
 * comes from the GiftInfo singleton and is handed to UserGiftAdapter, which keeps its own array
 * reference. Collect and gift-back start an EditListTask and update the row right away. When the
 * server replies, the task replaces GiftInfo's data, refreshes the counter bubble and empty state,
 * and closes the popup once nothing can be sent and the list is empty.
 */
package com.obdenia.luckybingo.gift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aarki.AarkiOfferActivity;
import com.obdenia.account.FacebookHelper;
import com.obdenia.account.InviteContactsActivity;
import com.obdenia.account.InviteFriendsActivity;
import com.obdenia.luckybingo.FacebookIncentiveActivity;
import com.obdenia.luckybingo.R;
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

import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftInboxActivity extends LuckyActivity
{

	/**
	 * Set in onCreate only when the dashboard enables SessionM, so every use is guarded by
	 * m_sessionMEnabled.
	 */
	public SessionM sm;

	/**
	 * Static, so it is shared by all instances and recomputed in each onCreate.
	 */
	private static boolean m_sessionMEnabled; 
	
	private static final String TAG = "GiftListActivity";

	/**
	 * Only the delete and send-gift codes are handled in onActivityResult; results for the other
	 * codes are ignored there.
	 */
	private static final int FACEBOOK_INCENTIVE_ACTIVITY = 87938;
	private static final int INVITE_FACEBOOK_FRIENDS_ACTIVITY = 87939;
	private static final int PAYMENT_ACTIVITY_ID = 87940;
	private static final int CONFIRM_DELETE_ACTIVITY_REQUEST_CODE = 101;
	private static final int SEND_GIFT_ACTIVITY_REQUEST_CODE = 102;

	private int m_giftIdToDelete;
	private JSONObject m_itemToDelete;

	/**
	 * Renders the inbox row by row from its own array reference, which deleteItem replaces; server
	 * replies replace GiftInfo's data but not this array.
	 */
	private class UserGiftAdapter extends ArrayAdapter<JSONObject>
	{
		private static final String TAG = "UserGiftAdapter";

		private JSONArray m_inbox;
		private final LayoutInflater m_inflater;

		public UserGiftAdapter(JSONArray inbox)
		{
			super(GiftInboxActivity.this, R.layout.gift_list_row);

			m_inbox = inbox;
			m_inflater = (LayoutInflater) GiftInboxActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Rebuilds the array without the entry that is the very same object as item, so an equal
		 * but distinct object stays. Example: [a, b, c] with b gives [a, c], and the count drops
		 * from 3 to 2.
		 */
		public void deleteItem(JSONObject item)
		{
			try
			{
				JSONArray newInbox = new JSONArray();
				for (int i = 0; i < m_inbox.length(); i++)
				{
					Object candidate = m_inbox.get(i);
					if (candidate != item)
					{
						newInbox.put(candidate);
					}
				}

				m_inbox = newInbox;
			}
			catch (JSONException e)
			{
				LLLog.e(TAG, e);
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount()
		{
			return m_inbox.length();
		}

		/**
		 * Returns null when the entry at position is not a JSON object.
		 */
		@Override
		public JSONObject getItem(int position)
		{
			JSONObject jsonObject = null;
			try
			{
				jsonObject = m_inbox.getJSONObject(position);
			}
			catch (JSONException e)
			{
				LLLog.e(TAG, e);
			}

			return jsonObject;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			System.out.println("getView " + position + " " + convertView);

			View rview = null;

			ViewHolder viewHolder;
			// A new row is inflated and its child lookups are cached in a ViewHolder once;
			// recycled rows reuse the cached views.
			if (convertView == null)
			{
				convertView = rview = new RowView(GiftInboxActivity.this, m_inflater);

				viewHolder = new ViewHolder();
				viewHolder.m_username = (TextView) rview.findViewById(R.id.user_name);
				viewHolder.m_coinCount = (TextView) rview.findViewById(R.id.coin_count);
				viewHolder.m_collectButton = rview.findViewById(R.id.collect_button);
				viewHolder.m_giftBackButton = rview.findViewById(R.id.gift_back_button);

				rview.setTag(viewHolder);
			}

			else
			{
				rview = convertView;
				viewHolder = (ViewHolder) rview.getTag();
			}

			try
			{
				final JSONObject item = getItem(position);
				viewHolder.m_username.setText(
						getString(R.string.gift_inbox_gift_sender, item.getString("giver_ll_user_name")));

				int coinsGifted = item.getInt("coins_gifted");
				viewHolder.m_coinCount.setText(Integer.toString(coinsGifted));

				boolean isCollected = (item.getInt("is_collected") != 0);
				// Both buttons are set in each branch because a recycled row keeps the visibility
				// from its previous item.
				if (isCollected)
				{
					viewHolder.m_giftBackButton.setVisibility(View.VISIBLE);
					viewHolder.m_collectButton.setVisibility(View.GONE);
				}

				else
				{
					viewHolder.m_collectButton.setVisibility(View.VISIBLE);
					viewHolder.m_giftBackButton.setVisibility(View.GONE);
				}

				// Listeners are bound again on every call so that a recycled row acts on the item
				// now at its position.
				viewHolder.m_collectButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						collect(item);
					}
				});

				viewHolder.m_giftBackButton.setOnClickListener(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						giftBack(item);

					}
				});
			}

			catch (JSONException e)
			{
				LLLog.e(TAG, e);
				rview = null;
			}
			return rview;
		}

		private class ViewHolder
		{
			public TextView m_username;
			public TextView m_coinCount;
			public View m_collectButton;
			public View m_giftBackButton;
		}

		/**
		 * Returning true from onTouchEvent consumes touches on a row, so they never reach the
		 * activity's onTouchEvent, which would close the popup.
		 */
		private class RowView extends LinearLayout
		{

			public RowView(Context context, LayoutInflater inflater)
			{
				super(context);

				inflater.inflate(R.layout.gift_list_row, this);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev)
			{
				return true;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Closes at once when nothing can be sent and the inbox is empty; in that case
		// setContentView never runs.
		if (GiftInfo.getSharedInstance().canSend() == false
				&& GiftInfo.getSharedInstance().getInbox().length() == 0)
		{
			toastNoGiftingOptions();
			finish();
		}
		else
		{
			setContentView(R.layout.gift_list_activity);

			// The root stays hidden while the adapter and the empty state are set, and is shown
			// afterwards.
			findViewById(R.id.popup_root_view).setVisibility(View.GONE);

			setListAdapter(new UserGiftAdapter(GiftInfo.getSharedInstance().getInbox()));

			updateInboxUi();

			findViewById(R.id.popup_root_view).setVisibility(View.VISIBLE);

			// The dashboard value "sessionm" must be exactly 1 to enable it.
			m_sessionMEnabled = (Dashboard.getSharedInstance().getInt("sessionm", 0) == 1);

			if (m_sessionMEnabled == true)
			{
				sm = com.sessionm.api.ext.SessionM.getInstance();
				sm.setAutopresentMode(false);
			}

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();

			final ImageView iv = (ImageView) findViewById(R.id.gift_inbox_carot);
			if (width >= 600)
			{
				RelativeLayout parent = (RelativeLayout) iv.getParent();
				parent.removeView(iv);
			}

			else
			{
				// Width is in pixels, so it is turned into dp before the sum is scaled by density.
				// Example: width 480, density 1.5 gives (40 + 20) * 1.5 = 90 px. At 600 px or wider
				// the caret is removed.
				double cleft = (0.125 * width / getResources().getDisplayMetrics().density) + 20;

				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) iv.getLayoutParams();
				params.leftMargin = (int) (cleft * getResources().getDisplayMetrics().density);
				iv.setLayoutParams(params);
			}

			// Shows the gifts button in its pressed drawable while this popup is open.
			findViewById(R.id.gifts_btn).setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_gift_down));

			updateGiftBubble();

			KontagentHelper.popup("GiftListActivity", "shown");

			updateFacebookConnectButton();
		}

	}

	/**
	 * Only touches that no view consumes reach this method, such as those outside the rows, and
	 * any of them closes the popup.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		finish();
		return super.onTouchEvent(event);
	}

	/**
	 * Called on create and after each server reply; the count comes from GiftInfo, not from the
	 * adapter's list.
	 */
	private void updateGiftBubble()
	{

		Display display = getWindowManager().getDefaultDisplay();
		int width = display.getWidth();

		// Same formula as the caret, 30 further right. Example: width 480, density 1.5 gives (40 +
		// 50) * 1.5 = 135 px.
		double bleft = (0.125 * width / getResources().getDisplayMetrics().density) + 50;

		TextView bubbleTextView = (TextView) findViewById(R.id.gift_inbox_counter);
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bubbleTextView.getLayoutParams();
		params.leftMargin = (int) (bleft * getResources().getDisplayMetrics().density);
		bubbleTextView.setLayoutParams(params);


		int numGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();

		if (numGifts > 0)
		{

			String bubbleText = Integer.toString(numGifts);
			((TextView) findViewById(R.id.gift_inbox_counter)).setText(bubbleText);
		}

		else
		{
			((TextView) findViewById(R.id.gift_inbox_counter)).setText("0");
		}
	}

	private void updateFacebookConnectButton()
	{
		if (FacebookHelper.getSharedFacebook().isSessionValid())
		{
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.GONE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.VISIBLE);
		}

		else
		{
			findViewById(R.id.connect_with_facebook_button_invisible).setVisibility(View.VISIBLE);
			findViewById(R.id.invite_facebook_friends_button_invisible).setVisibility(View.GONE);
		}
	}

	/**
	 * Closes the popup first, then opens the Google Play or the Amazon account popup depending on
	 * the build.
	 */
	public void buyCoinsClickHandler(View v)
	{
		finish();
		playButtonClickSound();
		KontagentHelper.button("GiftListActivity", "buy_coins");
		Intent intent;
		if (Consts.isGooglePlayApp())
		{
			intent = new Intent(this, LBAccountPopup.class);
		}
		else
		{
			intent = new Intent(this, LBAmazonAccountPopup.class);
		}
		intent.putExtra("type", "carot");
		startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
	}

	public void freeGiftsClickHandler(View v)
	{
		playButtonClickSound();
		KontagentHelper.button("GiftListActivity", "free_gifts");
		finish();
	}

	public void inviteContactsButtonClickHandler(View v)
	{
		finish();

		playButtonClickSound();
		KontagentHelper.button("GiftListActivity", "invite_contacts");
		Intent intent = new Intent(this, InviteContactsActivity.class);
		startActivity(intent);	
	}

	public void facebookButtonClickHandler(View v)
	{
		finish();

		playButtonClickSound();
		KontagentHelper.button("GiftListActivity", "facebook");

		if (FacebookHelper.getSharedFacebook().isSessionValid())
		{
			Intent intent = new Intent(this, InviteFriendsActivity.class);
			startActivityForResult(intent, INVITE_FACEBOOK_FRIENDS_ACTIVITY);
		}

		else
		{
			Intent intent = new Intent(this, FacebookIncentiveActivity.class);
			startActivityForResult(intent, FACEBOOK_INCENTIVE_ACTIVITY);
		}
	}

	/**
	 * Aarki takes priority when the dashboard "aarki" value is 1; otherwise Tapjoy is shown only
	 * when "tapjoy_publisher" is nonzero, and with neither the popup just closes.
	 */
	public void freeCoinsClickHandler(View v)
	{
		finish();
		if (Dashboard.getSharedInstance().getInt("aarki", 0) == 1)
		{
			showAarki();
		}
		else
		{
			boolean tapJoyEnabled = (Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) != 0);
			if (tapJoyEnabled)
			{
				showTapjoy();
			}
		}

		playButtonClickSound();
		KontagentHelper.button("GiftListActivity", "free_coins");
	}

	private void showAarki()
	{
		AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
	}

	/**
	 * Passes the user id to Tapjoy as a decimal string before the offers are shown; any exception
	 * is logged and swallowed.
	 */
	private void showTapjoy()
	{
		try
		{
			TapjoyConnect.getTapjoyConnectInstance().setUserID(""+UserInfo.getSharedInstance().getUserId());
			TapjoyConnect.getTapjoyConnectInstance().showOffers();
		}
		catch(Exception e) 
		{
			LLLog.e("GiftListActivity", e);
		}
	}

	/**
	 * Unlike most handlers, this one leaves the popup open, so the result returns to
	 * onActivityResult.
	 */
	public void onSendAGiftClicked(View v)
	{
		Intent intent = new Intent(this, SendGiftActivity.class);
		startActivityForResult(intent, SEND_GIFT_ACTIVITY_REQUEST_CODE);
	}

	public void cancelButtonClickHandler(View v)
	{
		playButtonClickSound();
		KontagentHelper.popup("GiftListActivity", "cancel");
		finish();
	}

	private ListView getListView()
	{
		return (ListView) findViewById(android.R.id.list);
	}

	/**
	 * Does nothing when the layout has no android list view.
	 */
	private void setListAdapter(UserGiftAdapter adapter)
	{
		ListView lv = getListView();
		if (lv != null)
		{
			getListView().setAdapter(adapter);
		}
	}

	/**
	 * Returns null when there is no list view.
	 */
	private UserGiftAdapter getListAdapter()
	{
		ListView lv = getListView();
		return lv == null ? null : (UserGiftAdapter) lv.getAdapter();
	}

	/**
	 * Marks the item collected locally right after the request starts, so the row switches to
	 * gift-back before the reply arrives. If execute is rejected, the put never runs and the row
	 * stays uncollected.
	 */
	private void collect(JSONObject item)
	{
		try
		{
			int giftId = item.getInt("gift_id");
			new EditListTask(giftId, "user/gifts/collect", "collect").execute();
			item.put("is_collected", 1);

			getListAdapter().notifyDataSetChanged();
		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}

		catch (RejectedExecutionException e)
		{
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Removes the row before the reply arrives; a rejected execute skips the removal.
	 */
	private void giftBack(JSONObject item)
	{
		try
		{
			int giftId = item.getInt("gift_id");
			new EditListTask(giftId, "user/gifts/giftback", "gift_back").execute();
			getListAdapter().deleteItem(item);
		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}

		catch (RejectedExecutionException e)
		{
			LLLog.e(TAG, e);
		}
	}

	/**
	 * Posts gift_id to the given path without a progress dialog; transactionType chooses how a
	 * successful reply is handled.
	 */
	private class EditListTask extends LBApiTask
	{
		String transactionType;

		public EditListTask(int giftId, String url, String transactionTypeText)
		{
			super(GiftInboxActivity.this, url);
			m_showProgressDialog = false;
			m_apiRequest.setParameter("gift_id", giftId);
			transactionType = transactionTypeText;
		}

		@Override
		protected void processSuccessOnMainThread(JSONObject json)
		{
			super.processSuccessOnMainThread(json);

			// Stops before touching views or the result once the activity has been destroyed.
			if (GiftInboxActivity.this.m_destroyed == true)
			{
				return;
			}

			try
			{
				// The reply's data becomes GiftInfo's whole state, which drives the bubble and
				// canSend.
				JSONObject data = json.getJSONObject("data");
				GiftInfo.getSharedInstance().setGiftInfo(data);

				if (GiftInfo.getSharedInstance().getInbox().length() == 0
						&& GiftInfo.getSharedInstance().canSend() == false)
				{
					toastNoGiftingOptions();
				}

				// A result is set only when data_type is "gift_data" and the type is collect or
				// gift_back; delete sets none.
				if (json.optString("data_type").equals("gift_data"))
				{
					if (transactionType.equals("collect"))
					{
						setResult(Activity.RESULT_OK);
					}
					else if (transactionType.equals("gift_back"))
					{

						// The counter advances only while SessionM is enabled. Example: 9 becomes
						// 10 and the action is logged, and every later gift back logs it again.
						if(m_sessionMEnabled == true)
						{
						int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
						sentGiftsCounter++;

						if(sentGiftsCounter >= 10)
						{
							sm.logAction("send_10_gifts");
						}
						UserInfo.getSharedInstance().setNumberofSentGifts( sentGiftsCounter );
						}
						setResult(Activity.RESULT_OK);
					}
				}

				updateGiftBubble();
				updateInboxUi();

				boolean giftingAvailable = GiftInfo.getSharedInstance().canSend();
				// This check uses the adapter's count, which already reflects local removals,
				// rather than GiftInfo's inbox.
				int inboxSize = getListAdapter().getCount();

				if (giftingAvailable == false && inboxSize == 0)
				{
					// gifts bar should no longer be visible.
					finish();
				}
			}
			catch (JSONException e)
			{
				LLLog.e("GiftListActivity", e);
			}
		};
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode)
		{
		case CONFIRM_DELETE_ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK)
			{
				new EditListTask(m_giftIdToDelete, "user/gifts/delete", "delete").execute();
				getListAdapter().deleteItem(m_itemToDelete);
			}

		case SEND_GIFT_ACTIVITY_REQUEST_CODE:
			if (resultCode == Activity.RESULT_OK)
			{
				int sentGiftsCounter = UserInfo.getSharedInstance().getNumberofSentGifts();
				// sm is non-null here because onCreate assigns it whenever the flag is true.
				if(sentGiftsCounter >= 10 && (m_sessionMEnabled == true))
				{
					LLLog.d( TAG, "have sent " + sentGiftsCounter
							+ " gifts. about to make SessionM request for impression..." );
					sm.logAction("send_10_gifts");
				}
			}
			
			// all gifting options are gone, so this bar is useless now; close it
			if ((!GiftInfo.getSharedInstance().canSend()) && (getListAdapter().getCount() == 0))
			{
				finish();
			}
			break;
		}
	}

	/**
	 * Only switches to the empty state; it never restores the non-empty title or text.
	 */
	private void updateInboxUi()
	{
		int inboxSize = getListAdapter().getCount();

		if (inboxSize == 0)
		{
			findViewById(R.id.gift_inbox_empty_text).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.gift_inbox_title)).setText(getString(R.string.gift_inbox_empty_header));
		}
	}

	/**
	 * Shows a long toast built from the custom toast layout with the cant_gift text.
	 */
	private void toastNoGiftingOptions()
	{
		LayoutInflater inflater = getLayoutInflater();
		View layout = inflater.inflate(R.layout.toast_view, (ViewGroup) findViewById(R.id.toast_layout_id));

		TextView text = (TextView) layout.findViewById(R.id.toast_text);
		text.setText(getString(R.string.cant_gift));

		Toast toast = new Toast(getApplicationContext());
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
}
