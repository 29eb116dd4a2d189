/*
 * Plays the word search screen through GameBoard, which sends touch events to the letter table.
 * The tests cover the layout, the timer, word finding, rewards, hints, sound and leaving the
 * screen. The screen size qualifier gives the grid real dimensions, so touch points land on tiles.
 * Each test opens a level by intent and lets the main looper run. It then acts on the board and
 * reads both the views and the state saved through GameStateService. End-of-level dialogs are
 * posted work, so the looper is idled before they are read.
 */
package com.talrilia.extremewordsearch

import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.view.children
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.services.GameStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class GameActivityTest {
    /**
     * The eight words of Animals EASY level 1; dragging all of them ends the level.
     */
    private val animals = listOf("LION", "TIGER", "BEAR", "WOLF", "ZEBRA", "HORSE", "MOUSE", "EAGLE")

    @Before
    fun tellTheHostAboutMedia() {
        // Every source the shadow MediaPlayer sees gets a 500 ms length and no preparation delay,
        // so the screen's sound players can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
    }

    /**
     * Each child of the words grid wraps a CardView whose first child is the word's TextView; this
     * returns the single card that shows the word.
     */
    private fun cardOf(board: GameBoard<*>, word: String) =
        board.activity.findViewById<GridView>(R.id.wordsToFindGridView).children
            .map { (it as android.view.ViewGroup).getChildAt(0) as CardView }
            .single { (it.getChildAt(0) as TextView).text == word }

    /**
     * Maps the cells the word occupies to their tile views and throws if the word is not laid out
     * in a straight line.
     */
    private fun cells(board: GameBoard<*>, word: String) = board.find(word)!!.map { (r, c) -> board.tiles[r][c] }

    private fun dialogText(): View {
        // Runs ten seconds of posted work so that a delayed end-of-level dialog is showing before
        // its decor view is returned.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * The resource the star's image was created from, for example ic_full_star or ic_grey_star.
     */
    private fun starOf(activity: android.app.Activity, id: Int) =
        shadowOf(activity.findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun opensEachDifficultyWithEveryWordInAStraightLine() {
        // The grid side for each difficulty: 10, 12 and 15 tiles.
        for ((difficulty, size) in listOf("EASY" to 10, "MEDIUM" to 12, "HARD" to 15)) {
            val board = GameBoard.open("Food", difficulty, "2")
            val words = GameStateService(board.activity).getWords("Food", difficulty, "2")
            assertEquals(size, board.tiles.size)
            assertTrue(board.tiles.all { it.size == size })
            assertTrue(board.letters.all { row -> row.all { it in 'A'..'Z' } })
            // Spaces and apostrophes are removed before searching, so a word of several parts must
            // appear joined in the grid.
            for (word in words) assertNotNull(word, board.find(word.replace(" ", "").replace("'", "")))
            val list = board.activity.findViewById<GridView>(R.id.wordsToFindGridView).adapter
            // The word list shows the service's words in the same order.
            assertEquals(words, (0 until list.count).map { list.getItem(it) })
            assertEquals("Level 2", board.activity.findViewById<TextView>(R.id.currentLevel).text.toString())
            // 15 coins is the starting balance.
            assertEquals("15", board.activity.findViewById<TextView>(R.id.totalCoins).text.toString())
        }
    }

    @Test
    fun theTimerDrainsTheBarAndGreysStarsAtTheDifficultysTimes() {
        val easy = GameBoard.open("Animals", "EASY", "1").activity
        val bar = easy.findViewById<ProgressBar>(R.id.rewardProgressBar)
        // Moving gameStartTime back 41 s makes the next timer tick see 41 s elapsed, and the 300
        // ms idle lets that tick run. On EASY the bar is then 60 to 65 and the third star is grey.
        easy.gameStartTime -= 41_000
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertTrue(bar.progress in 60..65)
        assertEquals(R.drawable.ic_grey_star, starOf(easy, R.id.star_3_icon))
        assertEquals(R.drawable.ic_full_star, starOf(easy, R.id.star_2_icon))
        // At 81 s elapsed the second star greys, and at 121 s the first.
        easy.gameStartTime -= 40_000
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(R.drawable.ic_grey_star, starOf(easy, R.id.star_2_icon))
        assertEquals(R.drawable.ic_full_star, starOf(easy, R.id.star_1_icon))
        easy.gameStartTime -= 40_000
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(R.drawable.ic_grey_star, starOf(easy, R.id.star_1_icon))

        val medium = GameBoard.open("Animals", "MEDIUM", "1").activity
        // After 70 s MEDIUM still keeps all three stars, so its star times run longer than EASY's.
        medium.gameStartTime -= 70_000
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS)
        assertEquals(R.drawable.ic_full_star, starOf(medium, R.id.star_3_icon))
    }

    @Test
    fun draggingOverAWordEitherWayMarksItFound() {
        val board = GameBoard.open("Animals", "EASY", "1")
        val tiger = board.find("TIGER")!!
        // Dragging from the last letter to the first must still count as finding the word.
        board.drag(tiger.last(), tiger.first())
        // Found tiles get white text, the word's card turns grey and the found sound plays.
        assertTrue(cells(board, "TIGER").all { it.currentTextColor == Color.WHITE })
        assertEquals(Color.GRAY, cardOf(board, "TIGER").cardBackgroundColor.defaultColor)
        assertTrue(board.player("found").isPlaying)

        board.dragWord("LION")
        assertEquals(Color.GRAY, cardOf(board, "LION").cardBackgroundColor.defaultColor)
        // wordFindTimes gets one entry for each distinct word found.
        assertEquals(2, board.activity.wordFindTimes.size)

        // Finding TIGER again adds no entry, and neither does a two-tile drag that spells nothing;
        // BEAR's card stays white.
        board.dragWord("TIGER")
        board.drag(Pair(0, 0), Pair(0, 1))
        assertEquals(2, board.activity.wordFindTimes.size)
        assertEquals(Color.WHITE, cardOf(board, "BEAR").cardBackgroundColor.defaultColor)
        // Every tile outside the two found words must be black again, so a failed drag leaves no
        // highlight behind.
        val others = board.tiles.flatten() - (cells(board, "TIGER") + cells(board, "LION")).toSet()
        assertTrue(others.all { it.currentTextColor == Color.BLACK })
    }

    @Test
    fun aNearlyUprightDragStaysInItsColumn() {
        val board = GameBoard.open("Animals", "EASY", "1")
        val tile = board.tiles[9][5]
        val (x, y) = board.centre(Pair(9, 5))
        // The drag starts at row 9, column 5 and moves one tile left and three tiles up, which is
        // steeper than a diagonal.
        board.press(Pair(9, 5), Pair(x - tile.width, y - 3 * tile.height))
        val lit = board.tiles.flatten().filter { it.currentTextColor == Color.WHITE }
        // Only that column is lit, rows 6 to 9; filter keeps the grid order, so the expected list
        // runs from top to bottom.
        assertEquals((6..9).map { board.tiles[it][5] }, lit)
    }

    @Test
    fun findingTheLastWordEndsTheLevelWithItsReward() {
        val board = GameBoard.open("Animals", "EASY", "1")
        animals.forEach { board.dragWord(it) }
        val dialog = dialogText()
        // A fast EASY finish shows Success, Perfect, +15 coins, +3 keys and the ad offer.
        listOf("Success", "Perfect", "+15", "+3", "(Ad) Double your next reward!").forEach { dialog.withText(it) }
        for (text in listOf("Try Again?", "Continue", "(Ad) Double your next reward!")) {
            val button = dialog.withText(text) as TextView
            assertTrue(text, button.getGlobalVisibleRect(Rect()))
            // Each button must be on screen and wide enough, after padding, to draw its whole
            // label.
            assertTrue(text, button.width - button.totalPaddingLeft - button.totalPaddingRight >= button.paint.measureText(text))
        }
        val state = GameStateService(board.activity).gameState
        // 15 + 15 = 30 coins and 10 + 3 = 13 keys, with 3 stars saved for level 1.
        assertEquals(listOf(30, 13, 3), listOf(state.coins, state.keys,
            state.levelProgressMap["Animals"]!![LevelDifficulty.EASY]!!["1"]))

        dialog.withText("Try Again?").performClick()
        val again = shadowOf(board.activity).nextStartedActivity
        // Try Again restarts level 1 without the double reward; the default of true means a
        // missing extra would fail this check.
        assertEquals(listOf("1", "false"), listOf(again.getStringExtra("LEVEL"), "" + again.getBooleanExtra("DOUBLE_REWARD", true)))
        assertTrue(board.activity.isFinishing)
        // Continue starts level 2 in the same category and difficulty.
        dialog.withText("Continue").performClick()
        val next = shadowOf(board.activity).nextStartedActivity
        assertEquals(GameActivity::class.java.name, next.component!!.className)
        assertEquals(listOf("Animals", "EASY", "2"), listOf("CATEGORY", "DIFFICULTY", "LEVEL").map { next.getStringExtra(it) })

        val levels = org.robolectric.Robolectric.buildActivity(LevelActivity::class.java,
            android.content.Intent(board.activity, LevelActivity::class.java)
                .putExtra("CATEGORY", "Animals").putExtra("DIFFICULTY", "EASY")).setup().get()
        // Animals EASY has two levels, since the second one ends with Category Complete, so 6
        // stars are possible and 3 have been earned.
        assertEquals("Progress 3 / 6", levels.findViewById<TextView>(R.id.levelProgress).text.toString())
    }

    @Test
    fun theAdRewardDoublesTheNextLevel() {
        val first = GameBoard.open("Animals", "EASY", "1")
        animals.forEach { first.dragWord(it) }
        val dialog = dialogText()
        // The ad button does not change this level's reward; it adds a multiplier that the next
        // level receives through the DOUBLE_REWARD extra.
        dialog.withText("(Ad) Double your next reward!").performClick()
        assertEquals("Double reward multiplier added!", ShadowToast.getTextOfLatestToast())
        dialog.withText("Continue").performClick()
        val next = shadowOf(first.activity).nextStartedActivity
        assertTrue(next.getBooleanExtra("DOUBLE_REWARD", false))

        // Starts the exact intent the dialog sent, so the second level sees the extra.
        val second = GameBoard(GameBoard.start(next).get())
        // With 50 s elapsed the dialog shows Well Done with +10 coins and +2 keys, each tagged
        // (x2). The saved totals grow by twice those amounts: 30 + 20 = 50 coins and 13 + 4 = 17
        // keys.
        second.activity.gameStartTime -= 50_000
        listOf("SHARK", "WHALE", "SNAKE", "CAMEL", "PANDA", "KOALA", "OTTER", "RABBIT").forEach { second.dragWord(it) }
        val doubled = dialogText()
        listOf("Well Done", "+10", "+2", "Category Complete").forEach { doubled.withText(it) }
        val multipliers = ArrayList<View>()
        doubled.findViewsWithText(multipliers, "(x2)", View.FIND_VIEWS_WITH_TEXT)
        assertEquals(2, multipliers.size)
        val state = GameStateService(second.activity).gameState
        assertEquals(listOf(30 + 20, 13 + 4), listOf(state.coins, state.keys))
        // Finishing the last level offers Category Complete, which returns to the category list
        // and finishes this screen.
        doubled.withText("Category Complete").performClick()
        assertEquals(CategoriesActivity::class.java.name,
            shadowOf(second.activity).nextStartedActivity.component!!.className)
        assertTrue(second.activity.isFinishing)
    }

    @Test
    fun hintsCostCoinsAndRevealEachRemainingWordOnce() {
        val board = GameBoard.open("Animals", "EASY", "1")
        // WOLF is found before any hint, so the hints have to skip it.
        board.dragWord("WOLF")
        // The cells of the words that wordPositions holds once WOLF has been found.
        val placed = board.activity.wordPositions.values.flatten()
        val hint = board.activity.findViewById<View>(android.R.id.content).withText("Hint (5)")
        hint.performClick()
        // A hint costs 5 coins: 15 - 5 = 10, both shown and saved, and at least three tiles turn
        // red.
        assertEquals("10", board.activity.findViewById<TextView>(R.id.totalCoins).text.toString())
        assertEquals(10, GameStateService(board.activity).gameState.coins)
        val red = { board.tiles.flatten().count { it.currentTextColor == Color.RED } }
        val hinted = red()
        assertTrue(hinted >= 3)

        // The coins are set on the activity's own service so the next click sees 4; the hint is
        // refused and no new tile turns red.
        board.activity.gameStateService.gameState.coins = 4
        hint.performClick()
        assertEquals("Not enough coins for hint", ShadowToast.getTextOfLatestToast())
        assertEquals(hinted, red())

        board.activity.gameStateService.gameState.coins = 100
        // Seven words are left and one has been hinted, so six more clicks reveal every remaining
        // word: 100 - 6 × 5 = 70.
        repeat(6) { hint.performClick() }
        assertTrue(placed.all { (r, c) -> board.tiles[r][c].currentTextColor == Color.RED })
        hint.performClick()
        // A seventh click only shows a toast and charges nothing.
        assertEquals("All words revealed", ShadowToast.getTextOfLatestToast())
        assertEquals(70, board.activity.gameStateService.gameState.coins)
        assertFalse(cells(board, "WOLF").all { it.currentTextColor == Color.RED })
    }

    @Test
    fun theSoundIconSwitchesSoundOffAndOn() {
        val board = GameBoard.open("Animals", "EASY", "1")
        val icon = board.activity.findViewById<ImageView>(R.id.soundToggle)
        assertEquals(R.drawable.ic_sound_on, shadowOf(icon.drawable).createdFromResId)
        icon.performClick()
        assertEquals(R.drawable.ic_sound_off, shadowOf(icon.drawable).createdFromResId)
        assertFalse(GameStateService(board.activity).gameState.sound)
        // With sound off, finding a word still greys its card, but neither player starts.
        board.dragWord("BEAR")
        assertEquals(Color.GRAY, cardOf(board, "BEAR").cardBackgroundColor.defaultColor)
        assertFalse(board.player("found").isPlaying)
        assertFalse(board.player("click").isPlaying)

        icon.performClick()
        assertEquals(R.drawable.ic_sound_on, shadowOf(icon.drawable).createdFromResId)
        assertTrue(GameStateService(board.activity).gameState.sound)
    }

    @Test
    fun backAsksBeforeLeavingForTheLevelScreen() {
        val board = GameBoard.open("Animals", "MEDIUM", "1")
        // Back shows a confirmation dialog instead of leaving.
        board.activity.onBackPressed()
        val cancel = ShadowDialog.getLatestDialog()
        cancel.window!!.decorView.withText("Exit Game?")
        cancel.window!!.decorView.withText("Cancel").performClick()
        // Idles so the dismissal runs before isShowing is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertFalse(cancel.isShowing)
        assertNull(shadowOf(board.activity).nextStartedActivity)
        assertFalse(board.activity.isFinishing)

        board.activity.onBackPressed()
        // Exit opens the level list for the same category and difficulty and finishes the game.
        ShadowDialog.getLatestDialog().window!!.decorView.withText("Exit").performClick()
        val levels = shadowOf(board.activity).nextStartedActivity
        assertEquals(LevelActivity::class.java.name, levels.component!!.className)
        assertEquals(listOf("Animals", "MEDIUM"), listOf("CATEGORY", "DIFFICULTY").map { levels.getStringExtra(it) })
        assertTrue(board.activity.isFinishing)
    }
}
