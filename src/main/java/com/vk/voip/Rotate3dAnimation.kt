package com.vk.voip

import android.graphics.Camera
import android.view.animation.Animation
import android.view.animation.Transformation

/**
 * Turns a view about its vertical axis through the centre (centerX, centerY), moving it away by
 * up to depth on the way (back towards the viewer when reverse is false).
 */
class Rotate3dAnimation(private val fromDegrees: Float, private val toDegrees: Float,
                        private val centerX: Float, private val centerY: Float,
                        private val depth: Float, private val reverse: Boolean) : Animation() {
    private val camera = Camera()

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        val degrees = fromDegrees + (toDegrees - fromDegrees) * interpolatedTime
        val matrix = t.matrix
        camera.save()
        camera.translate(0f, 0f, if (reverse) depth * interpolatedTime else depth * (1f - interpolatedTime))
        camera.rotateY(degrees)
        camera.getMatrix(matrix)
        camera.restore()
        matrix.preTranslate(-centerX, -centerY)
        matrix.postTranslate(centerX, centerY)
    }
}
