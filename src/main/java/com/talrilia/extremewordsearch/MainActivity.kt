/*
 * Home screen that shows the saved coin and key totals and opens the categories, options and test
 * screens from button handlers.
 */
package com.talrilia.extremewordsearch

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.talrilia.extremewordsearch.services.GameStateService

class MainActivity : AppCompatActivity() {
    lateinit var gameStateService: GameStateService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        gameStateService = GameStateService(this)
        findViewById<TextView>(R.id.totalCoins).text = gameStateService.gameState.coins.toString()
        findViewById<TextView>(R.id.totalKeys).text = gameStateService.gameState.keys.toString()
    }

    override fun onResume() {
        super.onResume()
        // A new local service is built here instead of reusing the field, so the totals come from
        // a freshly created service each time the screen returns to the front.
        val gameStateService = GameStateService(this)
        findViewById<TextView>(R.id.totalCoins).text = gameStateService.gameState.coins.toString()
        findViewById<TextView>(R.id.totalKeys).text = gameStateService.gameState.keys.toString()
    }

    /**
     * The view parameter is unused; it is there so the method can serve as a layout click handler.
     */
    fun play(view: View) {
        startActivity(Intent(this, CategoriesActivity::class.java))
    }

    fun openOptions(view: View)
    {
        startActivity(Intent(this, OptionsActivity::class.java))
    }

    fun test(view: View)
    {
        startActivity(Intent(this, TESTActivity::class.java))
    }
}
