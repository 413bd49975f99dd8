// Stand-in for Play's purchase screen (the activity behind the BUY_INTENT of the billing service).
// It asks StandInBillingService.m_decider whether the user pays (a toast says when not), returns the result
// and finishes at once.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Purchase screen of the stand-in billing service.
 */
public class StandInBuyActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String sku = getIntent().getStringExtra("sku");
		String payload = getIntent().getStringExtra("developerPayload");
		TextView text = new TextView(this);
		text.setText("Stand-in purchase: " + sku);
		setContentView(text);

		Intent data = new Intent();
		if (StandInBillingService.m_decider.pays(sku, payload)) {
			String[] purchase = StandInBillingService.get().recordPurchase(
					getIntent().getStringExtra("packageName"), sku, payload);
			data.putExtra("RESPONSE_CODE", 0);
			data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
			data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
			setResult(RESULT_OK, data);
		} else {
			Toast.makeText(this, "Google Play (stand-in): " + sku + " not paid", Toast.LENGTH_SHORT).show();
			data.putExtra("RESPONSE_CODE", 1); // user cancelled
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}
}
