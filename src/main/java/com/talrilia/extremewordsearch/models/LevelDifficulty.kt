package com.talrilia.extremewordsearch.models

//Levels will be of different difficulties
enum class LevelDifficulty { EASY,MEDIUM,HARD}
