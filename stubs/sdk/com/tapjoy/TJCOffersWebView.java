// Stand-in for Tapjoy's offer-wall Activity: a plain screen with a Close button.
package com.tapjoy;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TJCOffersWebView extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A fixed text and a Close button; Tapjoy's screen loads the offer wall in a web view.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		TextView text = new TextView(this);
		text.setText("Tapjoy offer wall stand-in");
		layout.addView(text);
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(v -> finish());
		layout.addView(close);
		setContentView(layout);
	}
}
