/*
 * Stores player progress as JSON in the app's files directory and serves level data from bundled
 * JSON assets. The state is loaded when the service is built, and a default GameState is written
 * first if no file exists yet. Methods that change progress update gameState in memory and then
 * call saveGameState, which writes the whole state back. Category lists are parsed fresh from
 * categories.json on every call and marked unlocked from the saved state. Word lookups and level
 * counts use that list to find a category's word file, then pick its easy, medium or hard section
 * from the difficulty name.
 */
package com.talrilia.extremewordsearch.services

import android.content.Context
import com.talrilia.extremewordsearch.models.CategoryInformation
import com.talrilia.extremewordsearch.models.CategoryLevelInformation
import com.talrilia.extremewordsearch.models.GameState
import com.talrilia.extremewordsearch.models.LevelDifficulty
import com.talrilia.extremewordsearch.models.Reward
import com.talrilia.extremewordsearch.services.FileUtilities.readFileText
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.File

class GameStateService(private val appContext: Context) {
    private val appStorageFile: String = "wordSearchState"
    private val gson = Gson()
    /**
     * This is set by reading storage during construction, so it must stay below appStorageFile and
     * gson, which loadGameState uses. Properties initialise in declaration order, so moving this
     * line up would run the load before those are set.
     */
    var gameState: GameState = loadGameState()
    private val coinReward: Int = 5

    private fun loadGameState(): GameState {
        val filesDir: File = appContext.filesDir
        val wordSearchFile = File(filesDir, appStorageFile)
        var state = GameState()

        // On first launch a default GameState is written to disk, so the next load finds a file to
        // read.
        if (!wordSearchFile.exists()) {
            val text = gson.toJson(state)
            wordSearchFile.writeText(text)
        } else {
            val text = wordSearchFile.readText()
            state = gson.fromJson(text, GameState::class.java)

        }
        return state
    }

    fun saveGameState() {

        val filesDir: File = appContext.filesDir
        val file = File(filesDir, appStorageFile)

        // Overwrites the whole file with the current state. Callers change gameState first and
        // then call this.
        file.writeText(gson.toJson(gameState))
    }

    fun getNumberOfLevels(category: String, difficulty: String): Int {
        val categories = getCategories()
        // single throws if no category has this name, or if more than one does.
        val categoryFile = categories.single { it.name == category }.wordFilePath
        val categoryLevelInformation: CategoryLevelInformation =
            gson.fromJson(
                readFileText(appContext, categoryFile),
                CategoryLevelInformation::class.java
            )

        var numberOfLevels = 0
        // valueOf throws for names outside the enum. Any value other than EASY or MEDIUM reads the
        // hard section.
        when (LevelDifficulty.valueOf(difficulty)) {
            LevelDifficulty.EASY -> {
                numberOfLevels = categoryLevelInformation.easy.levels.size

            }
            LevelDifficulty.MEDIUM -> {
                numberOfLevels = categoryLevelInformation.medium.levels.size
            }
            else -> {
                numberOfLevels = categoryLevelInformation.hard.levels.size
            }
        }
        return numberOfLevels
    }

    fun getCategories(): ArrayList<CategoryInformation> {
        val typeToken = object : TypeToken<ArrayList<CategoryInformation>>() {}.type
        val categories: ArrayList<CategoryInformation> =
            gson.fromJson(readFileText(appContext, "categories.json"), typeToken)
        // Categories are re-read from assets on every call, so the unlocked flag is applied again
        // from the saved state each time.
        categories.forEach {
            if (gameState.levelsUnlocked.contains(it.name)) {
                it.levelUnlocked = true
            }
        }

        return categories
    }

    fun getWords(category: String, difficulty: String, level: String): ArrayList<String> {
        val categories = getCategories()
        val categoryFile = categories.single { it.name == category }.wordFilePath
        val categoryLevelInformation: CategoryLevelInformation =
            gson.fromJson(
                readFileText(appContext, categoryFile),
                CategoryLevelInformation::class.java
            )

        var words: ArrayList<String>
        when (LevelDifficulty.valueOf(difficulty)) {
            LevelDifficulty.EASY -> {
                // A level key missing from this difficulty's map raises IllegalStateException
                // rather than returning an empty list.
                words = categoryLevelInformation.easy.levels[level] ?: throw IllegalStateException(
                    "Level not found"
                )

            }
            LevelDifficulty.MEDIUM -> {
                words = categoryLevelInformation.medium.levels[level] ?: throw IllegalStateException(
                    "Level not found"
                )
            }
            else -> {
                words = categoryLevelInformation.hard.levels[level] ?: throw IllegalStateException(
                    "Level not found"
                )
            }
        }
        return words
    }

    fun completeLevel(
        category: String, level: String,
        difficulty: LevelDifficulty,
        numberOfStars: Int,
        doubleReward: Boolean
    ): Reward {
        // -1 marks a level with no saved record, which keeps it distinct from a saved score of
        // zero stars.
        var previousNumberOfStars = -1

        if (gameState.levelProgressMap.containsKey(category)) {
            if (gameState.levelProgressMap[category]!!.containsKey(difficulty)) {
                if (gameState.levelProgressMap[category]!![difficulty]!!.contains(level)) {
                    previousNumberOfStars =
                        gameState.levelProgressMap[category]!![difficulty]!![level]!!
                    // Only a better score replaces the stored one, so the map keeps each level's
                    // best result.
                    if (previousNumberOfStars < numberOfStars) {
                        gameState.levelProgressMap[category]!![difficulty]!![level] =
                            numberOfStars
                    }
                } else {
                    gameState.levelProgressMap[category]!![difficulty]!![level] =
                        numberOfStars
                }
            } else {
                gameState.levelProgressMap[category]!![difficulty] =
                    mutableMapOf(level to numberOfStars)
            }
        } else {
            gameState.levelProgressMap[category] =
                mutableMapOf(difficulty to mutableMapOf(level to numberOfStars))
        }


        var keys = 0
        // Keys pay only for newly earned stars. A first clear with 3 stars gives 3, improving from
        // 1 to 3 gives 2, and replaying at or below the best gives 0.
        if (numberOfStars > previousNumberOfStars && numberOfStars > 0) {
            // new star unlocked
            if (previousNumberOfStars < 0) {
                keys = numberOfStars
            } else {
                keys = numberOfStars - previousNumberOfStars
            }
        }
        // Coins ignore earlier results, so every completion pays 5 per star. For example, 3 stars
        // gives 15 coins, or 30 with doubleReward, which also doubles the keys.
        var coins = numberOfStars * coinReward
        if (doubleReward) {
            coins *= 2
            keys *= 2
        }
        gameState.coins += coins
        gameState.keys += keys
        saveGameState()
        return Reward(coins, keys)
    }

    fun unlockCategory(categoryName: String) {
        val categories = getCategories()
        for (i in 0 until categories.size) {
            if (categories[i].name == categoryName) {
                gameState.levelsUnlocked.add(categoryName)
                categories[i].levelUnlocked = true
                // Unlocking costs 20 keys. A name not found in categories.json changes nothing and
                // saves nothing.
                gameState.keys -= 20

                saveGameState()
                return
            }
        }
    }

}
