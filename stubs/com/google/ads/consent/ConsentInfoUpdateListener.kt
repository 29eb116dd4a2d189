// Stand-in for Google's consent SDK, which no registry here serves.
package com.google.ads.consent

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)

    fun onFailedToUpdateConsentInfo(errorDescription: String)
}
