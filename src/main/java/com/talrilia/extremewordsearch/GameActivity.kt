/*
 * Runs one word-search level: it builds a square letter grid with the level's words hidden along
 * rows, columns and both diagonals in either reading direction, then turns finger drags across the
 * grid into straight-line selections and checks them against the word list. onCreate reads the
 * category, difficulty and level from the intent, sizes the grid by difficulty, fills it through
 * getGrid, and attaches the touch listener in drawGrid. Each drag flows through angleOf,
 * getDragDirection and highLightTextCells, which paints tiles and draws a line into a bitmap that
 * serves as the table background. The grid, wordPositions, the highlighted tiles and the canvas
 * bitmaps are shared by the touch handler, the hint button and the end-of-level scoring. A 250 ms
 * timer greys out stars as time passes, and a rewarded ad loaded at start can double the next
 * level's reward.
 */
package com.talrilia.extremewordsearch

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.transition.AutoTransition
import android.transition.Transition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import androidx.core.view.children

import cn.pedant.SweetAlert.SweetAlertDialog

import com.talrilia.extremewordsearch.adapters.WordAdapter
import com.talrilia.extremewordsearch.models.LetterTile
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.models.Reward
import com.talrilia.extremewordsearch.services.GameStateService
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

import java.util.Calendar

import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Class for the game activity, providing all the functionality for the Word Search gameplay.
 */
class GameActivity : AppCompatActivity() {

    /**
     * Enum for describing the eight drag directions
     */
    enum class DragDirection {
        /**
         * getDragDirection maps a drag angle to one of these in 45-degree sectors, and NORTH means
         * up on screen because angleOf flips the screen's y axis.
         */
        NORTH, NORTHEAST, EAST, SOUTHEAST, SOUTH, SOUTHWEST, WEST, NORTHWEST
    }

    /**
     * Enum for describing 'word positions' on the grid, i.e. the directions in which words can be placed
     */
    enum class Position {
        /**
         * Each value fixes a step per letter in placeWord and pathIsClear: HORIZONTAL moves along
         * columns, VERTICAL along rows, DIAGONAL_DOWN moves to the next row and the next column,
         * and DIAGONAL_UP to the previous row and the next column.
         */
        HORIZONTAL, VERTICAL, DIAGONAL_DOWN, DIAGONAL_UP
    }

    /**
     * Enum for describing the direction of the word being placed, i.e. to the right/left, top/bottom etc
     */
    enum class Direction {
        /**
         * BACKWARD negates every step of the chosen Position, so the word reads reversed on the
         * grid; this is why ACTION_UP also accepts the reversed selection.
         */
        FORWARD, BACKWARD
    }

    /**
     * Enum for describing whether an image is a full or empty star
     */
    enum class StarType {
        /**
         * Stored as the tag of each star image in the end dialog, so createRunnable can tell full
         * stars, which play a jingle, from empty ones.
         */
        FULL, EMPTY
    }

    // List of all colors to use
    lateinit var androidColors: IntArray

    // All attributes used for the canvas draw line
    private var canvas: Canvas? = null
    /**
     * Snapshot of the grid background without the current drag line. Each move event and
     * resetCanvas paint it over the whole canvas to erase the previous line before a new one is
     * drawn.
     */
    private var baseBackgroundBitmap: Bitmap? = null
    /**
     * Bitmap the canvas draws into, set as the table background after each line. After the first
     * save it is a mutable copy of the base snapshot, so drawing never alters the base.
     */
    private var currentBackgroundBitmap: Bitmap? = null
    /**
     * Raw screen position where the current drag began. It is null between drags: it is set on the
     * first move event, not on ACTION_DOWN, and resetCanvas clears it so the next drag records a
     * new start.
     */
    var startPointPosition: Point? = null
    var currentPointPosition: Point? = null
    /**
     * Selection from the previous move event; it is compared with the new one so the click sound
     * plays only when the set of selected tiles changes.
     */
    private var previouslyHighlighted: ArrayList<LetterTile> = ArrayList()
    /**
     * Tiles in the current selection, ordered from the start tile outward. ACTION_UP joins their
     * letters in this order, and every move and reset restores their own letterColor.
     */
    private var highlightedTextCells: ArrayList<LetterTile> = ArrayList()

    // Additional game attributes
    var backgroundColor = Color.parseColor("#64A596")
    /**
     * Indexed [row][column]; placeWord and pathIsClear call the row x and the column y.
     */
    private lateinit var gameGrid: Array<Array<LetterTile>>
    /**
     * Words as the service returns them, possibly with spaces or apostrophes; the grid and
     * wordPositions hold them with both removed.
     */
    private lateinit var words: ArrayList<String>
    /**
     * Stripped forms of the words found so far; when its size equals words.size the level ends.
     */
    private var foundWords: ArrayList<String> = ArrayList()
    /**
     * Paint for the drag line. The 64-pixel stroke with round caps draws a thick rounded bar
     * behind the letters, and the width is in pixels, not scaled by screen density.
     */
    private lateinit var textPaint: Paint

    // Extra difficulty-dependent attributes
    var category: String = ""
    /**
     * Must be the name of a LevelDifficulty constant, since valueOf is applied to it in onCreate
     * and endGame.
     */
    var difficulty: String = ""
    /**
     * Held as text but parsed with toInt when the end dialog picks the next level, so it must be
     * numeric.
     */
    var level: String = ""
    /**
     * Cell size in dp, converted to pixels in drawGrid and also reused to size icons in the end
     * dialog; 34 on easy, 28 on medium and 22 on hard.
     */
    var padding: Int = 34
    var textSize: Float = 22.0f

    // Additional timeline-related attributes
    var gameStartTime: Long = 0L
    /**
     * Time of the last find, or of the start; each new find measures its duration from here and
     * then resets it.
     */
    var timeSinceWordFound: Long = 0L
    /**
     * Whole seconds between finds; the division truncates, so a find 2.9 s after the previous one
     * records 2.
     */
    var wordFindTimes = ArrayList<Int>()

    // Service for accessing game state
    lateinit var gameStateService: GameStateService

    // Audio players for letter clicks and found words
    private lateinit var click: MediaPlayer
    /**
     * Played on each newly found word when sound is on; released together with click in onDestroy.
     */
    private lateinit var found: MediaPlayer

    // Boolean to check if double reward is active
    var doubleNextReward: Boolean = false
    /**
     * Read from the DOUBLE_REWARD extra. It is passed to completeLevel, and the end dialog halves
     * the shown amounts and adds "(x2)" beside them.
     */
    var doubleCurrentReward: Boolean = false

    // Difficulty-dependent scoring parameters (in seconds)
    var threeStarTime = 40
    /**
     * Thresholds in seconds: finishing below threeStarTime gives three stars, below twoStarTime
     * two and below oneStarTime one. Easy keeps 40/80/120, and onCreate doubles them for medium
     * and again for hard.
     */
    var twoStarTime = 80
    var oneStarTime = 120

    // Google Ads attributes
    private lateinit var advertisementButton: Button
    /**
     * Replaced with a new instance on every loadAdvertisement call; the end dialog and
     * showAdvertisement read its isLoaded flag.
     */
    private var rewardedAd: RewardedAd? = null

    /**
     * Method to start the game activity.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)

        // Initialise services and audio players
        gameStateService = GameStateService(this)
        // Played on every change of selection while dragging, if sound is on.
        click = MediaPlayer.create(this, R.raw.click)
        found = MediaPlayer.create(this, R.raw.found)
        // Palette for drag lines; ACTION_DOWN picks one entry at random for each drag.
        androidColors = resources.getIntArray(R.array.androidcolors)

        // Initialise text paint
        textPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 64f
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // Retrieve category, difficulty and level from intent
        category = intent.getStringExtra("CATEGORY")!!
        // The double-bang means the activity fails with a NullPointerException if the CATEGORY,
        // DIFFICULTY or LEVEL extra is missing.
        difficulty = intent.getStringExtra("DIFFICULTY")!!
        level = intent.getStringExtra("LEVEL")!!
        // A level opened without this extra gets no doubled reward.
        doubleCurrentReward = intent.getBooleanExtra("DOUBLE_REWARD", false)

        // Initialise words
        words = gameStateService.getWords(category, difficulty, level)

        // Fill words to find using word adapter
        val wordsAdapter = WordAdapter(this, words)
        val layout = findViewById<GridView>(R.id.wordsToFindGridView)
        // The adapter shows the words to find; ACTION_UP later walks these item views to grey out
        // the card of a found word.
        layout?.apply { adapter = wordsAdapter }

        // Initialise grid 2D array with difficulty-dependent parameters
        var gridSize = 10
        // Any difficulty other than MEDIUM or HARD keeps the 10 by 10 grid, 34 dp cells and the
        // 40/80/120 s thresholds. Each step up enlarges the grid, shrinks the cells and the text,
        // and doubles every threshold.
        if (LevelDifficulty.valueOf(difficulty) == LevelDifficulty.MEDIUM) {
            gridSize = 12
            padding = 28
            textSize = 18.0f
            threeStarTime = 80
            twoStarTime = 160
            oneStarTime = 240
        } else if (LevelDifficulty.valueOf(difficulty) == LevelDifficulty.HARD) {
            gridSize = 15
            padding = 22
            textSize = 16.0f
            threeStarTime = 160
            twoStarTime = 320
            oneStarTime = 480
        }
        // Loops until every word fits with enough variety, and fills wordPositions as a side
        // effect.
        gameGrid = getGrid(gridSize, gridSize, words)

        // Set current level and total coins
        findViewById<TextView>(R.id.currentLevel).apply {
            this.text = "Level $level"
        }
        findViewById<TextView>(R.id.totalCoins).apply {
            // Coin count is shown here at start and refreshed by getHint after each purchase.
            this.text = gameStateService.gameState.coins.toString()
        }

        // Draw the grid into the table layout
        drawGrid(gameGrid)

        // Record current time for finding time in seconds
        gameStartTime = Calendar.getInstance().timeInMillis
        // Starts the clock for the first word's find time.
        timeSinceWordFound = Calendar.getInstance().timeInMillis

        // Check if sound is on
        if (gameStateService.gameState.sound) {
            // The icon mirrors the saved sound flag; toggleSound flips both later.
            findViewById<ImageView>(R.id.soundToggle).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_sound_on)
            )
        } else {
            findViewById<ImageView>(R.id.soundToggle).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_sound_off)
            )
        }

        // Update timing and grey star icon every 0.25s
        val handler = Handler()
        // The timer re-posts itself every 250 ms until the progress bar reaches zero or the game
        // ends.
        val delay = 250L
        handler.postDelayed(object : Runnable {
            override fun run() {
                // endGame sets gameFinishTime, so the timer stops updating the stars once the
                // level is done.
                if (gameFinishTime != 0L) {
                    return
                }
                val currentTime = Calendar.getInstance().timeInMillis
                // Elapsed time in fractional seconds since the level started.
                val timeElapsed = (currentTime - gameStartTime).toDouble() / 1000.0
                // The bar runs from 100 down to 0 over twoStarTime plus threeStarTime seconds,
                // which equals oneStarTime at every difficulty. On easy the span is 80 + 40 = 120
                // s, so at 30 s the bar shows 100 - 30/120 * 100 = 75.
                val progressBarNumber = 100 - (timeElapsed / (twoStarTime + threeStarTime) * 100.0)
                // The second star greys out only after twoStarTime; the third star, checked next,
                // greys out earlier because threeStarTime is the smaller threshold.
                if (timeElapsed > twoStarTime) {
                    findViewById<ImageView>(R.id.star_2_icon).setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext, R.drawable.ic_grey_star
                        )
                    )
                }
                if (timeElapsed > threeStarTime) {
                    findViewById<ImageView>(R.id.star_3_icon).setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext, R.drawable.ic_grey_star
                        )
                    )
                }
                findViewById<ProgressBar>(R.id.rewardProgressBar).progress = progressBarNumber.toInt()

                // An empty bar means even one star is lost: the first star is greyed and the
                // runnable is not posted again, which ends the timer.
                if (findViewById<ProgressBar>(R.id.rewardProgressBar).progress <= 0) {
                    findViewById<ImageView>(R.id.star_1_icon).setImageDrawable(
                        ContextCompat.getDrawable(
                            applicationContext, R.drawable.ic_grey_star
                        )
                    )
                } else {
                    handler.postDelayed(this, delay)
                }
            }
        }, delay)
        // Loading starts now so that an ad can be ready when the end dialog is built.
        loadAdvertisement()
    }

    /**
     * Handles the whole drag gesture on the grid table. Returning true consumes every event, so
     * the table keeps receiving move and up events for the same gesture.
     */
    var onTouchListener = View.OnTouchListener { view, motionEvent ->
        if (canvas == null){
            // The background is captured lazily on the first touch, when the table already has its
            // laid-out width and height; canvas is non-null from then on.
            saveBackground()
        }
        when (motionEvent.action){
            MotionEvent.ACTION_DOWN -> {
                // Each drag gets one random line color that stays fixed until release.
                currentHighlightColor = androidColors[Random.nextInt(androidColors.size)]
            }
            MotionEvent.ACTION_MOVE -> {
                // Undo the white highlight of the previous move by giving each tile back its own
                // letterColor: black by default, white once found, red once hinted.
                for (letterTile in highlightedTextCells){
                    letterTile.textView.setTextColor(letterTile.letterColor)
                }
                // Erase the previous drag line by painting the saved base background over the
                // whole canvas.
                canvas!!.drawBitmap(
                    baseBackgroundBitmap!!,
                    null,
                    Rect(
                        0,
                        0,
                        findViewById<TableLayout>(R.id.gameGridTable).width,
                        findViewById<TableLayout>(R.id.gameGridTable).height),
                    null)
                // The start point is captured on the first move rather than on ACTION_DOWN and
                // stays fixed until resetCanvas clears it.
                if (startPointPosition == null){
                    startPointPosition = Point(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())
                }
                currentPointPosition = Point(motionEvent.rawX.toInt(), motionEvent.rawY.toInt())

                val angle = angleOf(startPointPosition!!, currentPointPosition!!)
                // Straight-line drag length scaled by 0.9, so the finger must travel a little
                // further before the next cell joins; a 200 px drag counts as 180 px.
                val hypotenuse = Math.sqrt((startPointPosition!!.x - currentPointPosition!!.x).toDouble().pow(2) +
                        (startPointPosition!!.y - currentPointPosition!!.y).toDouble().pow(2)) * 0.9
                val direction: DragDirection = getDragDirection(angle)
                // Repaints the selection and draws the new line; the result is empty when the drag
                // began outside every tile.
                highlightedTextCells = highLightTextCells(startPointPosition!!, hypotenuse, direction, gameGrid, currentHighlightColor)

                // Comparing as sets makes only a change of selected tiles trigger the click, not
                // every move event.
                if (!listEqualsIgnoreOrder(highlightedTextCells, previouslyHighlighted)){
                    if (gameStateService.gameState.sound) {
                        click.start()
                    }
                }
                previouslyHighlighted = highlightedTextCells
            }
            MotionEvent.ACTION_UP -> {
                var foundWord: String = ""
                for (letterTile in highlightedTextCells){
                    // Letters joined in drag order, from the start tile outward.
                    foundWord += letterTile.textView.text
                }
                // A word already found, in either reading direction, only clears the drag and
                // scores nothing.
                if (foundWords.contains(foundWord)){
                    resetCanvas()
                } else if (foundWords.contains(foundWord.reversed())){
                    resetCanvas()
                } else {
                    var foundWordToUse: String? = null
                    for (word in words){
                        // Spaces and apostrophes are removed just as placeWords removed them, so a
                        // listed "ICE CREAM" is matched by the grid letters "ICECREAM".
                        val strippedWord = word.replace("\\s".toRegex(), "").replace("'", "")
                        // The reversed check accepts a drag from the last letter to the first.
                        if (foundWord == strippedWord || foundWord.reversed() == strippedWord){
                            foundWordToUse = strippedWord
                            // Records whole seconds since the previous find, then moves the
                            // reference time to now.
                            wordFindTimes.add((
                              (Calendar.getInstance().timeInMillis - timeSinceWordFound) / 1000
                            ).toInt())
                            timeSinceWordFound = Calendar.getInstance().timeInMillis
                            break
                        }
                    }
                    if (foundWordToUse != null){
                        if (gameStateService.gameState.sound) {
                            found.start()
                        }
                        // The table background at this point still holds the line for this word,
                        // so re-snapshotting it makes that line permanent for the rest of the
                        // level.
                        saveBackground()
                        for (letterTile in highlightedTextCells){
                            // White text keeps found letters readable over their saved line after
                            // the colors are restored in resetCanvas.
                            letterTile.letterColor = Color.WHITE
                        }
                        foundWords.add(foundWordToUse)
                        // Removing the entry keeps getHint from spending coins on a word that is
                        // already found.
                        wordPositions.remove(foundWordToUse)
                        val wordsToFindLayout = findViewById<GridView>(R.id.wordsToFindGridView)
                        // Each item is cast to a ViewGroup whose first child is a CardView whose
                        // first child is the word's TextView; the card whose stripped text matches
                        // turns grey.
                        for (item in wordsToFindLayout.children) {
                            val gridViewRelativeLayout = item as ViewGroup
                            val wordToFindCardView = gridViewRelativeLayout.getChildAt(0) as CardView
                            val wordToFindTextView = wordToFindCardView.children.elementAt(0) as TextView
                            val wordWithoutApostrophes = wordToFindTextView.text.toString().replace("'", "")
                            val strippedWordToFind = wordWithoutApostrophes.replace("\\s".toRegex(), "")
                            if (strippedWordToFind == foundWordToUse) {
                                wordToFindCardView.setCardBackgroundColor(Color.GRAY)
                                break
                            }
                        }
                        // Ends the level once the count of found words matches the word list.
                        if (foundWords.size == words.size) {
                            endGame()
                        }
                    }
                    // Runs for both hits and misses, clearing the line and the start point for the
                    // next drag.
                    resetCanvas()
                }
            }
        }
        true
    }

    /**
     * Set on each ACTION_DOWN and passed to highLightTextCells for the line color.
     */
    var currentHighlightColor = Color.WHITE

    // Grid drawing code
    private fun drawGrid(grid: Array<Array<LetterTile>>) {
        // Cell size converted from dp to pixels; 34 dp at density 2.0 gives 68 px.
        val cellSize = (padding * resources.displayMetrics.density).toInt()

        for (i in grid.indices) {
            val row = TableRow(this).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            for (j in grid[i].indices) {
                grid[i][j].textView.apply {
                    textSize = this@GameActivity.textSize
                    width = cellSize
                    // Cells are 10 px taller than wide, so vertical drags divide by a larger size
                    // than horizontal ones in highLightTextCells.
                    height = cellSize + 10
                    setTypeface(null, Typeface.BOLD)
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                    setTextColor(Color.BLACK)
                }
                row.addView(grid[i][j].textView)
            }
            findViewById<TableLayout>(R.id.gameGridTable).addView(row)
        }
        // The listener is attached only after every row is added, so touches always find a
        // complete grid.
        findViewById<TableLayout>(R.id.gameGridTable).setOnTouchListener(onTouchListener)
    }

    /**
     * Restores tile colors, erases the line by redrawing the base snapshot, and clears the start
     * point. It dereferences canvas and the base bitmap, so it must run only after saveBackground.
     */
    private fun resetCanvas(){
        for (letterTile in highlightedTextCells){
            letterTile.textView.setTextColor(letterTile.letterColor)
        }
        canvas!!.drawBitmap(
            baseBackgroundBitmap!!,
            null,
            Rect(
                0,
                0,
                findViewById<TableLayout>(R.id.gameGridTable).width,
                findViewById<TableLayout>(R.id.gameGridTable).height),
            null)
        startPointPosition = null
    }
    /**
     * The first call renders the table background into two separate bitmaps; later calls re-render
     * the base and make the drawing target a mutable copy of it. Either way the canvas is rebuilt
     * on the current bitmap, and the base is never drawn on.
     */
    private fun saveBackground(){
        if (currentBackgroundBitmap == null){
            baseBackgroundBitmap = (findViewById<TableLayout>(R.id.gameGridTable).background).toBitmap(
                findViewById<TableLayout>(R.id.gameGridTable).width,
                findViewById<TableLayout>(R.id.gameGridTable).height)
            currentBackgroundBitmap =  (findViewById<TableLayout>(R.id.gameGridTable).background).toBitmap(
                findViewById<TableLayout>(R.id.gameGridTable).width,
                findViewById<TableLayout>(R.id.gameGridTable).height)
        } else {
            baseBackgroundBitmap = (findViewById<TableLayout>(R.id.gameGridTable).background).toBitmap(
                findViewById<TableLayout>(R.id.gameGridTable).width,
                findViewById<TableLayout>(R.id.gameGridTable).height)
            currentBackgroundBitmap = baseBackgroundBitmap!!.copy(baseBackgroundBitmap!!.config, true)
        }
        // Later drawLine calls in highLightTextCells land in this bitmap.
        canvas = Canvas(currentBackgroundBitmap!!)
    }

    /**
     * Zero while the level is running; endGame stores the finish time in whole seconds, which also
     * stops the timer.
     */
    var gameFinishTime: Long = 0L

    /**
     * Stars come from the first threshold the finish time is below. On easy a 65 s finish is not
     * below 40 but is below 80, giving two stars; anything at or past 120 s gives zero stars, yet
     * the level is still completed.
     */
    private fun endGame(){
        gameFinishTime = (Calendar.getInstance().timeInMillis - gameStartTime) / 1000
        var numberOfStars = 0
        if (gameFinishTime < threeStarTime){
            numberOfStars = 3
        } else if (gameFinishTime < twoStarTime){
            numberOfStars = 2
        } else if (gameFinishTime < oneStarTime){
            numberOfStars = 1
        }
        // The returned reward supplies the coin and key amounts shown in the dialog.
        val gameReward: Reward = gameStateService.completeLevel(
            category, level , LevelDifficulty.valueOf(difficulty), numberOfStars, doubleCurrentReward
        )
        createEndGameDialog(numberOfStars, gameReward.coins, gameReward.keys)
    }

    // Method to check whether two lists contain the same elements, but not necessarily in the same order
    private fun <T> listEqualsIgnoreOrder(list1: List<T>, list2: List<T>): Boolean {
        // Converting both lists to hash sets ignores order and duplicate entries.
        return list1.toHashSet() == list2.toHashSet()
    }

    /**
     * Finds the tile under the drag start, turns the drag length into a cell count for the
     * direction, paints that run of tiles, and draws a line between the centers of the first and
     * last painted tiles. It returns the painted tiles in order, or an empty list when the start
     * lies outside the grid.
     */
    private fun highLightTextCells(
        startPointPosition: Point, distance: Double, dragDirection: DragDirection,
        letterGrid: Array<Array<LetterTile>>, highlightColor: Int): ArrayList<LetterTile>{
        val paintedCells = ArrayList<LetterTile>()
        val initialLetterGridPosition = findLetterForPosition(startPointPosition, letterGrid)
        // A start outside every tile yields no selection and no line.
        if (initialLetterGridPosition.first == -1){
            return paintedCells
        }
        var rowStepValue = 0
        var columnStepValue = 0
        var numberOfCellsToHighlight = 0.0

        val currentRow = initialLetterGridPosition.first
        val currentColumn = initialLetterGridPosition.second
        val maxRows = letterGrid.size - 1
        // Column bound taken from the start row; all rows have the same length.
        val maxColumns = letterGrid[currentRow].size - 1

        when (dragDirection) {
            DragDirection.NORTH -> {
                // Vertical runs divide by the tile height and round up; 180 px over 78 px cells
                // gives ceil(2.31) = 3.
                numberOfCellsToHighlight = ceil(distance / letterGrid[initialLetterGridPosition.first][initialLetterGridPosition.second]
                    .textView.height.toDouble())
                rowStepValue = -1
            }
            DragDirection.SOUTH -> {
                numberOfCellsToHighlight = ceil(distance / letterGrid[initialLetterGridPosition.first][initialLetterGridPosition.second]
                    .textView.height.toDouble())
                rowStepValue = 1
            }
            DragDirection.EAST -> {
                numberOfCellsToHighlight = ceil(distance / letterGrid[initialLetterGridPosition.first][initialLetterGridPosition.second]
                    .textView.width.toDouble())
                columnStepValue = 1
            }
            DragDirection.WEST -> {
                numberOfCellsToHighlight = ceil(distance / letterGrid[initialLetterGridPosition.first][initialLetterGridPosition.second]
                    .textView.width.toDouble())
                columnStepValue = -1
            }
            else -> {
                // Diagonal runs divide by the tile's diagonal length, the square root of width
                // squared plus height squared.
                numberOfCellsToHighlight = ceil(distance / sqrt(letterGrid[initialLetterGridPosition.first][initialLetterGridPosition.second]
                    .textView.width.toDouble().pow(2) + letterGrid[initialLetterGridPosition.first][initialLetterGridPosition.second]
                    .textView.height.toDouble().pow(2)))
                when (dragDirection) {
                    DragDirection.NORTHWEST -> {
                        rowStepValue = -1
                        columnStepValue = -1
                    }
                    DragDirection.NORTHEAST -> {
                        rowStepValue = -1
                        columnStepValue = 1
                    }
                    DragDirection.SOUTHWEST -> {
                        rowStepValue = 1
                        columnStepValue = -1
                    }
                    DragDirection.SOUTHEAST -> {
                        rowStepValue = 1
                        columnStepValue = 1
                    }
                    else -> {}
                }
            }
        }
        // paintCells clips the run at the grid edge, so a long drag past the border selects only
        // the tiles up to it.
        val newCells = paintCells(numberOfCellsToHighlight, currentRow, currentColumn, rowStepValue, columnStepValue, maxRows, maxColumns, letterGrid)
        paintedCells.addAll(newCells)

        // Draw a line showing where the player has dragged the pointer
        val textViewStartLocation = IntArray(2)
        val textViewEndLocation = IntArray(2)
        // Never empty here, because paintCells always paints the in-grid start tile.
        val startTextView: TextView = paintedCells.first().textView
        val endTextView: TextView = paintedCells.last().textView
        startTextView.getLocationOnScreen(textViewStartLocation)
        endTextView.getLocationOnScreen(textViewEndLocation)

        // Compute top of startTextView
        val startTextViewTop: Int = getRelativeTop(startTextView, startTextView.parent.parent as View)
        // Compute  start of startTextView
        val startTextViewLeft: Int = getRelativeLeft(startTextView, startTextView.parent.parent as View)

        // Compute top of endTextView
        val endTextViewTop: Int = getRelativeTop(endTextView, startTextView.parent.parent as View)
        // Compute  start of endTextView
        val endTextViewLeft: Int = getRelativeLeft(endTextView, startTextView.parent.parent as View)

        textPaint.color = highlightColor
        // Both ends are offset by half of the start tile's size, which matches the end tile
        // because drawGrid gives every cell the same width and height.
        canvas!!.drawLine(
            startTextViewLeft.toFloat() + startTextView.width/2,
            startTextViewTop.toFloat() + startTextView.height/2,
            endTextViewLeft.toFloat() + startTextView.width/2,
            endTextViewTop.toFloat() + startTextView.height/2,
            textPaint
        )
        // Shows the bitmap with the new line as the table's background.
        findViewById<TableLayout>(R.id.gameGridTable).background = BitmapDrawable(resources, currentBackgroundBitmap)
        return paintedCells
    }

    // Method to get the left relative position of a view
    private fun getRelativeLeft(myView: View, targetView: View): Int {
        // Adds each view's left offset while walking up the parent chain until targetView is the
        // direct parent. A tile at left 68 inside a row at left 10 within the table gives 78.
        return if (myView.parent == targetView) myView.left else myView.left + getRelativeLeft(myView.parent as View, targetView)
    }

    // Method to get the top relative position of a view
    private fun getRelativeTop(myView: View, targetView: View): Int {
        // Same walk as getRelativeLeft, summing top offsets instead.
        return if (myView.parent == targetView) myView.top else myView.top + getRelativeTop(myView.parent as View, targetView)
    }

    /**
     * Paints tiles white from the start cell, one step at a time, while cells remain and the
     * position stays inside the grid. The 0.5 added to the count means a count of n paints n + 1
     * tiles, the start plus n more: for 3 the remainders run 3.5, 2.5, 1.5, 0.5 and four tiles are
     * painted.
     */
    private fun paintCells(
        cellsToPaint: Double, startRow: Int, startColumn: Int, rowStepValue: Int,
        columnStepValue: Int, maxRows: Int, maxColumns: Int, letterGrid: Array<Array<LetterTile>>
    ): ArrayList<LetterTile> {
        var remainingCellsToPaint = cellsToPaint + 0.5
        var row = startRow
        var column = startColumn
        val newCellsToPaint = ArrayList<LetterTile>()
        while (remainingCellsToPaint >= 0 && column >= 0 && column <= maxColumns && row >= 0 && row <= maxRows) {
            // Only the text color changes here; letterColor stays as it was so the highlight can
            // be undone.
            letterGrid[row][column].textView.setTextColor(Color.WHITE)
            newCellsToPaint.add(letterGrid[row][column])
            column += columnStepValue
            row += rowStepValue
            remainingCellsToPaint -= 1.0
        }
        return newCellsToPaint
    }

    /**
     * Scans tiles row by row and returns the (row, column) of the first one whose global visible
     * rectangle contains the point, or (-1, -1) when none does.
     */
    private fun findLetterForPosition(startPointPosition: Point, letterGrid: Array<Array<LetterTile>>): Pair<Int, Int> {
        val tileRect = Rect()
        for (row in letterGrid.indices){
            for (column in letterGrid[row].indices){
                letterGrid[row][column].textView.getGlobalVisibleRect(tileRect)
                if (tileRect.contains(startPointPosition.x, startPointPosition.y)){
                    return Pair(row, column)
                }
            }
        }
        return Pair(-1, -1)
    }

    /**
     * Maps each cleaned word to the (row, column) cells holding its letters. placeWord writes the
     * entries, and the last successful placement pass overwrites every word's entry. Found and
     * hinted words are removed, so the map lists words still hidden; getHint reads its first
     * entry.
     */
    var wordPositions = mutableMapOf<String, ArrayList<Pair<Int, Int>>>()

    /**
     * Eight 45-degree sectors centered on the compass directions, with EAST wrapping around 0. An
     * angle of 30 falls in (22.5, 67.5] and gives NORTHEAST; 350 is above 337.5 and gives EAST.
     */
    private fun getDragDirection(angle: Double): DragDirection {
        return if (angle <= 22.5 || angle > 337.5){
            DragDirection.EAST
        } else if (angle <= 67.5){
            DragDirection.NORTHEAST
        } else if (angle <= 112.5){
            DragDirection.NORTH
        } else if (angle <= 157.5){
            DragDirection.NORTHWEST
        } else if (angle <= 202.5){
            DragDirection.WEST
        } else if (angle <= 247.5){
            DragDirection.SOUTHWEST
        } else if (angle <= 292.5){
            DragDirection.SOUTH
        } else {
            DragDirection.SOUTHEAST
        }
    }

    /**
     * Returns the angle from p1 to p2 in degrees, in [0, 360), counterclockwise from east. The y
     * difference is taken as p1 minus p2 because screen y grows downward: a move from (100,100) to
     * (100,50) gives atan2(50, 0) = 90, which is NORTH.
     */
    private fun angleOf(p1: Point, p2: Point): Double {
        val deltaY = (p1.y - p2.y).toDouble()
        val deltaX = (p2.x - p1.x).toDouble()

        val result = Math.toDegrees(atan2(deltaY, deltaX))

        return if (result < 0) 360 + result else result
    }

    // Method to return a 2D array of letter tiles containing the word search grid
    private fun getGrid(
        numberOfRows: Int,
        numberOfColumns: Int,
        wordsToAdd: ArrayList<String>
    ): Array<Array<LetterTile>> {
        // Words are placed first and the leftover placeholder cells are filled afterwards, so
        // random letters never block a placement.
        gameGrid = placeWords(numberOfRows, numberOfColumns, wordsToAdd)
        gameGrid = replacePlaceholderLetters(gameGrid)
        return gameGrid
    }

    /**
     * "0" marks a cell no word has claimed, and every such cell receives a random capital letter.
     */
    private fun replacePlaceholderLetters(gameGrid: Array<Array<LetterTile>>): Array<Array<LetterTile>> {
        // Fill remaining empty cells with random characters (A-Z)
        for (row in gameGrid.indices) {
            for (column in gameGrid[row].indices) {
                if (gameGrid[row][column].textView.text == "0") {
                    gameGrid[row][column].textView.text = getRandomChar()
                }
            }
        }
        return gameGrid
    }

    private fun getRandomChar(): String {
        // Picks a letter uniformly from A to Z.
        return ('A'..'Z').random().toString()
    }

    // Method to set words on the grid in random directions, and random positions
    private fun placeWords(
        numberOfRows: Int,
        numberOfColumns: Int,
        wordsToAdd: ArrayList<String>
    ): Array<Array<LetterTile>> {
        // Places every word at a random position and direction, retrying each word on failure. Any
        // word that cannot be placed within its retry budget, or a result lacking variety, throws
        // AssertionError; the outer catch then discards the grid and starts over until a full
        // attempt succeeds.
        var grid = initialiseGrid(numberOfRows, numberOfColumns)
        // Flag for when grid is sufficiently filled
        var filledGrid = false
        while (!filledGrid) {
            try {
                // Counts are reset for each fresh attempt, so only the final grid's words are
                // judged for variety.
                var numberOfHorizontalWords = 0
                var numberOfDiagonalWords = 0
                wordsToAdd.forEach {
                    var sufficientVariety = false

                    // Remove all whitespace
                    var cleanedWord = Regex("\\s").replace(it, "")
                    // Also remove all apostrophes
                    cleanedWord = cleanedWord.replace("'", "")
                    // Failure count for this word within the current grid attempt.
                    var maxSteps = 0
                    while (!sufficientVariety) {
                        try {
                            // Randomly choose direction to place word
                            val possiblePositions = Position.values()
                            // Shuffling and taking the first element picks one of the four
                            // positions uniformly at random.
                            val randomPosition =
                                possiblePositions.toList().shuffled().first()
                            val possibleDirections =
                                Direction.values()
                            val randomDirection =
                                possibleDirections.toList().shuffled().first()
                            // Throws AssertionError when the word is longer than a grid side,
                            // which the retry catch handles like a blocked path.
                            val startPair: Pair<Int, Int> =
                                getStartCoordinatePair(
                                    cleanedWord.length,
                                    randomPosition,
                                    randomDirection,
                                    grid.size,
                                    grid[0].size
                                )
                            // Throws AssertionError when the path holds a different letter,
                            // sending control to the retry below.
                            grid = placeWord(
                                startPair, cleanedWord, grid, randomPosition,
                                randomDirection
                            )
                            sufficientVariety = true
                            // Vertical placements count toward neither total, so they never help
                            // pass the variety check.
                            when (randomPosition) {
                                Position.HORIZONTAL -> {
                                    numberOfHorizontalWords += 1
                                }
                                Position.DIAGONAL_UP, Position.DIAGONAL_DOWN -> {
                                    numberOfDiagonalWords += 1
                                }
                                else -> {}
                            }
                        } catch (e1: AssertionError) {
                            // Failures are counted from zero, so the 1001st failure for one word
                            // throws past this catch and makes the outer loop rebuild the whole
                            // grid.
                            if (maxSteps == 1000) {
                                throw AssertionError()
                            }
                            // Retry
                            maxSteps += 1
                            continue
                        }
                    }
                }
                // With two or fewer horizontal or diagonal words, start again with a fresh grid
                if (numberOfDiagonalWords <= 2 || numberOfHorizontalWords <= 2) {
                    // A grid needs at least three horizontal and three diagonal words, so a word
                    // list must hold at least six words for placement to finish.
                    throw AssertionError("Not enough variety in the spice of life")
                }
                // If we make it past here, then a sufficient grid has been successfully filled
                filledGrid = true
            } catch (e1: AssertionError) {
                // Restart the process with an empty grid
                grid = initialiseGrid(numberOfRows, numberOfColumns)
            }
        }
        return grid
    }

    // Method to place word into grid
    private fun placeWord(
        startPair: Pair<Int, Int>,
        word: String,
        grid: Array<Array<LetterTile>>,
        position: Position,
        direction: Direction
    ): Array<Array<LetterTile>> {
        // x is the row and y the column.
        var (x, y) = startPair

        // Throw exception if characters are already filled
        if (!pathIsClear(grid, startPair, position, direction, word)) {
            // Checked before anything is written, so a rejected word leaves the grid unchanged.
            throw AssertionError("Unable to place word")
        }
        // Overwrites any entry from an earlier attempt, so the list always matches the current
        // placement.
        wordPositions[word] = ArrayList()
        word.forEach { char ->
            wordPositions[word]!!.add(Pair(x, y))
            // Writing a letter over the same letter lets words cross where they share one.
            grid[x][y].textView.text = char.toString()
            // Steps mirror pathIsClear and getStartCoordinatePair; for each position BACKWARD
            // negates the FORWARD step.
            if (direction == Direction.FORWARD) {
                when (position) {
                    Position.HORIZONTAL -> y += 1
                    Position.VERTICAL -> x += 1
                    Position.DIAGONAL_DOWN -> {
                        x += 1
                        y += 1
                    }
                    Position.DIAGONAL_UP -> {
                        x -= 1
                        y += 1
                    }
                }
            } else {
                when (position) {
                    Position.HORIZONTAL -> y -= 1
                    Position.VERTICAL -> x -= 1
                    Position.DIAGONAL_DOWN -> {
                        x -= 1
                        y -= 1
                    }
                    Position.DIAGONAL_UP -> {
                        x += 1
                        y -= 1
                    }
                }
            }
        }
        return grid
    }

    // Method to check whether the word path in the grid holds only empty cells or matching letters
    private fun pathIsClear(
        grid: Array<Array<LetterTile>>,
        startPair: Pair<Int, Int>,
        position: Position,
        direction: Direction,
        word: String
    ): Boolean {
        // Walks the same cells placeWord would write and rejects the placement at the first cell
        // holding a different letter; empty "0" cells and matching letters pass. Bounds are not
        // checked here, since getStartCoordinatePair has already kept the whole path inside the
        // grid.
        var (x, y) = startPair
        word.forEach { char ->
            if ((grid[x][y].textView.text != "0") && (grid[x][y].textView.text != char.toString())
            ) {
                return false
            }
            if (direction == Direction.FORWARD) {
                when (position) {
                    Position.HORIZONTAL -> y += 1
                    Position.VERTICAL -> x += 1
                    Position.DIAGONAL_DOWN -> {
                        x += 1
                        y += 1
                    }
                    Position.DIAGONAL_UP -> {
                        x -= 1
                        y += 1
                    }
                }
            } else {
                when (position) {
                    Position.HORIZONTAL -> y -= 1
                    Position.VERTICAL -> x -= 1
                    Position.DIAGONAL_DOWN -> {
                        x -= 1
                        y -= 1
                    }
                    Position.DIAGONAL_UP -> {
                        x += 1
                        y -= 1
                    }
                }
            }
        }
        return true
    }

    // Function to generate a random (row, column) start coordinate for a given word length, position and direction
    private fun getStartCoordinatePair(
        wordLength: Int,
        position: Position,
        direction: Direction,
        maximumRows: Int,
        maximumColumns: Int
    ): Pair<Int, Int> {
        // The first three checks reject words too long for the chosen line; the third applies to
        // every position, so a word longer than either side is always rejected. Otherwise each
        // range keeps every letter inside the grid.
        return if (position == Position.HORIZONTAL && wordLength > maximumColumns) {
            throw AssertionError()
        } else if (position == Position.VERTICAL && wordLength > maximumRows) {
            throw AssertionError()
        } else if (wordLength > maximumRows || wordLength > maximumColumns) {
            throw AssertionError()
        } else {
            var x: Int
            var y: Int
            if (direction == Direction.FORWARD) {
                when (position) {
                    Position.HORIZONTAL -> {
                        x = (0 until maximumRows).random()
                        // Forward horizontal on 10 columns with a 4-letter word: y is drawn from
                        // 0..6, so the last letter lands at y + 3, at most 9.
                        y = (0..maximumColumns - wordLength).random()
                    }
                    Position.VERTICAL -> {
                        x = (0..maximumRows - wordLength).random()
                        y = (0 until maximumColumns).random()
                    }
                    Position.DIAGONAL_DOWN -> {
                        x = (0..maximumRows - wordLength).random()
                        y = (0..maximumColumns - wordLength).random()
                    }
                    else -> {
                        // The lower bound simplifies to wordLength - 1, so a rising diagonal
                        // starts low enough to climb wordLength - 1 rows without passing row 0.
                        x = (maximumRows - 1 - (maximumRows - wordLength) until maximumRows).random()
                        y = (0..maximumColumns - wordLength).random()
                    }
                }
            } else {
                when (position) {
                    Position.HORIZONTAL -> {
                        x = (0 until maximumRows).random()
                        // Backward runs leftward, so the start column is drawn from wordLength - 1
                        // up to the last column; with 10 columns and 4 letters that is 3..9,
                        // ending at y - 3, at least 0.
                        y = (maximumColumns - 1 - (maximumColumns - wordLength) until maximumColumns).random()
                    }
                    Position.VERTICAL -> {
                        x = (maximumRows - 1 - (maximumRows - wordLength) until maximumRows).random()
                        y = (0 until maximumColumns).random()
                    }
                    Position.DIAGONAL_DOWN -> {
                        x = (maximumRows - 1 - (maximumRows - wordLength) until maximumRows).random()
                        y = (maximumColumns - 1 - (maximumColumns - wordLength) until maximumColumns).random()
                    }
                    else -> {
                        // Backward DIAGONAL_UP moves down and to the left, so the row needs room
                        // below it and the column room to its left.
                        x = (0..maximumRows - wordLength).random()
                        y = (maximumColumns - 1 - (maximumColumns - wordLength) until maximumColumns).random()
                    }
                }
            }
            Pair(x, y)
        }
    }

    // Method to initialise grid with given rows and columns
    private fun initialiseGrid(rows: Int, columns: Int): Array<Array<LetterTile>> {
        // Every cell starts as its own placeholder tile; these same TextViews are later added to
        // the table.
        return Array(rows) { Array(columns) { emptyTextView() } }
    }

    private fun emptyTextView(): LetterTile {
        // The "0" text marks the cell as free to pathIsClear and replacePlaceholderLetters;
        // letterColor starts black.
        return LetterTile(TextView(this).apply { text = "0" }, Color.BLACK)
    }

    fun returnToHome(){
        // Starts the main screen without finishing this activity.
        startActivity(Intent(this, MainActivity::class.java))
    }

    // Method to generate an end-of-level dialog.
    private fun createEndGameDialog(numberOfStars: Int, coinReward: Int, numberOfKeys: Int){
         // The success dialog has no confirm button; the custom buttons below are its only way
         // out.
         val dialog = SweetAlertDialog(this, SweetAlertDialog.SUCCESS_TYPE)
             .setTitleText("Success").hideConfirmButton()

        // Density is truncated to an integer before multiplying, so at density 2.75 this gives 12
        // * 2 = 24 px.
        val extraMargin = 12 * Resources.getSystem().displayMetrics.density.toInt()
        // List of views that are fed one-by-one into Android Handler, to be displayed on screen
        val viewsToAppear = ArrayList<View>()

        // Everything in the dialog body is stacked vertically in this layout.
        val innerLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        // Star layout
        val starLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        // The first numberOfStars images are full stars and the rest empty, always three in total.
        for (i in 1..3){
            val dialogImageView: ImageView
            if (i <= numberOfStars){
                dialogImageView = getDialogImageView(R.drawable.ic_full_star).apply {
                    tag = StarType.FULL
                }
            } else {
                dialogImageView = getDialogImageView(R.drawable.ic_empty_star).apply {
                    tag = StarType.EMPTY
                }
            }
            // Every element starts invisible and is added here in the order it will slide in.
            viewsToAppear.add(dialogImageView)
            starLayout.addView(dialogImageView)
        }
        innerLayout.addView(starLayout)

        // Add text for number of stars
        val dialogTextMessage: String = when (numberOfStars) {
            // Any star count of 3 or more reaches the else branch and shows "Perfect".
            0 -> "Level Complete"
            1 -> "Not Bad"
            2 -> "Well Done"
            else -> "Perfect"
        }
        val dialogTextView = createDialogTextView(dialogTextMessage, extraMargin)
        viewsToAppear.add(dialogTextView)
        innerLayout.addView(dialogTextView)

        // Rewards row
        val rewardLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // Add coins and keys if greater than 0
        if (coinReward > 0){
            val coinPileImageView = getDialogImageView(R.drawable.ic_coin_pile)
            // With a doubled reward the shown amount is halved and "(x2)" is appended, so a reward
            // of 20 coins reads "+10" followed by "(x2)".
            val coinTextView = createDialogTextView(
                if (doubleCurrentReward) "+${coinReward / 2}" else "+$coinReward", extraMargin
            )
            viewsToAppear.add(coinPileImageView)
            viewsToAppear.add(coinTextView)
            rewardLayout.addView(coinPileImageView)
            rewardLayout.addView(coinTextView)

            if (doubleCurrentReward){
                val multiTextView = createDialogTextView("(x2)", padding = 0, textColor = Color.RED)
                viewsToAppear.add(multiTextView)
                rewardLayout.addView(multiTextView)
            }
        }
        // Keys are shown only when the reward includes any; their text uses half the usual
        // padding.
        if (numberOfKeys > 0){
            val keyImageView = getDialogImageView(R.drawable.ic_key)
            val keyTextView = createDialogTextView(
                if (doubleCurrentReward) "+${numberOfKeys / 2}" else "+$numberOfKeys", extraMargin / 2
            )
            viewsToAppear.add(keyImageView)
            viewsToAppear.add(keyTextView)
            rewardLayout.addView(keyImageView)
            rewardLayout.addView(keyTextView)

            if (doubleCurrentReward){
                val multiTextView = createDialogTextView("(x2)", padding = 0, textColor = Color.RED)
                viewsToAppear.add(multiTextView)
                rewardLayout.addView(multiTextView)
            }
        }

        innerLayout.addView(rewardLayout)

        val buttonsLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        // Add try again button
        val dialogTryAgainButton = createDialogButton("Try Again?", extraMargin, 14.5f).apply {
            // The refresh icon is sized from padding, so it scales with the difficulty's cell
            // size: 51 px on easy.
            val icon: Drawable = ContextCompat.getDrawable(
                this@GameActivity, R.drawable.ic_refresh
            )!!
            icon.setBounds(0, 0, (padding * 1.5).toInt(), (padding * 1.5).toInt())
            compoundDrawablePadding = (padding * 0.75).toInt()
            setCompoundDrawables(icon, null, null, null)
            // Restarts the same level in a new activity carrying any ad-earned double reward, then
            // finishes this one so it does not stay on the back stack.
            setOnClickListener {
                val intent: Intent = Intent(this@GameActivity, GameActivity::class.java)
                intent.putExtra("CATEGORY", category)
                intent.putExtra("DIFFICULTY", difficulty)
                intent.putExtra("LEVEL", level)
                intent.putExtra("DOUBLE_REWARD", doubleNextReward)
                startActivity(intent)
                dialog.dismiss() // Close old dialog
                finish()
            }
        }
        viewsToAppear.add(dialogTryAgainButton)
        buttonsLayout.addView(dialogTryAgainButton)

        // Level numbers are compared as integers against the count of levels in this category and
        // difficulty.
        val currentLevelInt = level.toInt()
        val maximumLevel = gameStateService.getNumberOfLevels(category, difficulty)
        val continueButtonText: String
        val intent: Intent
        // Below the last level, Continue opens the next level; on the last level the button goes
        // to the categories screen.
        if (currentLevelInt < maximumLevel){
            intent = Intent(this, GameActivity::class.java)
            intent.putExtra("LEVEL", "${(currentLevelInt + 1)}")
            intent.putExtra("CATEGORY", category)
            intent.putExtra("DIFFICULTY", difficulty)
            continueButtonText = "Continue"
        } else {
            intent = Intent(this, CategoriesActivity::class.java)
            intent.putExtra("CATEGORY", category)
            intent.putExtra("DIFFICULTY", difficulty)
            continueButtonText = "Category Complete"
        }
        val dialogContinueButton = createDialogButton(continueButtonText, extraMargin, 14.5f).apply {
            val icon: Drawable = ContextCompat.getDrawable(
                this@GameActivity, R.drawable.ic_play_button_arrowhead
            )!!
            icon.setBounds(0, 0, (padding * 1.5).toInt(), (padding * 1.5).toInt())
            compoundDrawablePadding = (padding * 0.75).toInt()
            setCompoundDrawables(icon, null, null, null)
            setOnClickListener {
                // The flag is read when the button is pressed, so an ad reward earned after the
                // dialog opened still carries into the next screen.
                intent.putExtra("DOUBLE_REWARD", doubleNextReward)
              startActivity(intent)
                dialog.dismiss() // Close old dialog
                finish()
            }
        }
        viewsToAppear.add(dialogContinueButton)
        buttonsLayout.addView(dialogContinueButton)

        innerLayout.addView(buttonsLayout)

        // The ad button is offered only if an ad had finished loading when the dialog was built.
        if (rewardedAd!!.isLoaded){
            advertisementButton = createDialogButton("(Ad) Double your next reward!", extraMargin, 12.5f).apply {
                val icon: Drawable = ContextCompat.getDrawable(
                    this@GameActivity, R.drawable.ic_movie
                )!!
                icon.setBounds(0, 0, (padding * 1.5).toInt(), (padding * 1.5).toInt())
                compoundDrawablePadding = (padding * 0.75).toInt()
                setCompoundDrawables(icon, null, null, null)
                setOnClickListener {
                    showAdvertisement()
                }
            }
            viewsToAppear.add(advertisementButton)
            innerLayout.addView(advertisementButton)
        }

        // The dialog cannot be dismissed, so the player must pick one of its buttons.
        dialog.setCancelable(false)
        dialog.setCustomView(innerLayout)
        dialog.show()

        // Have elements slide in, based on when they appear
        val handler = Handler()
        // The first element appears 500 ms after the dialog opens and each later one 750 ms after
        // the one before, so element i appears at 500 + 750 * i ms; the fourth appears at 2750 ms.
        var delay: Long = 500
        for (i in viewsToAppear.indices){
            // The index doubles as the star number; the stars are the first three entries, so they
            // receive 0, 1 and 2.
            handler.postDelayed(createRunnable(innerLayout, viewsToAppear[i], i), delay)
            delay += 750
        }
    }

    // Method to show a Google Advertisement when user wants to claim a double reward
    private fun showAdvertisement() {
        // Shows the loaded rewarded ad with callbacks that set the double-reward flag, or shows a
        // toast when no ad is ready.
        if (rewardedAd!!.isLoaded){
            val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {}
                // Closing without the reward loads a fresh ad for another try; once the reward is
                // earned, nothing is reloaded.
                override fun onRewardedAdClosed() {
                    // User hasn't earned reward, so reload another ad
                    if (!doubleNextReward){
                        Toast.makeText(applicationContext, "Ad closed before reward earned :(",
                            Toast.LENGTH_LONG).show()
                        loadAdvertisement()
                    }
                }
                override fun onUserEarnedReward(reward: RewardItem) {
                    // User has earned reward, so toggle double reward flag on, and show a Toast
                    Toast.makeText(applicationContext, "Double reward multiplier added!",
                        Toast.LENGTH_LONG).show()
                    // Setting the flag and disabling the button keeps the reward from being
                    // claimed twice in this dialog.
                    doubleNextReward = true
                    advertisementButton.isEnabled = false
                }
                override fun onRewardedAdFailedToShow(adError: AdError) {
                    // Ad failed to show, so toast failure
                    Toast.makeText(
                        applicationContext, "Failed to show Ad :(", Toast.LENGTH_LONG
                    ).show()
                }
            }
            rewardedAd!!.show(this, adCallback)
        } else {
            // Ad hasn't loaded -- show a message instead
            Toast.makeText(applicationContext, "Loading Ad...", Toast.LENGTH_LONG).show()
        }
    }

    // Method to initiate an Advertisement in the background while user is playing game
    private fun loadAdvertisement() {
        // Builds a new ad object on every call, replacing any earlier one, then configures the ads
        // SDK and requests an ad.
        rewardedAd = RewardedAd(
            this,
            "ca-app-pub-0000000000000000/0000000000"
        )
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                // Ad successfully loaded.
            }

            override fun onRewardedAdFailedToLoad(adError: LoadAdError) {
                // Ad failed to load.
            }
        }
        MobileAds.initialize(this)
        // Marks requests as child-directed; setRequestConfiguration applies this to ad requests
        // made afterwards.
        val requestConfiguration = RequestConfiguration
            .Builder()
            .setTagForChildDirectedTreatment(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE)
            .build()
        MobileAds.setRequestConfiguration(requestConfiguration)

        val builder: AdRequest.Builder = AdRequest.Builder()
        val adRequest: AdRequest = builder.build()
        rewardedAd!!.loadAd(adRequest, AdLoadCallback())
    }

    // Method to create a Runnable object to have an element slide in, instead of immediately appearing
    private fun createRunnable(container: ViewGroup, view: View, starNumber: Int): Runnable {
        // Each run animates the container with a 500 ms AutoTransition while revealing one view.
        // Full stars also play a jingle chosen by their index.
        return object : Runnable {
            override fun run() {
                val transition: Transition = AutoTransition()
                transition.setDuration(500)
                TransitionManager.beginDelayedTransition(container, transition)
                view.visibility = View.VISIBLE
                if (view.getTag() == StarType.FULL) {
                    var star: MediaPlayer
                    star = when (starNumber) {
                        0 -> {
                            MediaPlayer.create(this@GameActivity, R.raw.jingle)
                        }
                        1 -> {
                            MediaPlayer.create(this@GameActivity, R.raw.jingle_4)
                        }
                        else -> {
                            MediaPlayer.create(this@GameActivity, R.raw.jingle_12)
                        }
                    }
                    // Each jingle player is released when playback completes, or released at once
                    // below when sound is off.
                    star.setOnCompletionListener { it.release() }
                    if (gameStateService.gameState.sound) {
                        star.start()
                    } else {
                        star.release()
                    }
                }
            }
        }
    }

    /**
     * The given padding is halved on every side; the view starts invisible so createRunnable can
     * reveal it.
     */
    private fun createDialogTextView(message: String, padding: Int, textColor: Int = Color.BLACK): TextView {
        return TextView(this).apply{
            text = message
            setTextColor(textColor)
            gravity = Gravity.CENTER
            setPadding((padding * 0.5).toInt(), (padding * 0.5).toInt(), (padding * 0.5).toInt(), (padding * 0.5).toInt())
            visibility = View.INVISIBLE
        }
    }

    /**
     * Buttons start invisible, wrap their text over several lines, and keep mixed case.
     */
    private fun createDialogButton(message: String, padding: Int, textSize: Float): Button {
        return Button(this).apply {
            setPadding(padding, padding, padding, padding)
            text = message
            isAllCaps = false
            visibility = View.INVISIBLE
            setSingleLine(false)
            setTextSize(textSize)
            RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT
            ).setMargins(padding, padding, padding, padding)
        }
    }

    /**
     * Builds a square, invisible image sized in dp from system density, with 5 dp padding per
     * side.
     */
    private fun getDialogImageView(drawableResourceId: Int): ImageView {
        // 55 dp in pixels, so this is 151 px at density 2.75.
        val pixels = (55 * Resources.getSystem().displayMetrics.density).toInt()
        val layoutParams = LinearLayout.LayoutParams(pixels, pixels)
        return ImageView(this).apply {
            setImageDrawable(ContextCompat.getDrawable(this@GameActivity, drawableResourceId))
            setLayoutParams(layoutParams)
            // As in createEndGameDialog, density is truncated before multiplying, so density 2.75
            // gives 10 px of padding.
            setPadding(
                5 * Resources.getSystem().displayMetrics.density.toInt(),
                5 * Resources.getSystem().displayMetrics.density.toInt(),
                5 * Resources.getSystem().displayMetrics.density.toInt(),
                5 * Resources.getSystem().displayMetrics.density.toInt()
            )
            visibility = View.INVISIBLE
        }
    }

    /**
     * Releases the two players created in onCreate; players made for hints and jingles release
     * themselves on completion.
     */
    override fun onDestroy() {
        super.onDestroy()
        click.release()
        found.release()
    }

    // Overriding onBackPressed method to return to the level screen
    override fun onBackPressed() {
        // Back opens a confirmation instead of leaving at once. Confirming returns to the level
        // list for this category and difficulty and finishes the activity without completing the
        // level.
        val dialog = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("Exit Game?").setContentText("Quit and lose current progress")
            .setCancelText("Cancel").setConfirmText("Exit").showCancelButton(true)
        dialog.setConfirmClickListener {
            val intent = Intent(this, LevelActivity::class.java)
            intent.putExtra("CATEGORY", category)
            intent.putExtra("DIFFICULTY", difficulty)
            startActivity(intent)
            dialog.dismiss()
            finish()
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    // Method to toggle sound between on and off
    fun toggleSound(view: View){
        if (gameStateService.gameState.sound) {
            findViewById<ImageView>(R.id.soundToggle).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_sound_off)
            )
        } else {
            findViewById<ImageView>(R.id.soundToggle).setImageDrawable(
                ContextCompat.getDrawable(this, R.drawable.ic_sound_on)
            )
        }
        gameStateService.gameState.sound = !gameStateService.gameState.sound
        gameStateService.saveGameState()
    }

    // Method to reveal the letters of a remaining word in red, costing 5 coins
    fun getHint(view: View) {
        // A hint needs 5 coins and an unfound word. It colors that word's cells red in both the
        // tile's letterColor and its text, so the red survives the color restores done by
        // dragging.
        if ((gameStateService.gameState.coins >= 5) && (wordPositions.isNotEmpty())){
            // mutableMapOf keeps insertion order, so this picks the earliest-inserted word still
            // in the map.
            val hintedEntry = wordPositions.entries.iterator().next()
            val hintedWordPositions = wordPositions[hintedEntry.key]!!
            for (position in hintedWordPositions){
                gameGrid[position.first][position.second].letterColor = Color.RED
                gameGrid[position.first][position.second].textView.setTextColor(Color.RED)
            }
            // Removing the entry makes the next hint reveal a different word.
            wordPositions.remove(hintedEntry.key)
            gameStateService.gameState.coins -= 5
            // The coin deduction is saved right away and the visible count is refreshed below.
            gameStateService.saveGameState()
            if (gameStateService.gameState.sound) {
                val hint = MediaPlayer.create(this, R.raw.hint_ring)
                hint.setOnCompletionListener { it.release() }
                hint.start()
            }
            findViewById<TextView>(R.id.totalCoins).text = gameStateService.gameState.coins.toString()
        } else {
            // The toast names the reason the hint was refused: too few coins, or no unrevealed
            // word left.
            if (gameStateService.gameState.coins < 5){
                Toast.makeText(this, "Not enough coins for hint", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "All words revealed", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
