// Stand-in for the Google Mobile Ads SDK, which no registry here serves.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.AdError

abstract class RewardedAdCallback {
    open fun onRewardedAdOpened() {}

    open fun onRewardedAdClosed() {}

    abstract fun onUserEarnedReward(reward: RewardItem)

    open fun onRewardedAdFailedToShow(adError: AdError) {}
}
