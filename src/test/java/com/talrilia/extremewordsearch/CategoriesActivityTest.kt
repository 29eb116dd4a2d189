/*
 * Checks the category screen against its saved game state: which categories show a lock, which
 * difficulty card is highlighted and what a tap on a category does. Each test opens the activity
 * through Robolectric and builds grid items straight from the adapter. It then reads the state
 * back through a new GameStateService, which confirms that changes were saved and not only drawn.
 * Keys are seeded by saving state before the screen is opened or resumed, because the screen shows
 * the saved total when it starts or resumes.
 */
package com.talrilia.extremewordsearch

import android.graphics.Color
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.services.GameStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CategoriesActivityTest {
    /**
     * The categories a fresh state leaves open; every other name in the grid is expected to show a
     * lock and a card that is not white.
     */
    private val unlocked = listOf("Pirate", "Countries", "Food", "Animals")

    /**
     * setup() runs create, start and resume, so the views and the grid adapter are ready to read.
     */
    private fun open() = Robolectric.buildActivity(CategoriesActivity::class.java).setup().get()

    /**
     * Builds each item with a null convertView and keeps the one whose name matches; single throws
     * if no item carries the name or more than one does.
     */
    private fun item(activity: CategoriesActivity, name: String): View {
        val grid = activity.findViewById<GridView>(R.id.categoryGridView)
        return (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
            .single { it.findViewById<TextView>(R.id.category_name).text == name }
    }

    /**
     * The selected difficulty card is expected to carry colorAccent and the others plain white.
     */
    private fun cardColor(activity: CategoriesActivity, id: Int) =
        activity.findViewById<CardView>(id).cardBackgroundColor.defaultColor

    /**
     * Writes the key count through a service bound to the application and saves it, so a screen
     * created or resumed afterwards shows the new total.
     */
    private fun setKeys(keys: Int) {
        GameStateService(RuntimeEnvironment.getApplication()).apply { gameState.keys = keys; saveGameState() }
    }

    @Test
    fun listsCategoriesWithLocksAndKeepsTheChosenDifficulty() {
        val activity = open()
        // A fresh state starts with 10 keys.
        assertEquals("10", activity.findViewById<TextView>(R.id.totalKeys).text.toString())
        val grid = activity.findViewById<GridView>(R.id.categoryGridView)
        // Fourteen categories, each with its own icon: the set of resource ids must also reach 14,
        // so no two categories share an icon and none uses the launcher image.
        assertEquals(14, grid.adapter.count)
        val icons = HashSet<Int>()
        for (i in 0 until grid.adapter.count) {
            val view = grid.adapter.getView(i, null, grid)
            val name = view.findViewById<TextView>(R.id.category_name).text.toString()
            val icon = view.findViewById<ImageView>(R.id.category_icon).drawable
            icons.add(shadowOf(icon).createdFromResId)
            if (name == "Pirate") assertEquals(R.drawable.ic_pirate, shadowOf(icon).createdFromResId)
            val locked = name !in unlocked
            // The category name is the assertion message, so a failure names the category whose
            // lock or card colour is wrong.
            assertEquals(name, locked, view.findViewById<View>(R.id.lockedIcon).visibility == View.VISIBLE)
            assertEquals(name, locked, view.findViewById<CardView>(R.id.categoryItemCardView)
                .cardBackgroundColor.defaultColor != Color.WHITE)
        }
        assertEquals(14, icons.size)
        assertFalse(R.drawable.ic_launcher in icons)

        // Easy is selected by default; tapping Hard moves the accent to Hard, turns Easy white and
        // saves HARD as the difficulty.
        val accent = ContextCompat.getColor(activity, R.color.colorAccent)
        assertEquals(accent, cardColor(activity, R.id.easyCardView))
        activity.findViewById<View>(R.id.hardCardView).performClick()
        assertEquals(accent, cardColor(activity, R.id.hardCardView))
        assertEquals(Color.WHITE, cardColor(activity, R.id.easyCardView))
        assertEquals(LevelDifficulty.HARD, GameStateService(activity).gameState.difficulty)

        // A second activity reads the saved difficulty, so Hard stays highlighted there.
        val again = open()
        assertEquals(accent, cardColor(again, R.id.hardCardView))
        assertEquals(Color.WHITE, cardColor(again, R.id.easyCardView))
    }

    @Test
    fun unlockingTakesTwentyKeysAndStays() {
        val controller = Robolectric.buildActivity(CategoriesActivity::class.java).setup()
        val activity = controller.get()
        // The keys are set after setup, so only the pause and resume cycle makes the screen show
        // 25.
        setKeys(25)
        controller.pause().resume()
        assertEquals("25", activity.findViewById<TextView>(R.id.totalKeys).text.toString())
        // Hard is chosen first so that the reopen at the end can check that unlocking leaves the
        // chosen difficulty alone.
        activity.findViewById<View>(R.id.hardCardView).performClick()
        val military = item(activity, "Military")
        military.performClick()
        // Tapping a locked category starts no activity and shows the unlock dialog instead.
        assertNull(shadowOf(activity).nextStartedActivity)
        val dialog = ShadowDialog.getLatestDialog()
        dialog.window!!.decorView.withText("Unlock Category")
        dialog.window!!.decorView.withText("Unlock for 20 Keys").performClick()

        // Unlocking costs 20 keys: 25 - 20 = 5 is shown and saved, and the same item view loses
        // its lock and turns white.
        assertEquals("5", activity.findViewById<TextView>(R.id.totalKeys).text.toString())
        assertEquals(View.GONE, military.findViewById<View>(R.id.lockedIcon).visibility)
        assertEquals(Color.WHITE, military.findViewById<CardView>(R.id.categoryItemCardView).cardBackgroundColor.defaultColor)
        assertEquals(5, GameStateService(activity).gameState.keys)

        // The unlock is saved, so a new screen shows Military open and Hard still selected.
        val again = open()
        assertEquals(View.GONE, item(again, "Military").findViewById<View>(R.id.lockedIcon).visibility)
        assertEquals(ContextCompat.getColor(again, R.color.colorAccent), cardColor(again, R.id.hardCardView))
    }

    @Test
    fun unlockingWithTooFewKeysChangesNothing() {
        // One key short of the 20 that an unlock costs.
        setKeys(19)
        val activity = open()
        val jobs = item(activity, "Jobs")
        jobs.performClick()
        ShadowDialog.getLatestDialog().window!!.decorView.withText("Unlock for 20 Keys").performClick()

        // A refused unlock shows a toast and leaves the count, the lock and levelsUnlocked as they
        // were.
        assertEquals("Collect more keys to unlock this category!", ShadowToast.getTextOfLatestToast())
        assertEquals("19", activity.findViewById<TextView>(R.id.totalKeys).text.toString())
        assertEquals(View.VISIBLE, jobs.findViewById<View>(R.id.lockedIcon).visibility)
        val state = GameStateService(activity).gameState
        assertEquals(19, state.keys)
        assertFalse("Jobs" in state.levelsUnlocked)
    }

    @Test
    fun anUnlockedCategoryOpensItsLevelsAtTheChosenDifficulty() {
        val activity = open()
        // Medium is picked before Food is opened, so the started intent shows that the difficulty
        // travels as the enum name.
        activity.findViewById<View>(R.id.mediumCardView).performClick()
        item(activity, "Food").performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(LevelActivity::class.java.name, intent.component!!.className)
        assertEquals("Food", intent.getStringExtra("CATEGORY"))
        assertEquals("MEDIUM", intent.getStringExtra("DIFFICULTY"))
    }
}
