/*
 * Plain holder pairing a category's icon path, name and progress text.
 */
package com.talrilia.extremewordsearch.models

class CategoryItem(var iconPath:String,var name:String,var progress:String) {

}
