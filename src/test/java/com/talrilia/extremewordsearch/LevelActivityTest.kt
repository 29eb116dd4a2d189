/*
 * Checks the level list for one category and difficulty: star counts, the progress label and which
 * levels open. A level opens only once the level before it is done. The test brings that about by
 * saving a completed level through GameStateService and resuming the screen so that it reloads.
 */
package com.talrilia.extremewordsearch

import android.content.Intent
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.services.GameStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LevelActivityTest {
    private fun level(activity: LevelActivity, number: Int): View {
        val grid = activity.findViewById<GridView>(R.id.levelGridView)
        // Level numbers start at 1, while adapter positions start at 0.
        return grid.adapter.getView(number - 1, null, grid)
    }

    /**
     * Counts the full stars on an item, from 0 to 3.
     */
    private fun stars(item: View) = listOf(R.id.star_1_icon, R.id.star_2_icon, R.id.star_3_icon)
        .count { shadowOf(item.findViewById<ImageView>(it).drawable).createdFromResId == R.drawable.ic_full_star }

    @Test
    fun listsLevelsWithStarsAndOpensOnlyReachedOnes() {
        val intent = Intent(RuntimeEnvironment.getApplication(), LevelActivity::class.java)
            .putExtra("CATEGORY", "Animals").putExtra("DIFFICULTY", "MEDIUM")
        val controller = Robolectric.buildActivity(LevelActivity::class.java, intent).setup()
        val activity = controller.get()
        // Animals MEDIUM has two levels, so 2 × 3 = 6 stars are possible.
        assertEquals(2, activity.findViewById<GridView>(R.id.levelGridView).adapter.count)
        assertEquals("Progress 0 / 6", activity.findViewById<TextView>(R.id.levelProgress).text.toString())
        assertEquals("Level 2", level(activity, 2).findViewById<TextView>(R.id.level_id).text.toString())
        // A level not yet reached carries a background tint; once level 1 is done, that tint is
        // gone.
        assertNotNull(level(activity, 2).findViewById<View>(R.id.levelItemCardView).backgroundTintList)

        level(activity, 2).performClick()
        assertEquals("Complete Level 1 First", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)

        level(activity, 1).performClick()
        val game = shadowOf(activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component!!.className)
        assertEquals(listOf("Animals", "MEDIUM", "1"),
            listOf("CATEGORY", "DIFFICULTY", "LEVEL").map { game.getStringExtra(it) })

        // Saves level 1 as done with 2 stars; the resume makes the screen show 2 / 6 and open
        // level 2.
        GameStateService(activity).completeLevel("Animals", "1", LevelDifficulty.MEDIUM, 2, false)
        controller.pause().resume()
        assertEquals("Progress 2 / 6", activity.findViewById<TextView>(R.id.levelProgress).text.toString())
        assertEquals(2, stars(level(activity, 1)))
        assertEquals(0, stars(level(activity, 2)))
        assertNull(level(activity, 2).findViewById<View>(R.id.levelItemCardView).backgroundTintList)
        level(activity, 2).performClick()
        assertEquals("2", shadowOf(activity).nextStartedActivity.getStringExtra("LEVEL"))
    }
}
