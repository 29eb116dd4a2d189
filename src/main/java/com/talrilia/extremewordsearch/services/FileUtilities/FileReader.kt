/*
 * Reads a bundled asset file into one string, closing the stream afterward.
 */
package com.talrilia.extremewordsearch.services.FileUtilities

import android.content.Context

fun readFileText(appContext: Context, fileName: String): String {
    return appContext.assets.open(fileName).bufferedReader().use {
        it.readText()
    }
}
