package com.obdenia.luckybingo.market;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The purchases the user owns, by sku, as returned by IabHelper.queryInventoryAsync.
 */
public class Inventory {
	private final Map<String, Purchase> m_purchases = new LinkedHashMap<String, Purchase>();

	void addPurchase(Purchase p) {
		m_purchases.put(p.getSku(), p);
	}

	/** The owned purchase of this sku, or null. */
	public Purchase getPurchase(String sku) {
		return m_purchases.get(sku);
	}

	public List<Purchase> getAllPurchases() {
		return new ArrayList<Purchase>(m_purchases.values());
	}
}
