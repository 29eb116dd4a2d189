/*
 * Gson maps the EASY, MEDIUM and HARD keys to one LevelInformation each; reading one missing from
 * the JSON throws.
 */
package com.talrilia.extremewordsearch.models

import com.google.gson.annotations.SerializedName

 class CategoryLevelInformation {

    @SerializedName("EASY")
    public lateinit var easy:LevelInformation
    @SerializedName("MEDIUM")
    public lateinit var medium:LevelInformation
    @SerializedName("HARD")
    public lateinit var hard:LevelInformation

}
