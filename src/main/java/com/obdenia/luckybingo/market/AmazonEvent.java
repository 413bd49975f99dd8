/*
 * Callbacks through which AmazonPurchaseObserver reports purchase progress and outcome.
 */
package com.obdenia.luckybingo.market;

public interface AmazonEvent {
	public void onPostExecuteEvent(boolean isSuccess);
	public void onProgressUpdateEvent();
}
