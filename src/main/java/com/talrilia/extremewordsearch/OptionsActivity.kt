/*
 * Options screen for the sound setting and the consent form. The sound icon and checkbox are both
 * set from gameState.sound when the screen opens. They are set again after each toggle, which
 * saves the state before the view is updated, so the two widgets always show the stored value.
 */
package com.talrilia.extremewordsearch

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.talrilia.extremewordsearch.services.ConsentService
import com.talrilia.extremewordsearch.services.GameStateService

class OptionsActivity : AppCompatActivity() {
    private lateinit var gameStateService: GameStateService
    private lateinit var consentService: ConsentService

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_options)

        gameStateService = GameStateService(this)
        consentService = ConsentService(this)

        if(gameStateService.gameState.sound)
            findViewById<ImageView>(R.id.soundToggleImage).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sound_on))
        else
            findViewById<ImageView>(R.id.soundToggleImage).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sound_off))

        findViewById<CheckBox>(R.id.soundCheckbox).isChecked = gameStateService.gameState.sound
    }

    fun toggleSoundOption(view: View)
    {
        // The flag is flipped and saved first, and the icon and checkbox are then redrawn from the
        // stored value rather than from the checkbox's own state.
        gameStateService.gameState.sound = !gameStateService.gameState.sound
        gameStateService.saveGameState()
        if(gameStateService.gameState.sound)
            findViewById<ImageView>(R.id.soundToggleImage).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sound_on))
        else
            findViewById<ImageView>(R.id.soundToggleImage).setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_sound_off))

        findViewById<CheckBox>(R.id.soundCheckbox).isChecked = gameStateService.gameState.sound
    }

    fun showForm(view: View)
    {
        // Passes true to checkConsent; what that flag changes is decided inside ConsentService.
        consentService.checkConsent(true)
    }
}
