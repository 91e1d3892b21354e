package com.jaldedex.lostprices.console

import android.content.ComponentName
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.hardware.Camera
import android.provider.MediaStore
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCamera
import java.io.File
import java.net.URLConnection

/**
 * Stand-in for the phone's camera and gallery: a shot is the photo the console (or a test) put in
 * front of the camera; install gives the phone the camera feature and a camera app, which answers
 * ACTION_IMAGE_CAPTURE with that photo; the gallery answers ACTION_PICK with a picture from a file.
 */
@Implements(Camera::class)
class PhoneCamera : ShadowCamera() {
    @RealObject
    private lateinit var camera: Camera

    @Implementation
    override fun takePicture(shutter: Camera.ShutterCallback?, raw: Camera.PictureCallback?, jpeg: Camera.PictureCallback?) {
        shutter?.onShutter()
        jpeg?.onPictureTaken(photo, camera)
    }

    companion object {
        @JvmStatic
        var photo = ByteArray(0)

        fun install(context: Context) {
            val packages = shadowOf(context.packageManager)
            packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true)
            val app = ComponentName("com.android.camera", "com.android.camera.Camera")
            packages.addActivityIfNotPresent(app)
            packages.addIntentFilterForActivity(app, IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }

        /** The camera app's answer to an ACTION_IMAGE_CAPTURE request: the photo, written to its EXTRA_OUTPUT. */
        fun capture(context: Context, request: Intent): Intent {
            context.contentResolver.openOutputStream(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo) }
            return Intent()
        }

        /** The gallery's answer to ACTION_PICK: the picture from the file, added to the phone's media store. */
        fun pick(context: Context, file: File): Intent {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
                put(MediaStore.Images.Media.MIME_TYPE, URLConnection.guessContentTypeFromName(file.name) ?: "image/jpeg")
            }
            val uri = context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            context.contentResolver.openOutputStream(uri)!!.use { it.write(file.readBytes()) }
            return Intent().setData(uri)
        }
    }
}
