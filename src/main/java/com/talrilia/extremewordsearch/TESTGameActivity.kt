package com.talrilia.extremewordsearch

import android.annotation.SuppressLint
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
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.GridView
import android.widget.ImageView
import android.widget.LinearLayout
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
import com.talrilia.extremewordsearch.services.GameStateService
import java.io.File
import java.util.Calendar
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.pow
import kotlin.math.sqrt
import kotlin.random.Random

/**
 * Activity for one word-search round; all grid, gesture, timing and scoring state lives in its
 * fields and is built again in each onCreate.
 */
class TESTGameActivity : AppCompatActivity() {
    /**
     * Orientation a word is laid along; paired with Direction it gives eight placements, with
     * forward DIAGONAL_DOWN stepping row+1,col+1 and forward DIAGONAL_UP stepping row-1,col+1.
     */
    enum class Position {
        HORIZONTAL,
        VERTICAL,
        DIAGONAL_DOWN,
        DIAGONAL_UP
    }

    /**
     * FORWARD walks an orientation's row and column steps as written; BACKWARD negates both, so
     * the word reads reversed on screen.
     */
    enum class Direction {
        FORWARD,
        BACKWARD
    }

    /**
     * Eight 45-degree sectors returned by getDragDirection, with NORTH meaning an upward drag on
     * screen because angleOf flips the y axis.
     */
    enum class DragDirection {
        NORTH,
        NORTHEAST,
        EAST,
        SOUTHEAST,
        SOUTH,
        SOUTHWEST,
        WEST,
        NORTHWEST
    }

    /**
     * Stored as the tag of each dialog star image so createRunnable can tell which stars play a
     * jingle when revealed.
     */
    enum class StarType {
        FULL, EMPTY
    }

    /**
     * Taken in onCreate before the grid is generated; onResume subtracts it to log whole seconds
     * of setup.
     */
    private var setupStartTime = 0L
    private lateinit var textPaint: Paint
    private lateinit var words: ArrayList<String>
    /**
     * Draws into currentBackgroundBitmap; it stays null until the first touch calls
     * saveBackground, and every drawing path dereferences it with !!.
     */
    private var canvas: Canvas? = null
    /**
     * Selection from the previous ACTION_MOVE, compared as a set with the new one so the click
     * sound plays only when the selected tiles change.
     */
    private var previouslyHighlighted: ArrayList<LetterTile> = arrayListOf()
    /**
     * Current selection, ordered from the drag's start cell outward; ACTION_UP reads it to build
     * the letter string and resetCanvas uses it to restore colors.
     */
    private var highlightedTextCells: ArrayList<LetterTile> = arrayListOf()
    private var foundWords = ArrayList<String>()
    /**
     * Mutable bitmap the canvas draws strokes into; highLightTextCells installs it as the table
     * background so the line is shown.
     */
    private var currentBackgroundBitmap: Bitmap? = null
    /**
     * Snapshot of the table background without the current stroke; it is painted over the canvas
     * to wipe the previous frame's line.
     */
    private var baseBackgroundBitmap: Bitmap? = null
    /**
     * Indexed [row][col]; initialiseGrid makes the outer array width long, and every size set in
     * onCreate is square.
     */
    private lateinit var gameGrid: Array<Array<LetterTile>>
    var backgroundColor = Color.parseColor("#64A596")
    var category: String = ""
    var difficulty: String = ""
    var level: String = ""
    /**
     * Tile width in dp, converted to pixels in drawGrid; larger grids use smaller tiles and text.
     */
    var padding: Int = 34
    var textSize: Float = 22f
    var gameStartTime = 0L
    /**
     * Time of the last find, or of game start; each find appends the whole seconds since it to
     * wordFindTimes.
     */
    var timeSinceWordFound = 0L
    var wordFindTimes = ArrayList<Int>()
    /**
     * Star thresholds in seconds for endGame; these defaults apply to any difficulty other than
     * MEDIUM and HARD.
     */
    var threeStarTime = 40
    var twoStarTime = 80
    var oneStarTime = 120
    private lateinit var found: MediaPlayer
    private lateinit var click: MediaPlayer
    /**
     * Chosen at random from androidColors on each ACTION_DOWN, so each stroke gets its own color.
     */
    var currentHighlightColor = Color.WHITE
    lateinit var androidColors: IntArray
    /**
     * Maps each cleaned word to the cells placeWord wrote it into; entries are removed when a word
     * is found or hinted, so the rest are the words a hint can still reveal.
     */
    var wordPositions = mutableMapOf<String, ArrayList<Pair<Int, Int>>>()
    var gameFinishTime = 0L
    lateinit var gameStateService: GameStateService

    /**
     * Order matters here: the difficulty settings must be applied before getGrid and drawGrid use
     * the sizes, padding and text size, and the game clocks start only after the grid is drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        click = MediaPlayer.create(this, R.raw.click)
        found = MediaPlayer.create(this, R.raw.found)

        setupStartTime = Calendar.getInstance().timeInMillis
        gameStateService = GameStateService(this)

        androidColors = resources.getIntArray(R.array.androidcolors)

        // Paint for the highlight line; a 64 px stroke with round joins and caps draws a
        // pill-shaped band through the tile centers.
        textPaint = Paint().apply {
            isAntiAlias = true
            style = Paint.Style.FILL_AND_STROKE
            strokeWidth = 64F
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
        }

        // The three extras are required, because !! throws NullPointerException when
        // getStringExtra returns null.
        category = intent.getStringExtra("CATEGORY")!!
        difficulty = intent.getStringExtra("DIFFICULTY")!!
        level = intent.getStringExtra("LEVEL")!!

        // A 10x10 grid is used for any difficulty that is neither MEDIUM nor HARD.
        var gridWidth = 10
        var gridHeight = 10
        words = gameStateService.getWords(category, difficulty, level)

        val wordsToFindAdapter = WordAdapter(this, words)
        val wordsToFindGridView: GridView? = findViewById(R.id.wordsToFindGridView)
        wordsToFindGridView?.adapter = wordsToFindAdapter

        // Enum valueOf throws IllegalArgumentException when the extra is not exactly a
        // LevelDifficulty constant name.
        if (LevelDifficulty.valueOf(difficulty) == LevelDifficulty.MEDIUM) {
            gridWidth = 12
            gridHeight = 12
            threeStarTime = 80
            twoStarTime = 160
            oneStarTime = 240
            padding = 28
            textSize = 18f
        } else if (LevelDifficulty.valueOf(difficulty) == LevelDifficulty.HARD) {
            gridWidth = 15
            gridHeight = 15
            threeStarTime = 160
            twoStarTime = 320
            oneStarTime = 480
            padding = 22
            textSize = 16f
        }

        // Must run after the size branch above, since the grid dimensions come from it.
        gameGrid = getGrid(gridWidth, gridHeight, words)

        findViewById<TextView>(R.id.currentLevel).text = "Level $level"
        findViewById<TextView>(R.id.totalCoins).text = gameStateService.gameState.coins.toString()

        drawGrid(gameGrid)

        // Set after drawGrid, so the star time counts from when the grid is shown and excludes
        // generation.
        gameStartTime = Calendar.getInstance().timeInMillis
        timeSinceWordFound = Calendar.getInstance().timeInMillis
    }

    /**
     * Runs after onCreate and again on every resume; it appends a timing line to log.txt, starts
     * TESTActivity and finishes this activity.
     */
    override fun onResume() {
        super.onResume()

        val setupEndTime = Calendar.getInstance().timeInMillis

        // Logs the grid setup time with the total and distinct letter counts, then moves on
        val setupTime = (setupEndTime - setupStartTime) / 1000
        // Letter counts use each word with whitespace and apostrophes removed: for the words "ICE
        // CREAM" and "TEA" the total is 8+3=11 and the distinct count is 6+3=9, while a 2.4 s
        // setup is logged as 2 through Long division.
        val logFile = File(filesDir, "log.txt")
        logFile.appendText(
            "$category, $difficulty, $level, ${setupTime}, ${
                words.sumOf { 
                    it.replace( "\\s".toRegex(), "").replace("'", "").length }
            }, ${
                words.sumOf {
                    it.replace( "\\s".toRegex(), "").replace("'", "").toSet().count()
                }
            }\n"
        )
        val intent = Intent(this, TESTActivity::class.java)
        startActivity(intent)
        finish()
    }

    /**
     * Each row becomes a centered TableRow of the tiles' TextViews; at density 2.0 and padding 34
     * a tile is 68 px wide and 78 px tall, since the height adds 10 px.
     */
    private fun drawGrid(gameGrid: Array<Array<LetterTile>>) {
        val currentScreenDensity = resources.displayMetrics.density
        val widthInPixels = (padding*currentScreenDensity).toInt()
        for (gridRow: Array<LetterTile> in gameGrid) {
            val row = TableRow(this)
            row.gravity = Gravity.CENTER_HORIZONTAL
            for (letter: LetterTile in gridRow) {
                letter.textView.textSize = textSize
                letter.textView.width = widthInPixels
                letter.textView.height = widthInPixels + 10
                letter.textView.setTypeface(null, Typeface.BOLD)
                letter.textView.gravity = Gravity.CENTER
                letter.textView.setTextColor(Color.BLACK)
                row.addView(letter.textView)
            }
            findViewById<TableLayout>(R.id.gameGridTable).addView(row)
        }
        // Touches are handled on the whole table rather than on single tiles, so the listener
        // works from raw screen coordinates.
        findViewById<TableLayout>(R.id.gameGridTable).setOnTouchListener(onTouchListener)
    }

    /**
     * Handles one drag gesture: DOWN picks a color, each MOVE recomputes and redraws the whole
     * selection from the fixed start point, and UP checks the gathered letters and clears the
     * stroke.
     */
    @SuppressLint("ClickableViewAccessibility")
    var onTouchListener = View.OnTouchListener { _, event ->
        if (canvas == null) {
            saveBackground()
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                currentHighlightColor = androidColors[Random.nextInt(androidColors.size)]
            }
            MotionEvent.ACTION_MOVE -> {
                // paintCells turned the old selection white, so each tile's own letterColor is put
                // back before the new selection is worked out.
                for (textCell in highlightedTextCells) {
                    textCell.textView.setTextColor(textCell.letterColor)
                }

                val gridTable = findViewById<TableLayout>(R.id.gameGridTable)
                val bounds = Rect(0,0,gridTable.width,gridTable.height)
                // Wipes the last frame's line by drawing the clean snapshot over the whole table
                // area.
                canvas!!.drawBitmap(baseBackgroundBitmap!!, null, bounds, null)

                // The start point is captured on the first MOVE rather than on DOWN, and
                // resetCanvas sets it back to null at the end of each gesture.
                if (startPointPosition == null) {
                    startPointPosition = Point(event.rawX.toInt(), event.rawY.toInt())
                }
                currentPointPosition = Point(event.rawX.toInt(), event.rawY.toInt())

                val angle = angleOf(startPointPosition!!, currentPointPosition!!)
                // Distance is scaled by 0.9; a drag from (100,100) to (160,180) is 100 px and
                // counts as 90.
                var distance = sqrt((startPointPosition!!.x - currentPointPosition!!.x).toDouble().pow(2) + (startPointPosition!!.y - currentPointPosition!!.y).toDouble().pow(2)) * 0.9
                val direction = getDragDirection(angle)
                highlightedTextCells = highLightTextCells(startPointPosition!!, distance, direction, gameGrid, currentHighlightColor)

                // Set comparison ignores order, so the click plays only when tiles enter or leave
                // the selection, and only with sound on.
                if (!listEqualsIgnoreOrder(highlightedTextCells, previouslyHighlighted) && gameStateService.gameState.sound) {
                    click.start()
                }

                previouslyHighlighted = highlightedTextCells
            }
            MotionEvent.ACTION_UP -> {
                // Letters are joined in selection order, which is the drag order from the start
                // cell.
                var lettersGathered = ""
                for (letterTile in highlightedTextCells) {
                    lettersGathered += letterTile.textView.text
                }

                // A word that was already found, read either way, is dropped without counting
                // again.
                if (foundWords.contains(lettersGathered) || foundWords.contains(lettersGathered.reversed())) {
                    resetCanvas()
                    return@OnTouchListener true
                }

                var wordFound : String? = null
                // Words are compared in the same cleaned form placeWords wrote, and the reversed
                // check accepts a drag from the last letter back to the first.
                for (word in words) {
                    val cleanWord = word.replace( "\\s".toRegex(), "").replace("'", "")
                    if (lettersGathered == cleanWord || lettersGathered.reversed() == cleanWord) {
                        // Seconds since the previous find, truncated by Long division before the
                        // Int conversion.
                        wordFindTimes.add(((Calendar.getInstance().timeInMillis - timeSinceWordFound) / 1000).toInt())
                        timeSinceWordFound = Calendar.getInstance().timeInMillis
                        wordFound = cleanWord
                        break
                    }
                }

                if (wordFound != null) {
                    if (gameStateService.gameState.sound) {
                        found.start()
                    }
                    // The table background now holds this stroke's line, so taking a new snapshot
                    // makes the found word's line part of the base that later frames redraw.
                    saveBackground()
                    for (letterTile in highlightedTextCells) {
                        // The tiles' stored color turns white, so later color restores keep found
                        // letters white.
                        letterTile.letterColor = Color.WHITE
                    }
                    foundWords.add(wordFound)
                    // Removing the entry keeps getHint from choosing a word that is already found.
                    wordPositions.remove(wordFound)

                    // Finds the word's card in the list by its cleaned text and greys it; the
                    // casts need each item to be a ViewGroup whose first child is a CardView
                    // holding a TextView first.
                    val grid = findViewById<GridView>(R.id.wordsToFindGridView)
                    for (wordCell in grid.children) {
                        val cardView = (wordCell as ViewGroup).getChildAt(0) as CardView
                        val textView = cardView.children.elementAt(0) as TextView
                        val text = textView.text.toString().replace("\\s".toRegex(), "").replace("'","")
                        if (text == wordFound) {
                            cardView.setCardBackgroundColor(Color.GRAY)
                            break
                        }
                    }
                    // foundWords cannot hold repeats because of the check above, so reaching the
                    // word count means every word was found.
                    if (foundWords.size == words.size) {
                        endGame()
                    }
                }
                // Runs whether or not a word was found, clearing the stroke and readying the next
                // gesture.
                resetCanvas()
            } else -> Unit
        }
        true
    }

    /**
     * Puts back each selected tile's stored color, paints the clean snapshot over the stroke
     * bitmap, and clears the start point so the next MOVE begins a new stroke.
     */
    private fun resetCanvas() {
        for (textCell in highlightedTextCells) {
            textCell.textView.setTextColor(textCell.letterColor)
        }

        val gridTable = findViewById<TableLayout>(R.id.gameGridTable)
        val bounds = Rect(0,0,gridTable.width,gridTable.height)
        canvas!!.drawBitmap(baseBackgroundBitmap!!, null, bounds, null)
        startPointPosition = null
    }

    /**
     * Null means no stroke is under way; both points are in raw screen coordinates.
     */
    var startPointPosition: Point? = null
    var currentPointPosition: Point? = null
    /**
     * The first call makes two separate bitmaps from the table background; later calls snapshot
     * the base again and make a mutable copy of it, and the canvas is rebuilt so it draws into the
     * new current bitmap.
     */
    private fun saveBackground() {
        val gridTable = findViewById<TableLayout>(R.id.gameGridTable)
        if (currentBackgroundBitmap == null) {
            baseBackgroundBitmap = (gridTable.background.toBitmap(gridTable.width, gridTable.height))
            currentBackgroundBitmap = (gridTable.background.toBitmap(gridTable.width, gridTable.height))
        } else {
            baseBackgroundBitmap = (gridTable.background.toBitmap(gridTable.width, gridTable.height))
            currentBackgroundBitmap = baseBackgroundBitmap!!.copy(baseBackgroundBitmap!!.config, true)
        }
        canvas = Canvas(currentBackgroundBitmap!!)
    }

    /**
     * Elapsed time is whole seconds; 95 s gives 1 star with the default 40/80/120 thresholds but 3
     * stars on HARD, where the first threshold is 160.
     */
    private fun endGame() {
        val gameFinishDate = Calendar.getInstance()
        val gameEndTime = gameFinishDate.timeInMillis

        gameFinishTime = (gameEndTime - gameStartTime) / 1000
        val numberOfStars: Int = if (gameFinishTime < threeStarTime) {
            3
        } else if (gameFinishTime < twoStarTime) {
            2
        } else if (gameFinishTime < oneStarTime) {
            1
        } else {
            0
        }

        // The reward's coins and keys are passed on for the dialog to show.
        val levelReward = gameStateService.completeLevel(category, level, LevelDifficulty.valueOf(difficulty), numberOfStars, false)

        createEndGameDialog(numberOfStars, levelReward.coins, levelReward.keys)
    }

    /**
     * Compares as sets, so duplicates and order are ignored: [A,B] counts as equal to [B,A,A].
     */
    private fun <T> listEqualsIgnoreOrder(list1: List<T>, list2: List<T>): Boolean {
        return HashSet(list1) == HashSet(list2)
    }

    /**
     * Returns an empty list when the start point is on no tile; otherwise it works out a cell
     * count from distance over the step size for the direction, paints that run, and draws one
     * line from the first selected tile's center to the last's.
     */
    private fun highLightTextCells(startPointPosition: Point, distance: Double, dragDirection: DragDirection, letterGrid: Array<Array<LetterTile>>, highlightColor: Int): ArrayList<LetterTile> {
        val highlightedTextCells = ArrayList<LetterTile>()
        val initialLetter = findLetterForPosition(startPointPosition, letterGrid)
        if (initialLetter.first == -1) {
            return highlightedTextCells
        }
        val row = initialLetter.first
        val col = initialLetter.second
        val maxRowIndex = letterGrid.size - 1
        // The column limit comes from the start row; every row in the grid has the same length.
        val maxColIndex = letterGrid[row].size - 1

        val rowDelta: Int
        val colDelta: Int
        val cellsToPaint: Double
        if (dragDirection == DragDirection.EAST || dragDirection == DragDirection.WEST) {
            val columnWidth = letterGrid[row][col].textView.width
            // With a 90 px distance and 68 px tiles, ceil(1.32) gives 2 cells beyond the start.
            cellsToPaint = ceil(distance / columnWidth)
            rowDelta = 0
            colDelta = if (dragDirection == DragDirection.WEST) -1 else 1

        } else if (dragDirection == DragDirection.NORTH || dragDirection == DragDirection.SOUTH) {
            val rowHeight = letterGrid[row][col].textView.height
            cellsToPaint = ceil(distance / rowHeight)
            rowDelta = if (dragDirection == DragDirection.NORTH) -1 else 1
            colDelta = 0
        } else {
            val cellWidth = letterGrid[row][col].textView.width
            val rowHeight = letterGrid[row][col].textView.height
            // The diagonal step is the tile's own diagonal: 68 by 78 px gives about 103.5 px.
            val cellHypo = sqrt((cellWidth.toDouble().pow(2) + rowHeight.toDouble().pow(2)))
            cellsToPaint = ceil(distance / cellHypo)

            rowDelta = if (dragDirection == DragDirection.NORTHWEST || dragDirection == DragDirection.NORTHEAST) -1 else 1
            colDelta = if (dragDirection == DragDirection.NORTHWEST || dragDirection == DragDirection.SOUTHWEST) -1 else 1
        }

        // paintCells always includes the start cell, which lies inside the grid, so first() and
        // last() below have at least one element.
        highlightedTextCells.addAll(paintCells(cellsToPaint, row, col, rowDelta, colDelta, maxRowIndex, maxColIndex, letterGrid))

        val firstCellLocation = IntArray(2)
        val lastCellLocation = IntArray(2)

        val firstLetter = highlightedTextCells.first().textView
        val lastLetter = highlightedTextCells.last().textView

        firstLetter.getLocationOnScreen(firstCellLocation)
        lastLetter.getLocationOnScreen(lastCellLocation)

        // Going tile to TableRow to TableLayout gives the table, whose bitmap the canvas draws on,
        // so the line coordinates are taken relative to it.
        val gameGridContainer = firstLetter.parent.parent as View

        val startCellTop = getRelativeTop(firstLetter, gameGridContainer)
        val startCellLeft = getRelativeLeft(firstLetter, gameGridContainer)

        val endCellTop = getRelativeTop(lastLetter, gameGridContainer)
        val endCellLeft = getRelativeLeft(lastLetter, gameGridContainer)

        textPaint.color = highlightColor
        // The end point uses the first tile's size for its center offset; every tile gets the same
        // size in drawGrid.
        canvas!!.drawLine(
            startCellLeft.toFloat() + firstLetter.width / 2,
            startCellTop.toFloat() + firstLetter.height / 2,
            endCellLeft.toFloat() + firstLetter.width / 2,
            endCellTop.toFloat() + firstLetter.height / 2,
            textPaint
        )

        // Installing the stroke bitmap as the table background makes the new line visible.
        val bitmapDrawable = BitmapDrawable(resources, currentBackgroundBitmap)
        val gridTable = findViewById<TableLayout>(R.id.gameGridTable)
        gridTable.background = bitmapDrawable

        return highlightedTextCells
    }

    /**
     * Adds left offsets up the parent chain until the parent is the target: a tile at left 136 in
     * a row at left 12 gives 148.
     */
    private fun getRelativeLeft(myView: View, targetView: View): Int {
        return if (myView.parent === targetView) myView.left else myView.left + getRelativeLeft(
            myView.parent as View, targetView
        )
    }

    /**
     * Same walk as getRelativeLeft, adding top offsets.
     */
    private fun getRelativeTop(myView: View, targetView: View): Int {
        return if (myView.parent === targetView) myView.top else myView.top + getRelativeTop(
            myView.parent as View, targetView
        )
    }

    /**
     * Adding 0.5 makes the loop paint the start cell plus cellsToPaint more: 2 becomes 2.5, 1.5
     * and 0.5, so three tiles, and a zero distance paints just the start tile; the loop also stops
     * at the grid edge.
     */
    private fun paintCells(cellsToPaint: Double, startingSquareRowNumber: Int, startingSquareColNumber: Int, rowDelta: Int, colDelta: Int, maxRowIndex: Int, maxColIndex: Int, letterGrid: Array<Array<LetterTile>>): ArrayList<LetterTile> {
        var cellsToPaint = cellsToPaint
        cellsToPaint += 0.5
        val highlightedTextCells = arrayListOf<LetterTile>()
        var currentRow = startingSquareRowNumber
        var currentCol = startingSquareColNumber
        while (cellsToPaint >= 0 && currentCol in 0..maxColIndex && currentRow in 0..maxRowIndex) {
            val letter = letterGrid[currentRow][currentCol]
            letter.textView.setTextColor(Color.WHITE)
            highlightedTextCells.add(letter)
            currentCol += colDelta
            currentRow += rowDelta
            cellsToPaint--
        }
        return highlightedTextCells
    }

    /**
     * getGlobalVisibleRect gives screen coordinates, matching the rawX and rawY used for the start
     * point; the first tile that contains it wins and (-1,-1) means none does.
     */
    private fun findLetterForPosition(startPointPosition: Point, letterGrid: Array<Array<LetterTile>>): Pair<Int, Int> {
        val viewRect = Rect()

        for ((rowIndex, row) in letterGrid.withIndex()) {
            for ((columnIndex, letterTile) in row.withIndex()) {
                val letterCell = letterTile.textView
                letterCell.getGlobalVisibleRect(viewRect)

                if (viewRect.contains(startPointPosition.x, startPointPosition.y)) {
                    return Pair(rowIndex, columnIndex)
                }
            }
        }

        return Pair(-1, -1)
    }

    /**
     * Each direction covers a 45-degree sector centered on its compass angle: 30 gives NORTHEAST,
     * 100 gives NORTH and 340 gives EAST, and an exact boundary such as 22.5 belongs to the lower
     * sector.
     */
    private fun getDragDirection(angle: Double): DragDirection {
        return when {
            angle <= 22.5 || angle > 337.5 -> DragDirection.EAST
            angle <= 67.5 -> DragDirection.NORTHEAST
            angle <= 112.5 -> DragDirection.NORTH
            angle <= 157.5 -> DragDirection.NORTHWEST
            angle <= 202.5 -> DragDirection.WEST
            angle <= 247.5 -> DragDirection.SOUTHWEST
            angle <= 292.5 -> DragDirection.SOUTH
            else -> DragDirection.SOUTHEAST
        }
    }

    /**
     * The y difference is start minus current because screen y grows downward: (100,100) to
     * (160,40) gives 45 degrees, and to (40,160) gives -135 shifted to 225, so the result is in 0
     * up to but not including 360.
     */
    private fun angleOf(p1: Point, p2: Point): Double {
        val deltaY = (p1.y - p2.y).toDouble()
        val deltaX = (p2.x - p1.x).toDouble()
        var result = Math.toDegrees(atan2(deltaY, deltaX))
        return if (result < 0) 360.0 + result else result
    }

    /**
     * Also stores the result in the gameGrid field.
     */
    private fun getGrid(width: Int, height: Int, wordsToFind: ArrayList<String>): Array<Array<LetterTile>> {
        gameGrid = placeWords(width, height, wordsToFind)
        gameGrid = replacePlaceholderLetters(gameGrid)
        return gameGrid
    }

    /**
     * Every cell still holding the "0" placeholder from emptyTextView gets a random letter A to Z.
     */
    private fun replacePlaceholderLetters(grid: Array<Array<LetterTile>>): Array<Array<LetterTile>> {
        for (i in grid.indices) {
            for (letter in grid[i]) {
                if (letter.textView.text == "0") {
                    letter.textView.text = getRandomChar()
                }
            }
        }

        return grid
    }
    private fun getRandomChar() : String {
        val allowedChars = ('A'..'Z')
        return allowedChars.random().toString()
    }

    /**
     * Words go in list order, each retried with fresh random placements until one fits; after 1001
     * failures for one word, or when the finished grid has no more than two diagonal or no more
     * than two horizontal words, the whole grid is thrown away and rebuilt.
     */
    private fun placeWords(width: Int, height: Int, stringsToPlace: ArrayList<String>): Array<Array<LetterTile>> {
        var grid = initialiseGrid(width, height)
        var success: Boolean
        do {
            success = false
            try {
                val positions = Position.values()
                var horizontals = 0
                var diagonals = 0
                for (string in stringsToPlace) {
                    var counter = 0
                    val word = string.replace( "\\s".toRegex(), "").replace("'", "")
                    while (true) {
                        try {
                            // Shuffling and taking the first element picks one value uniformly at
                            // random.
                            val randomPosition = positions.toList().shuffled().first()
                            val randomDirection = Direction.values().toList().shuffled().first()
                            val (rowNumber, colNumber) = getStartCoordinatePair(word.length, randomPosition, randomDirection, grid.size, grid[0].size)
                            grid = placeWord(Pair(rowNumber, colNumber), word, grid, randomPosition, randomDirection)
                            if (randomPosition == Position.DIAGONAL_DOWN || randomPosition == Position.DIAGONAL_UP) {
                                diagonals++
                            } else if (randomPosition == Position.HORIZONTAL) {
                                horizontals++
                            }
                            break
                        } catch (e: AssertionError) {
                            if (counter == 1000) {
                                // The counter reaches 1000 after 1000 failures, so this throws on
                                // the 1001st, and the outer catch starts over with a fresh grid.
                                throw AssertionError()
                            }
                            counter++
                        }
                    }
                }
                // Grids without enough diagonal and horizontal words are rebuilt from scratch
                if (diagonals <= 2 || horizontals <= 2) {
                    throw AssertionError("Not enough variety in the spice of life")
                }
                success = true
            } catch (e: AssertionError) {
                success = false
            }
            if (!success) {
                grid = initialiseGrid(width, height)
            }
        } while (!success)
        return grid
    }

    /**
     * Throws AssertionError, which placeWords catches, when pathIsClear rejects the path;
     * otherwise it records each cell and writes one letter per step along the chosen orientation
     * and direction.
     */
    private fun placeWord(startingPosition: Pair<Int, Int>, word: String, grid: Array<Array<LetterTile>>, position: Position, direction: Direction): Array<Array<LetterTile>> {
        var row = startingPosition.first
        var col = startingPosition.second
        if (!pathIsClear(grid, startingPosition, position, direction, word)) {
            throw AssertionError("Unable to place word")
        }
        // The entry is replaced on each placement, so a grid rebuilt from scratch overwrites the
        // coordinates from an abandoned attempt.
        wordPositions[word] = arrayListOf()
        for (char in word) {
            wordPositions[word]!!.add(Pair(row, col))
            grid[row][col].textView.text = char.toString()
            if (direction == Direction.FORWARD) {
                when (position) {
                    Position.HORIZONTAL -> {
                        col++
                    }
                    Position.VERTICAL -> {
                        row++
                    }
                    Position.DIAGONAL_DOWN -> {
                        col++
                        row++
                    }
                    Position.DIAGONAL_UP -> {
                        col++
                        row--
                    }
                }
            } else {
                when (position) {
                    Position.HORIZONTAL -> {
                        col--
                    }
                    Position.VERTICAL -> {
                        row--
                    }
                    Position.DIAGONAL_DOWN -> {
                        col--
                        row--
                    }
                    Position.DIAGONAL_UP -> {
                        col--
                        row++
                    }
                }
            }
        }

        return grid
    }

    /**
     * A cell passes if it still holds the "0" placeholder or already holds the same letter, which
     * lets crossing words share a letter; nothing is written here.
     */
    private fun pathIsClear(grid: Array<Array<LetterTile>>, startingPosition: Pair<Int, Int>, position: Position, direction: Direction, word: String): Boolean {
        var rowNumber = startingPosition.first
        var colNumber = startingPosition.second
        for (char in word) {
            if (grid[rowNumber][colNumber].textView.text != "0" && grid[rowNumber][colNumber].textView.text != char.toString()) {
                return false
            }
            if (direction == Direction.FORWARD) {
                when (position) {
                    Position.HORIZONTAL -> {
                        colNumber++
                    }
                    Position.VERTICAL -> {
                        rowNumber++
                    }
                    Position.DIAGONAL_DOWN -> {
                        colNumber++
                        rowNumber++
                    }
                    Position.DIAGONAL_UP -> {
                        colNumber++
                        rowNumber--
                    }
                }
            } else {
                when (position) {
                    Position.HORIZONTAL -> {
                        colNumber--
                    }
                    Position.VERTICAL -> {
                        rowNumber--
                    }
                    Position.DIAGONAL_DOWN -> {
                        colNumber--
                        rowNumber--
                    }
                    Position.DIAGONAL_UP -> {
                        colNumber--
                        rowNumber++
                    }
                }
            }
        }

        return true
    }

    /**
     * The start is chosen so the whole word stays in bounds, where rows-1-(rows-wordLength) equals
     * wordLength-1: with 10 columns and 4 letters a forward horizontal start column is in 0..6,
     * and a backward one is in 3..9 so the word ends at column 0 or later.
     */
    private fun getStartCoordinatePair(wordLength: Int, position: Position, direction: Direction, rows: Int, columns: Int): Pair<Int, Int> {
        // Throws AssertionError, counted as a failed attempt in placeWords, when the word does not
        // fit; the last branch needs it to fit both dimensions, as any diagonal does.
        if (position == Position.HORIZONTAL && wordLength > columns) {
            throw AssertionError()
        } else if (position == Position.VERTICAL && wordLength > rows) {
            throw AssertionError()
        } else if (wordLength > rows || wordLength > columns) {
            throw AssertionError()
        }
        var rowNumber: Int
        var colNumber: Int
        if (direction == Direction.FORWARD) {
            when (position) {
                Position.HORIZONTAL -> {
                    rowNumber = Random.nextInt(0, rows)
                    colNumber = Random.nextInt((columns - wordLength) + 1)
                }
                Position.VERTICAL -> {
                    rowNumber = Random.nextInt((rows - wordLength) + 1)
                    colNumber = Random.nextInt(0, columns)
                }
                Position.DIAGONAL_DOWN -> {
                    rowNumber = Random.nextInt((rows - wordLength) + 1)
                    colNumber = Random.nextInt((columns - wordLength) + 1)
                }
                else -> {
                    // Forward DIAGONAL_UP climbs rows, so the start row must be at least
                    // wordLength-1.
                    rowNumber = Random.nextInt(rows - 1 - (rows - wordLength), rows)
                    colNumber = Random.nextInt((columns - wordLength) + 1)
                }
            }
        } else {
            when (position) {
                Position.HORIZONTAL -> {
                    rowNumber = Random.nextInt(0, rows)
                    colNumber = Random.nextInt(columns - 1 - (columns - wordLength), columns)
                }
                Position.VERTICAL -> {
                    rowNumber = Random.nextInt(rows - 1 - (rows - wordLength), rows)
                    colNumber = Random.nextInt(0, columns)
                }
                Position.DIAGONAL_DOWN -> {
                    rowNumber = Random.nextInt(rows - 1 - (rows - wordLength), rows)
                    colNumber = Random.nextInt(columns - 1 - (columns - wordLength), columns)
                }
                else -> {
                    // Backward DIAGONAL_UP moves down and left, so the start needs room below it
                    // and to its left.
                    rowNumber = Random.nextInt((rows - wordLength) + 1)
                    colNumber = Random.nextInt(columns - 1 - (columns - wordLength), columns)
                }
            }
        }
        return Pair(rowNumber, colNumber)
    }

    /**
     * Every cell is a new TextView holding the "0" placeholder, which pathIsClear and
     * replacePlaceholderLetters look for.
     */
    private fun initialiseGrid(width: Int, height: Int): Array<Array<LetterTile>> {
        return Array(width) { Array(height) { emptyTextView() } }
    }

    private fun emptyTextView(): LetterTile {
        val textView = TextView(this)
        textView.text = "0"
        return LetterTile(textView, Color.BLACK)
    }

    fun returnToHome() {
        val mainIntent = Intent(this, MainActivity::class.java)
        startActivity(mainIntent)
    }

    /**
     * Every content view is made invisible and added to viewsToReveal in display order (stars,
     * message, rewards, buttons), then timed callbacks reveal them 750 ms apart, starting at 500
     * ms.
     */
    private fun createEndGameDialog(numberOfStars: Int, coinReward: Int, numberOfKeys: Int) {
        val endGameDialog = SweetAlertDialog(this@TESTGameActivity, SweetAlertDialog.SUCCESS_TYPE)
            .setTitleText("Success")
            .hideConfirmButton()

        // density is truncated before multiplying, so at density 2.625 the padding is 20 px.
        val layoutPadding = (10 * Resources.getSystem().displayMetrics.density.toInt())
        val dialogContent = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }

        val starsLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val viewsToReveal = ArrayList<View>()
        // Stars fill from the left: a 2-star result gives FULL, FULL, EMPTY.
        for (starNumber in 1..3) {
            val newStar = if (starNumber <= numberOfStars) {
                getDialogImageView(R.drawable.ic_full_star).apply {
                    tag = StarType.FULL
                }
            } else {
                getDialogImageView(R.drawable.ic_empty_star).apply {
                    tag = StarType.EMPTY
                }
            }
            viewsToReveal.add(newStar)
            starsLayout.addView(newStar)
        }
        dialogContent.addView(starsLayout)

        val completionTextMessage = when (numberOfStars) {
            0 -> "Level Complete"
            1 -> "Not Bad"
            2 -> "Well Done"
            else -> "Perfect"
        }

        val starContentText = createDialogTextView(completionTextMessage, layoutPadding)
        viewsToReveal.add(starContentText)
        dialogContent.addView(starContentText)

        val rewardsLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        if (coinReward > 0) {
            val coinImage = getDialogImageView(R.drawable.ic_coin_pile)
            val coinText = createDialogTextView("+$coinReward", layoutPadding)
            viewsToReveal.add(coinImage)
            viewsToReveal.add(coinText)
            rewardsLayout.addView(coinImage)
            rewardsLayout.addView(coinText)
        }

        if (numberOfKeys > 0) {
            val keyImage = getDialogImageView(R.drawable.ic_key)
            // The key count gets half the padding of the other texts.
            val keyText = createDialogTextView("+$numberOfKeys", layoutPadding / 2)
            viewsToReveal.add(keyImage)
            viewsToReveal.add(keyText)
            rewardsLayout.addView(keyImage)
            rewardsLayout.addView(keyText)
        }
        dialogContent.addView(rewardsLayout)

        val buttonsLayout = LinearLayout(applicationContext).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }

        val replayButton = createDialogButton("Play Again?", layoutPadding)
        replayButton.apply {
            setOnClickListener {
                // Starts the same level again with the same extras; this code does not finish the
                // current activity.
                val intent = Intent(this@TESTGameActivity, TESTGameActivity::class.java).apply {
                    putExtra("CATEGORY", category)
                    putExtra("DIFFICULTY", difficulty)
                    putExtra("LEVEL", level)
                }
                this@TESTGameActivity.startActivity(intent)
                endGameDialog.dismiss()
            }
        }
        viewsToReveal.add(replayButton)
        buttonsLayout.addView(replayButton)

        // toInt throws NumberFormatException if the level extra is not numeric; Continue leads to
        // the next level while one remains, otherwise to CategoriesActivity.
        val levelNumber = level.toInt()
        var nextScreenIntent = Intent(this, TESTGameActivity::class.java)
        val continueButtonText = if (levelNumber < gameStateService.getNumberOfLevels(category, difficulty)) {
            nextScreenIntent.apply {
                putExtra("LEVEL", (levelNumber + 1).toString())
                putExtra("CATEGORY", category)
                putExtra("DIFFICULTY", difficulty)
            }
            "Continue"
        } else {
            nextScreenIntent = Intent(this, CategoriesActivity::class.java).apply {
                putExtra("CATEGORY", category)
                putExtra("DIFFICULTY", difficulty)
            }
            "Category Complete"
        }

        val continueButton = createDialogButton(continueButtonText, layoutPadding)
        continueButton.apply {
            setOnClickListener {
                this@TESTGameActivity.startActivity(nextScreenIntent)
                endGameDialog.dismiss()
            }
        }
        viewsToReveal.add(continueButton)
        buttonsLayout.addView(continueButton)

        dialogContent.addView(buttonsLayout)

        endGameDialog.apply {
            // The dialog cannot be cancelled, so the player must leave through one of its two
            // buttons.
            setCancelable(false)
            setCustomView(dialogContent)
            show()
        }

        // The no-argument Handler posts to this thread's Looper; the first view appears at 500 ms,
        // the second at 1250 ms, and so on.
        val handler = Handler()
        var delay = 500L
        var i = 0
        for (view in viewsToReveal) {
            handler.postDelayed(createRunnable(dialogContent, view, i), delay)
            delay += 750
            i++
        }
    }

    /**
     * i is the view's reveal index, and the three stars are always the first three views, so
     * indexes 0, 1 and 2 choose jingle, jingle_4 and jingle_12; only FULL stars play a sound.
     */
    private fun createRunnable(dialogContent: ViewGroup, view: View, i: Int): Runnable {
        return object: Runnable {
            override fun run() {
                val transition = AutoTransition().apply {
                    duration = 500
                }
                // AutoTransition animates the change from INVISIBLE to VISIBLE over 500 ms.
                TransitionManager.beginDelayedTransition(dialogContent, transition)
                view.visibility = View.VISIBLE

                if (view.tag == StarType.FULL) {
                    val player = when (i) {
                        1 -> {
                            MediaPlayer.create(this@TESTGameActivity, R.raw.jingle_4)
                        }
                        0 -> {
                            MediaPlayer.create(this@TESTGameActivity, R.raw.jingle)
                        }
                        else -> {
                            MediaPlayer.create(this@TESTGameActivity, R.raw.jingle_12)
                        }
                    }
                    // The player frees itself when done, and one made while sound is off is freed
                    // at once without playing.
                    player.setOnCompletionListener { it.release() }
                    if (gameStateService.gameState.sound) {
                        player.start()
                    } else {
                        player.release()
                    }
                }
            }
        }
    }

    /**
     * Starts INVISIBLE, which keeps its layout space, so the dialog's size is fixed before the
     * reveal begins.
     */
    private fun createDialogTextView(message: String, layoutPadding: Int): TextView {
        return TextView(this).apply {
            text = message
            gravity = Gravity.CENTER
            setPadding(layoutPadding, layoutPadding, layoutPadding, layoutPadding)
            visibility = View.INVISIBLE
        }
    }

    /**
     * Starts INVISIBLE, like the texts, and is revealed by createRunnable.
     */
    private fun createDialogButton(buttonMessage: String, buttonPadding: Int): Button {
        return Button(this).apply {
            setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding)
            text = buttonMessage
            isAllCaps = false
            visibility = View.INVISIBLE
        }
    }

    /**
     * A 60 dp square image with padding built from the truncated density, also starting INVISIBLE.
     */
    private fun getDialogImageView(drawableId: Int): ImageView {
        val layoutParams = LinearLayout.LayoutParams(
            (60 * Resources.getSystem().displayMetrics.density).toInt(),
            (60 * Resources.getSystem().displayMetrics.density).toInt()
        )
        return ImageView(this).apply {
            setImageDrawable(ContextCompat.getDrawable(this@TESTGameActivity, drawableId))
            this.layoutParams = layoutParams
            setPadding(
                (5 * Resources.getSystem().displayMetrics.density.toInt()),
                (5 * Resources.getSystem().displayMetrics.density.toInt()),
                (5 * Resources.getSystem().displayMetrics.density.toInt()),
                (5 * Resources.getSystem().displayMetrics.density.toInt())
            )
            visibility = View.INVISIBLE
        }
    }

    /**
     * Frees the two players made in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        click.release()
        found.release()
    }

    /**
     * Replaces the default back action with a confirm dialog; Exit opens LevelActivity for the
     * same category and difficulty.
     */
    override fun onBackPressed() {
        val exitWarning = SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
            .setTitleText("Exit Game?")
            .setContentText("Quit and lose current progress")
            .setCancelText("Cancel")
            .setConfirmText("Exit")
            .showCancelButton(true)

        exitWarning.apply {
            setConfirmClickListener {
                val intent = Intent(this@TESTGameActivity, LevelActivity::class.java).apply {
                    putExtra("CATEGORY", category)
                    putExtra("DIFFICULTY", difficulty)
                }
                this@TESTGameActivity.startActivity(intent)

                exitWarning.dismiss()
            }
            setCancelable(false)
            show()
        }
    }

    /**
     * The icon shows the state being switched to, then the flag is flipped and saved through
     * gameStateService.
     */
    fun toggleSound(view: View) {
        if (gameStateService.gameState.sound) {
            findViewById<ImageView>(R.id.soundToggle).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_sound_off
                )
            )
        } else {
            findViewById<ImageView>(R.id.soundToggle).setImageDrawable(
                ContextCompat.getDrawable(
                    this,
                    R.drawable.ic_sound_on
                )
            )
        }
        gameStateService.gameState.apply {
            sound = !gameStateService.gameState.sound
        }
        gameStateService.saveGameState()
    }

    /**
     * A hint costs 5 coins and turns the cells of one unfound word red; the coin check comes
     * first, so a player with too few coins sees that message even when no words are left to
     * reveal.
     */
    fun getHint(view: View) {
        if (gameStateService.gameState.coins < 5) {
            Toast.makeText(this, "Not enough coins for hint", Toast.LENGTH_SHORT).show()
            return
        } else if (wordPositions.isEmpty()) {
            Toast.makeText(this, "All words revealed", Toast.LENGTH_SHORT).show()
            return
        }

        // mutableMapOf keeps insertion order, so the hinted word is the earliest placed word still
        // in the map.
        val hintedEntry = wordPositions.entries.iterator().next()

        for (position in wordPositions[hintedEntry.key]!!) {
            val letter = gameGrid[position.first][position.second]
            letter.textView.setTextColor(Color.RED)
            // letterColor is set too, so gesture color restores keep the hint red until the word
            // is found and turns white.
            letter.letterColor = Color.RED
        }

        wordPositions.remove(hintedEntry.key)
        gameStateService.gameState.apply {
            coins -= 5
        }
        gameStateService.saveGameState()

        if (gameStateService.gameState.sound) {
            val player = MediaPlayer.create(this, R.raw.hint_ring)
            player.setOnCompletionListener { it.release() }
            player.start()
        }
        findViewById<TextView>(R.id.totalCoins).text = gameStateService.gameState.coins.toString()
    }
}
