package com.obledor.qnote.utils

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * The note's content field, ruled like paper: a thin line under each line of text, in the text
 * colour at low alpha so it shows on light and dark note colours alike.
 */
class LinedEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    private val rect = Rect()
    private val paint = Paint()

    override fun onDraw(canvas: Canvas) {
        paint.color = currentTextColor
        paint.alpha = 80
        for (i in 0 until lineCount) {
            val y = getLineBounds(i, rect) + 4f
            canvas.drawLine(rect.left.toFloat(), y, rect.right.toFloat(), y, paint)
        }
        super.onDraw(canvas)
    }
}
