/*
 * Shows a draggable floating overlay that toggles between an expanded card and a collapsed bubble,
 * and displays the cue, script and author for each tactical signal it receives. onCreate builds
 * the window only when overlay permission is granted; otherwise it stops the service. Clients
 * reach the instance through LocalBinder, then push data with updateTacticalSignal and may install
 * onCloseRequested. The view references are filled once in initOverlayView and read by the drag
 * listener, the update method and onDestroy, so every access goes through safe calls.
 */
package com.galbevex.latam.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Binder
import android.os.IBinder
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import com.galbevex.latam.R
import com.galbevex.latam.network.TacticalData

class OverlayHudService : Service() {

    private val TAG = "OverlayHudService"
    private val binder = LocalBinder()

    /**
     * Both stay null when the overlay permission is missing, which turns every later UI call into
     * a no-op.
     */
    private var windowManager: WindowManager? = null
    private var overlayView: View? = null

    // Vistas internas del HUD
    private var cardExpanded: LinearLayout? = null
    private var bubbleCollapsed: LinearLayout? = null
    private var txtCue: TextView? = null
    private var txtScript: TextView? = null
    private var txtAuthorTag: TextView? = null
    private var categoryIndicator: View? = null
    private var txtBubbleCue: TextView? = null
    private var bubbleStatusDot: View? = null

    // Layout Params para el drag
    private var layoutParams: WindowManager.LayoutParams? = null

    // Set by the service that binds the HUD: a bound service outlives stopSelf, so close asks it.
    var onCloseRequested: (() -> Unit)? = null

    /**
     * Hands the live service instance to a local binder so it can call updateTacticalSignal and
     * set onCloseRequested.
     */
    inner class LocalBinder : Binder() {
        fun getService(): OverlayHudService = this@OverlayHudService
    }

    override fun onBind(intent: Intent?): IBinder? = binder

    override fun onCreate() {
        super.onCreate()
        // Adding a TYPE_APPLICATION_OVERLAY window without this permission would fail, so the
        // service stops itself instead.
        if (Settings.canDrawOverlays(this)) {
            initOverlayView()
        } else {
            Log.e(TAG, "Permiso SYSTEM_ALERT_WINDOW no otorgado")
            stopSelf()
        }
    }

    private fun initOverlayView() {
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        // Configurar parámetros flotantes
        layoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT
        ).apply {
            // The offsets 40 and 120 are measured from the top-left corner because of this
            // gravity, and dragging rewrites these same fields.
            gravity = Gravity.TOP or Gravity.START
            x = 40
            y = 120
        }

        val inflater = LayoutInflater.from(this)
        // No parent is given, so the root's own layout attributes are ignored and the window
        // params decide the size.
        overlayView = inflater.inflate(R.layout.layout_floating_hud, null)

        // Inicializar vistas
        cardExpanded = overlayView?.findViewById(R.id.hudExpandedCard)
        bubbleCollapsed = overlayView?.findViewById(R.id.hudCollapsedBubble)
        txtCue = overlayView?.findViewById(R.id.txtCue)
        txtScript = overlayView?.findViewById(R.id.txtScript)
        txtAuthorTag = overlayView?.findViewById(R.id.txtAuthorTag)
        categoryIndicator = overlayView?.findViewById(R.id.categoryIndicator)
        txtBubbleCue = overlayView?.findViewById(R.id.txtBubbleCue)
        bubbleStatusDot = overlayView?.findViewById(R.id.bubbleStatusDot)

        // Configurar botones de cierre/minimizar
        overlayView?.findViewById<TextView>(R.id.btnMinimize)?.setOnClickListener {
            collapseHud()
        }

        overlayView?.findViewById<TextView>(R.id.btnClose)?.setOnClickListener {
            // invoke returns Unit, which is never null, so stopSelf runs only when no callback is
            // installed.
            onCloseRequested?.invoke() ?: stopSelf() // Detiene el servicio
        }

        bubbleCollapsed?.setOnClickListener {
            expandHud()
        }

        // Configurar arrastre del HUD flotante
        setupDragAndDrop()

        // A failure is only logged; the view references stay set, so later updates change views
        // that are not on screen.
        try {
            windowManager?.addView(overlayView, layoutParams)
            Log.d(TAG, "HUD Flotante agregado a WindowManager exitosamente")
        } catch (e: Exception) {
            Log.e(TAG, "Error agregando HUD a WindowManager: ${e.message}", e)
        }
    }

    /**
     * The closure locals carry one gesture's state from ACTION_DOWN through the MOVE and UP events
     * that follow.
     */
    private fun setupDragAndDrop() {
        var initialX = 0
        var initialY = 0
        var initialTouchX = 0f
        var initialTouchY = 0f
        var isClick = false

        overlayView?.setOnTouchListener { _, event ->
            val params = layoutParams ?: return@setOnTouchListener false

            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = params.x
                    initialY = params.y
                    initialTouchX = event.rawX
                    initialTouchY = event.rawY
                    isClick = true
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Si fue un clic y la burbuja estaba colapsada, expandir
                    if (isClick && bubbleCollapsed?.visibility == View.VISIBLE) {
                        expandHud()
                    }
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val xDiff = (event.rawX - initialTouchX).toInt()
                    val yDiff = (event.rawY - initialTouchY).toInt()

                    // Si el desplazamiento es mayor a 10px, consideramos que se está moviendo
                    if (Math.abs(xDiff) > 10 || Math.abs(yDiff) > 10) {
                        isClick = false
                    }

                    // The position is the start plus the total finger offset, not a per-event
                    // step, so errors do not build up. For example, with initialX 40 and rawX
                    // going from 100 to 250, x becomes 190.
                    params.x = initialX + xDiff
                    params.y = initialY + yDiff

                    // Actualizar el view en pantalla
                    windowManager?.updateViewLayout(overlayView, params)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Actualiza el HUD flotante con una señal táctica detectada
     */
    fun updateTacticalSignal(data: TacticalData) {
        // When trigger is false, no view is touched and the current cue stays on screen.
        if (!data.trigger) return // Si el turno no requiere intervención, no se actualiza el HUD

        // Any unlisted or null category falls through to the grey default.
        val catColor = when (data.category) {
            "MIEDO_INSEGURIDAD" -> Color.parseColor("#42A5F5") // Azul
            "OBJECION_PRECIO" -> Color.parseColor("#EF5350")   // Rojo Urgente
            "CIERRE_OPORTUNIDAD" -> Color.parseColor("#66BB6A") // Verde Éxito
            "FALSO_POSITIVO" -> Color.parseColor("#FFD54F")     // Amarillo Filtro
            else -> Color.parseColor("#B0BEC5")
        }

        val authorLabel = when (data.authorRef) {
            "KLARIC" -> "JÜRGEN KLARIC"
            "VALLEJO" -> "GABRIEL VALLEJO"
            "ROSALES" -> "CARLOS ROSALES"
            "CONSULTIVA_LATAM" -> "ESCUELA ANDINA"
            else -> data.authorRef ?: "TÁCTICO LATAM"
        }

        // Ejecutar actualización de UI en el Main Thread
        overlayView?.post {
            // This runs inside overlayView.post, so callers may use any thread, but nothing
            // happens if the overlay was never created.
            txtCue?.text = data.cue ?: "TÁCTICA DETECTADA"
            txtCue?.setTextColor(catColor)
            // A null script still shows a pair of empty quotes.
            txtScript?.text = "\"${data.script ?: ""}\""
            txtAuthorTag?.text = authorLabel
            categoryIndicator?.setBackgroundColor(catColor)

            // Actualizar también el texto de la burbuja
            txtBubbleCue?.text = data.cue ?: "ALERTA"
            bubbleStatusDot?.setBackgroundColor(catColor)

            // Forzar expansion de la card cuando entra un nuevo consejo
            expandHud()
        }
    }

    /**
     * The two states hide each other with GONE, so the WRAP_CONTENT window shrinks to whichever
     * one is visible.
     */
    private fun collapseHud() {
        cardExpanded?.visibility = View.GONE
        bubbleCollapsed?.visibility = View.VISIBLE
    }

    private fun expandHud() {
        bubbleCollapsed?.visibility = View.GONE
        cardExpanded?.visibility = View.VISIBLE
    }

    override fun onDestroy() {
        super.onDestroy()
        // removeView can throw, for instance when addView had failed, so the error is only logged
        // as a warning.
        overlayView?.let {
            try {
                windowManager?.removeView(it)
            } catch (e: Exception) {
                Log.w(TAG, "Error removiendo overlayView: ${e.message}")
            }
        }
    }
}
