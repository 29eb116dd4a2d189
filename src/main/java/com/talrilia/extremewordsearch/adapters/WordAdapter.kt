/*
 * Supplies a list-style view of plain strings from arrayList, one word_item row per string, with
 * the text in wordItemText.
 */
package com.talrilia.extremewordsearch.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import com.talrilia.extremewordsearch.R

import java.util.ArrayList

class WordAdapter(var context: Context, var arrayList: ArrayList<String>): BaseAdapter() {

    override fun getItem(i: Int): Any {
        return arrayList[i]
    }

    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    @SuppressLint("InflateParams")
    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        // Each call inflates a new row and does not reuse convertView.
        val view: View = View.inflate(context, R.layout.word_item, null)

        val word = arrayList[i]

        val wordItemText: TextView = view.findViewById(R.id.wordItemText)
        wordItemText.text = word

        return view
    }
}
