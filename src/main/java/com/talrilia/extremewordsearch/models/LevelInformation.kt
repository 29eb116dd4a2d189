/*
 * Gson maps the levels map of string lists and num_levels, which defaults to zero.
 */
package com.talrilia.extremewordsearch.models

import com.google.gson.annotations.SerializedName

class LevelInformation {
    @SerializedName("levels")
    lateinit var levels:Map<String,ArrayList<String>>

    @SerializedName("num_levels")
    var numberOfLevels:Int =0

}
