/*
 * A SurfaceView that registers itself as its own holder's callback and ties the camera's preview
 * to the surface. The preview starts when the surface is created, is stopped and restarted on each
 * size or format change, and stops when the surface is destroyed. Exceptions from attaching or
 * starting, and from the stop inside resetCamera, are ignored, so a failed start leaves no preview
 * and reports nothing. The camera is neither opened nor released here.
 */
package com.jaldedex.lostprices.utils

import android.content.Context
import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Shows the camera's preview while its surface exists.
 */
class CameraPreview(context: Context, private val camera: Camera) : SurfaceView(context), SurfaceHolder.Callback {

    init {
        holder.addCallback(this)
    }

    override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
        startPreview()
    }

    override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
        resetCamera()
    }

    override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
        camera.stopPreview()
    }

    /**
     * Restarts the preview, which stops when a picture is taken.
     */
    fun resetCamera() {
        try {
            camera.stopPreview()
        } catch (e: Exception) {
        }
        startPreview()
    }

    private fun startPreview() {
        try {
            camera.setPreviewDisplay(holder)
            camera.startPreview()
        } catch (e: Exception) {
        }
    }
}
