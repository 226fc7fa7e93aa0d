/*
 * Stand-in for ML Kit's on-device text recogniser's result: blocks of lines of elements (words) of
 * symbols (characters), as TextRecognizer reads them from Tesseract.
 */
package com.google.mlkit.vision.text;

import android.graphics.Point;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public final class Text {

    final List<TextBlock> textBlocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static final class TextBlock {

        final List<Line> lines = new ArrayList<>();

        public List<Line> getLines() {
            return lines;
        }
    }

    public static final class Line {

        final List<Element> elements = new ArrayList<>();

        public List<Element> getElements() {
            return elements;
        }
    }

    public static final class Element {

        final List<Symbol> symbols = new ArrayList<>();

        public List<Symbol> getSymbols() {
            return symbols;
        }
    }

    public static final class Symbol {

        private final String text;
        private final Rect boundingBox;
        private final Float confidence;

        public Symbol(final String text, final Rect boundingBox, final Float confidence) {
            this.text = text;
            this.boundingBox = boundingBox;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        /** The box's corners clockwise from the top left. */
        public Point[] getCornerPoints() {
            // In this stub the corners are always the bounding box's own, never rotated or null,
            // unlike ML Kit, whose corner points follow the detected text.
            return new Point[]{
                new Point(boundingBox.left, boundingBox.top),
                new Point(boundingBox.right, boundingBox.top),
                new Point(boundingBox.right, boundingBox.bottom),
                new Point(boundingBox.left, boundingBox.bottom)
            };
        }

        /** From 0 to 1. */
        public Float getConfidence() {
            return confidence;
        }
    }
}
