/*
 * Supplies a list-style view with one card per LevelItem, showing "Level n", up to three filled
 * stars, and a card tint. The tint is cleared when the level has a star count of zero or more,
 * when it is level 1, or when the previous level's count is zero or more. Otherwise the layout's
 * tint stays. The previous level is found by position in arrayList, so the list must hold level 1
 * first with no gaps.
 */
package com.talrilia.extremewordsearch.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.talrilia.extremewordsearch.R
import com.talrilia.extremewordsearch.models.LevelItem

import java.util.ArrayList

class LevelAdapter(var context: Context, var arrayList: ArrayList<LevelItem>): BaseAdapter() {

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
        // A fresh level_item view is inflated for every row; convertView is ignored.
        val view: View = View.inflate(context, R.layout.level_item, null)

        val level = arrayList[i]

        // Levels Item
        val levelItem: LinearLayout = view.findViewById(R.id.levelItem)
        levelItem.tag = level.levelId

        val levelId: TextView = view.findViewById(R.id.level_id)
        // The same levelId is stored on the root view and on levelItem, so handlers on either can
        // tell which level was tapped.
        view.tag = level.levelId
        levelId.text = "Level ".plus(level.levelId)

        // Stars
        val star1: ImageView = view.findViewById(R.id.star_1_icon)
        val star2: ImageView = view.findViewById(R.id.star_2_icon)
        val star3: ImageView = view.findViewById(R.id.star_3_icon)

        // Card background
        var levelItemCardView: CardView = view.findViewById(R.id.levelItemCardView)

        // stars must be non-null here and below, or the !! throws.
        if(level.stars!! >= 0){
            // Clear the card's tint
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                levelItemCardView.backgroundTintList = null
            }
        } else {

            if(level.levelId!!.toInt() == 1){
                // Clear the card's tint
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    levelItemCardView.backgroundTintList = null
                }
            } else {
                // Stars of the previous level
                val previousLevelStars: Int = arrayList[level.levelId!!.toInt() - 2].stars!!
                if(previousLevelStars >= 0){
                    // Clear the card's tint
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        levelItemCardView.backgroundTintList = null
                    }
                }
            }

        }

        // Set Stars
        if(level.stars!! >= 1){
            star1.setImageResource(R.drawable.ic_full_star)
        }

        if(level.stars!! >= 2){
            star2.setImageResource(R.drawable.ic_full_star)
        }

        if(level.stars!! >= 3){
            star3.setImageResource(R.drawable.ic_full_star)
        }

        return view
    }
}
