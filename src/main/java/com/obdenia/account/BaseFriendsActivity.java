/*
 * Lists friends from one FQL query sent through the shared async Facebook runner, shows each with
 * picture, name and a subclass-formatted date, and passes the uids of checked rows to
 * doFacebookAction. onCreate calls initialize, which wires the buttons, loads the per-uid date
 * history from a private file and starts the query. onDestroy writes that history back. A
 * pending-call counter and m_facebookComplete, both guarded by m_facebookLock, drive a progress
 * dialog and the send button's enabled state. The remaining click handlers close this screen and
 * open purchase, gift, invite or offer screens.
 */
package com.obdenia.account;

import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.aarki.AarkiOfferActivity;
import com.facebook.android.FacebookError;
import com.obdenia.luckybingo.R;
import com.obdenia.luckybingo.gift.GiftInboxActivity;
import com.obdenia.luckybingo.gift.GiftInfo;
import com.obdenia.luckybingo.gift.SendGiftActivity;
import com.obdenia.luckybingo.market.LBAccountPopup;
import com.obdenia.luckybingo.market.LBAmazonAccountPopup;
import com.obdenia.luckybingo.utils.Consts;
import com.obdenia.util.Dashboard;
import com.obdenia.util.KontagentHelper;
import com.obdenia.util.LLLog;
import com.obdenia.util.UserInfo;
import com.tapjoy.TapjoyConnect;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses supply the layout ids, the query, the history file name, the recipient limit, the
 * date text and the action run on the chosen uids.
 */
public abstract class BaseFriendsActivity extends ListActivity {
    private final static String TAG                          = "BaseFriendsActivity";

    /**
     * Request codes for startActivityForResult. They are offsets from one base so they stay
     * distinct: 87934, 87937 and 87940.
     */
    private final static int   STARTUP_SEND_GIFT_ACTIVITY_ID = 87934;
    private final static int   GIFT_INBOX_ACTIVITY_ID        = STARTUP_SEND_GIFT_ACTIVITY_ID + 3;
    private final static int   PAYMENT_ACTIVITY_ID           = STARTUP_SEND_GIFT_ACTIVITY_ID + 6;


    /**
     * Maps a friend uid to its stored date. initialize replaces it with the deserialized history
     * file and onDestroy saves it. The comparator, getView and isEnabled read it. It is protected
     * so subclasses can record new dates.
     */
    protected Hashtable<String, Date> m_mapUidToDate = new Hashtable<String, Date>();
    /**
     * Set from the parsed query response, then replaced by the sorted copy that the adapter
     * constructor builds; the adapter reads rows from here.
     */
    private JSONArray          m_jsonArray;
    /**
     * Label passed to every KontagentHelper call; defaults to TAG in the constructor.
     */
    protected String                kontagentTag;

    private TextView     m_textView;
    private Handler      m_handler;
    /**
     * The count and the completion flag are read and written only while holding m_facebookLock.
     * Any callback of the friends request sets the flag, and it is never cleared.
     */
    private int          m_pendingFacebookCalls;
    private boolean      m_facebookComplete  = false;
    private final Object m_facebookLock      = new Object();

    /**
     * Progress dialog shown while at least one Facebook call is pending; created and cleared only
     * on the handler's thread.
     */
    private Dialog       m_dialog;
    private View         m_button;
    private final long   m_sendIntervalMs;


    public BaseFriendsActivity() {
        super();
        m_sendIntervalMs = 0;
        kontagentTag = TAG;
        // m_onButton is final, so it has to be assigned in the constructor. Its listener gathers
        // the uids of checked rows, enforces getCheckLimit and hands the list to doFacebookAction.
        m_onButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KontagentHelper.button(kontagentTag, "invite_contacts");

                // The sparse array can hold false entries for rows that were checked and then
                // unchecked, so each entry's value is tested, not just its key.
                SparseBooleanArray checkedIds = getListView().getCheckedItemPositions();
                if (null != checkedIds) {
                    List<String> facebookIds = new ArrayList<String>();
                    int len = checkedIds.size();
                    for (int x = 0;x < len;x += 1) {
                        int idx = checkedIds.keyAt(x);
                        if (checkedIds.valueAt(x)) {
                            View view = getListAdapter().getView(idx, null, null);
                            ViewHolder vh = (ViewHolder) view.getTag();
                            vh.info.setText(null);

                            JSONObject obj = (JSONObject) getListAdapter().getItem(idx);
                            if (null != obj) {
                                try {
                                    // getString throws when "uid" is absent; the catch then skips
                                    // that row instead of aborting the whole send.
                                    if (null != obj.getString("uid")) {
                                        String uid = obj.getString("uid");
                                        facebookIds.add(uid);
                                    }
                                }
                                catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        }
                    }

                    // With a limit of 50, checking 51 rows only shows the toast and sends nothing.
                    // Zero rows does nothing at all.
                    if (facebookIds.size() > getCheckLimit()) {
                        Toast toast = Toast.makeText(BaseFriendsActivity.this, getString(R.string.too_many_recipients, getCheckLimit()), Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    else if (facebookIds.size() > 0) {
                        doFacebookAction(facebookIds);
                    }
                }
            }

        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initialize looks up views by id, so the content view must be set first.
        setContentView(getLayoutId());
        initialize();

        KontagentHelper.popup(kontagentTag, "shown");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        KontagentHelper.popup(kontagentTag, "cancel");
    }

    protected void initialize() {
        m_button = findViewById(R.id.facebook_invite_button);
        m_button.setOnClickListener(m_onButton);

        View uncheckButton = findViewById(R.id.facebook_invite_uncheck_all_button);
        // The tag tracks the toggle state: 1 means everything is checked and the button offers
        // "uncheck all", 0 the reverse. Each click flips it.
        uncheckButton.setTag(new Integer(1));
        if (null != uncheckButton) {
            uncheckButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer tagInt = (Integer) v.getTag();
                    if (tagInt == 1) {
                        m_textView = (TextView) findViewById(R.id.facebook_invite_uncheck_all_button);
                        m_textView.setText(R.string.check_all_two_lines);
                        // Uncheck all
                        setAllChecks(false, Integer.MAX_VALUE);
                        v.setTag(new Integer(0));
                    }
                    else {
                        m_textView = (TextView) findViewById(R.id.facebook_invite_uncheck_all_button);
                        m_textView.setText(R.string.uncheck_all_two_lines);
                        // Check all
                        setAllChecks(true, Integer.MAX_VALUE);
                        v.setTag(new Integer(1));
                    }
                }
            });
        }

        View cancelButton = findViewById(R.id.facebook_invite_cancel_button);
        if (null != cancelButton) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        // The Handler binds to the looper of the thread running onCreate. It must exist before
        // getFriends, because incrFacebookCallCount posts to it.
        m_handler = new Handler();

        try {
            // On first run the file is absent, and an unreadable file also throws. The catch
            // starts with an empty map, so every friend counts as having no date.
            FileInputStream fileInputStream = openFileInput(getHistoryFile());
            ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
            m_mapUidToDate = (Hashtable<String, Date>) objectInputStream.readObject();
            objectInputStream.close();

            fileInputStream.close();
        }
        catch (Exception ex) {
            m_mapUidToDate = new Hashtable<String, Date>();
        }

        getFriends();
    }

    /**
     * Sends the subclass query through the legacy fql.query REST method. The count is raised
     * before the request so a fast callback cannot drive it below zero.
     */
    protected void getFriends() {
        String strQuery = getFbQuery();
        Bundle params = new Bundle();
        params.putString("method", "fql.query");
        params.putString("query", strQuery);

        incrFacebookCallCount();
        FacebookHelper.getSharedAsyncRunner().request(null, params, new FriendsRequestListener());
    }

    @Override
    protected void onDestroy() {
        try {
            // MODE_PRIVATE overwrites the previous history. Failures are only logged, so
            // super.onDestroy still runs.
            FileOutputStream fileOutputStream = openFileOutput(getHistoryFile(), MODE_PRIVATE);
            ObjectOutputStream objectOutputStream = new ObjectOutputStream(fileOutputStream);
            objectOutputStream.writeObject(m_mapUidToDate);
            objectOutputStream.close();
            fileOutputStream.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Any touch that no child view consumes closes this screen.
        finish();
        return super.onTouchEvent(event);
    }

    /**
     * Caches a row's subviews in the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView  name;
        TextView  info;
        ImageView profile_pic;
    }

    /**
     * Reads the activity's m_jsonArray rather than its own copy. The constructor sorts that array
     * in place of the raw response and registers the adapter as listener on the shared
     * profile-picture loader.
     */
    protected class FriendListAdapter extends BaseAdapter {
        private final LayoutInflater m_layoutInflater;

        public FriendListAdapter(JSONArray jsonArray) {
            try {
                m_jsonArray = sortByDate(jsonArray);
            }
            catch (JSONException e) {
                // If any element is not a JSON object, sorting fails and the unsorted array is
                // kept.
                LLLog.e(TAG, e);
                m_jsonArray = jsonArray;
            }

            FacebookHelper.getSharedFriendsGetProfilePics().setListener(this);
            m_layoutInflater = LayoutInflater.from(BaseFriendsActivity.this);
        }

        /**
         * Copies the elements into a list, sorts them with the date comparator and builds a new
         * JSONArray from the result.
         */
        private JSONArray sortByDate(JSONArray inArray) throws JSONException {
            ArrayList<JSONObject> arr = new ArrayList<JSONObject>();
            for (int i = 0;i < inArray.length();++i) {
                arr.add(inArray.getJSONObject(i));
            }
            Collections.sort(arr, new JsonObjUidDateNameComparitor());
            return new JSONArray(arr);
        }

        @Override
        public int getCount() {
            return m_jsonArray.length();
        }

        @Override
        public Object getItem(int position) {
            // Returns null for an index out of range or a non-object entry instead of throwing.
            JSONObject object = null;
            try {
                object = m_jsonArray.getJSONObject(position);
            }
            catch (JSONException e) {
            }

            return object;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; callers work with positions instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                JSONObject jsonObject = m_jsonArray.getJSONObject(position);
                String uid = jsonObject.getString("uid");

                View hView = convertView;
                // Inflates a new row and attaches a holder only when there is no recycled view to
                // reuse.
                if (hView == null) {
                    hView = m_layoutInflater.inflate(getItemLayoutId(), null);
                    ViewHolder holder = new ViewHolder();
                    holder.profile_pic = (ImageView) hView.findViewById(R.id.profile_pic);
                    holder.name = (TextView) hView.findViewById(R.id.name);
                    holder.info = (TextView) hView.findViewById(R.id.info);
                    hView.setTag(holder);
                }


                ViewHolder holder = (ViewHolder) hView.getTag();

                try {
                    // The loader is keyed by uid and pic_square. If either field is missing, the
                    // catch sets a null bitmap, so a recycled row does not keep the previous
                    // friend's picture.
                    holder.profile_pic.setImageBitmap(FacebookHelper.getSharedFriendsGetProfilePics().getImage(jsonObject.getString("uid"), jsonObject.getString("pic_square")));
                }
                catch (JSONException e) {
                    holder.profile_pic.setImageBitmap(null);
                }
                try {
                    String str = jsonObject.getString("name");
                    holder.name.setText(str);
                }
                catch (JSONException e) {
                    // Clears stale text from a recycled row when the name is missing.
                    holder.name.setText("");
                }

                // A null date means no history for this uid; getDateString in the subclass decides
                // what to show for it.
                Date date = m_mapUidToDate.get(uid);
                holder.info.setText(getDateString(date, jsonObject));

                View checkBox = hView.findViewById(R.id.check_box);

                // Rows that canSend rejects hide their check box, and isEnabled applies the same
                // test, so tapping cannot check them.
                if (canSend(date)) {
                    checkBox.setVisibility(View.VISIBLE);
                }
                else {
                    checkBox.setVisibility(View.GONE);
                }

                return hView;
            }
            catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes ListView ask isEnabled for each row.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Stays false when the row has no uid, so such rows are disabled.
            boolean result = false;
            try {
                JSONObject obj = (JSONObject) getItem(position);
                Date date = m_mapUidToDate.get(obj.getString("uid"));
                result = canSend(date);
            }
            catch (JSONException e) {
            }
            return result;
        }

        /**
         * Sorts rows by stored date, oldest first. A friend with no date counts as the epoch, so
         * one never recorded sorts ahead of one recorded yesterday.
         */
        private class JsonObjUidDateNameComparitor implements Comparator<JSONObject> {
            /**
             * Date(0), the epoch, stands in for any uid without history.
             */
            private final Date m_veryLongAgo = new Date(0);

            @Override
            public int compare(JSONObject object1, JSONObject object2) {
                String uid1 = object1.optString("uid", null);
                String uid2 = object2.optString("uid", null);

                Date date1 = (uid1 == null ? null : m_mapUidToDate.get(uid1));
                Date date2 = (uid2 == null ? null : m_mapUidToDate.get(uid2));

                if (date1 == null) {
                    date1 = m_veryLongAgo;
                }
                if (date2 == null) {
                    date2 = m_veryLongAgo;
                }

                String name1 = object1.optString("name", null);
                String name2 = object1.optString("name", null);

                // Friends with equal dates compare as 0. Collections.sort is stable, so those keep
                // their response order.
                return (((date1 != null) && (date2 != null)) ? date1.compareTo(date2) : (((name1 != null) && (name2 != null)) ? name1.compareTo(name2) : 0));
            }
        }
    }

    /**
     * True when there is no date or the date lies strictly in the past. A date stored one hour
     * ahead of now returns false, so that row stays disabled until the hour passes. Subclasses may
     * override this.
     */
    protected boolean canSend(Date date) {
        return (null == date) || ((new Date().getTime() - date.getTime()) > 0);
    }

    protected  abstract String getHistoryFile();
    protected  abstract boolean getIncludeRecipientFbId();
    protected  abstract int getLayoutId();
    protected  abstract int getItemLayoutId();
    protected  abstract String getFbQuery();
    /**
     * Receives the uids of the checked rows: at least one, and no more than getCheckLimit.
     */
    protected  abstract void doFacebookAction(List<String> facebookIds);
    /**
     * Caps both a send and the rows checked automatically after loading.
     */
    protected  abstract int getCheckLimit();
    /**
     * date is null for friends without history.
     */
    protected  abstract CharSequence getDateString(Date date, JSONObject friend);
    protected  abstract String getShareInfoAction();

    /**
     * Every callback lowers the pending count and sets the completion flag with notifyAll. Waiters
     * in waitForFacebookComplete therefore wake on failure as well as on success.
     */
    private class FriendsRequestListener extends BaseRequestListener {

        @Override
        public void onComplete(String response, Object state) {
            decrFacebookCallCount();
            synchronized (m_facebookLock) {
                m_facebookComplete = true;
                m_facebookLock.notifyAll();
            }

            LLLog.i("Facebook", response);
            try {
                // A response that is not a JSON array, such as an error object, throws here and
                // switches the screen to the empty view.
                m_jsonArray = new JSONArray(response);
                // The callbacks run on the runner's thread, so adapter and view changes are posted
                // to the handler created in initialize.
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setListAdapter(new FriendListAdapter(m_jsonArray));
                        // Clears every check, then checks the first getCheckLimit rows. Since rows
                        // are sorted oldest date first, with a limit of 50 and 120 friends the 50
                        // with the oldest or no date are preselected.
                        setAllChecks(false, Integer.MAX_VALUE);
                        setAllChecks(true, getCheckLimit());
                        if (getListAdapter().getCount() == 0) {
                            m_handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.facebook_invite_view_switcher);
                                    // Child 1 of the switcher is the view for an empty friend
                                    // list. It is also used when the response cannot be parsed.
                                    vs.setDisplayedChild(1);
                                }
                            });
                        }
                    }
                });
            }
            catch (JSONException e) {
                e.printStackTrace();
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ViewSwitcher vs = (ViewSwitcher) findViewById(R.id.facebook_invite_view_switcher);
                        vs.setDisplayedChild(1);
                    }
                });
            }
        }

        @Override
        public void onMalformedURLException(MalformedURLException e, Object state) {
            decrFacebookCallCount();
            synchronized (m_facebookLock) {
                m_facebookComplete = true;
                m_facebookLock.notifyAll();
            }
            super.onMalformedURLException(e, state);
        }

        @Override
        public void onIOException(IOException e, Object state) {
            decrFacebookCallCount();
            synchronized (m_facebookLock) {
                m_facebookComplete = true;
                m_facebookLock.notifyAll();
            }
            super.onIOException(e, state);
        }

        @Override
        public void onFileNotFoundException(FileNotFoundException e, Object state) {
            decrFacebookCallCount();
            synchronized (m_facebookLock) {
                m_facebookComplete = true;
                m_facebookLock.notifyAll();
            }
            super.onFileNotFoundException(e, state);
        }

        @Override
        public void onFacebookError(FacebookError e, Object state) {
            decrFacebookCallCount();
            // Unlike the other error callbacks, this one logs through super before setting the
            // flag, and then also shows the message in a toast.
            super.onFacebookError(e, state);
            synchronized (m_facebookLock) {
                m_facebookComplete = true;
                m_facebookLock.notifyAll();
            }
            Toast toast = Toast.makeText(getApplicationContext(), "Facebook Error: " + e.getMessage(), Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Blocks the calling thread until a friends-request callback has run. The loop re-checks the
     * flag after every wakeup, and once the flag is set later calls return at once.
     */
    protected void waitForFacebookComplete() throws InterruptedException {
        synchronized (m_facebookLock) {
            while (!m_facebookComplete) {
                m_facebookLock.wait();
            }
        }
    }

    /**
     * Only the transition from 0 to 1 posts the progress dialog; further calls just count. Returns
     * the new count.
     */
    protected int incrFacebookCallCount() {
        synchronized (m_facebookLock) {
            ++m_pendingFacebookCalls;
            if (1 == m_pendingFacebookCalls) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        m_dialog = showProgressDialog();
                    }
                });
            }

            return m_pendingFacebookCalls;
        }
    }

    /**
     * Only the drop to 0 posts the cleanup. For example, two calls go 1 (dialog shown), 2, 1, then
     * 0 (dialog hidden).
     */
    protected int decrFacebookCallCount() {
        synchronized (m_facebookLock) {
            --m_pendingFacebookCalls;
            if (0 == m_pendingFacebookCalls) {
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog(m_dialog);
                        m_dialog = null;

                        // In onComplete this runnable is posted before the one that sets the
                        // adapter, so it can run with no adapter yet. setAllChecks then only
                        // refreshes the button, and the adapter runnable applies the checks
                        // itself.
                        setAllChecks(false, Integer.MAX_VALUE);
                        setAllChecks(true, getCheckLimit());

                        updateUi();
                    }
                });
            }

            return m_pendingFacebookCalls;
        }
    }

    /**
     * Sets the first min(limit, count) rows to val. With a limit of 50 and 30 rows, all 30 are
     * set. It always ends by refreshing the send button.
     */
    private void setAllChecks(boolean val, int limit) {
        if (null != getListAdapter() && null != getListView()) {
            int count = Math.min(limit, getListAdapter().getCount());
            for (int i = 0;i < count;i++) {
                getListView().setItemChecked(i, val);
            }
        }
        updateUi();
    }

    private final View.OnClickListener m_onButton;


    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // A tap may have changed a row's check state, so the send button's enabled state is
        // re-evaluated.
        updateUi();
    }

    /**
     * Enables the send button only when the friends request has finished and at least one position
     * is actually checked.
     */
    private void updateUi() {
        boolean anyChecked = false;
        if (m_facebookComplete) {
            SparseBooleanArray checkedIds = getListView().getCheckedItemPositions();
            if (null != checkedIds) {
                int len = checkedIds.size();
                for (int x = 0;x < len;x += 1) {
                    if (checkedIds.valueAt(x)) {
                        anyChecked = true;
                        break;
                    }
                }
            }
        }
        m_button.setEnabled(anyChecked);
    }

    /**
     * Shows a translucent, untitled dialog and animates its content in. Failures are only logged,
     * so the returned dialog can be null or partly set up.
     */
    private Dialog showProgressDialog() {
        Dialog dialog = null;
        try {
            dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.api_task_progress_dialog);
            dialog.show();

            View v = dialog.findViewById(R.id.progress_dialog);
            v.startAnimation(AnimationUtils.loadAnimation(this, R.anim.progress_in));
        }
        catch (Exception e) {
            LLLog.e(TAG, "Could not display error dialog", e);
        }

        return dialog;
    }

    /**
     * Dismisses the dialog only when the exit animation ends, so it stays visible while it fades
     * out.
     */
    protected void hideProgressDialog(final Dialog dialog) {
        Animation progressOut = AnimationUtils.loadAnimation(this, R.anim.progress_out);
        progressOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dialog.dismiss();
            }
        });

        View v = dialog.findViewById(R.id.progress_dialog);
        v.startAnimation(progressOut);
    }

    public void buyCoinsClickHandler(View v) {
        // finish runs before the purchase screen starts, so this screen closes as that one opens.
        // Consts.isGooglePlayApp picks which account popup is launched.
        finish();
        KontagentHelper.button(kontagentTag, "buy_coins");
        Intent intent;
        if (Consts.isGooglePlayApp()) {
            intent = new Intent(BaseFriendsActivity.this, LBAccountPopup.class);
        }
        else {
            intent = new Intent(BaseFriendsActivity.this, LBAmazonAccountPopup.class);
        }
        intent.putExtra("type", "carot");
        startActivityForResult(intent, PAYMENT_ACTIVITY_ID);
    }


    /**
     * The product_id extra is added only on the Google Play branch, and only when it is non-null.
     */
    public void startPaymentActivity(String defaultProductId, int requestId) {
        Intent intent;
        if (Consts.isGooglePlayApp()) {
            intent = new Intent(BaseFriendsActivity.this, LBAccountPopup.class);
            if (null != defaultProductId) {
                intent.putExtra("product_id", defaultProductId);
            }
        }
        else {
            intent = new Intent(BaseFriendsActivity.this, LBAmazonAccountPopup.class);
        }

        startActivityForResult(intent, requestId);
    }

    public void freeGiftsClickHandler(View v) {
        finish();

        KontagentHelper.button(kontagentTag, "free_gifts");
        int uncollectedGifts = GiftInfo.getSharedInstance().getNumUncollectedGifts();
        // Opens the gift inbox when uncollected gifts exist. Otherwise it opens the send screen
        // only if GiftInfo allows sending; if not, the click just closes this screen.
        if (uncollectedGifts > 0) {
            Intent intent = new Intent(BaseFriendsActivity.this, GiftInboxActivity.class);
            startActivityForResult(intent, GIFT_INBOX_ACTIVITY_ID);
        }
        else {
            if (GiftInfo.getSharedInstance().canSend()) {
                Intent intent = new Intent(BaseFriendsActivity.this, SendGiftActivity.class);
                startActivityForResult(intent, STARTUP_SEND_GIFT_ACTIVITY_ID);
            }
        }
    }

    public void inviteContactsButtonClickHandler(View v) {
        finish();
        Intent intent = new Intent(BaseFriendsActivity.this, InviteContactsActivity.class);
        KontagentHelper.button(kontagentTag, "invite_contacts");
        startActivity(intent);
    }

    public void facebookButtonClickHandler(View v) {
        KontagentHelper.button(kontagentTag, "facebook");
        finish();
    }

    public void freeCoinsClickHandler(View v) {
        KontagentHelper.button(kontagentTag, "free_coins");
        finish();

        // The dashboard value "aarki" equal to 1 takes priority; otherwise a nonzero
        // "tapjoy_publisher" selects the other offer wall, and with neither set the click only
        // closes this screen.
        int aarki = Dashboard.getSharedInstance().getInt("aarki", 0);
        if (aarki == 1) {
            showAarki();
        }
        else if (Dashboard.getSharedInstance().getInt("tapjoy_publisher", 0) != 0) {
            showTapjoy();
        }
    }

    private void showAarki() {
        AarkiOfferActivity.launch(this, Consts.getAarkiPlacementId());
    }

    private void showTapjoy() {
        try {
            // Appending "" turns the user id into the string setUserID takes. Exceptions are
            // logged so a failing offer wall cannot crash the app.
            TapjoyConnect.getTapjoyConnectInstance().setUserID(UserInfo.getSharedInstance().getUserId() + "");
            TapjoyConnect.getTapjoyConnectInstance().showOffers();
        }
        catch (Exception e) {
            LLLog.e(TAG, e);
        }
    }
}
