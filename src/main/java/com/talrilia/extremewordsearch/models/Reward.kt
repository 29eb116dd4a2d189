/*
 * Immutable pair of coin and key counts making up one reward.
 */
package com.talrilia.extremewordsearch.models

class Reward(val coins:Int,val keys:Int){

}
