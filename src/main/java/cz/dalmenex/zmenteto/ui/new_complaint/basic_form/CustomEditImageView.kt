/*
 * Lets the user draw gradient strokes with a finger on an editable copy of a photo, then saves
 * that copy as a JPEG. setNewImage must run first, because it sets up alteredBitmap, the canvas
 * and the paint that onTouch, reset and saveImage use. Touch points are mapped from view space
 * into bitmap space, so strokes land on photo pixels at any display scale.
 */
package cz.dalmenex.zmenteto.ui.new_complaint.basic_form

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.net.toFile
import androidx.exifinterface.media.ExifInterface

import cz.dalmenex.zmenteto.R
import cz.dalmenex.zmenteto.common.toPx

import java.io.FileInputStream
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CustomEditImageView : AppCompatImageView, View.OnTouchListener {
    private var paint: Paint? = null
    private var canvas: Canvas? = null
    /**
     * Holds the photo plus strokes. It is what the view shows and what saveImage writes; reading
     * it before setNewImage throws because it is lateinit.
     */
    lateinit var alteredBitmap: Bitmap
    private var photoBitmap: Bitmap? = null
    /**
     * downx and downy hold the start of the next segment and upx and upy hold its end, both in
     * bitmap coordinates.
     */
    private var downx = 0f
    private var downy = 0f
    private var upx = 0f
    private var upy = 0f

    /**
     * Clearing the points in the setter stops a new editing session from joining onto the last
     * point of an earlier one.
     */
    var isEditEnabled = false
        set(value) {
            field = value

            /*reset click coordinates*/
            downx = 0f
            downy = 0f
            upx = 0f
            upy = 0f
        }

    @SuppressLint("ClickableViewAccessibility")
    constructor(context: Context) : super(context) {
        this.setOnTouchListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        this.setOnTouchListener(this)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.setOnTouchListener(this)
    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        // With 90 or 270 degrees the width and height swap, so a 4000x3000 source becomes
        // 3000x4000.
        return Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
    }

    fun setNewImage(photo: Uri) {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = false
        // If decoding fails this is null, and the first photoBitmap!! below then throws.
        photoBitmap = FileInputStream(photo.toFile()).use { BitmapFactory.decodeStream(it, null, options) }
        paint = Paint()
        paint!!.color = Color.RED
        paint!!.strokeWidth = 18.toPx().toFloat()
        paint!!.isAntiAlias = true
        paint!!.isDither = true
        paint!!.style = Paint.Style.STROKE
        paint!!.strokeCap = Paint.Cap.ROUND
        // Rotate the photo upright according to its EXIF orientation
        val exif = ExifInterface(photo.toFile())
        // Other orientations, such as flips or undefined, leave the bitmap as decoded.
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> photoBitmap = rotateImage(photoBitmap!!, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> photoBitmap = rotateImage(photoBitmap!!, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> photoBitmap = rotateImage(photoBitmap!!, 270f)
        }

        // The copy matches the rotated photo's size, so touch coordinates mapped into the photo
        // also address this copy.
        alteredBitmap = Bitmap.createBitmap(photoBitmap!!.width, photoBitmap!!.height, photoBitmap!!.config)
        canvas = Canvas(alteredBitmap)
        // The gradient runs across the full bitmap width from colorPrimary to colorPrimaryDark, so
        // a stroke's color depends on its x position.
        paint!!.shader = LinearGradient(
                0f, 0f, canvas!!.width * 1f, 0f,
                intArrayOf(ContextCompat.getColor(context, R.color.colorPrimary), ContextCompat.getColor(context, R.color.colorPrimaryDark)),
                floatArrayOf(0f, 1f),
                Shader.TileMode.MIRROR
        )
        canvas!!.drawBitmap(photoBitmap!!, 0f, 0f, paint)
        this.setImageBitmap(alteredBitmap)
    }

    fun reset() {
        // Draws the unedited photo back over the copy, covering the strokes.
        canvas!!.drawBitmap(photoBitmap!!, 0f, 0f, paint)
        this.invalidate()
    }

    suspend fun saveImage(uri: Uri) {
        withContext(Dispatchers.IO) {
            // save the bitmap
            FileOutputStream(uri.toFile()).use { alteredBitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        val action = event.action

        // The event is still consumed, so nothing is drawn and it does not reach other handlers.
        if (!isEditEnabled) {
            return true
        }

        when (action) {
            MotionEvent.ACTION_DOWN -> {
                downx = getPointerCoords(event)[0]
                downy = getPointerCoords(event)[1]
            }

            // Each move draws a segment from the previous point and then moves the start forward.
            // For example, a touch down at (10,10) and a move to (20,15) draws that segment, and
            // the next segment starts at (20,15).
            MotionEvent.ACTION_MOVE -> {
                upx = getPointerCoords(event)[0]
                upy = getPointerCoords(event)[1]
                canvas!!.drawLine(downx, downy, upx, upy, paint!!)
                this.invalidate()
                downx = upx
                downy = upy
            }

            MotionEvent.ACTION_UP
            -> {
                upx = getPointerCoords(event)[0]
                upy = getPointerCoords(event)[1]
                canvas!!.drawLine(downx, downy, upx, upy, paint!!)
                this.invalidate()
            }

        }
        return true
    }

    // Maps the touch position from view coordinates into bitmap coordinates
    private fun getPointerCoords(e: MotionEvent): FloatArray {
        val index = e.actionIndex
        val coords = floatArrayOf(e.getX(index), e.getY(index))
        val matrix = Matrix()
        // imageMatrix maps bitmap space to view space, so its inverse maps a touch back. At a
        // scale of 0.25 with no offset, view x=100 becomes bitmap x=400.
        imageMatrix.invert(matrix)
        matrix.postTranslate(this.scrollX.toFloat(), this.scrollY.toFloat())
        matrix.mapPoints(coords)
        return coords
    }
}
