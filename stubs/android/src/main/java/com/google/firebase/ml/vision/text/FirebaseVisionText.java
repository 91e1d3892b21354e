// Stand-in for Firebase ML Vision's recognized text (text recognition, not served): blocks of lines
// as the tesseract recognizer found them.
package com.google.firebase.ml.vision.text;

import java.util.ArrayList;
import java.util.List;

public class FirebaseVisionText {
    private final List<TextBlock> textBlocks;

    FirebaseVisionText(List<TextBlock> textBlocks) {
        this.textBlocks = textBlocks;
    }

    /** The blocks' texts, one per line. */
    public String getText() {
        List<String> texts = new ArrayList<>();
        for (TextBlock block : textBlocks) texts.add(block.getText());
        return String.join("\n", texts);
    }

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {
        private final List<Line> lines;

        TextBlock(List<Line> lines) {
            this.lines = lines;
        }

        /** The lines' texts, one per line. */
        public String getText() {
            List<String> texts = new ArrayList<>();
            for (Line line : lines) texts.add(line.getText());
            return String.join("\n", texts);
        }

        public List<Line> getLines() {
            return lines;
        }
    }

    public static class Line {
        private final String text;

        Line(String text) {
            this.text = text;
        }

        public String getText() {
            return text;
        }
    }
}
