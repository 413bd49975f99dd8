/*
 * A popup that lets the player choose between single-game and everlasting AutoDaub, then returns
 * the choice. A negative or absent LAB_SINGLE_AUTO_DAUB_COST extra removes the single option from
 * the layout and preselects everlasting. Otherwise both options are shown, with single selected.
 * The two buy handlers keep the radio buttons and m_type in step. Accept returns m_type in the
 * "type" extra with RESULT_OK, and cancel just closes.
 */
package com.obdenia.luckybingo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

public class LBBuyAutoDaub extends LuckyActivity
{
	/**
	 * Either "single" or "everlasting"; returned to the caller by the accept handler.
	 */
	private String m_type;
	/**
	 * -1 when the extra is absent; any negative value means single-game AutoDaub is not offered.
	 */
	private int m_singleAutoDaubCost;
	private static final String TAG = "LBBuyAutoDaub";
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        LLLog.d(TAG, "onCreate");
        m_singleAutoDaubCost = getIntent().getIntExtra("LAB_SINGLE_AUTO_DAUB_COST", -1);
        
        setContentView(R.layout.buy_auto_daub_popup_view);
        
        if(m_singleAutoDaubCost < 0)//only everlasting
        {
        	// Removes the single row and its divider, then anchors the everlasting row below the
        	// first divider so it moves up into the freed space.
        	RelativeLayout rl = (RelativeLayout)findViewById(R.id.single_container);
        	View v = findViewById(R.id.buy_autodaub_line_2);
        	((RelativeLayout)rl.getParent()).removeView(rl);
        	((RelativeLayout)v.getParent()).removeView(v);
        	
        	RelativeLayout rl2 = (RelativeLayout)findViewById(R.id.everlasting_container);
        	RelativeLayout.LayoutParams rl_params = ((RelativeLayout.LayoutParams)rl2.getLayoutParams());
        	
        	rl_params.addRule(RelativeLayout.BELOW, R.id.buy_autodaub_line_1);
        	rl2.setLayoutParams(rl_params);
        	
        	RadioButton btn2 = (RadioButton)findViewById(R.id.radio_btn_2);
        	btn2.setChecked(true);
        	m_type = "everlasting";
        }
        else //give everlasting and single
        {
        	((TextView)findViewById(R.id.single_price)).setText(Integer.toString(m_singleAutoDaubCost));
        	RadioButton btn = (RadioButton)findViewById(R.id.radio_btn_1);
        	btn.setChecked(true);
        	m_type = "single";
        }
        
        ((TextView)findViewById(R.id.everlasting_price)).setText(Integer.toString(Dashboard.getSharedInstance().getInt("LAB_autodaub_cost", 1000000)));
	} 
	
	@Override
	protected int getRootViewId()
	{
		return R.id.buy_auto_daub_root_view;
	}

	
	public void buySingleAutoDaub(View v)
	{
		// With the single row removed, tapping single only shows a message, and m_type stays
		// "everlasting".
		if(m_singleAutoDaubCost < 0)
		{			
			toast("We're sorry, Single Game AutoDaub is not availabile in this room. Please try another room.");
		}
		else
		{
			RadioButton btn = (RadioButton)findViewById(R.id.radio_btn_1);
	    	btn.setChecked(true);
	    	RadioButton btn2 = (RadioButton)findViewById(R.id.radio_btn_2);
	    	btn2.setChecked(false);
	    	m_type = "single";
		}
    }
    
    public void buyEverlastingAutoDaub(View v)
    {
    	// The radio buttons toggle only for a non-negative single cost, while m_type becomes
    	// "everlasting" in every case.
    	if(m_singleAutoDaubCost >= 0)
    	{
	    	RadioButton btn = (RadioButton)findViewById(R.id.radio_btn_2);
	    	btn.setChecked(true);
	    	RadioButton btn2 = (RadioButton)findViewById(R.id.radio_btn_1);
	    	btn2.setChecked(false);
    	}
    	m_type = "everlasting";
    }
    
    /**
     * Cancel sets no result here, so the caller gets whatever result was last set, RESULT_CANCELED
     * by default.
     */
    public void cancelButtonClickHandler(View v)
	{
		playButtonClickSound();

		KontagentHelper.button("LBBuyAutoDaub", "cancel");
		finish();
	}

	public void acceptButtonClickHandler(View v)
	{
		playButtonClickSound();
		
		KontagentHelper.button("LBBuyAutoDaub", "accept");
		Intent resultIntent = new Intent();
		// The caller reads "type" to know which AutoDaub was chosen.
		resultIntent.putExtra("type", m_type);
		setResult(RESULT_OK, resultIntent);
		finish();
	}
}
