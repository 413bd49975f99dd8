/*
 * Lets the player pick how many cards to buy, from 1 to 100, and shows a running total equal to
 * the quantity times the per-card cost passed in the card_cost extra. The arrow handlers step the
 * count, the max handler jumps to 100, and each one redraws both the quantity text and the total
 * text. Buy stores the count in UserInfo and returns RESULT_OK, while cancel just closes. The
 * count is kept in a static field, so it outlives a single instance and is reset in onPause only
 * when the activity is finishing.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

public class LBBuyMoreCardsPopup extends LuckyActivity {

	private static final String TAG = "LBBuyMoreCardsPopup";
	/**
	 * Lower bound of the quantity: a decrement below it is undone, and an increment past MAX_CARDS
	 * wraps back to it.
	 */
	private static final int MIN_CARDS = 1;
	private static final int MAX_CARDS = 100;
	
	/**
	 * Set while a click handler runs so that a second tap is ignored. Cancel and buy leave it
	 * true, so taps after finish() do nothing.
	 */
	private boolean isLoading;
	/**
	 * This is static, so every instance shares it. It starts at 5, and onPause sets it back to 5
	 * when the popup closes, so each showing opens at 5 unless the tutorial extra forces 1.
	 */
	private static int m_quantityCards = 5;
	/**
	 * Static like the quantity, and overwritten from the card_cost extra on every onCreate. It is
	 * 100 when the extra is missing, so the default opening total is 5 × 100 = 500.
	 */
	private static int m_cardCost;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_cardCost = getIntent().getIntExtra("card_cost", 100);
		
		isLoading = false;

		setContentView(R.layout.buy_more_cards_popup_view);
		
		// Tutorial mode disables the arrows, the max button and cancel, and fixes the quantity at
		// 1, which leaves buy as the on-screen way out.
		if (getIntent().hasExtra("tutorial"))
		{
			ImageView cardQuantityDecrementArrowView = (ImageView) findViewById(R.id.buy_more_cards_decrement_arrow);
			cardQuantityDecrementArrowView.setClickable(false);
			ImageView cardQuantityIncrementArrowView = (ImageView) findViewById(R.id.buy_more_cards_increment_arrow);
			cardQuantityIncrementArrowView.setClickable(false);
			ImageView cardQuantityMaxView = (ImageView) findViewById(R.id.buy_more_cards_max);
			cardQuantityMaxView.setClickable(false);
			TextView cancelButton = (TextView) findViewById(R.id.buy_more_cards_popup_cancel_label);
			cancelButton.setClickable(false);
			TextView cardQuantityTextView = (TextView) findViewById(R.id.buy_more_cards_popup_quantity);
			cardQuantityTextView.setText("1");
			m_quantityCards = 1;
		}
				
		TextView totalCostView = (TextView) findViewById(R.id.buy_more_cards_popup_total_cost);		
		totalCostView.setText(getString(R.string.buy_more_cards_total_cost_text,(m_quantityCards * m_cardCost)));
	}
	
	@Override
	protected void onPause() {
		// Only a real close resets the count. A pause while the activity stays alive keeps the
		// chosen quantity for when it resumes.
		if (isFinishing()) {
			m_quantityCards = 5;
		}
		super.onPause();
	}
	
	protected int getRootViewId() {
		return R.id.buy_more_cards_popup_root_view;
	}
	
	@Override
	public void onConfigurationChanged(Configuration t_newConfig) {
		super.onConfigurationChanged(t_newConfig);
	}
	
	public void incrementClickHandler(View v)
	{		
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();		
			TextView cardQuantityTextView = (TextView) findViewById(R.id.buy_more_cards_popup_quantity);
			++m_quantityCards;
			if (m_quantityCards <= MAX_CARDS) {
				cardQuantityTextView.setText(Integer.toString(m_quantityCards));
			}
			else {
				m_quantityCards = MIN_CARDS;
				cardQuantityTextView.setText(Integer.toString(m_quantityCards));
			}
			
			TextView totalCostView = (TextView) findViewById(R.id.buy_more_cards_popup_total_cost);		
			totalCostView.setText(getString(R.string.buy_more_cards_total_cost_text, (m_quantityCards * m_cardCost)));
			isLoading = false;
		}
	}	
	
	public void decrementClickHandler(View v)
	{		
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();		
			TextView cardQuantityTextView = (TextView) findViewById(R.id.buy_more_cards_popup_quantity);
			--m_quantityCards;
			if (m_quantityCards >= MIN_CARDS) {
				cardQuantityTextView.setText(Integer.toString(m_quantityCards));
			}
			else ++m_quantityCards;
			
			TextView totalCostView = (TextView) findViewById(R.id.buy_more_cards_popup_total_cost);		
			totalCostView.setText(getString(R.string.buy_more_cards_total_cost_text, (m_quantityCards * m_cardCost)));
			isLoading = false;
		}
	}
		
	public void maxClickHandler(View v)
	{
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();	
			KontagentHelper.button("LBBuyMoreCardsPopup","max");
			TextView cardQuantityTextView = (TextView) findViewById(R.id.buy_more_cards_popup_quantity);
			m_quantityCards = MAX_CARDS;
			cardQuantityTextView.setText(Integer.toString(m_quantityCards));
			
			TextView totalCostView = (TextView) findViewById(R.id.buy_more_cards_popup_total_cost);		
			totalCostView.setText(getString(R.string.buy_more_cards_total_cost_text, (m_quantityCards * m_cardCost)));
			isLoading = false;
		}
	}

	public void cancelButtonClickHandler(View v)
	{
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();	
			KontagentHelper.button("LBBuyMoreCardsPopup","cancel");
			// No setResult is called here, so the caller receives Android's default
			// RESULT_CANCELED.
			finish();
		}		
	}

	public void buyButtonClickHandler(View v)
	{
		if (!isLoading) {
			isLoading = true;
			playButtonClickSound();		
			KontagentHelper.button("LBBuyMoreCardsPopup","buy");
			// The chosen count goes to UserInfo rather than into the result intent, which carries
			// no extras, so the caller has to read it from there.
			UserInfo.getSharedInstance().setNumberOfCardsBought(m_quantityCards);
			Intent resultIntent = new Intent();
			setResult(RESULT_OK,resultIntent);
			finish();
		}
	}

}
