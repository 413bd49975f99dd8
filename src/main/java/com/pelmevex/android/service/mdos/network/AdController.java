/*
 * Combines the mdos proxy contract with the local ad controller contract, and adds single-target,
 * ad and URL accessors plus a query for load completion.
 */
package com.pelmevex.android.service.mdos.network;

import com.pelmevex.android.service.mdos.local.AdControllerLocal;

import java.util.HashMap;

import mdos.ProxyInterface;

public interface AdController extends ProxyInterface, AdControllerLocal {

    /**
     * Takes one target map, declared separately from the inherited setTargets.
     */
    public abstract void setTarget(HashMap<String, String> target);

    public abstract void setAd(String ad);

    public abstract boolean loadDone();

    public abstract String getURL();

    @Override
    public abstract void abortLoad();
}
