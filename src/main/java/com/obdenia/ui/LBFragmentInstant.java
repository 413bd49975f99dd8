/*
 * Fragment that shows an instant-game winner text and forwards taps on its image to the host
 * activity's ibCallBack. The listener, the displayed TextView and the winner text are static, so
 * they are shared by every instance: the latest attach, onCreate or view creation overwrites them.
 * updateWinner writes to that shared view. onDestroyView and onDetach clear the shared fields only
 * while they still belong to this instance.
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

public class LBFragmentInstant extends Fragment {
    
	/**
	 * Set by the cast in onAttach, which throws ClassCastException if the host does not implement
	 * the interface.
	 */
	private static IbFragmentListener m_listener;
	private static TextView m_tv;
	
	/**
	 * Overwritten by each instance's onCreate, so a view created afterwards shows the latest
	 * instance's argument.
	 */
	private static String m_instantWinner;
	
    public static LBFragmentInstant create(String instantWinner) {
    	LBFragmentInstant fragment = new LBFragmentInstant();
        Bundle args = new Bundle();
        args.putString("instant_winner", instantWinner);
        fragment.setArguments(args);
        return fragment;
    }
    
    // Container Activity must implement this interface
    public interface IbFragmentListener {      
    	public void ibCallBack();        
    }
    
    /**
     * Updates whichever view was created last. m_tv is null until some instance has run
     * onCreateView, and again once that view is destroyed.
     */
    public static void updateWinner(String s){
    	if (m_tv != null) {
    		m_tv.setText(s);
    	}
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        m_listener = (IbFragmentListener)activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        
        // Without arguments, a fixed default text is shown.
        m_instantWinner = getArguments() != null ? getArguments().getString("instant_winner") : "fluffybunny27\n25000";
        
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_ib_view, container, false);
        
        m_tv = ((TextView) rootView.findViewById(R.id.instant_game_winner_name));
        m_tv.setText(		
				m_instantWinner
		);
        
        ImageView iv = (ImageView) rootView.findViewById(R.id.right_view_image);
        
        iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				m_listener.ibCallBack();	                
			}
		});

        return rootView;
    }

    @Override
    public void onDestroyView() {
        View root = getView();
        // Compared before super.onDestroyView, while getView() still returns this instance's root,
        // so a newer instance's view is not cleared.
        if (root != null && root.findViewById(R.id.instant_game_winner_name) == m_tv) {
            m_tv = null;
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
}
