/*
 * Runs GameStateService under Robolectric to check two things: the rewards that completeLevel pays
 * and keeps, and that every built-in level's word list fits its grid rules. Each test's service
 * uses the test application, so a second GameStateService built from the same application reads
 * back what the first one saved.
 */
package com.talrilia.extremewordsearch.services

import com.talrilia.extremewordsearch.models.LevelDifficulty
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GameStateServiceTest {
    private val service = GameStateService(RuntimeEnvironment.getApplication())

    /**
     * Each call finishes the same level, Food level 1 on HARD, so the expected payout depends on
     * the best star count reached by the earlier calls; the result is returned as [coins, keys].
     */
    private fun complete(stars: Int, double: Boolean = false) =
        service.completeLevel("Food", "1", LevelDifficulty.HARD, stars, double).let { listOf(it.coins, it.keys) }

    @Test
    fun keysPayOnlyForStarsBeyondTheBestAndCoinsForEveryFinish() {
        assertEquals(listOf(0, 0), complete(0))
        assertEquals(listOf(5, 1), complete(1))
        assertEquals(listOf(30, 4), complete(3, double = true))
        assertEquals(listOf(10, 0), complete(2))
        // A fresh service is built here so that the checks below read what was stored, not the
        // first service's in-memory state.
        val saved = GameStateService(RuntimeEnvironment.getApplication()).gameState
        assertEquals(3, saved.levelProgressMap["Food"]!![LevelDifficulty.HARD]!!["1"])
        // The 45 coins and 5 keys are the four payouts added up: 0+5+30+10 and 0+1+4+0.
        assertEquals(listOf(15 + 45, 10 + 5), listOf(saved.coins, saved.keys))
    }

    @Test
    fun everyLevelFitsItsGrid() {
        // In each pair, the first number is the fewest words a level must have and the second is
        // the most letters any word may have.
        val rules = mapOf(LevelDifficulty.EASY to (8 to 10), LevelDifficulty.MEDIUM to (10 to 12),
            LevelDifficulty.HARD to (12 to 15))
        for (category in service.getCategories()) for ((difficulty, rule) in rules) {
            val levels = service.getNumberOfLevels(category.name, difficulty.toString())
            assertTrue(category.name, levels >= 2)
            for (level in 1..levels) {
                val words = service.getWords(category.name, difficulty.toString(), level.toString())
                assertTrue("${category.name} $difficulty $level", words.size >= rule.first)
                // Spaces and apostrophes are removed before checking, so a word like "ICE CREAM"
                // counts as 8 letters, all of them A to Z.
                for (word in words) assertTrue(word, word.replace(" ", "").replace("'", "")
                    .let { it.length <= rule.second && it.all { c -> c in 'A'..'Z' } })
            }
        }
    }
}
