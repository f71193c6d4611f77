/*
 * Checks the generated binding for the floating HUD layout under Robolectric. Inflating must
 * resolve the root and ten child views to their ids and give the cue its default text. Binding a
 * tree that lacks a required view must fail with a message naming that view's resource.
 */
package com.galbevex.latam.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.galbevex.latam.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LayoutFloatingHudBindingTest {
    private val inflater = LayoutInflater.from(ApplicationProvider.getApplicationContext())

    @Test
    fun inflateFindsEveryViewAndBindNamesTheFirstMissing() {
        val hud = LayoutFloatingHudBinding.inflate(inflater)
        assertEquals(R.id.hudRoot, hud.root.id)
        // The view list and the id list are in the same order, so a field wired to the wrong view
        // fails the single list comparison below.
        val views = listOf(hud.btnClose, hud.btnMinimize, hud.bubbleStatusDot, hud.categoryIndicator, hud.hudCollapsedBubble,
            hud.hudExpandedCard, hud.txtAuthorTag, hud.txtBubbleCue, hud.txtCue, hud.txtScript)
        val ids = listOf(R.id.btnClose, R.id.btnMinimize, R.id.bubbleStatusDot, R.id.categoryIndicator, R.id.hudCollapsedBubble,
            R.id.hudExpandedCard, R.id.txtAuthorTag, R.id.txtBubbleCue, R.id.txtCue, R.id.txtScript)
        assertEquals(ids, views.map { it.id })
        assertEquals("Esperando señal táctica…", hud.txtCue.text.toString())

        (hud.txtCue.parent as ViewGroup).removeView(hud.txtCue)
        val error = assertThrows(NullPointerException::class.java) { LayoutFloatingHudBinding.bind(hud.root) }
        // The message carries the full resource name in package:id/name form.
        assertEquals("Missing required view with ID: com.galbevex.latam:id/txtCue", error.message)
    }
}
