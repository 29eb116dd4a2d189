// Stand-in for the Google Mobile Ads SDK, which no registry here serves: an ad that loads at once
// and, when shown, opens, grants its reward and closes.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest

class RewardedAd(context: Context, adUnitId: String) {
    var isLoaded = false
        private set

    fun loadAd(adRequest: AdRequest, callback: RewardedAdLoadCallback) {
        isLoaded = true
        callback.onRewardedAdLoaded()
    }

    fun show(activity: Activity, callback: RewardedAdCallback) {
        callback.onRewardedAdOpened()
        callback.onUserEarnedReward(RewardItem())
        callback.onRewardedAdClosed()
    }
}
