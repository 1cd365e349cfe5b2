// Stand-in for Google Play services maps (not served to this build): a plain View that shows its
// GoogleMap as dots on a light background. Dragging pans the camera; a tap clicks the nearest
// marker within 24 dp, or else the map. The lifecycle calls the app forwards need no work here.
package com.google.android.gms.maps

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import kotlin.math.hypot

class MapView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private val map = GoogleMap(this)
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val density = resources.displayMetrics.density
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(219, 68, 55) }
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    fun onCreate(savedInstanceState: Bundle?) {}

    fun onStart() {}

    fun onResume() {}

    fun onPause() {}

    fun onStop() {}

    fun onLowMemory() {}

    fun onDestroy() {}

    fun onSaveInstanceState(outState: Bundle) {}

    /** Hands over this view's map on the main looper, as the real map arrives later too. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        Handler(Looper.getMainLooper()).post { callback.onMapReady(map) }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        map.deliverMapLoaded()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x
                downY = event.y
                lastX = event.x
                lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> follow(event)
            MotionEvent.ACTION_UP -> {
                follow(event)
                if (dragging) map.endDrag() else map.tap(event.x, event.y, 24 * density)
                dragging = false
            }
            MotionEvent.ACTION_CANCEL -> {
                if (dragging) map.endDrag()
                dragging = false
            }
        }
        return true
    }

    /** Once the finger has left the touch slop, the camera follows it from the down point on. */
    private fun follow(event: MotionEvent) {
        if (!dragging && hypot(event.x - downX, event.y - downY) > touchSlop) {
            dragging = true
            map.startDrag()
        }
        if (dragging) {
            map.dragBy(event.x - lastX, event.y - lastY)
            lastX = event.x
            lastY = event.y
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.rgb(236, 234, 226))
        for (marker in map.markers) {
            val point = map.toScreen(marker.position)
            val bitmap = marker.icon?.bitmap
            if (bitmap != null) {
                canvas.drawBitmap(bitmap, point.x - bitmap.width / 2f, point.y - bitmap.height / 2f, null)
            } else {
                canvas.drawCircle(point.x, point.y, 8 * density, dotPaint)
            }
        }
    }
}
