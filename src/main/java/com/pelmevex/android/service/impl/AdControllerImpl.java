/*
 * Tracks one ad through a lifecycle state machine and passes each change to an optional listener.
 * notifyLoaded, notifyFailed and notifyRewardConfirmation also post a named event carrying the
 * ad's local URL to the owning service. loadHTML moves the ad through load to ready, or reports
 * failure, depending on SD card presence. show only opens the viewer activity once the state is
 * READY. A listener attached late is replayed the current state and any reward already confirmed,
 * so it does not miss events fired before it was set.
 */
package com.pelmevex.android.service.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pelmevex.android.service.AdViewActivity;
import com.pelmevex.android.service.PelmeVexService;
import com.pelmevex.android.service.mdos.local.AdControllerLocal;
import com.pelmevex.android.service.mdos.local.Utils;
import com.pelmevex.android.service.mdos.network.AdController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class AdControllerImpl implements AdControllerLocal {

    /**
     * Each constant carries an int code: -1 for CREATED, then 0 to 6 in declaration order. The
     * logic here compares the constants themselves, and getValue only exposes the numbers.
     */
    private enum State {

        CREATED(-1),
        DID_LOAD(0),
        DID_FAIL(1),
        READY(2),
        SHOW(3),
        CLOSE(4),
        WILL_CLEANUP(5),
        DESTROYED(6);
        final int state;

        private State(int state) {
            this.state = state;
        }

        public int getValue() {
            return this.state;
        }
    }
    /**
     * volatile, so a transition written on one thread is visible to reads such as show or isClosed
     * on another; the other fields are not.
     */
    private volatile State state;
    private final PelmeVexService context;
    /**
     * Set by notifyRewardConfirmation and never cleared here, so every later setListener call
     * replays the reward unless the ad is DESTROYED.
     */
    private boolean rewardedConfirmation;
    private String localUrl;
    private String localAdId;
    private HashMap<String, String> targets;
    private HashMap<String, ArrayList<String>> substitutions;
    /**
     * Final and merged into by setSocialVars rather than replaced, so a map obtained from
     * getSocialVars reflects later updates.
     */
    private final HashMap<String, String> socialVars;
    private volatile String html;
    private AdController that;
    private AdControllerListener listener;

    @Override
    public void setListener(AdControllerListener listener) {
        this.listener = listener;
        Loggy.controller("adLoaded: " + Boolean.toString(state == State.READY));
        if (listener != null) {
            // The reward replay runs before the state replay, so a late listener hears
            // onRewardConfirmation before, for example, onAdClose.
            if (state != State.DESTROYED && rewardedConfirmation) {
                listener.onRewardConfirmation(targets);
            }
            // CREATED has no case, so a listener attached before any transition gets no state
            // callback.
            switch (state) {
                case DID_LOAD:
                    listener.onAdDidLoad();
                    break;
                case DID_FAIL:
                    listener.onAdDidFail();
                    break;
                case READY:
                    listener.onAdReady();
                    break;
                case SHOW:
                    listener.onAdShow();
                    break;
                case CLOSE:
                    listener.onAdClose();
                    break;
                case WILL_CLEANUP:
                    listener.onAdWillCleanup();
                    break;
                case DESTROYED:
                    listener.onAdDestroy();
                    break;
            }
        }
    }

    public AdControllerImpl(PelmeVexService context) {
        this.context = context;
        // targets, localUrl, localAdId and html stay null until their setters run.
        this.state = State.CREATED;
        this.rewardedConfirmation = false;
        this.socialVars = new HashMap<String, String>();
        this.substitutions = new HashMap<String, ArrayList<String>>();
    }

    @Override
    public Set<String> assets() {
        Loggy.controller("assets()");
        // Always a new, empty set.
        Set<String> assets = new HashSet<String>();
        return assets;
    }

    @Override
    public void loadHTML(HashMap<String, ArrayList<String>> substitutions) {
        Loggy.controller("loadHTML(" + substitutions + ")");
        // Stores the caller's map reference, not a copy, and accepts null.
        this.substitutions = substitutions;
        // With a card present, the ad passes through DID_LOAD straight to READY, firing
        // onAdDidLoad then onAdReady. Without one, the listener hears a failure, the engine is
        // stopped and error 10 is reported, and the state field is left as it was.
        if (Utils.isSdCardPresent()) {
            this.notifyLoaded();
            this.notifyReady();
        } else {
            if (null != listener) {
                listener.onAdDidFail();
            }
            this.context.engineStop();
            context.notifyError(10, "SD card is not available");
        }
    }

    @Override
    public void abortLoad() {
        Loggy.controller("abortLoad()");
        // Unlike notifyFailed, this posts no service event.
        state = State.DID_FAIL;
        if (listener != null) {
            listener.onAdDidFail();
        }
    }

    @Override
    public void setSocialVars(HashMap<String, String> socialVars) {
        // null clears every entry. Otherwise incoming entries are merged: existing {a:1, c:4} plus
        // incoming {a:2, b:3} gives {a:2, b:3, c:4}.
        if (socialVars == null) {
            this.socialVars.clear();
        } else {
            Set<String> keys = socialVars.keySet();
            for (String key : keys) {
                this.socialVars.put(key, socialVars.get(key));
            }
        }
    }

    @Override
    public HashMap<String, String> getSocialVars() {
        return this.socialVars;
    }

    @Override
    public void setTargets(HashMap<String, String> targets) {
        this.targets = targets;
    }

    @Override
    public HashMap<String, String> getTargets() {
        return this.targets;
    }

    @Override
    public void setLocalUrl(String url) {
        this.localUrl = url;
    }

    @Override
    public String getLocalUrl() {
        return localUrl;
    }

    @Override
    public void show(Context context) {
        // In any other state, including SHOW, the call does nothing, so repeated calls while the
        // ad is displayed open no second activity.
        if (state == State.READY) {
            Intent intent = new Intent(context, AdViewActivity.class);
            intent.putExtra("url", localUrl);
            context.startActivity(intent);
        }
    }

    @Override
    public void setLocalAdId(String adId) {
        this.localAdId = adId;
    }

    @Override
    public String getLocalAdId() {
        return localAdId;
    }

    @Override
    public HashMap<String, ArrayList<String>> getSubstitutions() {
        return substitutions;
    }

    @Override
    public boolean hasRewardedConfirmation() {
        return rewardedConfirmation;
    }

    @Override
    public boolean isClosed() {
        Loggy.controller("url: " + this.getLocalUrl() + ", " + "isClosed: " + Boolean.toString(state == State.CLOSE
                || state == State.WILL_CLEANUP
                || state == State.DESTROYED));
        // Any of the three terminal-side states counts as closed; DID_FAIL does not.
        return state == State.CLOSE || state == State.WILL_CLEANUP || state == State.DESTROYED;
    }

    @Override
    public void notifyFailed() {
        // The state is updated before the callback, so a listener that queries the controller sees
        // the new state.
        state = State.DID_FAIL;
        if (listener != null) {
            listener.onAdDidFail();
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", this.localUrl);
        this.context.notify("ad-did-fail", bundle);
    }

    @Override
    public void notifyShow() {
        state = State.SHOW;
        if (null != listener) {
            listener.onAdShow();
        }
    }

    @Override
    public void notifyClose() {
        state = State.CLOSE;
        if (null != listener) {
            listener.onAdClose();
        }
    }

    @Override
    public void notifyWillCleanup() {
        state = State.WILL_CLEANUP;
        if (null != listener) {
            listener.onAdWillCleanup();
        }
    }

    @Override
    public void notifyDestroy() {
        state = State.DESTROYED;
        if (null != listener) {
            listener.onAdDestroy();
        }
    }

    @Override
    public void notifyRewardConfirmation() {
        // The flag is set before the callbacks so a listener attached later still gets the reward
        // replayed.
        this.rewardedConfirmation = true;
        if (listener != null) {
            listener.onRewardConfirmation(targets);
        }
        Bundle bundle = Utils.hashMapToBundle(targets);
        // Added after the target entries, so this "url" value replaces any target entry with the
        // same key.
        bundle.putString("url", this.localUrl);
        this.context.notify("reward-confirmation", bundle);
    }

    @Override
    public void notifyLoaded() {
        // notifyLoaded posts "ad-did-load" to the service, while notifyReady that follows it posts
        // nothing.
        state = State.DID_LOAD;
        if (listener != null) {
            listener.onAdDidLoad();
        }
        Bundle bundle = new Bundle();
        bundle.putString("url", this.localUrl);
        this.context.notify("ad-did-load", bundle);
    }

    @Override
    public void notifyReady() {
        state = State.READY;
        if (listener != null) {
            listener.onAdReady();
        }
    }

    @Override
    public void setHtml(String html) {
        this.html = html;
    }

    @Override
    public String getHtmL() {
        return this.html;
    }
} // class
