/*
 * Builds and evaluates a monotone cubic Hermite curve. createMonotoneCubicSpline validates the
 * points, computes the secant slope of each segment, derives one tangent per point and shrinks any
 * tangent pair that could overshoot. The private constructor keeps x, y and the tangents m as
 * given, and interpolate reads all three arrays for every query.
 */
package com.talvelio.common.util

/**
 * Monotone cubic Hermite spline (Fritsch-Carlson tangents) through points with strictly
 * increasing x and non-decreasing y; outside the x range it holds the end values.
 */
class Spline private constructor(private val x: FloatArray, private val y: FloatArray, private val m: FloatArray) {

    /**
     * Returns NaN for NaN input and holds the end y values outside the x range, so only interior
     * values reach the segment search.
     */
    fun interpolate(v: Float): Float {
        val n = x.size
        if (v.isNaN()) return v
        if (v <= x[0]) return y[0]
        if (v >= x[n - 1]) return y[n - 1]
        var i = 0
        // Linear scan for the segment with x[i] <= v < x[i + 1]; because v < x[n - 1] here, i
        // never passes n - 2.
        while (v >= x[i + 1]) i++
        val h = x[i + 1] - x[i]
        val t = (v - x[i]) / h
        // Hermite basis in t from 0 to 1 with tangents scaled by h: at t = 0 only y[i] survives
        // and at t = 1 only y[i + 1].
        return (y[i] * (1 + 2 * t) + h * m[i] * t) * (1 - t) * (1 - t) + (y[i + 1] * (3 - 2 * t) + h * m[i + 1] * (t - 1)) * t * t
    }

    companion object {
        fun createMonotoneCubicSpline(x: FloatArray?, y: FloatArray?): Spline {
            require(x != null && y != null && x.size == y.size && x.size >= 2) { "There must be at least two control points and the arrays must be of equal length." }
            val n = x.size
            val d = FloatArray(n - 1)
            for (i in 0 until n - 1) {
                require(x[i + 1] > x[i]) { "The control points must all have strictly increasing X values." }
                require(y[i + 1] >= y[i]) { "The control points must have monotonic Y values." }
                d[i] = (y[i + 1] - y[i]) / (x[i + 1] - x[i])
            }
            // End points take the adjacent secant, and interior points take the mean of their two
            // neighbours; for example d = [1, 3] gives m[1] = 2.
            val m = FloatArray(n) { if (it == 0) d[0] else if (it == n - 1) d[n - 2] else (d[it - 1] + d[it]) / 2 }
            for (i in 0 until n - 1) {
                // A flat segment forces both tangents to zero so the curve cannot rise or dip
                // between equal y values.
                if (d[i] == 0f) {
                    m[i] = 0f
                    m[i + 1] = 0f
                } else {
                    val a = m[i] / d[i]
                    val b = m[i + 1] / d[i]
                    // Example: a = 3 and b = 4 give r = 5, so both are scaled by 3/5 to 1.8·d and
                    // 2.4·d.
                    val r = Math.hypot(a.toDouble(), b.toDouble()).toFloat()
                    // keeps the segment monotone: tangents are scaled into the radius-3 circle
                    if (r > 3f) {
                        m[i] = 3f / r * a * d[i]
                        m[i + 1] = 3f / r * b * d[i]
                    }
                }
            }
            return Spline(x, y, m)
        }
    }
}
