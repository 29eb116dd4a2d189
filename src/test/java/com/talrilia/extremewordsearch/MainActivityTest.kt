/*
 * Checks the home screen's coin and key totals and its three buttons. Totals start at 15 coins and
 * 10 keys. Values changed through GameStateService appear only after a pause and resume, so the
 * screen reloads them when it resumes. Each labelled button is expected to start its own activity.
 */
package com.talrilia.extremewordsearch

import android.widget.TextView
import com.talrilia.extremewordsearch.services.GameStateService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun showsTotalsAndOpensEachScreen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        assertEquals("15", activity.findViewById<TextView>(R.id.totalCoins).text.toString())
        assertEquals("10", activity.findViewById<TextView>(R.id.totalKeys).text.toString())

        val service = GameStateService(activity)
        service.gameState.coins = 42
        service.gameState.keys = 7
        service.saveGameState()
        controller.pause().resume()
        assertEquals("42", activity.findViewById<TextView>(R.id.totalCoins).text.toString())
        assertEquals("7", activity.findViewById<TextView>(R.id.totalKeys).text.toString())

        for ((label, screen) in listOf("Play" to CategoriesActivity::class.java,
                "Options" to OptionsActivity::class.java, "Test" to TESTActivity::class.java)) {
            // The button is located by its label inside the content view.
            activity.findViewById<android.view.View>(android.R.id.content).withText(label).performClick()
            assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
        }
    }
}
