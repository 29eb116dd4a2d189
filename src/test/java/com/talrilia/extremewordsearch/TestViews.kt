package com.talrilia.extremewordsearch

import android.view.View

/** The one view under this one that shows exactly the given text. */
fun View.withText(text: String): View {
    val found = ArrayList<View>()
    findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT)
    return found.single { (it as android.widget.TextView).text.toString() == text }
}
