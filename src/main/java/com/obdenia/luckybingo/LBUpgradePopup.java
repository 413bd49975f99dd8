/*
 * Shows a popup whose background image is downloaded from a URL passed in the launching intent,
 * then fills in the message and button labels from the same intent's extras. The accept and cancel
 * buttons stay hidden until the download finishes, so the user can only answer once the image is
 * shown. If no bitmap comes back, the popup shows an internet-error toast and closes. Accept ends
 * with RESULT_OK and cancel with RESULT_CANCELED; each logs an analytics event through
 * KontagentHelper and finishes.
 */
package com.obdenia.luckybingo;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class LBUpgradePopup extends LuckyActivity {

	private static final String TAG = "LBUpgradePopup";
	
	/**
	 * Keys the caller must put into the launching intent; updateScreen and onPostExecute read
	 * every one of them from getIntent().getExtras().
	 */
	public class IntentExtras {
		public static final String IMAGE_URL = "image_url";
		public static final String MESSAGE = "message";
		public static final String OK_LABEL = "ok_label";
		public static final String CANCEL_LABEL = "cancel_label";
	}
		
	/**
	 * Set on the first button tap so that further taps before finish() takes effect are ignored.
	 * It is cleared only when a handler throws, so the user can tap again.
	 */
	private boolean isLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		LLLog.d(TAG, "onCreate");
		
		isLoading = false;
		
		updateScreen();
		
	    KontagentHelper.popup("LBUpgradePopup", "shown");
	}
	
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Inflates the custom toast_view layout instead of the plain system toast, and keeps it on
	 * screen for the long duration.
	 */
	@Override
	public void toast(String msg) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_view, 
                                       (ViewGroup) findViewById(R.id.toast_layout_id));
        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(msg);
        Toast toast = new Toast(getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }		
	
	private void updateScreen() {
		LLLog.d(TAG, "updateScreen");
		// The buttons are hidden right after the layout is inflated, so nothing can be tapped
		// until onPostExecute has a bitmap to show.
		setContentView(R.layout.upgrade_popup_view);
		
		((TextView)findViewById(R.id.upgrade_popup_accept_button)).setVisibility(View.INVISIBLE);
		((TextView)findViewById(R.id.upgrade_popup_cancel_button)).setVisibility(View.INVISIBLE);

		// The URL extra is handed to the task. onPreExecute runs on the UI thread before the
		// background download starts.
		new DownloadImageTask().execute(getIntent().getExtras().getString(IntentExtras.IMAGE_URL)); 
	}
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
		
		@Override
		protected void onPreExecute() {
			LLLog.d(TAG, "DownloadImageTask:onPreExecute");
			// The spinner covers the download and is hidden again in onPostExecute, whether or not
			// the download worked.
			findViewById(R.id.upgrade_popup_screen_spinner).setVisibility(View.VISIBLE);
		}

		/**
		 * Returns null when the URL is malformed, the read fails, or BitmapFactory cannot decode
		 * the stream. onPostExecute treats every one of these cases as a network error.
		 */
		protected Bitmap doInBackground(String... urls) {
			LLLog.d(TAG, "DownloadImageTask:doInBackground");
	         String urldisplay = urls[0];
	         Bitmap mIcon = null;
	         InputStream in = null;
	         try {
	           LLLog.d(TAG, "s3 url: " + urldisplay);
	           in = (InputStream) new URL(urldisplay).getContent();
	           mIcon = BitmapFactory.decodeStream(in);
	         } catch (MalformedURLException e) {
	        	 e.printStackTrace();
	         } catch (IOException e) {
	        	 e.printStackTrace();
	         } finally {
	        	 // The stream is closed in finally, so it is released even when decoding fails.
	        	 if (in != null) {
	        		 try {
	        			 in.close();
	        		 } catch (IOException e) {
	        			 e.printStackTrace();
	        		 }
	        	 }
	         }
	         return mIcon;
	  
		 }

		protected void onPostExecute(Bitmap result) {
			LLLog.d(TAG, "DownloadImageTask:onPostExecute");
			// UI work is skipped when m_destroyed is set, since the activity may be gone by the
			// time the download ends.
			if(!m_destroyed) {
				try {
					findViewById(R.id.upgrade_popup_screen_spinner).setVisibility(View.GONE);
		         
					// The message and the labels are filled in only after a successful download.
					// On failure the screen never shows the buttons at all.
					if(result != null) {				
						findViewById(R.id.upgrade_popup_relative_layout).setBackgroundDrawable(new BitmapDrawable(result)); 
			         
						((TextView)findViewById(R.id.upgrade_popup_textview)).setText(getIntent().getExtras().getString(IntentExtras.MESSAGE)); 
			         
						((TextView)findViewById(R.id.upgrade_popup_accept_button)).setVisibility(View.VISIBLE);
						((TextView)findViewById(R.id.upgrade_popup_cancel_button)).setVisibility(View.VISIBLE);

						float density = getResources().getDisplayMetrics().density;

						((TextView)findViewById(R.id.upgrade_popup_accept_button)).setText(getIntent().getExtras().getString(IntentExtras.OK_LABEL));
			         
						String cancelLabel = getIntent().getExtras().getString(IntentExtras.CANCEL_LABEL);
						((TextView)findViewById(R.id.upgrade_popup_cancel_button)).setText(cancelLabel);

						if (cancelLabel.equals(getString(R.string.confirm_later_label))) {
						}
					} else {
						toast(getString(R.string.internet_error_message));
						finish();
					}
				} catch (Exception e) {
					LLLog.e(TAG, e);
					finish();
				}
			}
		}
	 }

	public void cancelButtonClickHandler(View view) {		
		try {
			// The guard and flag make a double tap send only one analytics event and one
			// setResult.
			if(!isLoading) {
				isLoading = true;
				
				playButtonClickSound();		
				KontagentHelper.popup("LBUpgradePopup", "cancel");
				setResult(Activity.RESULT_CANCELED);
				finish();
				
			}			
		} catch (Exception e) {
			LLLog.e(TAG, e);			
			isLoading = false; 
		}
	}

	public void acceptButtonClickHandler(View view) {		
		try {
			// Same single-shot guard as the cancel handler, here reporting RESULT_OK.
			if(!isLoading) {
				isLoading = true;
			
				playButtonClickSound();
				KontagentHelper.popup("LBUpgradePopup", "accept");
				setResult(Activity.RESULT_OK);
				finish();
			}
		} catch (Exception e) {
			LLLog.e(TAG, e);			
			isLoading = false; 
		}
	}
	@Override
	protected int getRootViewId() {
		return R.id.upgrade_popup_root_view;
	}

}
