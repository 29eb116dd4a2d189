// Stand-in for Google's consent SDK, which no registry here serves: one per app, it holds the
// status that was set, UNKNOWN until then, and answers updates with it; there is no server to ask.
package com.google.ads.consent

import android.content.Context

class ConsentInformation private constructor(private val appContext: Context) {
    private var consentStatus = ConsentStatus.UNKNOWN

    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        listener.onConsentInfoUpdated(consentStatus)
    }

    fun setConsentStatus(consentStatus: ConsentStatus) {
        this.consentStatus = consentStatus
    }

    companion object {
        private var instance: ConsentInformation? = null

        fun getInstance(context: Context): ConsentInformation {
            val appContext = context.applicationContext
            val current = instance
            if (current != null && current.appContext == appContext) return current
            return ConsentInformation(appContext).also { instance = it }
        }
    }
}
