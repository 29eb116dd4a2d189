/*
 * Reads the game activity's letter table into a grid of tile views and replays touches on it the
 * way a finger would, so tests can locate words and select them. Touch points come from each
 * tile's on-screen centre, so the activity must be laid out and visible before any drag. The
 * companion builds the intent, starts the activity with setup and idles the main looper, so work
 * posted during startup has run before the board is read.
 */
package com.talrilia.extremewordsearch

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/** Drives a game screen's letter grid as a player's finger would. */
class GameBoard<T : Activity>(val activity: T) {
    private val table: TableLayout = activity.findViewById(R.id.gameGridTable)
    /**
     * Indexed as tiles[row][column] and captured once, when the board is built.
     */
    val tiles: List<List<TextView>> = (0 until table.childCount).map { row ->
        val tableRow = table.getChildAt(row) as TableRow
        (0 until tableRow.childCount).map { tableRow.getChildAt(it) as TextView }
    }

    /**
     * One string per row, made of the tile texts joined together.
     */
    val letters get() = tiles.map { row -> row.joinToString("") { it.text } }

    /** The cells, in order, of the straight run that spells the word, or null. */
    fun find(word: String): List<Pair<Int, Int>>? {
        // The column range reuses the row indices, so this search assumes a square grid. It tries
        // all eight directions from every cell and returns the first full match, ordered from the
        // word's first letter.
        for (row in tiles.indices) for (column in tiles.indices) for (dr in -1..1) for (dc in -1..1) {
            if (dr == 0 && dc == 0) continue
            val cells = word.indices.map { Pair(row + dr * it, column + dc * it) }
            if (cells.all { (r, c) -> r in tiles.indices && c in tiles.indices } &&
                cells.mapIndexed { i, (r, c) -> tiles[r][c].text == word[i].toString() }.all { it })
                return cells
        }
        return null
    }

    /** Puts a finger on a cell and moves it to a point, without lifting it. */
    fun press(from: Pair<Int, Int>, to: Pair<Float, Float>) {
        val start = centre(from)
        send(MotionEvent.ACTION_DOWN, start)
        send(MotionEvent.ACTION_MOVE, start)
        send(MotionEvent.ACTION_MOVE, to)
    }

    fun drag(from: Pair<Int, Int>, to: Pair<Int, Int>) {
        press(from, centre(to))
        send(MotionEvent.ACTION_UP, centre(to))
    }

    fun dragWord(word: String) {
        val cells = find(word)!!
        drag(cells.first(), cells.last())
    }

    /**
     * Reads a MediaPlayer field of the activity by reflection; getDeclaredField looks only at the
     * activity's own class, not at its superclasses.
     */
    fun player(name: String) = activity.javaClass.getDeclaredField(name)
        .apply { isAccessible = true }.get(activity) as MediaPlayer

    fun centre(cell: Pair<Int, Int>): Pair<Float, Float> {
        val tile = tiles[cell.first][cell.second]
        val location = IntArray(2)
        tile.getLocationOnScreen(location)
        // Screen coordinates of the tile's middle, counting half of its width and height from its
        // top-left corner.
        return Pair(location[0] + tile.width / 2f, location[1] + tile.height / 2f)
    }

    private fun send(action: Int, point: Pair<Float, Float>) {
        val now = SystemClock.uptimeMillis()
        // The down time and the event time are both the current uptime, with no meta state.
        table.dispatchTouchEvent(MotionEvent.obtain(now, now, action, point.first, point.second, 0))
    }

    companion object {
        fun intent(category: String, difficulty: String, level: String): Intent =
            Intent(RuntimeEnvironment.getApplication(), GameActivity::class.java)
                .putExtra("CATEGORY", category).putExtra("DIFFICULTY", difficulty).putExtra("LEVEL", level)

        fun start(intent: Intent): ActivityController<GameActivity> {
            val controller = Robolectric.buildActivity(GameActivity::class.java, intent).setup()
            // Runs the work posted during creation before the board is read.
            ShadowLooper.idleMainLooper()
            return controller
        }

        fun open(category: String, difficulty: String, level: String) =
            GameBoard(start(intent(category, difficulty, level)).get())
    }
}
