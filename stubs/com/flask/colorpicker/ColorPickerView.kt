// Replacement for the colour picker's view, written for this project: a grid of tappable colour
// squares (the initial colour, then `density` hues evenly around the HSV wheel); the selected one
// is framed.
package com.flask.colorpicker

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.GridLayout

class ColorPickerView(context: Context, var selectedColor: Int, density: Int) : GridLayout(context) {
    enum class WHEEL_TYPE { FLOWER }

    val colors = (listOf(selectedColor) +
            List(density) { Color.HSVToColor(floatArrayOf(360f * it / density, 0.6f, 1f)) }).distinct()

    init {
        val dp = resources.displayMetrics.density
        columnCount = 5
        setPadding((16 * dp).toInt(), (16 * dp).toInt(), (16 * dp).toInt(), 0)
        for (color in colors) {
            addView(View(context).apply {
                setOnClickListener { selectedColor = color; mark() }
            }, LayoutParams().apply {
                width = (40 * dp).toInt(); height = width
                setMargins((4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt(), (4 * dp).toInt())
            })
        }
        mark()
    }

    // Frames the selected square in black or white, whichever stands out on its colour.
    private fun mark() = colors.forEachIndexed { i, color ->
        val light = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color) > 128
        getChildAt(i).background = GradientDrawable().apply {
            setColor(color)
            if (color == selectedColor) setStroke((4 * resources.displayMetrics.density).toInt(),
                if (light) Color.BLACK else Color.WHITE)
        }
    }
}
