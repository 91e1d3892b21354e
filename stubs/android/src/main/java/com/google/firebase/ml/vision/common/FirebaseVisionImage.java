// Stand-in for Firebase ML Vision's image (text recognition, not served): a file the tesseract
// recognizer reads, or a bitmap written to a temporary PNG when it is recognized.
package com.google.firebase.ml.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class FirebaseVisionImage {
    private final File file;
    private final Bitmap bitmap;

    private FirebaseVisionImage(File file, Bitmap bitmap) {
        this.file = file;
        this.bitmap = bitmap;
    }

    /** Callers pass file Uris. */
    public static FirebaseVisionImage fromFilePath(Context context, Uri uri) throws IOException {
        File file = new File(uri.getPath());
        if (!file.canRead()) throw new FileNotFoundException(uri.toString());
        return new FirebaseVisionImage(file, null);
    }

    /** The bitmap is read only when the image is recognized. */
    public static FirebaseVisionImage fromBitmap(Bitmap bitmap) {
        return new FirebaseVisionImage(null, bitmap);
    }

    /** The file to recognize; a bitmap is written to a temporary PNG, deleted at exit. */
    public File toFile() throws IOException {
        if (file != null) return file;
        File png = File.createTempFile("vision", ".png");
        png.deleteOnExit();
        try (OutputStream out = new FileOutputStream(png)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Could not write the image");
        }
        return png;
    }
}
