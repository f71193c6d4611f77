/*
 * Tests the floating HUD service under Robolectric. startHud grants overlay permission, creates
 * the service, and takes the only view the service added to the window manager as the HUD root.
 * Each test binds that root to reach the views, then drives clicks, raw touches or tactical
 * signals. It checks visibility, window layout params, text and colors, and whether the service
 * stopped itself. Signals are applied through posted work, so the main looper is idled before
 * checking the views.
 */
package com.galbevex.latam.service

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.galbevex.latam.createBindable
import com.galbevex.latam.databinding.LayoutFloatingHudBinding
import com.galbevex.latam.network.TacticalData
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class OverlayHudServiceTest {
    private fun startHud(): Pair<OverlayHudService, View> {
        // Permission is granted before creation because a service created without it stops itself,
        // as the last test shows.
        ShadowSettings.setCanDrawOverlays(true)
        val service = createBindable(OverlayHudService::class.java)
        val windowManager = service.getSystemService(Context.WINDOW_SERVICE)
        // single() fails if the service added no view or more than one.
        return service to Shadow.extract<ShadowWindowManagerImpl>(windowManager).views.single()
    }

    private fun touch(view: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The arguments are down time, event time, action, x, y and meta state. Dispatching to the
        // root exercises whatever touch handling the root carries.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }

    @Test
    fun minimiseExpandDragAndClose() {
        val (service, root) = startHud()
        val hud = LayoutFloatingHudBinding.bind(root)

        hud.btnMinimize.performClick()
        assertEquals(View.GONE, hud.hudExpandedCard.visibility)
        assertEquals(View.VISIBLE, hud.hudCollapsedBubble.visibility)
        hud.hudCollapsedBubble.performClick()
        assertEquals(View.VISIBLE, hud.hudExpandedCard.visibility)
        assertEquals(View.GONE, hud.hudCollapsedBubble.visibility)

        touch(root, MotionEvent.ACTION_DOWN, 100f, 100f)
        // The finger moves 25 right and 30 down from the down point, and the window ends at x 65,
        // y 150.
        touch(root, MotionEvent.ACTION_MOVE, 125f, 130f)
        val params = root.layoutParams as WindowManager.LayoutParams
        assertEquals(65, params.x)
        assertEquals(150, params.y)

        hud.btnClose.performClick()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun closeWhileTheForegroundServiceHoldsTheHudStopsItThere() {
        val root = startHud().second
        val copilot = Robolectric.buildService(CopilotForegroundService::class.java).create().get()
        // The overlay is started through the foreground service, and the looper is idled so its
        // posted work runs before the active flag is read.
        copilot.startOverlay()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(copilot.isOverlayActive.value)
        LayoutFloatingHudBinding.bind(root).btnClose.performClick()
        // Closing from the HUD must clear the foreground service's active flag as well as stop the
        // HUD.
        assertFalse(copilot.isOverlayActive.value)
    }

    @Test
    fun signalPaintsTheHudAndNoTriggerLeavesIt() {
        val (service, root) = startHud()
        val hud = LayoutFloatingHudBinding.bind(root)
        // Minimising first shows that a signal expands the card again.
        hud.btnMinimize.performClick()

        // The positional arguments are trigger, category, author ref, cue and script.
        service.updateTacticalSignal(TacticalData(true, "OBJECION_PRECIO", "KLARIC", "Precio", "Hablemos del valor"))
        shadowOf(Looper.getMainLooper()).idle()
        // This category paints both the cue text and the category indicator with the same red.
        val red = Color.parseColor("#EF5350")
        assertEquals("Precio", hud.txtCue.text.toString())
        assertEquals(red, hud.txtCue.currentTextColor)
        assertEquals("\"Hablemos del valor\"", hud.txtScript.text.toString())
        assertEquals("JÜRGEN KLARIC", hud.txtAuthorTag.text.toString())
        assertEquals(red, (hud.categoryIndicator.background as ColorDrawable).color)
        assertEquals("Precio", hud.txtBubbleCue.text.toString())
        assertEquals(View.VISIBLE, hud.hudExpandedCard.visibility)

        // A signal with trigger false is ignored, so the earlier cue stays on screen.
        service.updateTacticalSignal(TacticalData(false, "CIERRE_OPORTUNIDAD", "VALLEJO", "Cierra"))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Precio", hud.txtCue.text.toString())

        // An unknown category with all null fields falls back to the generic cue, author tag and
        // status dot color, and the script shows as empty quotes.
        service.updateTacticalSignal(TacticalData(true, "OTRA", null, null, null))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("TÁCTICA DETECTADA", hud.txtCue.text.toString())
        assertEquals("TÁCTICO LATAM", hud.txtAuthorTag.text.toString())
        assertEquals("\"\"", hud.txtScript.text.toString())
        assertEquals(Color.parseColor("#B0BEC5"), (hud.bubbleStatusDot.background as ColorDrawable).color)
    }

    @Test
    fun withoutOverlayPermissionTheHudStopsItself() {
        ShadowSettings.setCanDrawOverlays(false)
        // With overlay permission denied, creation alone is enough to make the service stop
        // itself.
        val service = Robolectric.buildService(OverlayHudService::class.java).create().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
