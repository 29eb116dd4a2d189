// Stand-in for Google's consent SDK, which no registry here serves: the form is a plain dialog that
// offers the options the builder enabled and reports the one chosen.
package com.google.ads.consent

import android.app.AlertDialog
import android.content.Context
import java.net.URL

class ConsentForm private constructor(
    private val context: Context,
    private val listener: ConsentFormListener,
    private val options: List<ConsentStatus>
) {
    /**
     * This stub reports the form as loaded at once and fetches nothing, whereas the real SDK loads
     * the form asynchronously first.
     */
    fun load() {
        listener.onConsentFormLoaded()
    }

    fun show() {
        val labels = options.map { if (it == ConsentStatus.PERSONALIZED) "Personalized ads" else "Non-personalized ads" }
        AlertDialog.Builder(context)
            .setTitle("Ad consent")
            .setItems(labels.toTypedArray()) { _, which -> listener.onConsentFormClosed(options[which], false) }
            .show()
        listener.onConsentFormOpened()
    }

    class Builder(private val context: Context, privacyUrl: URL) {
        private var listener: ConsentFormListener = object : ConsentFormListener() {}
        private val options = ArrayList<ConsentStatus>()

        fun withListener(listener: ConsentFormListener): Builder {
            this.listener = listener
            return this
        }

        fun withPersonalizedAdsOption(): Builder {
            options.add(ConsentStatus.PERSONALIZED)
            return this
        }

        fun withNonPersonalizedAdsOption(): Builder {
            options.add(ConsentStatus.NON_PERSONALIZED)
            return this
        }

        fun build() = ConsentForm(context, listener, options)
    }
}
