/*
 * Checks the level test runner. TESTActivity is expected to take the next level that has no entry
 * in levelTestMap, record it, start TESTGameActivity for it and finish. The game run then returns
 * to TESTActivity and adds one line to log.txt in the files directory. Once every level has an
 * entry, the runner stays open and starts nothing.
 */
package com.talrilia.extremewordsearch

import android.content.Intent
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.services.GameStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class TESTActivityTest {
    @Before
    fun tellTheHostAboutMedia() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    @Test
    fun runsEachUnrecordedLevelInOrderAndLogsIt() {
        val app = RuntimeEnvironment.getApplication()
        val service = GameStateService(app)
        // Marks every level of every category and difficulty as tested, using keys made of the
        // category name, the difficulty and the level joined with no separator, for example Pirate
        // + MEDIUM + 2.
        for (category in service.getCategories()) for (difficulty in LevelDifficulty.values())
            for (level in 1..service.getNumberOfLevels(category.name, difficulty.toString()))
                service.gameState.levelTestMap[category.name + difficulty + level] = 1
        // Leaves two levels untested; the runner is expected to take Pirate MEDIUM 2 first and
        // then Cryptocurrency EASY 1.
        service.gameState.levelTestMap.remove("CryptocurrencyEASY1")
        service.gameState.levelTestMap.remove("PirateMEDIUM2")
        service.saveGameState()

        for ((category, difficulty, level) in listOf(
                listOf("Pirate", "MEDIUM", "2"), listOf("Cryptocurrency", "EASY", "1"))) {
            val test = Robolectric.buildActivity(TESTActivity::class.java).setup().get()
            assertTrue(test.isFinishing)
            val run = shadowOf(test).nextStartedActivity
            assertEquals(TESTGameActivity::class.java.name, run.component!!.className)
            assertEquals(listOf(category, difficulty, level),
                listOf("CATEGORY", "DIFFICULTY", "LEVEL").map { run.getStringExtra(it) })
            // The runner records the level before the game has run.
            assertTrue(category + difficulty + level in GameStateService(app).gameState.levelTestMap)

            val game = Robolectric.buildActivity(TESTGameActivity::class.java, run).setup().get()
            // Each game run goes straight back to the runner and finishes.
            assertEquals(TESTActivity::class.java.name, shadowOf(game).nextStartedActivity.component!!.className)
            assertTrue(game.isFinishing)
        }

        val words = service.getWords("Cryptocurrency", "EASY", "1")
        val log = File(app.filesDir, "log.txt").readLines()
        assertEquals(2, log.size)
        // Each line is separated by comma and space. The fields are category, difficulty, level, a
        // non-negative number at index 3 that is not compared, the total letters in the words, and
        // the sum of each word's distinct letters: a word like ABA adds 3 to the first sum and 2
        // to the second.
        val fields = log[1].split(", ")
        assertEquals(listOf("Cryptocurrency", "EASY", "1", "${words.sumOf { it.length }}", "${words.sumOf { it.toSet().size }}"),
            fields.filterIndexed { i, _ -> i != 3 })
        assertTrue(fields[3].toInt() >= 0)
        // Lines are written in run order, so Pirate comes first.
        assertTrue(log[0].startsWith("Pirate, MEDIUM, 2, "))

        // With nothing left untested, the runner neither finishes nor starts anything.
        val done = Robolectric.buildActivity(TESTActivity::class.java).setup().get()
        assertFalse(done.isFinishing)
        assertNull(shadowOf(done).nextStartedActivity)
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")
    fun aTestLevelPlaysThroughWithSoundAndScoresItsTime() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, TESTGameActivity::class.java)
            .putExtra("CATEGORY", "Animals").putExtra("DIFFICULTY", "EASY").putExtra("LEVEL", "1")
        // visible() attaches the views so the tiles have screen positions for the drags; the
        // looper idle then runs the work posted at startup.
        val board = GameBoard(Robolectric.buildActivity(TESTGameActivity::class.java, intent).create().start().visible().get())
        ShadowLooper.idleMainLooper()
        GameStateService(app).getWords("Animals", "EASY", "1").forEach { board.dragWord(it) }
        assertTrue(board.player("found").isPlaying)
        // Finishing with no time shifted saves 3 stars for the level.
        assertEquals(3, GameStateService(app).gameState.levelProgressMap["Animals"]!![LevelDifficulty.EASY]!!["1"])
    }
}
