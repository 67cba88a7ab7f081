/*
 * Evaluates a cubic Bezier in Bernstein form and estimates its length from chords. That length
 * sets how many dots draw the curve, about one per unit of length, and each dot's width eases
 * between the two widths.
 */
package com.cynovio.holmes.commons.ui.widget.signature

import android.graphics.Canvas
import android.graphics.Paint

/**
 * Cubic Bezier curve from [start] to [end] through two control points, drawn as dots whose
 * width moves from the start width to the end width along the curve.
 */
class Bezier(val start: Point, val control1: Point, val control2: Point, val end: Point) {

    /**
     * For one coordinate, t=0 gives p0, t=1 gives p3, and t=0.5 gives (p0+3p1+3p2+p3)/8.
     */
    private fun at(t: Float, p0: Float, p1: Float, p2: Float, p3: Float): Float {
        val u = 1 - t
        return u * u * u * p0 + 3 * u * u * t * p1 + 3 * u * t * t * p2 + t * t * t * p3
    }

    fun length(): Float {
        // Ten chords slightly underestimate a curved path. Four points lying in order on the line
        // from (0,0) to (30,40) give exactly 50.
        val steps = 10
        var length = 0f
        var previous = start
        for (i in 1..steps) {
            val t = i.toFloat() / steps
            val point = Point(at(t, start.x, control1.x, control2.x, end.x), at(t, start.y, control1.y, control2.y, end.y))
            length += point.distanceTo(previous)
            previous = point
        }
        return length
    }

    fun draw(canvas: Canvas, paint: Paint, startWidth: Float, endWidth: Float) {
        val originalWidth = paint.strokeWidth
        // At least one step, so a zero-length curve still draws dots at t=0 and t=1 instead of
        // dividing by zero. A length of 50 gives 51 dots.
        val steps = Math.max(1, Math.ceil(length().toDouble()).toInt())
        for (i in 0..steps) {
            val t = i.toFloat() / steps
            // Cubic easing keeps the width near startWidth for most of the curve: going from 2 to
            // 6, t=0.5 gives 2.5.
            paint.strokeWidth = startWidth + t * t * t * (endWidth - startWidth)
            canvas.drawPoint(at(t, start.x, control1.x, control2.x, end.x), at(t, start.y, control1.y, control2.y, end.y), paint)
        }
        // Leaves the shared paint with the width it was passed in with.
        paint.strokeWidth = originalWidth
    }
}
