/*
 * Callback contract that hands its implementer an image path string, which may be null.
 */
package com.jaldedex.lostprices.interfaces

interface UploadImageListener {
    fun onUploadImageListener(path: String?)
}
