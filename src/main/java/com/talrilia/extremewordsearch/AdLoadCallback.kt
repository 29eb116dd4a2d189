/*
 * Logs to the "Ads" tag whether a rewarded ad finished loading or failed to load, and does nothing
 * else with the ad or the error.
 */
package com.talrilia.extremewordsearch

import android.util.Log
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class AdLoadCallback internal constructor() : RewardedAdLoadCallback() {
    override fun onRewardedAdLoaded() {
        Log.d("Ads", "Loaded Ad")
    }

    override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
        Log.d("Ads", "Failed to load Ad")
    }
}
