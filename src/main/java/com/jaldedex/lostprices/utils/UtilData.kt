package com.jaldedex.lostprices.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.android.gms.maps.model.LatLng
import java.io.File
import java.io.FileOutputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class UtilData {

    val gender = arrayOf("Male", "Female", "Other")

    /**
     * Great-circle (haversine) distance in kilometres, rounded to two decimals.
     */
    fun calculateDistance(from: LatLng, to: LatLng): Double {
        val dLat = Math.toRadians(to.latitude - from.latitude)
        val dLng = Math.toRadians(to.longitude - from.longitude)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(from.latitude)) * Math.cos(Math.toRadians(to.latitude)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        val km = 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return Math.round(km * 100) / 100.0
    }

    /**
     * Scales the image down to at most 1280 px on its longer side and saves it back to the same
     * file as a JPEG of quality 75.
     */
    fun compressSaveBitmapToFile(file: File): File {
        val bounds = BitmapFactory.Options()
        bounds.inJustDecodeBounds = true
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        val options = BitmapFactory.Options()
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize.coerceAtLeast(1) > 1280) {
            options.inSampleSize = options.inSampleSize.coerceAtLeast(1) * 2
        }
        val bitmap = BitmapFactory.decodeFile(file.absolutePath, options) ?: return file
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 75, it) }
        return file
    }

    /**
     * A random token of the given length, from letters and digits.
     */
    fun generateToken(length: Int): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        val random = SecureRandom()
        return (1..length).map { chars[random.nextInt(chars.length)] }.joinToString("")
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" from the server, as e.g. "5 minutes ago"; an unreadable date is
     * returned as it is.
     */
    fun timeAgo(date: String): String {
        val time = try {
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date)!!.time
        } catch (e: Exception) {
            return date
        }
        val seconds = (Date().time - time) / 1000
        val units = listOf("year" to 31536000L, "month" to 2592000L, "week" to 604800L, "day" to 86400L,
                "hour" to 3600L, "minute" to 60L)
        for ((unit, length) in units) {
            val count = seconds / length
            if (count > 0) return "$count $unit${if (count > 1) "s" else ""} ago"
        }
        return "just now"
    }
}
