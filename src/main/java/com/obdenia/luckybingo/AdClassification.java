package com.obdenia.luckybingo;

import com.obdenia.util.LLLog;
import com.obdenia.util.LuckyFragment;
import com.obdenia.util.UserInfo;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class AdClassification is used to select an event type to
 * open when provided with a requested location to show an ad.
 *
 */
public class AdClassification extends LuckyFragment
{
	private static final String TAG = "AdClassification";
	/**
	 * Static and overwritten by each new instance; WeightedEventList's constructor reads it to
	 * match entries.
	 */
	private static String m_location = "";
	private WeightedEventList m_weightedEventList = null;

	/**
	 * Instantiates a new ad classification.
	 *
	 * @param location the location identifier for an event/activity
	 */
	public AdClassification (String location)
	{
		m_location = location;
		m_weightedEventList = new WeightedEventList(getJSON());
	}

	/**
	 * Show random. Note that the requested location could have any number of ads.
	 *
	 * @return the event name, or an empty string if none was chosen
	 */
	public String showRandom()
	{
		// Any exception while choosing yields the empty string.
		try{
			if(m_weightedEventList != null){
				WeightedEventList.WeightedEvent e = m_weightedEventList.chooseOne();
				if(e != null){
					return e.getEventName();
				}
			}
		}catch(Exception ex){
			LLLog.e(TAG,ex);
		}
		return "";
	}

	/**
	 * Should show ad
	 *
	 * @return always true
	 */
	public static boolean shouldShow()
	{
		return true;
	}


	/**
	 * Get JSON object for ad display logic
	 *
	 * @return the JSON
	 */
	public static JSONArray getJSON()
	{
		JSONArray j = null;
		// A missing preference gives an empty array, so no ads. Text that fails to parse gives
		// null.
		String str = UserInfo.getSharedInstance().getSharedPrefs().getString("ad_assignment", null);
		if(str != null){
			try {
				j = new JSONArray(str);
			} catch (JSONException e) {
				LLLog.e(TAG,e);
			}
		}else{
			j = new JSONArray();
		}
		return j;
	}



	/**
	 * An internal class used for weighting different ads.
	 * Each ad is added to an internal list and the class is able to
	 * randomly select a single ad and return the string of the name of the ad.
	 */
	public class WeightedEventList {

	    ArrayList<WeightedEvent> m_weightedEvents = new ArrayList<WeightedEvent>();

	    double m_totalWeight = 0.0;

	    Random m_random = new Random(System.nanoTime());



	    public WeightedEventList(JSONArray dashboard){
    		for (int i = 0; dashboard != null && i < dashboard.length(); i++) {
    			// Only entries whose name equals the location are used.
    			if( dashboard.optJSONObject(i).opt("name").equals(m_location)){
    				JSONObject avail = dashboard.optJSONObject(i);
    				double freq = avail.optDouble("frequency",0);
    				// frequency is the chance the entry's types are added at all: 0.3 adds them
    				// for about 30% of instances, and 1 or more always adds them.
    				double r = m_random.nextDouble();
    				if(r <= freq){
    					JSONArray types = avail.optJSONArray("types");
    					for(int j = 0;j < types.length();j++){
    						double weight = types.optJSONObject(j).optDouble("weight",0);
    						String event =	 types.optJSONObject(j).optString("event");
    						// Weights of zero or less are never added.
    						if(weight > 0){
    							add(weight,event);
    						}
    					}
    				}
    			}
    		}
	    }

	   public void add(double weight, String eventName) {
	       m_weightedEvents.add(new WeightedEvent(weight, eventName));
	       m_totalWeight += weight;
	   }

	   /**
	    * Draws index in [0,1) and walks cumulative raw weights without normalizing. E.g. weights
	    * 0.2 and 0.5: below 0.2 picks the first, 0.2 up to 0.7 the second, otherwise null (30%).
	    * An empty list returns null.
	    */
	   public WeightedEvent chooseOne() {
	       double weightbottom,newtotal;
	       WeightedEvent weededEvent = null;
	       if(m_totalWeight > 0){
	    	   double index = m_random.nextDouble();
	    	   weightbottom = 0;
	    	   newtotal =  0;
	    	   for (int i = 0; i < m_weightedEvents.size(); i++) {
		    	   newtotal += m_weightedEvents.get(i).getWeight();
		    	   if(index >= weightbottom && index < newtotal){
		    		   weededEvent = m_weightedEvents.get(i);
		    		   break;
		    	   }else{
		    		   weightbottom = newtotal;
		    	   }
	    	   }
	       }
	       return weededEvent;
	   }

	   /**
	    * An internal class holding a single event name
	    * together with its weight.
	    */
	   public class WeightedEvent {
	       private final double m_weight;
	       private final String m_event;

	       public WeightedEvent(double weight, String eventName) {
	           m_weight = weight;
	           m_event = eventName;
	       }

	       /**
	       	 * Gets the weight.
	       	 *
	       	 */
	       public double getWeight() {
	           return m_weight;
	       }

	       public String getEventName(){
	    	   return m_event;
	       }
	   }
	}
}
