/*
 * Maps one category's JSON fields via Gson; its lateinit strings throw if read before being set,
 * and levelUnlocked defaults to false.
 */
package com.talrilia.extremewordsearch.models

import com.google.gson.annotations.SerializedName

class CategoryInformation {

    @SerializedName("name")
    public lateinit var name:String

    @SerializedName("levelUnlocked")
    var levelUnlocked:Boolean=false

    @SerializedName("iconFilePath")
    public lateinit var iconFilePath:String

    @SerializedName("wordFilePath")
    public lateinit var wordFilePath:String

}
