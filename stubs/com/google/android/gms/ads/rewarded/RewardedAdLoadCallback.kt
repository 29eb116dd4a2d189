// Stand-in for the Google Mobile Ads SDK, which no registry here serves.
package com.google.android.gms.ads.rewarded

import com.google.android.gms.ads.LoadAdError

abstract class RewardedAdLoadCallback {
    open fun onRewardedAdLoaded() {}

    open fun onRewardedAdFailedToLoad(adError: LoadAdError) {}
}
