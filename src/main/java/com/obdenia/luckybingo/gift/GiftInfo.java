/*
 * Holds the last gift payload from the server in a lazily created singleton and reads it through
 * getters that fall back to 0, null or an empty array when data is missing. canSend combines three
 * of these getters, and the inbox popup reads and replaces this state after each reply.
 */
package com.obdenia.luckybingo.gift;

import com.obdenia.util.LLLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GiftInfo
{
	private static final String TAG = "GiftInfo";

	/**
	 * Created on first access; releaseSharedInstance clears it, so the next access returns a fresh
	 * instance with no data.
	 */
	private static GiftInfo m_sharedInstance = null;

	public static GiftInfo getSharedInstance()
	{
		if (m_sharedInstance == null)
		{
			m_sharedInstance = new GiftInfo();
		}

		return m_sharedInstance;
	}

	public static void releaseSharedInstance()
	{
		m_sharedInstance = null;
	}

	/**
	 * Null until setGiftInfo is called, and every getter then returns its default.
	 */
	private JSONObject m_json;

	private GiftInfo()
	{
	}

	public void setGiftInfo(JSONObject json)
	{
		m_json = json;
	}

	/**
	 * If "limit" is present but is not an object, the exception is logged and 0 is returned.
	 */
	public int getGiftsLeftToday()
	{
		int giftsLeftToday = 0;
		try
		{
			if(m_json != null && m_json.has("limit"))
			{
				giftsLeftToday = m_json.getJSONObject("limit").optInt("gifts_left_today", 0);
			}
		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}

		return giftsLeftToday;
	}

	public String getRecipientUserName()
	{
		String recipientName = null;
		try
		{
			if(m_json != null && m_json.has("suggested_recipient"))
			{
				recipientName = m_json.getJSONObject("suggested_recipient").optString("ll_user_name", null);
			}

		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}

		return recipientName;
	}

	public int getRecipientUserID()
	{
		int recipientId = 0;
		try
		{
			if(m_json != null && m_json.has("suggested_recipient"))
			{
				recipientId = m_json.getJSONObject("suggested_recipient").optInt("ll_user_id", 0);
			}

		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}

		return recipientId;
	}

	/**
	 * Never returns null. When the "inbox" key is missing, the error is logged and a new empty
	 * array, not stored in m_json, is returned.
	 */
	public JSONArray getInbox()
	{
		JSONArray array = null;

		try
		{
			if (m_json != null)
			{
				array = m_json.getJSONArray("inbox");

			}
		}
		catch (JSONException e)
		{
			LLLog.e(TAG, e);
		}

		if (array == null)
		{
			array = new JSONArray();

		}

		return array;
	}

	public int getGiftingAmount()
	{
		int coins = 0;

		if (m_json != null)
		{
			coins = m_json.optInt("gifting_amount", 0);
		}
		return coins;

	}

	/**
	 * Rows that are not objects are skipped, and a row without is_collected counts as uncollected.
	 * Example: [{is_collected:0}, {is_collected:1}, {}] gives 2.
	 */
	public int getNumUncollectedGifts()
	{
		int count = 0;

		JSONArray inbox = getInbox();
		for (int i = 0; i < inbox.length(); i++)
		{
			JSONObject row = inbox.optJSONObject(i);
			if (row != null)
			{
				boolean isCollected = (row.optInt("is_collected", 0) != 0);
				if (isCollected == false)
				{
					count++;
				}
			}
		}

		return count;
	}
	
	/**
	 * All three must hold. Example: 3 gifts left today but a recipient id of 0 gives false.
	 */
	public boolean canSend()
	{
		return (getGiftsLeftToday() > 0) && (getRecipientUserID() != 0) && (getRecipientUserName() != null);
	}
}
