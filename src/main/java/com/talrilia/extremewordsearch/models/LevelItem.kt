/*
 * The constructor copies the nullable stars and levelId arguments over the -1 and null defaults.
 */
package com.talrilia.extremewordsearch.models

class LevelItem(stars:Int?,levelId:String?) {

    public var stars:Int?=-1
    public var levelId:String?=null

    init {
        this.stars = stars
        this.levelId=levelId
    }

}
