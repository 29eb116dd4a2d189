/*
 * Pairs a letter's TextView with its color; the highlight color starts at -1.
 */
package com.talrilia.extremewordsearch.models

import android.widget.TextView

 class LetterTile(
    val textView: TextView, var letterColor: Int) {
 var highlightLetterColor=-1
}
