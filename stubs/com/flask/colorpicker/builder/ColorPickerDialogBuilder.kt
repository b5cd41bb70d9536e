// Replacement for the colour picker's dialog builder, written for this project: an AlertDialog
// holding a ColorPickerView; OK hands the picked colour to the positive listener.
package com.flask.colorpicker.builder

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import com.flask.colorpicker.ColorPickerView

class ColorPickerDialogBuilder private constructor(context: Context) {
    private val builder = AlertDialog.Builder(context)
    private var initialColor = 0
    private var density = 10
    private var positive: Pair<String, ColorPickerClickListener>? = null

    fun setTitle(title: String) = apply { builder.setTitle(title) }
    fun initialColor(color: Int) = apply { initialColor = color }
    /**
     * The wheel type is ignored and the picker is always the grid of squares, whereas the library
     * draws the chosen wheel.
     */
    fun wheelType(type: ColorPickerView.WHEEL_TYPE) = this
    fun density(density: Int) = apply { this.density = density }
    fun setPositiveButton(text: String, listener: ColorPickerClickListener) =
        apply { positive = text to listener }
    fun setNegativeButton(text: String, listener: DialogInterface.OnClickListener) =
        apply { builder.setNegativeButton(text, listener) }

    fun build(): AlertDialog {
        val picker = ColorPickerView(builder.context, initialColor, density)
        positive?.let { (text, listener) ->
            builder.setPositiveButton(text) { dialog, _ ->
                listener.onClick(dialog, picker.selectedColor, picker.colors.toTypedArray())
            }
        }
        return builder.setView(picker).create()
    }

    companion object {
        fun with(context: Context?) = ColorPickerDialogBuilder(context!!)
    }
}
