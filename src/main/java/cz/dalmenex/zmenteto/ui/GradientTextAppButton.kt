/*
 * A text view acting as a button whose text is drawn with a horizontal gradient between two
 * colours set in XML. The constructor reads the enabled flag, text and gradient colours from the
 * styled attributes. It applies the gradient once, then makes the view clickable and focusable.
 * The gradient spans the text width measured at that moment, so new text needs another call to
 * applyGradientToTextView.
 */
package cz.dalmenex.zmenteto.ui

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import cz.dalmenex.zmenteto.R

class GradientTextAppButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        context.theme.obtainStyledAttributes(attrs, R.styleable.GradientTextAppButton, 0, 0).apply {
            isEnabled = getBoolean(R.styleable.GradientTextAppButton_android_enabled, isEnabled)
            text = getText(R.styleable.GradientTextAppButton_android_text)
            gravity = Gravity.CENTER

            val defaultColor = ContextCompat.getColor(context, R.color.textColor)
            // Both colours fall back to textColor when unset.
            applyGradientToTextView(
                getColor(R.styleable.GradientTextAppButton_gradientStartColor, defaultColor),
                getColor(R.styleable.GradientTextAppButton_gradientEndColor, defaultColor)
            )
            // The TypedArray is returned to the pool only after every attribute has been read, and
            // it must not be used after this call.
            recycle()
        }

        isClickable = true
        isFocusable = true
    }

    /**
     * Measures the current text with the view's paint and stretches the gradient from x = 0 to
     * that width. For a 120 px label, the start colour sits at 0 and the end colour at 120. CLAMP
     * keeps the end colour beyond that point. When both colours match, the shader is cleared so
     * the plain text colour shows.
     */
    fun applyGradientToTextView(startColor: Int, endColor: Int) {
        val text = this.text.toString()
        val textWidth = paint.measureText(text)
        val textShader: Shader = LinearGradient(0f, 0f, textWidth, 0f,
            intArrayOf(startColor, endColor),
            floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
        setTextColor(startColor)
        paint.shader = if (startColor == endColor) null else textShader
    }

    // Only dims the background; the enabled state itself is not changed.
    override fun setEnabled(enabled: Boolean) {
        background?.alpha = if (enabled) 255 else 128
    }
}
