/*
 * Holds a position with a timestamp, which the two-argument constructor leaves at 0, and measures
 * Euclidean distance and speed between points.
 */
package com.cynovio.holmes.commons.ui.widget.signature

/**
Class for two-dimensional points.
 */
class Point {
        var x: Float = 0.toFloat()
        var y: Float = 0.toFloat()
        var time: Long = 0

        constructor(x: Float, y: Float) {
            this.x = x
            this.y = y
        }

        constructor(x: Float, y: Float, t: Long) {
            this.x = x
            this.y = y
            time = t
        }

        fun distanceTo(paramPoint: Point): Float {
            val dx = x - paramPoint.x
            val dy = y - paramPoint.y
            return Math.sqrt((dx * dx + dy * dy).toDouble()).toFloat()
        }

        fun velocityFrom(paramPoint: Point): Float {
            // Returns distance per unit of time difference: from (0,0) at time 0 to (3,4) at time
            // 10, the result is 5 / 10 = 0.5.
            return distanceTo(paramPoint) / (time - paramPoint.time)
        }
    }
