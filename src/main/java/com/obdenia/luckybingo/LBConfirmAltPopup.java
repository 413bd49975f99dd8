/*
 * Shows a confirmation popup whose header, message and accept label all come from intent extras,
 * and swaps in a different image when the kontagent_type extra is gun_dog. Each outcome (shown,
 * back, cancel, accept) is reported through KontagentHelper.outOfCoinsPopup under that tag. Accept
 * returns RESULT_OK and adds the product_id extra when one was passed and is non-empty; cancel
 * returns RESULT_CANCELED.
 */
package com.obdenia.luckybingo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBConfirmAltPopup extends LuckyActivity {
    private static final String TAG = "LBConfirmAltPopup";

    private String product_id;
    private String kontagentTag;

    /**
     * Set by the first cancel or accept tap and never cleared, so only that first tap runs.
     */
    private boolean isLoading;

    @Override @SuppressLint("DefaultLocale")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LLLog.d(TAG, "onCreate");
        isLoading = false;

        setContentView(R.layout.confirm_alt_popup_view);
        String header = getIntent().getExtras().getString("header");
        ((TextView)findViewById(R.id.confirm_alt_popup_header)).setText(header);
        ((TextView)findViewById(R.id.confirm_alt_popup_header)).setText(getIntent().getExtras().getString("header"));
        ((TextView)findViewById(R.id.confirm_alt_popup_top_textview)).setText(getIntent().getExtras().getString("message"));
        ((TextView)findViewById(R.id.confirm_alt_popup_accept_button)).setText(getIntent().getExtras().getString("ok_label"));

        // Read here and reused by every handler. The extra must be present, because equals is
        // called on it directly.
        kontagentTag = getIntent().getStringExtra("kontagent_type");
        
        if(getIntent().hasExtra("product_id"))
            product_id = getIntent().getExtras().getString("product_id");
        
        if(kontagentTag.equals("gun_dog"))
            ((ImageView)findViewById(R.id.confirm_alt_popup_image)).setImageDrawable(getResources().getDrawable(R.drawable.shoot_dog));
        
        KontagentHelper.outOfCoinsPopup(kontagentTag,"shown");
    }

    protected int getRootViewId() {
        return R.id.confirm_alt_popup_root_view;
    }

    @Override
    public void onConfigurationChanged(Configuration t_newConfig) {
        super.onConfigurationChanged(t_newConfig);
    }

    @Override
    public void onBackPressed() {
        playButtonClickSound();
        KontagentHelper.outOfCoinsPopup(kontagentTag,"back");
        // Back reports its own event but calls no setResult, so the caller gets the default
        // RESULT_CANCELED.
        super.onBackPressed();
    }

    public void cancelButtonClickHandler(View v) {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.outOfCoinsPopup(kontagentTag,"cancel");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    public void acceptButtonClickHandler(View v) {
        if (!isLoading) {
            isLoading = true;
            playButtonClickSound();
            KontagentHelper.outOfCoinsPopup(kontagentTag,"accept");
            // An empty product_id is treated like a missing one, and the result then carries no
            // extras.
            if(product_id != null && product_id.length() > 0)
            {
                Intent resultIntent = new Intent();
                resultIntent.putExtra("product_id", product_id);
                setResult(RESULT_OK,resultIntent);
            }else
            {
                setResult(RESULT_OK);
            }
            finish();
        }
    }

}
