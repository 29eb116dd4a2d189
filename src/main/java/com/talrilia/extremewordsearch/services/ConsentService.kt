/*
 * Runs the Google consent SDK flow for ads. checkConsent requests the stored consent status for
 * one publisher id and calls showForm when that status is UNKNOWN or resetConsent is true.
 * showForm builds a form offering personalized and non-personalized ads, loads it, and shows it
 * once loading completes. Closing the form writes back the chosen status and initializes
 * MobileAds. Failures from either step appear as long toasts on the held context.
 */
package com.talrilia.extremewordsearch.services

import android.content.Context
import android.widget.Toast
import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.MobileAds
import java.net.URL

class ConsentService(context: Context){
    /**
     * Set in showForm before load(), so the loaded callback can show it; any read before showForm
     * runs throws.
     */
    private lateinit var form:ConsentForm
    private var context: Context
    init {
        this.context = context

    }

    fun checkConsent(resetConsent:Boolean){
        val consentInformation: ConsentInformation = ConsentInformation.getInstance(context)
        val publisherIds= arrayOf("pub-0000000000000000")
        // The update is asynchronous; its outcome arrives in one of the two callbacks below.
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // User's consent status successfully updated.
                if(consentStatus== ConsentStatus.UNKNOWN||resetConsent){
                    // resetConsent reopens the form even when a choice is already stored.
                    showForm()
                }
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {

                // User's consent status failed to update.
                Toast.makeText(context,errorDescription,Toast.LENGTH_LONG).show()
            }
        })
    }

    fun showForm(){
        val privacyUrl = URL("https://privacy.example/")

        // Any earlier form is replaced each time showForm runs.
        form = ConsentForm.Builder(context, privacyUrl)
            .withListener(object : ConsentFormListener() {
                override fun onConsentFormLoaded() {
                    // Consent form loaded successfully.
                    form.show()
                }

                override fun onConsentFormOpened() {
                    // Consent form was displayed.
                }

                // Only a PERSONALIZED or NON_PERSONALIZED result is written back; any other status
                // leaves the stored one as it was.
                override fun onConsentFormClosed(
                    consentStatus: ConsentStatus, userPrefersAdFree: Boolean) {
                    // Consent form was closed.

                    if(consentStatus==ConsentStatus.PERSONALIZED){
                        var consentInformation=ConsentInformation.getInstance(context)
                        consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED)
                    }else if(consentStatus==ConsentStatus.NON_PERSONALIZED){
                        var consentInformation=ConsentInformation.getInstance(context)
                        consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED)
                    }

                    // Runs after every close, whichever option was picked.
                    MobileAds.initialize(context)

                }

                override fun onConsentFormError(errorDescription: String) {
                    // Consent form error.
                    Toast.makeText(context,errorDescription,Toast.LENGTH_LONG).show()
                }
            })
            .withPersonalizedAdsOption()
            .withNonPersonalizedAdsOption()
            .build()

        // Loading is asynchronous; the form appears only from onConsentFormLoaded.
        form.load()

    }
}
