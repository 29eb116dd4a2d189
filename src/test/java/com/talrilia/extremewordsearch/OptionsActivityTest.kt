/*
 * Checks the options screen. The sound icon and the checkbox both switch the saved sound flag and
 * stay in step, and a game screen opened later reads that flag. The consent test picks a choice on
 * the form and then asks ConsentInformation for the status, to confirm the choice was stored.
 */
package com.talrilia.extremewordsearch

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.talrilia.extremewordsearch.services.ConsentService
import com.talrilia.extremewordsearch.services.GameStateService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class OptionsActivityTest {
    /**
     * setup() runs create, start and resume, so the views reflect the saved state.
     */
    private fun open() = Robolectric.buildActivity(OptionsActivity::class.java).setup().get()

    private fun icon(activity: OptionsActivity) =
        shadowOf(activity.findViewById<ImageView>(R.id.soundToggleImage).drawable).createdFromResId

    @Test
    fun theIconAndTheCheckboxBothSwitchTheSavedSound() {
        val activity = open()
        val checkbox = activity.findViewById<CheckBox>(R.id.soundCheckbox)
        assertEquals(R.drawable.ic_sound_on, icon(activity))
        assertTrue(checkbox.isChecked)

        // The icon also clears the checkbox, and the flag is saved, so a reopened screen shows
        // sound off.
        activity.findViewById<View>(R.id.soundToggleImage).performClick()
        assertEquals(R.drawable.ic_sound_off, icon(activity))
        assertFalse(checkbox.isChecked)
        assertFalse(GameStateService(activity).gameState.sound)
        val reopened = open()
        assertEquals(R.drawable.ic_sound_off, icon(reopened))
        assertFalse(reopened.findViewById<CheckBox>(R.id.soundCheckbox).isChecked)

        // The game screen creates sound players, so the shadow player needs media info before the
        // game opens.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        val game = GameBoard.open("Food", "EASY", "1").activity
        // A game opened now shows its sound icon as off.
        assertEquals(R.drawable.ic_sound_off,
            shadowOf(game.findViewById<ImageView>(R.id.soundToggle).drawable).createdFromResId)

        // Clicking the checkbox on the first screen turns sound back on, and the icon follows it.
        checkbox.performClick()
        assertEquals(R.drawable.ic_sound_on, icon(activity))
        assertTrue(checkbox.isChecked)
        assertTrue(GameStateService(activity).gameState.sound)
    }

    @Test
    fun theConsentFormStoresTheChosenStatus() {
        val activity = open()
        activity.findViewById<View>(android.R.id.content).withText("Ad Consent").performClick()
        val form = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(form.isShowing)
        // Two choices are offered; item 1 is non-personalized ads.
        assertEquals(listOf("Personalized ads", "Non-personalized ads"), shadowOf(form).items.map { it.toString() })
        shadowOf(form).clickOnItem(1)

        var answered: ConsentStatus? = null
        // Asking the consent library after the choice returns the stored NON_PERSONALIZED status.
        ConsentInformation.getInstance(activity).requestConsentInfoUpdate(arrayOf("pub-0000000000000000"),
            object : ConsentInfoUpdateListener {
                override fun onConsentInfoUpdated(consentStatus: ConsentStatus) { answered = consentStatus }
                override fun onFailedToUpdateConsentInfo(errorDescription: String) {}
            })
        assertEquals(ConsentStatus.NON_PERSONALIZED, answered)
        ConsentService(activity).checkConsent(false)
        // With a status already stored, checkConsent(false) shows no new form, so the latest
        // dialog is still the one that was answered.
        assertSame(form, ShadowAlertDialog.getLatestAlertDialog())
    }
}
