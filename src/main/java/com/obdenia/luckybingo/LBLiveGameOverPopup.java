/*
 * Shows the results screen at the end of a live bingo game. It reads a header, the XP and coins
 * earned, and a JSON array of winners from the launching intent. getFbInfo turns the winners into
 * FacebookInfo entries, and FacebookItemAdapter draws each one as a ranked row with a place icon
 * or label, a profile picture from the shared profile-picture helper, and a highlighted background
 * when the name matches the stored user name. onCreate fills the static name and color fields
 * before the adapter is built, and the adapter reads them for every row. Accept and back release
 * the optional sound, and onDestroy releases the picture helper and clears the list.
 */
package com.obdenia.luckybingo;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdenia.account.FacebookHelper;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyActivity;
import com.obdenia.util.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LBLiveGameOverPopup extends LuckyActivity {

  private static final String TAG = "LBLiveGameOverPopup";
  
  /**
   * Set on the first accept tap so that a second tap before the activity closes does not repeat
   * the result and the tracking call.
   */
  private boolean isLoading;
  
  /**
   * These statics are written in onCreate and read by FacebookItemAdapter.getView to pick the
   * highlight for the current user's row.
   */
  private static String m_userName = null;
  private static int m_yellow = 0;
  private static int m_white = 0;
  
  public static final String FIRST = "1st";
  public static final String SECOND = "2nd";
  public static final String THIRD = "3rd";
  public static final String OTHER = ". Bingo";
  
  private ArrayList<FacebookInfo> fb_info;

  private MediaPlayer freeSpotSound = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LLLog.d(TAG, "onCreate");
    isLoading = false;

    m_userName = UserInfo.getSharedInstance().getSharedPrefs().getString("ll_user_name", "");
    m_yellow = getResources().getColor(R.color.lab_popup_yellow);
    m_white = getResources().getColor(R.color.white);

    setContentView(R.layout.live_game_over_view);
    
    // Game type 7 is the Bingo Hell variant
    if (getIntent().getIntExtra("game_type", 0) == 7) {
      ((TextView)findViewById(R.id.live_game_over_popup_title)).setText(getString(R.string.live_game_game_over_bingo_hell_popup_header));
      ((TextView)findViewById(R.id.bingo_hell_text_container)).setText(getIntent().getExtras().getString(IntentExtras.HEADER));
      findViewById(R.id.bingo_hell_text_container).setVisibility(View.VISIBLE);

      freeSpotSound = MediaPlayer.create(getApplicationContext(), R.raw.free_spot_live_7);
      playSound(freeSpotSound);
      
    } else {
      ((TextView)findViewById(R.id.live_game_over_popup_header_text)).setText(getIntent().getExtras().getString(IntentExtras.HEADER));
    }
    
    ((TextView)findViewById(R.id.live_game_over_popup_xp_value)).setText(Integer.toString(getIntent().getExtras().getInt(IntentExtras.XP_EARNED)));
    ((TextView)findViewById(R.id.live_game_over_popup_coins_value)).setText(Integer.toString(getIntent().getExtras().getInt(IntentExtras.COINS_EARNED)));
    
    // getFbInfo appends to this field and returns the same list, so the field must already hold an
    // empty list before the call below.
    fb_info = new ArrayList<FacebookInfo>();
    fb_info = getFbInfo();

    // An empty winners array, or a parse failure on the first entry, hides the list entirely
    // instead of showing an empty one.
    if (fb_info.isEmpty()) {
      this.findViewById(R.id.list_view_id).setVisibility(View.GONE);
    } else {
      ListView listView = (ListView) findViewById(R.id.list_view_id);
      listView.setAdapter(new FacebookItemAdapter(this, 
          R.layout.live_game_over_list_item, fb_info));
    }

    KontagentHelper.popup(TAG, "shown");
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The adapter registered itself as this helper's listener in its constructor, so the helper is
    // cleaned up and released here along with the screen.
    FacebookHelper.getSharedFriendsGetProfilePics().cleanUp();
    FacebookHelper.releaseSharedFriendsGetProfilePics();
    if (fb_info != null) {
      fb_info.clear();
      fb_info = null;
    }
    // Accept and back may already have released the player; they set the field to null so that
    // this check skips a second release.
    if (freeSpotSound != null) {
      freeSpotSound.release();
      freeSpotSound = null;
    }
  }

  @Override public void onBackPressed() {
    playButtonClickSound();
    if (freeSpotSound != null) {
      freeSpotSound.release();
      freeSpotSound = null;
    }
    KontagentHelper.popup(TAG, "back");
    super.onBackPressed();
  }
  
  public void acceptButtonClickHandler(View v) {
    
    // Only the first tap gets through; isLoading is never reset, because finish() follows.
    if (!isLoading) {
      isLoading = true;
      playButtonClickSound();
      KontagentHelper.popup(TAG, "accept");
      if (freeSpotSound != null) {
        freeSpotSound.release();
        freeSpotSound = null;
      }
      setResult(RESULT_OK);
      finish();
    }
  }

  /**
   * Keys the caller must use when it fills the intent; onCreate reads HEADER, XP_EARNED,
   * COINS_EARNED, WINNER_JSON and the literal game_type.
   */
  public class IntentExtras {
    public static final String COINS_EARNED = "coins_earned";
    public static final String XP_EARNED = "xp_earned";
    public static final String HEADER = "header";
    public static final String WINNER_JSON = "winner_json";
    public static final String GAME_TYPE = "game_type";
    public static final String NEXT_GAME = "next_game";    
  }
 
  public ArrayList<FacebookInfo> getFbInfo() {
    JSONArray json;
    int len;

    try {
      // Each element must be an object with ll_user_name and facebook_id strings; the array order
      // becomes the place order in the list.
      json = new JSONArray(getIntent().getExtras().getString(IntentExtras.WINNER_JSON));
      len = json.length();
      for (int i = 0; i < len; i++) {
        FacebookInfo fb_entry = new FacebookInfo(json.getJSONObject(i).getString("ll_user_name"), 
                                                 json.getJSONObject(i).getString("facebook_id"));
        fb_info.add(fb_entry);
      }
    } catch (JSONException e) {
      LLLog.e(TAG, e);
    }

    return fb_info;
  }
  
  public class FacebookInfo {
    
    public String ll_user_name;
    public String facebook_id;
    public String image_url;

    public FacebookInfo(String name, String id) {
      ll_user_name = name;
      facebook_id = id;
      // The picture URL is built from the id; an id of None is never fetched, because getView
      // swaps in a placeholder drawable for it.
      image_url = "http://graph.facebook.com/" + facebook_id + "/picture?type=square";
    }
  }
  
  public class FacebookItemAdapter extends ArrayAdapter<FacebookInfo> {

    private final ArrayList<FacebookInfo> fb_info;
    
    public FacebookItemAdapter(Context context, 
        int textViewResourceId, ArrayList<FacebookInfo> obs) {
      super(context, textViewResourceId, obs);
      fb_info = obs;
      // Hooks this adapter into the shared profile-picture helper, which onDestroy later cleans
      // up.
      FacebookHelper.getSharedFriendsGetProfilePics().setListener(this);
    }
    
    public FacebookInfo getItem(int i) {
      return fb_info.get(i);
    }
    
    public int getCount() {
      return fb_info.size();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
      View hView = convertView;
      ViewHolder holder;
      // Rows are recycled: a new row caches its child views in a ViewHolder tag, and a reused row
      // takes them back from that tag.
      if (convertView == null) {
        LayoutInflater vi = 
          (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        hView = vi.inflate(R.layout.live_game_over_list_item, null);
        holder = new ViewHolder();
        holder.place_image = (ImageView)hView.findViewById(R.id.live_game_over_list_item_place_image);
        holder.profile_pic = (ImageView)hView.findViewById(R.id.live_game_over_list_item_profile_pic);
        holder.ll_user_name = (TextView) hView.findViewById(R.id.live_game_over_list_item_ll_user_name);
        holder.place = (TextView) hView.findViewById(R.id.live_game_over_list_item_place);
        holder.background_color = (RelativeLayout) hView.findViewById(R.id.live_game_over_background);
        hView.setTag(holder);
      } else {
        holder = (ViewHolder) hView.getTag();
      }
      
      FacebookInfo fb_item = getItem(position);
      if (fb_item != null) {
        
        // A winner without a Facebook account is marked by the id None and gets the placeholder
        // drawable instead of a fetched picture.
        if (fb_item.facebook_id.equals("None")) {
          holder.profile_pic.setImageDrawable(getResources().getDrawable(R.drawable.cheshire_smile));
        } else {
          holder.profile_pic.setImageBitmap(FacebookHelper.getSharedFriendsGetProfilePics().getImage(fb_item.facebook_id, fb_item.image_url));
        }
        holder.ll_user_name.setText(fb_item.ll_user_name);
        
        // Places are one-based: position 0 is 1st. The first three places get icons, and later
        // ones get a text label.
        int place_value = position + 1;
        switch (place_value) {
          case 1:
            holder.place.setText("");
            // The first row uses top-edge background drawables instead of plain colors, yellow for
            // the current user and white otherwise.
            holder.place_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_first));
            if (fb_item.ll_user_name.equals(m_userName)) {
              holder.background_color.setBackgroundDrawable(getResources().getDrawable(R.drawable.yellow_top));
            } else {
              holder.background_color.setBackgroundDrawable(getResources().getDrawable(R.drawable.white_background_top));
            }
            break;
          case 2:
            holder.place.setText("");
            holder.place_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_second));
            if (fb_item.ll_user_name.equals(m_userName)) {
              holder.background_color.setBackgroundColor(m_yellow);
            } else {
              holder.background_color.setBackgroundColor(m_white);
            }
            break;
          case 3:
            holder.place.setText("");
            holder.place_image.setImageDrawable(getResources().getDrawable(R.drawable.icon_third));
            if (fb_item.ll_user_name.equals(m_userName)) {
              holder.background_color.setBackgroundColor(m_yellow);
            } else {
              holder.background_color.setBackgroundColor(m_white);
            }
            break;
          default:
            // For example, position 4 gives place_value 5 and the label "5. Bingo".
            holder.place.setText(place_value + OTHER);
            // Clears any place icon left on a recycled row. For the same reason, every branch also
            // sets the label and the background.
            holder.place_image.setImageDrawable(null);
            if (fb_item.ll_user_name.equals(m_userName)) {
              holder.background_color.setBackgroundColor(m_yellow);
            } else {
              holder.background_color.setBackgroundColor(m_white);
            }
            break;
        }
      }
      return hView;
    }
    
  }

  private class ViewHolder {
    ImageView profile_pic;
    TextView ll_user_name;
    ImageView place_image;
    TextView place;
    RelativeLayout background_color;
  }
}
