package com.dalbedex.inboxit.Billing;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.dalbedex.inboxit.Constants;

import java.util.HashSet;
import java.util.Set;

/**
 * Simple cache implementation, which purpose is to preserve the purchases state even when the
 * application is not connected to Google Play (so billing client is not ready..) e.g. when presenting the
 * status of the payments at app start
 */
class PurchasesCache {

  private SharedPreferences sp;

  PurchasesCache(Context context) {
    sp = PreferenceManager.getDefaultSharedPreferences(context);
  }

  /**
   * reset the cache and populate the data with the input
   * @param purchasedSkus
   */
  void reset(Set<String> purchasedSkus) {
    for(String sku : Constants.ALL_SKUS) {
      set(sku,purchasedSkus.contains(sku));
    }
  }

  /**
   * set the status for the specific sku (cache is not reset when updating single value)
   * @param sku
   * @param isPurchased
   */
  void set(String sku, boolean isPurchased) {
    sp.edit().putBoolean(sku,isPurchased).apply();
  }

  /**
   * retrieve a list of the purchased skus
   * @return Set<String>
   */
  Set<String> getPurchased() {
    Set<String> purchasedSkus = new HashSet<>();
    for(String sku : Constants.ALL_SKUS) {
      if (isPurchased(sku)) {
        purchasedSkus.add(sku);
      }
    }
    return purchasedSkus;
  }

  /**
   * returns purchase status for single SKU
   * @param sku
   * @return true if purchased
   */
  boolean isPurchased(String sku) {
    return sp.getBoolean(sku, false);
  }
}
