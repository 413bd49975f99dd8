/*
 * Declares the local contract for one ad controller: a listener, lifecycle notifications from load
 * through destroy plus failure and reward, per-ad data accessors, and a show entry point that
 * takes an Android Context.
 */
package com.pelmevex.android.service.mdos.local;

import android.content.Context;

import com.pelmevex.android.service.impl.AdControllerListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public interface AdControllerLocal {

    /**
     * AdControllerImpl replays its current state and any confirmed reward to a listener set after
     * events have fired.
     */
    public void setListener(AdControllerListener listener);

    public Set<String> assets();

    public void abortLoad();

    public void setSocialVars(HashMap<String, String> socialVarsParam);

    public HashMap<String, String> getSocialVars();

    public void setTargets(HashMap<String, String> targetsParam);

    public HashMap<String, String> getTargets();

    public void setLocalUrl(String url);

    public String getLocalUrl();

    public void setLocalAdId(String adId);

    public String getLocalAdId();

    public HashMap<String, ArrayList<String>> getSubstitutions();

    public boolean hasRewardedConfirmation();

    public boolean isClosed();

    /**
     * In AdControllerImpl, this either moves the ad through load to ready or reports failure,
     * depending on SD card availability.
     */
    public void loadHTML(HashMap<String, ArrayList<String>> substitutions);

    public void notifyFailed();

    public void notifyShow();

    public void notifyClose();

    public void notifyWillCleanup();

    public void notifyDestroy();

    public void notifyRewardConfirmation();

    public void notifyLoaded();

    public void notifyReady();

    public void show(Context context);

    public void setHtml(String html);

    /**
     * In AdControllerImpl, this returns whatever setHtml last stored, or null.
     */
    public String getHtmL();
}
