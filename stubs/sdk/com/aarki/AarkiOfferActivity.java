// Stand-in for the Aarki SDK's offer-wall Activity: a plain screen with a Close button.
package com.aarki;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdenia.util.LLLog;

public class AarkiOfferActivity extends Activity {
	private static final String TAG = "AarkiOfferActivity";
	private static final String EXTRA_PLACEMENT = "placement_id";

	/** Opens the offer wall; nothing is returned to the caller. */
	public static void launch(Activity activity, String placementId) {
		LLLog.d(TAG, "launch " + placementId);
		activity.startActivity(new Intent(activity, AarkiOfferActivity.class).putExtra(EXTRA_PLACEMENT, placementId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("Aarki offer wall stand-in (placement " + getIntent().getStringExtra(EXTRA_PLACEMENT) + ")");
		layout.addView(text);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(v -> finish());
		layout.addView(close);
		setContentView(layout);
	}
}
