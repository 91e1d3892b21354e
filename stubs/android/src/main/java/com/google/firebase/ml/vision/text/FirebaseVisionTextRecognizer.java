// Stand-in for Firebase ML Vision's on-device text recognizer (not served): a working replacement
// that runs Debian's `tesseract <image> stdout tsv` and makes a block of each paragraph it finds.
package com.google.firebase.ml.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.ml.vision.common.FirebaseVisionImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseVisionTextRecognizer {
    /** Recognizes on a background thread; the Task fails with the exception if tesseract does. */
    public Task<FirebaseVisionText> processImage(FirebaseVisionImage image) {
        TaskCompletionSource<FirebaseVisionText> source = new TaskCompletionSource<>();
        new Thread(() -> {
            try {
                source.setResult(recognize(image.toFile()));
            } catch (Exception e) {
                source.setException(e);
            }
        }, "tesseract").start();
        return source.getTask();
    }

    private static FirebaseVisionText recognize(File image) throws IOException, InterruptedException {
        File errors = File.createTempFile("tesseract", ".log");
        try {
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "tsv")
                    .redirectError(errors).start();
            // Words by paragraph ("page.block.par") and line; tsv columns: level page_num block_num
            // par_num line_num word_num left top width height conf text, words at level 5.
            Map<String, Map<String, StringBuilder>> paragraphs = new LinkedHashMap<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String row;
                while ((row = reader.readLine()) != null) {
                    String[] cells = row.split("\t");
                    if (cells.length < 12 || !cells[0].equals("5") || cells[11].trim().isEmpty()) continue;
                    Map<String, StringBuilder> lines = paragraphs.computeIfAbsent(cells[1] + "." + cells[2] + "." + cells[3], k -> new LinkedHashMap<>());
                    StringBuilder line = lines.computeIfAbsent(cells[4], k -> new StringBuilder());
                    line.append(line.length() == 0 ? "" : " ").append(cells[11].trim());
                }
            }
            if (process.waitFor() != 0) {
                throw new IOException("Text recognition failed: " + new String(Files.readAllBytes(errors.toPath()), StandardCharsets.UTF_8).trim());
            }
            List<FirebaseVisionText.TextBlock> blocks = new ArrayList<>();
            for (Map<String, StringBuilder> lines : paragraphs.values()) {
                List<FirebaseVisionText.Line> blockLines = new ArrayList<>();
                for (StringBuilder line : lines.values()) blockLines.add(new FirebaseVisionText.Line(line.toString()));
                blocks.add(new FirebaseVisionText.TextBlock(blockLines));
            }
            return new FirebaseVisionText(blocks);
        } finally {
            errors.delete();
        }
    }
}
