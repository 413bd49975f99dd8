/*
 * Fragment that counts down to the next ball call as HH:MM:SS and forwards taps on its image to
 * the host's psbCallBack. The remaining time comes from the argument m_psbBallCall, taken as
 * milliseconds left at m_lastUpdated, which is read from preferences under the last_updated string
 * key. onStart starts a 200 ms timer whose ticks compute the remaining time and write it to the
 * shared TextView on the UI thread, and onStop or a tap cancels it. The timer, view, listener and
 * times are static, so all instances share one countdown, and stopTimer lets other code cancel it.
 */
package com.obdenia.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.luckybingo.R;
import com.obdenia.util.LLLog;

public class LBFragmentPsb extends Fragment {
    
    private static PsbFragmentListener m_listener;
    private static TextView m_textView;
    private static long m_psbBallCall;    
    /**
     * Subtracted from SystemClock.elapsedRealtime(), so it must be stored in that time base (time
     * since boot) for the difference to mean elapsed time.
     */
    private static long m_lastUpdated;
    /**
     * Static, so creating a timer in any instance's onStart first cancels whatever timer was
     * running.
     */
    private static CountDownTimer m_timer;
    private static final String TAG = "LBFragmentPsb";
    private SharedPreferences userInfo;
    private SharedPreferences.Editor userInfoEditor;
    
    public static LBFragmentPsb create(long psbBallCall) {
    	LBFragmentPsb fragment = new LBFragmentPsb();
        Bundle args = new Bundle();
        args.putLong("psb_ball_call", psbBallCall);
        fragment.setArguments(args);
        return fragment;
    }

    public static void stopTimer(){
    	if (m_timer!=null)
    	{
    		m_timer.cancel();
    		m_timer=null;
    	}
    }
    
    private class LLCountDownTimer extends CountDownTimer {
		
		/**
		 * onTick calls run() on this Thread object directly, so the calculation runs synchronously
		 * on the thread receiving ticks.
		 */
		private final Thread updateThread;
		
		public LLCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);

			// Read once per timer, that is, once per onStart.
			m_lastUpdated = userInfo.getLong(getString(R.string.last_updated), 0);			
			
			updateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// Example: with m_psbBallCall 5,025,000 and 1,000,000 ms passed, remaining is
				// 4,025,000, which gives hour 1, minute 425,000/60,000 = 7 and second 5,000/1000 =
				// 5, so the text reads "01:07:05 ".
				final long timePassed = SystemClock.elapsedRealtime()-m_lastUpdated;
				
				final long hour = (m_psbBallCall-timePassed) / ((1000*60*60));
				final int minute = (int)((m_psbBallCall-timePassed) % (1000*60*60))/(1000*60);
				final int second = (int)((m_psbBallCall-timePassed) % (1000*60))/(1000);				
								
		    	
			    // Integer division truncates toward zero, so a remaining time between -999 and 0
			    // ms still formats as 00:00:00. Anything more negative reaches this branch, which
			    // shows the same text.
			    if (hour<0 || minute<0 || second<0)
			    {			    		    	
			    	getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
			    			m_textView.setText("00:00:00 ");
			    		}
			    	});
			    	
			    	return;
			    }			
		    	
		    	
				    
				    getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run(){
					// Each part is zero-padded to two digits. Hours are not capped, so 100 or more
					// hours print with three digits.
					m_textView.setText(""
					+ (hour < 10
					? ("0" + hour) : hour) + ":"
					+ (minute < 10 ? ("0" + minute)
					: minute) + ":"
					+ (second < 10 ? ("0" + second)
					: second) + " ");
						}
					});
				
				
				}			
		    });
			
			updateThread.setDaemon(true);
							
		}
		
		@Override
		public void onTick(long millisUntilFinished) {		
			updateThread.run();			   
		}
		
		@Override
		public void onFinish() {
			// Only logs. After 86,400,000 ms, ticks stop and the text is no longer updated.
			LLLog.d(TAG, "CountDownTimer:onFinish");
		}
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	LLLog.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        
        // With no arguments the value is 0, which makes the remaining time negative as soon as any
        // time has passed, so the text shows zeros.
        m_psbBallCall = getArguments() != null ? getArguments().getLong("psb_ball_call") : 0;
    }
    
    @Override
	public void onStop(){
    	LLLog.d(TAG, "onStop");
		super.onStop();
		// Cancelling here means ticks only run between onStart and onStop.
		if (m_timer!=null)
		{
			m_timer.cancel();
			m_timer = null;
		}
	}
    
    @Override
   	public void onStart(){
       	super.onStart();
       	LLLog.d(TAG, "onStart");
   		// Initialize userInfo preferences
        userInfo = PreferenceManager.getDefaultSharedPreferences(getActivity());        
        
   		if (m_timer!=null)
		{
			m_timer.cancel();
			m_timer = null;
		}
   		
   		// start() returns the timer itself, which then ticks every 200 ms for 86,400,000 ms.
   		m_timer = new LLCountDownTimer(86400000, 200).start();
	}
    
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_listener = (PsbFragmentListener)activity;        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated properly.
    	ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_psb_view, container, false);                
    	
    	// Static, so ticks update whichever instance created its view last.
    	m_textView = (TextView) rootView.findViewById(R.id.psb_next_ball_call); 
    	
    	ImageView iv = (ImageView) rootView.findViewById(R.id.left_view_image);	           
	    
    	iv.setOnClickListener(new View.OnClickListener() {
    		
    		@Override
    		public void onClick(View arg0) {
    			// Cancels the shared countdown before handing control to the host.
    			stopTimer();
    			m_listener.psbCallBack();	                
    		}
    	});	
        
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared only when the held view is this instance's, so a newer instance keeps receiving
        // ticks.
        if (getView() != null && m_textView == getView().findViewById(R.id.psb_next_ball_call)) {
            m_textView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Cleared only if no later attach has replaced it with another activity.
        if (m_listener == getActivity()) {
            m_listener = null;
        }
        super.onDetach();
    }
    
    // Container Activity must implement this interface
    public interface PsbFragmentListener {      
        public void psbCallBack();        
    }
}
