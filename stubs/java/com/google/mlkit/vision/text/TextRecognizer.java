/*
 * Stand-in for ML Kit's on-device text recogniser: Debian's Tesseract reads the image's traditional and
 * simplified Chinese on a thread of its own, and its hOCR output with character boxes becomes the
 * Text that settles the task on the main thread.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Xml;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class TextRecognizer {

    private final HandlerThread thread = new HandlerThread("TextRecognizer");
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    TextRecognizer() {
        thread.start();
    }

    public Task<Text> process(final InputImage image) {
        final TaskCompletionSource<Text> source = new TaskCompletionSource<>();
        new Handler(thread.getLooper()).post(() -> {
            try {
                // In this stub, recognition runs the image bytes through a Tesseract subprocess,
                // so results depend on that tool and its chi_tra and chi_sim data being installed,
                // unlike ML Kit, which runs its own model in process.
                final Text text = parseHocr(runTesseract(image.getBytes()));
                mainHandler.post(() -> source.setResult(text));
            }
            catch(final Exception error) {
                mainHandler.post(() -> source.setException(error));
            }
        });
        return source.getTask();
    }

    public void close() {
        thread.quitSafely();
    }

    private static String runTesseract(final byte[] image) throws IOException, InterruptedException {
        final Process process = new ProcessBuilder(
            "tesseract", "stdin", "stdout", "-l", "chi_tra+chi_sim", "-c", "hocr_char_boxes=1", "hocr"
        ).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try(OutputStream input = process.getOutputStream()) {
            input.write(image);
        }
        final String hocr = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A nonzero exit, such as for an image format Tesseract can't read, fails the task with an
        // IOException.
        if(process.waitFor() != 0) {
            throw new IOException("Tesseract failed with exit code " + process.exitValue());
        }
        return hocr;
    }

    /** Blocks, lines, words and characters of the hOCR become TextBlock, Line, Element and Symbol. */
    private static Text parseHocr(final String hocr) throws IOException, XmlPullParserException {
        final Text text = new Text();
        Text.TextBlock block = null;
        Text.Line line = null;
        Text.Element element = null;
        final XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(hocr));
        for(int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if(event != XmlPullParser.START_TAG) {
                continue;
            }
            final String title = String.valueOf(parser.getAttributeValue(null, "title"));
            switch(String.valueOf(parser.getAttributeValue(null, "class"))) {
                case "ocr_carea":
                    text.textBlocks.add(block = new Text.TextBlock());
                    break;
                case "ocr_line":
                    block.lines.add(line = new Text.Line());
                    break;
                case "ocrx_word":
                    line.elements.add(element = new Text.Element());
                    break;
                case "ocrx_cinfo":
                    // title: "x_bboxes left top right bottom; x_conf percent"
                    final String[] box = property(title, "x_bboxes").split(" ");
                    element.symbols.add(new Text.Symbol(
                        parser.nextText(),
                        new Rect(Integer.parseInt(box[0]), Integer.parseInt(box[1]), Integer.parseInt(box[2]), Integer.parseInt(box[3])),
                        Float.parseFloat(property(title, "x_conf")) / 100f
                    ));
                    break;
                default:
                    break;
            }
        }
        return text;
    }

    private static String property(final String title, final String name) {
        for(final String part : title.split(";")) {
            if(part.trim().startsWith(name + " ")) {
                return part.trim().substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException("No " + name + " in " + title);
    }
}
