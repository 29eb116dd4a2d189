/*
 * Shows the category grid and three difficulty cards, tracks which card is highlighted, and starts
 * LevelActivity with the chosen category and difficulty. A GameStateService built from this
 * activity supplies the key count, the category list and the saved difficulty. It is rebuilt in
 * onResume so later reads use freshly loaded state. Picking a difficulty writes it to the game
 * state and saves straight away. Tapping a locked category opens a dialog offering to spend 20
 * keys through unlockCategory, after which that grid cell is updated in place rather than the grid
 * being reloaded.
 */
package com.talrilia.extremewordsearch

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import cn.pedant.SweetAlert.SweetAlertDialog
import com.talrilia.extremewordsearch.adapters.CategoryAdapter
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.services.GameStateService

class CategoriesActivity : AppCompatActivity() {
    /**
     * The currently highlighted difficulty card. Its tag must be a LevelDifficulty name, because
     * it is parsed with valueOf and also passed on as the DIFFICULTY extra.
     */
    lateinit var selectedCardView: CardView
    lateinit var difficulty: String
    /**
     * Replaced in onResume, so every method below reads whichever instance was built most
     * recently.
     */
    lateinit var gameStateService: GameStateService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_categories)

        // Get Services
        gameStateService = GameStateService(this)

        // Set Key Count
        val keyCount: TextView = findViewById(R.id.totalKeys)
        keyCount.text = gameStateService.gameState.keys.toString()

        // Render Category Grid View
        val categories = gameStateService.getCategories()
        val categoryAdapter = CategoryAdapter(this, categories)
        val gridView: GridView? = this.findViewById(R.id.categoryGridView)
        // If the layout has no grid with this id, the adapter is silently not set.
        gridView?.adapter = categoryAdapter

        // Choose Last Difficulty
        this.selectedCardView = when (gameStateService.gameState.difficulty){
            LevelDifficulty.EASY -> findViewById(R.id.easyCardView)
            LevelDifficulty.MEDIUM -> findViewById(R.id.mediumCardView)
            LevelDifficulty.HARD -> findViewById(R.id.hardCardView)
        }

        // The previous card and the new card are the same view here, so it is first reset to white
        // and then highlighted, and the difficulty is saved again unchanged.
        this.chooseDifficulty(selectedCardView)
    }

    override fun onResume() {
        super.onResume()
        // Refresh Game State
        gameStateService = GameStateService(this)
        val keyCount: TextView = this.findViewById(R.id.totalKeys)
        keyCount.text = gameStateService.gameState.keys.toString()
    }

    /**
     * Expects the clicked view to be a category item that contains a category_name TextView. The
     * shown text is the lookup key into the category list.
     */
    fun chooseLevel(view: View) {
        // Get Category Name
        val categoryNameView: TextView = view.findViewById(R.id.category_name)
        val categoryName = categoryNameView.text.toString()

        // Get Category Information
        val categories = gameStateService.getCategories()
        // If no category has exactly the displayed name, this throws instead of starting a level.
        val categoryInformation = categories.firstOrNull { it.name == categoryName }
            ?: throw NullPointerException()

        // Check Unlock
        if (!categoryInformation.levelUnlocked){
            this.unlockLevel(view, categoryName)
            return
        }

        // Start Level
        val intent = Intent(this@CategoriesActivity, LevelActivity::class.java)
        intent.putExtra("CATEGORY", categoryName)
        // Passes the tag string, for example the name of MEDIUM, rather than the enum value
        // itself.
        intent.putExtra("DIFFICULTY", selectedCardView.tag.toString())
        startActivity(intent)
    }

    // Choose difficulty
    fun chooseDifficulty(view: View){
        // Get active card view
        val newCardView = view as CardView

        // Deactivate previous card view
        val previousIcon = selectedCardView.getChildAt(0)
                               .let { it as ViewGroup }
                               .getChildAt(0)
                               .let { it as TextView }

        this.selectedCardView.setCardBackgroundColor(Color.WHITE)
        previousIcon.setTextColor(ContextCompat.getColor(this, R.color.text_color))

        // Set active card view
        this.selectedCardView = newCardView
        val activeIcon = newCardView.getChildAt(0)
                             .let { it as ViewGroup }
                              .getChildAt(0)
                              .let { it as TextView }

        newCardView.setCardBackgroundColor(ColorStateList.valueOf(ContextCompat.getColor(this, R.color.colorAccent)))
        activeIcon.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))

        // Set Game State Difficulty
        gameStateService.gameState.apply {
            // valueOf throws IllegalArgumentException if a card's tag is not an exact
            // LevelDifficulty name.
            this.difficulty = LevelDifficulty.valueOf(selectedCardView.tag.toString())
            gameStateService.saveGameState()
        }
    }

    @ColorInt
    fun Context.resolveColorAttr(@AttrRes colorAttr: Int): Int {
        val resolvedAttr = resolveThemeAttr(colorAttr)
        // Prefer the resource id's colour and fall back to the inline colour in the raw data
        return if (resolvedAttr.resourceId != 0) ContextCompat.getColor(this, resolvedAttr.resourceId) else resolvedAttr.data
    }

    fun Context.resolveThemeAttr(@AttrRes attrRes: Int): TypedValue {
        val typedValue = TypedValue()
        // Passing true makes the theme follow references, so resourceId and data hold the final
        // value.
        theme.resolveAttribute(attrRes, typedValue, true)
        return typedValue
    }

    //==============================================================================================
    // Unlock Level Dialog
    //==============================================================================================
    private fun unlockLevel(categoryView: View, categoryName: String){
        // Create SweetAlertDialog
        val unlockDialog = SweetAlertDialog(this, SweetAlertDialog.NORMAL_TYPE)
        unlockDialog.setTitleText("Unlock Category")
        unlockDialog.hideConfirmButton()

        // Calculate Density Pixels
        val metrics = Resources.getSystem().displayMetrics
        // 10 dp in pixels, so at density 1.5 this gives 15 px.
        val px = (metrics.density * 10).toInt()

        // Layout
        val contentLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        val rowLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // Add Image View
        contentLayout.addView(getDialogImageView(R.drawable.ic_unlock))

        // Create Content Button
        val unlockButton = createDialogButton("Unlock for 20 Keys", px).apply {
            val icon = ContextCompat.getDrawable(this@CategoriesActivity, R.drawable.ic_key)
            // The icon is 2.5 times the 10 dp unit, so at density 1.5 px is 15 and the icon is 37
            // px square.
            val size = (px*2.5).toInt()
            icon!!.setBounds(0, 0, size, size)
            compoundDrawablePadding = px
            setCompoundDrawables(icon, null, null, null)
            setBackgroundColor(ContextCompat.getColor(this@CategoriesActivity, R.color.colorPrimary))
            setTextColor(Color.WHITE)
            // With fewer than 20 keys the label turns accent-coloured, but the button stays
            // clickable and the click handler checks the count again.
            if (this@CategoriesActivity.gameStateService.gameState.keys < 20){
                this.setTextColor(ContextCompat.getColor(this@CategoriesActivity, R.color.colorAccent))
            }
        }

        unlockButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The check is repeated at click time, so the decision uses the key count current
                // then, not the count when the dialog opened.
                if (this@CategoriesActivity.gameStateService.gameState.keys >= 20) {
                    this@CategoriesActivity.gameStateService.unlockCategory(categoryName)

                    // Set Key Count
                    val keyCount: TextView = findViewById(R.id.totalKeys)
                    // The key count is re-read from the game state after unlockCategory, so the
                    // header shows whatever total that call leaves.
                    keyCount.text = gameStateService.gameState.keys.toString()

                    // Unlock UI Components
                    val image = categoryView.findViewById<ImageView>(R.id.lockedIcon)
                    image.visibility = View.GONE
                    categoryView.findViewById<CardView>(R.id.categoryItemCardView)
                                .setCardBackgroundColor(Color.WHITE)
                    unlockDialog.dismiss()
                } else {
                    // Either branch dismisses the dialog, so a failed attempt needs a new tap on
                    // the category.
                    Toast.makeText(this@CategoriesActivity, "Collect more keys to unlock this category!", Toast.LENGTH_LONG).show()
                    unlockDialog.dismiss()
                }
            }
        })

        rowLayout.addView(unlockButton)
        contentLayout.addView(rowLayout)

        // Set Layout
        unlockDialog.setCustomView(contentLayout)

        // Show SweetAlertDialog
        unlockDialog.show()
    }

    /**
     * Builds a centred TextView with the same padding on all four sides.
     */
    private fun createDialogTextView(text: String, padding: Int): TextView {
        return TextView(this).apply {
            this.text = text
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
        }
    }

    private fun createDialogButton(text: String, padding: Int): Button {
        return Button(this).apply {
            setPadding(padding, padding, padding, padding)
            this.text = text
            // Keeps the label in the case it was given instead of the default all-caps button
            // style.
            isAllCaps = false
        }
    }

    private fun getDialogImageView(iconResource: Int): ImageView {
        // Calculate Density Pixels
        val metrics = Resources.getSystem().displayMetrics
        // 60 dp in pixels, so at density 2.625 this gives 157 px.
        val px = (metrics.density * 60).toInt()

        // The image is a fixed px by px square.
        val layoutParams = LinearLayout.LayoutParams(px, px)
        return ImageView(this).apply {
            this.setImageDrawable(ContextCompat.getDrawable(this@CategoriesActivity, iconResource))
            this.layoutParams = layoutParams
            // Density is truncated before multiplying, so at density 2.625 the padding is 2 × 5 =
            // 10 px.
            val padding = metrics.density.toInt() * 5
            this.setPadding(padding, padding, padding, padding)
        }
    }
}
