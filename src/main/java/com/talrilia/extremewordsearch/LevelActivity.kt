/*
 * Shows the level grid for one category and difficulty, and starts a level when its cell is
 * tapped. The category and difficulty come from the launching intent and are kept in fields that
 * both the loader and the launcher read. loadLevelData turns saved progress into one LevelItem per
 * level, with -1 stars marking levels that have no saved entry. The list is rebuilt on every
 * resume so the grid and the star total track progress made in GameActivity. startGame lets a
 * level open only when it is level 1 or the level before it has saved progress.
 */
package com.talrilia.extremewordsearch

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.GridView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.talrilia.extremewordsearch.adapters.LevelAdapter
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.models.LevelItem
import com.talrilia.extremewordsearch.services.GameStateService

import java.io.IOException

class LevelActivity : AppCompatActivity()
{
    lateinit var category: String
    lateinit var categoryPath: String
    lateinit var difficulty: String

    private var levelItems = ArrayList<LevelItem>()
    private lateinit var levelAdapter: LevelAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_level)

        // Both extras must be present: the !! throws and the activity fails to start if either is
        // missing.
        category = intent.getStringExtra("CATEGORY")!!
        difficulty = intent.getStringExtra("DIFFICULTY")!!

        levelItems = loadLevelData()
        levelAdapter = LevelAdapter(this, levelItems)

        findViewById<GridView>(R.id.levelGridView)?.adapter = levelAdapter
        // Locked levels carry -1, so only positive star counts are summed; with stars 3, 2, -1, -1
        // this gives 5.
        val starsEarned = levelItems.filter { it.stars!! > 0 }.sumOf { it.stars!! }

        // The maximum assumes three stars per level, so four levels give "Progress 5 / 12".
        findViewById<TextView>(R.id.levelProgress).text = "Progress $starsEarned / ${levelItems.size * 3}"
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate and again on every return, so newly saved stars replace the list and
        // adapter from the previous visit.
        levelItems = loadLevelData()
        levelAdapter = LevelAdapter(this, levelItems)

        findViewById<GridView>(R.id.levelGridView)?.adapter = levelAdapter
        val starsEarned = levelItems.filter { it.stars!! > 0 }.sumOf { it.stars!! }

        findViewById<TextView>(R.id.levelProgress).text = "Progress $starsEarned / ${levelItems.size * 3}"
    }

    private fun loadLevelData(): ArrayList<LevelItem> {
        val gameStateService = GameStateService(this)
        val levels = ArrayList<LevelItem>()
        val levelCount = gameStateService.getNumberOfLevels(category, difficulty)
        var levelProgressHashMap: Map<String, Int>? = null

        try {
            // The !! calls throw NullPointerException when the category or difficulty has no entry
            // yet, which the catch below treats as no progress. valueOf also requires difficulty
            // to match a LevelDifficulty constant name exactly.
            levelProgressHashMap = gameStateService.gameState.levelProgressMap[category]!![LevelDifficulty.valueOf(difficulty)]!!
        }
        catch(e: NullPointerException) {
            Log.d("LevelActivity", "No Category or difficulty data found")
        }

        // Levels without saved progress are marked as locked with -1 stars
        for (i in 1..levelCount) {
            // Progress keys are level numbers as strings, "1" up to levelCount.
            if(levelProgressHashMap != null && levelProgressHashMap.containsKey(i.toString()))
                levels.add(LevelItem(levelId = i.toString(), stars = levelProgressHashMap[i.toString()]!!))
            else
                levels.add(LevelItem(levelId = i.toString(), stars = -1))
        }

        return levels
    }

    @Throws(IOException::class)
    fun startGame(view: View) {
        // Keeps only the digits of the cell's label, so a label such as "Level 12" gives 12.
        val levelNumber = view.findViewById<TextView>(R.id.level_id).text.filter { it.isDigit() }.toString().toInt()
        // Index levelNumber - 2 is the previous level: tapping level 3 checks levelItems[1], which
        // is level 2. For level 1 the first test short-circuits, so index -1 is never read.
        if(levelNumber == 1 || levelItems[levelNumber - 2].stars != -1)
        {
            val gameIntent = Intent(this, GameActivity::class.java)
            gameIntent.putExtra("CATEGORY", category)
            gameIntent.putExtra("DIFFICULTY", difficulty)
            gameIntent.putExtra("LEVEL", levelNumber.toString())
            startActivity(gameIntent)
        }
        else
        {
            Toast.makeText(this, "Complete Level ${levelNumber - 1} First", Toast.LENGTH_SHORT).show()
        }
    }
}
