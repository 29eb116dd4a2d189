/*
 * Walks through every category, difficulty and level number in order and opens the first one not
 * yet recorded in levelTestMap in TESTGameActivity. Each level's key is the category name,
 * difficulty and level number joined with no separator. The key is stored and saved before the
 * game starts, so the next pass over the levels skips it.
 */
package com.talrilia.extremewordsearch

import android.content.Intent
import android.os.Bundle
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.services.GameStateService

class TESTActivity : AppCompatActivity()
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_t_e_s_t)
    }

    // Opens the first level not yet recorded in the test map
    override fun onResume()
    {
        super.onResume()

        // A fresh service is built on every resume so the map includes keys saved during earlier
        // passes.
        val gameStateService = GameStateService(this)
        val levelTestMap = gameStateService.gameState.levelTestMap
        for(category in gameStateService.getCategories())
        {
            for(difficulty in LevelDifficulty.values())
            {
                val numberOfLevels = gameStateService.getNumberOfLevels(category.name, difficulty.toString())

                for(levelNumber in 1..numberOfLevels)
                {
                    if(levelNumber == 24)
                        Log.d("", "")

                    if(levelTestMap.containsKey(category.name + difficulty + levelNumber))
                    {
                        continue
                    }
                    else
                    {
                        // Recording and saving before launching means the level counts as visited
                        // even if the game screen never finishes it.
                        levelTestMap[category.name + difficulty + levelNumber] = 1
                        gameStateService.saveGameState()
                        val level = Intent(this, TESTGameActivity::class.java)
                        level.putExtra("CATEGORY", category.name)
                        level.putExtra("DIFFICULTY", difficulty.toString())
                        level.putExtra("LEVEL", levelNumber.toString())
                        startActivity(level)
                        // Finishing removes this screen from the back stack. If every key is
                        // already present, the loops end without launching anything and this
                        // screen stays open.
                        finish()
                        return
                    }
                }
                Log.d("", "")
            }
            Log.d("", "")
        }
    }
}
