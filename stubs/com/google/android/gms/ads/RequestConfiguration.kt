// Stand-in for the Google Mobile Ads SDK, which no registry here serves.
package com.google.android.gms.ads

class RequestConfiguration {
    class Builder {
        fun setTagForChildDirectedTreatment(tag: Int) = this

        fun build() = RequestConfiguration()
    }

    companion object {
        const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
    }
}
