/*
 * Mutable player state, starting at 15 coins, 10 keys, EASY difficulty and sound on;
 * levelProgressMap nests Ints under String, difficulty, then String keys.
 */
package com.talrilia.extremewordsearch.models

class GameState(
) {

    var coins:Int=15
    var keys:Int=10

    var levelProgressMap:MutableMap<String, MutableMap<LevelDifficulty,MutableMap<String,Int>>> = mutableMapOf()

    var difficulty:LevelDifficulty=LevelDifficulty.EASY

    var sound:Boolean=true

    var levelsUnlocked= ArrayList<String>()

    var levelTestMap:MutableMap<String,Int> = mutableMapOf()

}
