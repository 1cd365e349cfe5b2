/*
 * Extension helpers for Android: a seven-bit weekday mask, date and number formatting, copying an
 * array with one element moved, view visibility, soft keyboard and dp/px conversion, rendering a
 * drawable resource into a bitmap with a tint or gradient, permission checks, and typed
 * SharedPreferences access. The functions are independent. The exceptions are toInt, fromInt and
 * isIncludedInBinaryList, which share one bit layout, and move, whose two branches match shiftUp
 * and shiftDown.
 */
package cz.dalmenex.zmenteto.common

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.LayerDrawable
import android.text.Spannable
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.graphics.drawable.toBitmap

import com.google.android.gms.maps.model.LatLng

import java.util.Date

import org.threeten.bp.DayOfWeek

/**
 * Each day gets its own bit, from Monday at bit 0 to Sunday at bit 6, so days can be OR-ed into
 * one Int; Monday|Friday gives 0b10001 = 17.
 */
public inline fun DayOfWeek.toInt() = when (this) {
    DayOfWeek.MONDAY -> 0b1
    DayOfWeek.TUESDAY -> 0b10
    DayOfWeek.WEDNESDAY -> 0b100
    DayOfWeek.THURSDAY -> 0b1000
    DayOfWeek.FRIDAY -> 0b10000
    DayOfWeek.SATURDAY -> 0b100000
    DayOfWeek.SUNDAY -> 0b1000000
}

/**
 * The receiver is ignored. Only a value with exactly one bit set maps back to a day, so a combined
 * mask such as 17, or 0, gives null.
 */
public inline fun DayOfWeek.fromInt(value: Int) = when(value){
    0b1 -> DayOfWeek.MONDAY
    0b10 -> DayOfWeek.TUESDAY
    0b100 -> DayOfWeek.WEDNESDAY
    0b1000 -> DayOfWeek.THURSDAY
    0b10000 -> DayOfWeek.FRIDAY
    0b100000 -> DayOfWeek.SATURDAY
    0b1000000 -> DayOfWeek.SUNDAY
    else -> null
}

/**
 * WEDNESDAY (4) checked against 0b10101 (21) gives 4 and 21 = 4 > 0, so true.
 */
public inline fun DayOfWeek.isIncludedInBinaryList(daysList: Int) = ((this.toInt() and daysList) > 0)

/**
 * The java.util.Date getters count months from zero and years from 1900, hence +1 and +1900. The
 * day is not padded, so the result looks like "5. 3. 2021".
 */
public inline fun Date.toDDMMYYYY() = "$date. ${month + 1}. ${year + 1900}"

/**
 * Hours are 0–23 and both parts are zero-padded, so 9:05 gives "09:05".
 */
public inline fun Date.toHHMM() = "${hours.format(2)}:${minutes.format(2)}"

/**
 * For digits 2 this builds "%02d". Longer numbers are not truncated: 123.format(2) gives "123".
 */
public inline fun Int.format(digits: Int) = "%0${digits}d".format(this)

public inline fun <T> List<T>.secondOrNull(): T? {
    return if (this.size < 2) {
        null
    } else {
        this[1]
    }
}

/**
 * Uses Double.format below, so the decimal separator follows the default locale; latitude 12.34567
 * is written as "12.3457".
 */
public fun LatLng.locString(): String {
    return "${this.latitude.format(4)}; ${this.longitude.format(4)}"
}

/**
 * Returns a new array and leaves the receiver unchanged. If src < dst, the elements after src
 * shift left: [A,B,C,D].move(1,3) gives [A,C,D,B]. Otherwise they shift right: move(3,1) gives
 * [A,D,B,C], and src == dst returns a copy. Both indices must be within bounds.
 */
public inline fun <reified T>Array<T>.move(srcIndex:Int, dstIndex:Int):Array<T>{
    if (srcIndex < dstIndex){
        return Array(this.size){
            when{
                (it < srcIndex) -> this[it]
                (it < dstIndex) -> this[it+1]
                (it == dstIndex) -> this[srcIndex]
                else -> this[it]
            }
        }
    } else {
        return Array(this.size){
            when{
                (it < dstIndex) -> this[it]
                (it == dstIndex) -> this[srcIndex]
                (it <= srcIndex) -> this[it-1]
                else-> this[it]
            }
        }
    }
}

/**
 * Same mapping as move's dst <= src branch, with no check of the index order.
 */
public inline fun <reified T>Array<T>.shiftDown(srcIndex:Int, dstIndex:Int):Array<T>{
    return Array(this.size){
        when{
            (it < dstIndex) -> this[it]
            (it == dstIndex) -> this[srcIndex]
            (it <= srcIndex) -> this[it-1]
            else-> this[it]
        }
    }
}

/**
 * Same mapping as move's src < dst branch, with no check of the index order.
 */
public inline fun <reified T>Array<T>.shiftUp(srcIndex:Int, dstIndex:Int):Array<T>{
    return Array(this.size){
        when{
            (it < srcIndex) -> this[it]
            (it < dstIndex) -> this[it+1]
            (it == dstIndex) -> this[srcIndex]
            else -> this[it]
        }
    }
}

public inline fun View.hide() {
    this.visibility = View.GONE
}

public inline fun View.invisible() {
    this.visibility = View.INVISIBLE
}

public inline fun View.show() {
    this.visibility = View.VISIBLE
}

/**
 * Null counts as false, and the view becomes GONE rather than INVISIBLE.
 */
public inline fun View.showIf(yesNo:Boolean?) {
    this.visibility = if (yesNo ?: false) View.VISIBLE else View.GONE
}

public inline fun View.enableIf(yesNo:Boolean) {
    this.isEnabled = yesNo
}


/**
 * Passing this as the parent lets the layout's params be resolved against it, while the default
 * false returns the view without adding it.
 */
public inline fun ViewGroup.inflate(layoutId: Int, attachToRoot: Boolean = false): View
        = LayoutInflater.from(context).inflate(layoutId, this, attachToRoot)

public inline fun AppCompatActivity.toast(msg: String) {
    Toast.makeText(applicationContext, msg, Toast.LENGTH_SHORT).show()
}

/**
 * resId must be a string resource.
 */
public inline fun AppCompatActivity.toast(resId: Int) {
    toast(applicationContext.getString(resId))
}

/**
 * SRC_ATOP keeps the drawable's alpha shape and replaces its colour, and it changes the drawable
 * passed in.
 */
public inline fun Drawable.tint(color: Int) {
    this.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
}

/**
 * Uses the system display density with truncation; at density 2.0, 100.toDp() is 50 and 3.toDp()
 * is 1.
 */
public inline fun Int.toDp() = (this / Resources.getSystem().displayMetrics.density).toInt()
public inline fun Int.toPx() = (this * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Reads 0 until the view has been laid out.
 */
public inline val View.widthDp: Int
    get() = this.width.toDp()

public inline val View.heightDp: Int
    get() = this.height.toDp()


/**
 * The receiver is a drawable resource id. A missing resource gives null. The drawable must have a
 * positive intrinsic size, and a non-null layerId requires a LayerDrawable.
 */
public fun Int.toBitmap(context: Context, tintColorRes: Int? = null, tintColor: Int? = null,
                                  gradientStartColor:Int? = null, gradientEndColor:Int? = null,
                                  layerId:Int? = null, alpha: Float = 1f) :Bitmap? {
    val drawable = ContextCompat.getDrawable(context, this) ?: return null
    val width = drawable.intrinsicWidth
    val height = drawable.intrinsicHeight
    drawable.setBounds(0, 0, width, height)
    val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)

    //Extract Layer to be tinted
    val layerDrawable = if ((layerId != null)) (drawable as LayerDrawable).findDrawableByLayerId(layerId) ?: drawable
        else drawable

    //Tint Layer
    val alphaValue = (255*alpha).toInt()
    // Only one colouring applies, checked in order: tintColorRes, then tintColor, then both
    // gradient colours; otherwise the layer is left as is.
    val layerBitmap =
    when {
        (tintColorRes != null) ->{
            DrawableCompat.setTint(layerDrawable, ContextCompat.getColor(context, tintColorRes))
            layerDrawable.toBitmap()
        }
        (tintColor != null) ->{
            DrawableCompat.setTint(layerDrawable, tintColor)
            layerDrawable.toBitmap()
        }
        ((gradientStartColor != null) && (gradientEndColor != null)) -> {
            // The layer is drawn first. SRC_IN then keeps only the layer's covered pixels and
            // fills them with a left-to-right gradient across the full drawable width.
            val resultBitmap = Bitmap.createBitmap(layerDrawable.intrinsicWidth, layerDrawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(resultBitmap)
            canvas.drawBitmap(layerDrawable.toBitmap(), 0f, 0f, null)
            val paint = Paint().apply {
                shader = LinearGradient(0f, 0f, drawable.intrinsicWidth.toFloat(), 0f, intArrayOf(gradientStartColor, gradientEndColor),
                        floatArrayOf(0f,1f) , Shader.TileMode.CLAMP)
                xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
            }
            canvas.drawRect(0f, 0f, layerDrawable.intrinsicWidth.toFloat(), layerDrawable.intrinsicHeight.toFloat(), paint)
            resultBitmap
        }
        else -> { layerDrawable.toBitmap() }
    }

    //Paint everything to Canvas
    val canvas = Canvas(bitmap)
    val paint = Paint().apply {
        // For example, alpha 0.5 gives 127. It affects only the bitmap drawn with this paint, not
        // the other layers drawn directly.
        this.alpha = alphaValue
    }
    // Layers are redrawn in stacking order, so the tinted layer keeps its place between the layers
    // below and above it.
    if (drawable is LayerDrawable) {
        val layers = drawable.numberOfLayers
        for (i in 0 until layers) {
            val id = drawable.getId(i)
            val layer = drawable.getDrawable(i)
            if ((layerId != null) && (id == layerId))
                canvas.drawBitmap(layerBitmap, 0f, 0f, paint)
            else
                layer.draw(canvas)
        }
    } else
        canvas.drawBitmap(layerBitmap, 0f, 0f, paint)

    return bitmap
}

/**
 * Rounds to the given number of decimals and uses the default locale's separator.
 */
public inline fun Double.format(digits: Int) = "%.${digits}f".format(this)

/**
 * An extra that is present but empty counts as missing too.
 */
public inline fun Intent.isStringParamMissing(key: String): Boolean
        = (!hasExtra(key) || (getStringExtra(key) ?: "").isEmpty())

/**
 * A space separates the two parts, and only the first bold.length characters are bold.
 */
public inline fun TextView.setBoldAndNormalText(bold: String, normal: String) {
    val spannable = SpannableString("$bold $normal")
    spannable.setSpan(StyleSpan(Typeface.BOLD), 0,
            bold.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
    this.text = spannable
}

/**
 * Each of these four checks covers a single runtime permission for this context.
 */
public inline fun Context.isCameraPermissionGranted()
        = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)

public inline fun Context.isLocationPermissionGranted()
        = (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)

public inline fun Context.isReadStoragePermissionGranted()
        = (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

public inline fun Context.isWriteStoragePermissionGranted()
        = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)

/**
 * Decoded as UTF-8 and read whole into memory; use closes the reader. A missing asset throws
 * IOException.
 */
public inline fun Context.readAsset(name: String)
        = applicationContext.assets.open(name).bufferedReader().use { it.readText() }

/**
 * Every row, including the last, ends in "\n"; a null list gives "".
 */
public inline fun List<String>?.getRows(): String {
    return if (this != null) {
        val sb = StringBuilder()
        for (s in this) {
            sb.append("$s\n")
        }
        sb.toString()
    } else ""
}


/**
 * The runtime type of defaultValue decides which getter is used. Any other type, or a null
 * default, returns the default without reading the stored value.
 */
public inline fun <T> SharedPreferences.get(key: String, defaultValue: T): T {
        return when (defaultValue) {
            is Boolean -> getBoolean(key, defaultValue)
            is Float   -> getFloat(key, defaultValue)
            is Int     -> getInt(key, defaultValue)
            is Long    -> getLong(key, defaultValue)
            is String  -> getString(key, defaultValue)
            is Set<*>  -> getStringSet(key, defaultValue as Set<String>)
            else       -> defaultValue
        } as T
    }

/**
 * Values of other types, or null, are not written, yet commit still runs. commit writes
 * synchronously and its result is ignored.
 */
public inline fun <T> SharedPreferences.put(key: String, value: T) {
    val editor = edit()
        when (value) {
            is Boolean -> editor.putBoolean(key, value)
            is Float   -> editor.putFloat(key, value)
            is Int     -> editor.putInt(key, value)
            is Long    -> editor.putLong(key, value)
            is String  -> editor.putString(key, value)
            is Set<*>  -> editor.putStringSet(key, value as Set<String>)
        }
    editor.commit()
}


/**
 * apply writes asynchronously, unlike put's commit.
 */
public inline fun SharedPreferences.remove(key: String){
    edit().remove(key).apply()
}

public inline fun View.showKeyboard() {
    // The view takes focus first because the keyboard attaches to the focused view; SHOW_IMPLICIT
    // lets the system decline.
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

public inline fun View.hideKeyboard() {
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flags 0 hide the keyboard however it was shown.
    imm.hideSoftInputFromWindow(this.windowToken, 0)
}
