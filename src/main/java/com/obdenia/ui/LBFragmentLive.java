/*
 * Fragment built by create() that displays a user-count string and forwards taps on its centre
 * image to the host's labCallBack.
 */
package com.obdenia.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdenia.luckybingo.R;

/**
 * Shows the live-game user count. The listener is held per fragment, so its attached activity
 * receives clicks.
 */
public class LBFragmentLive extends Fragment {
	
    /**
     * Shown as text only and never parsed as a number.
     */
    private String m_numUsers;
    private LabFragmentListener m_listener;
    
    public static LBFragmentLive create(String numUsers) {
    	LBFragmentLive fragment = new LBFragmentLive();
        Bundle args = new Bundle();
        args.putString("num_users", numUsers);
        fragment.setArguments(args);
        return fragment;
    }
    
    // Container Activity must implement this interface
    public interface LabFragmentListener {      
        public void labCallBack();        
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host activity does not implement
        // LabFragmentListener.
        m_listener = (LabFragmentListener)activity;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        m_listener = null;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
         
        // Falls back to "100" when the fragment was created without arguments.
        m_numUsers = getArguments() != null ? getArguments().getString("num_users") : "100";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_lab_view, container, false);
        
        ((TextView) rootView.findViewById(R.id.live_game_num_users)).setText(m_numUsers);
        
        ImageView iv = (ImageView) rootView.findViewById(R.id.center_view_image);        
        iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// m_listener is set in onAttach, which the fragment lifecycle runs before
				// onCreateView.
				m_listener.labCallBack();		                
			}
		});	
		
		return rootView;
    }
}
