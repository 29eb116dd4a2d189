/*
 * Supplies a list-style view with one card per CategoryInformation entry, reading straight from
 * the shared arrayList, so changes to that list appear the next time a row is drawn. getView
 * builds each row from the category_item layout, marks unlocked categories, and tags the row with
 * the category name. It then asks getCategoryIcon for the icon, which matches the name against a
 * fixed set of labels.
 */
package com.talrilia.extremewordsearch.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat

import com.talrilia.extremewordsearch.R
import com.talrilia.extremewordsearch.models.CategoryInformation

import java.util.ArrayList

class CategoryAdapter(var context: Context, var arrayList: ArrayList<CategoryInformation>): BaseAdapter() {
    
    /**
     * Returns the CategoryInformation itself; callers must cast it back from Any.
     */
    override fun getItem(i: Int): Any {
        return arrayList[i]
    }

    /**
     * The id is just the row position, so it follows the slot in the list rather than a particular
     * category.
     */
    override fun getItemId(i: Int): Long {
        return i.toLong()
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    @SuppressLint("InflateParams")
    override fun getView(i: Int, convertView: View?, parent: ViewGroup?): View {
        // A new view tree is inflated on every call and convertView is never reused; the null
        // parent means the layout's own root parameters apply.
        val view: View = View.inflate(context, R.layout.category_item, null)

        val category = arrayList[i]
        
        // Both the root view and categoryItem carry the category name as their tag, so a click
        // handler attached to either can read which category was chosen.
        view.tag = category.name

        // Unlocked category: hide the lock icon and use a white card
        if(category.levelUnlocked){
            // Locked categories skip this block and keep whatever lock icon and card colour the
            // layout defines.
            val levelIcon: ImageView =  view.findViewById(R.id.lockedIcon)
            levelIcon.visibility = View.GONE

            val categoryItemCardView: CardView = view.findViewById(R.id.categoryItemCardView)
            categoryItemCardView.setCardBackgroundColor(Color.WHITE)
        }

        // Categories Item
        val categoryItem: RelativeLayout = view.findViewById(R.id.categoryItem)
        categoryItem.tag = category.name

        val categoryName: TextView = view.findViewById(R.id.category_name)
        categoryName.text = category.name

        val categoryIcon: ImageView = view.findViewById(R.id.category_icon)
        // The icon depends only on the name text, not on the locked state.
        categoryIcon.setImageDrawable(getCategoryIcon(context, category.name))

        return view
    }

    // Category Icon
    fun getCategoryIcon(context: Context, categoryName: String) : Drawable {
        // Matching is exact and case-sensitive, so a name such as "Sports" or "pirate" falls
        // through to ic_launcher; each branch asserts non-null, so a drawable that fails to load
        // throws instead of returning null.
        return when (categoryName) {
            "Pirate" -> ContextCompat.getDrawable(context, R.drawable.ic_pirate)!!
            "USA Cities" -> ContextCompat.getDrawable(context, R.drawable.ic_cities_usa)!!
            "Military" -> ContextCompat.getDrawable(context, R.drawable.ic_military)!!
            "Countries" -> ContextCompat.getDrawable(context, R.drawable.ic_countries)!!
            "Russia Cities" -> ContextCompat.getDrawable(context, R.drawable.ic_russia)!!
            "Languages" -> ContextCompat.getDrawable(context, R.drawable.ic_languages)!!
            "China Cities" -> ContextCompat.getDrawable(context, R.drawable.ic_paifang)!!
            "India Cities" -> ContextCompat.getDrawable(context, R.drawable.ic_taj_mahal)!!
            "Europe Cities" -> ContextCompat.getDrawable(context, R.drawable.ic_cities_europe)!!
            "Food" -> ContextCompat.getDrawable(context, R.drawable.ic_food)!!
            "Jobs" -> ContextCompat.getDrawable(context, R.drawable.ic_suitcase)!!
            "Halloween" -> ContextCompat.getDrawable(context, R.drawable.ic_halloween)!!
            "Animals" -> ContextCompat.getDrawable(context, R.drawable.ic_animals)!!
            "Cryptocurrency" -> ContextCompat.getDrawable(context, R.drawable.ic_cryptocurrency)!!
            else -> ContextCompat.getDrawable(context, R.drawable.ic_launcher)!!
        }
    }
}
