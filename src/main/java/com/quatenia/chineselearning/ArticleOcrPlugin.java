/*
 * Exposes a Capacitor plugin that runs ML Kit Chinese text recognition on an image file stored by
 * the app and returns per-symbol geometry. detectText checks the path through resolvePrivateImage,
 * decodes the file into an InputImage and starts a new recognizer asynchronously. On success,
 * buildResult walks blocks, lines, elements and symbols, passing each through buildSymbolData and
 * SymbolData.toJson to build one flat symbols array. Both listeners close the recognizer before
 * settling the call. getCapabilities reports fixed languages and mode.
 */
package com.quatenia.chineselearning;

import android.graphics.Point;
import android.net.Uri;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "ArticleOcr")
public class ArticleOcrPlugin extends Plugin {

  /**
   * Canonical paths resolve ".." and symlinks before comparing. A match needs equality or the
   * directory path plus a separator, so "/data/x/filesOld/a.png" does not match the allowed
   * directory "/data/x/files".
   */
  private boolean isInsideAllowedDirectory(File file) throws IOException {
    List<File> allowedDirectories = Arrays.asList(
      getContext().getFilesDir(),
      getContext().getCacheDir(),
      getContext().getExternalFilesDir(null),
      getContext().getExternalCacheDir()
    );
    String filePath = file.getCanonicalPath();
    for (File allowedDirectory : allowedDirectories) {
      // getExternalFilesDir and getExternalCacheDir return null when external storage is
      // unavailable, so those entries are skipped.
      if (allowedDirectory == null) {
        continue;
      }

      String allowedPath = allowedDirectory.getCanonicalPath();
      if (filePath.equals(allowedPath) || filePath.startsWith(allowedPath + File.separator)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Failures are thrown as SecurityException, and detectText turns them, like IOException, into an
   * "invalid_path" rejection.
   */
  private File resolvePrivateImage(String path) throws IOException {
    if (path.startsWith("http://") || path.startsWith("https://")) {
      throw new SecurityException("Remote image URLs are not allowed.");
    }

    Uri uri = Uri.parse(path);
    // A plain path with no scheme is used as given. Any scheme other than file, such as content,
    // is refused.
    if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
      throw new SecurityException("Only app-private file URLs are allowed.");
    }

    // For file URIs the decoded URI path is used. The file must exist as a regular file, so
    // directories and missing files fail.
    File file = new File(uri.getScheme() != null ? uri.getPath() : path).getCanonicalFile();
    if (!file.isFile() || !isInsideAllowedDirectory(file)) {
      throw new SecurityException("The image must be an app-private file.");
    }
    return file;
  }

  @PluginMethod
  public void getCapabilities(PluginCall call) {
    // Fixed values, with no check on the recognizer. The mode matches the "mode" field that
    // buildResult writes.
    JSObject result = new JSObject();
    result.put("available", true);
    result.put("supportedLanguages", new JSArray(Arrays.asList("zh-Hant", "zh-Hans")));
    result.put("supportedModes", new JSArray(Arrays.asList("platform-default")));
    call.resolve(result);
  }

  @PluginMethod
  public void detectText(PluginCall call) {
    final String path = call.getString("path");
    // Null, empty or whitespace-only paths are rejected here, and only the trimmed path is
    // resolved.
    if (path == null || path.trim().isEmpty()) {
      call.reject("An image path is required.", "invalid_path");
      return;
    }

    final File file;
    try {
      file = resolvePrivateImage(path.trim());
    } catch (IOException | SecurityException exception) {
      call.reject(exception.getMessage(), "invalid_path", exception);
      return;
    }

    final InputImage inputImage;
    try {
      inputImage = InputImage.fromFilePath(getContext(), Uri.fromFile(file));
    } catch (IOException exception) {
      call.reject("Unable to decode the selected image.", "image_decode_failed", exception);
      return;
    }

    // Timing starts after decoding, so processingMs covers client creation and recognition only.
    final long start = System.currentTimeMillis();
    final TextRecognizer recognizer = TextRecognition.getClient(
      new ChineseTextRecognizerOptions.Builder().build()
    );
    // process runs asynchronously, so detectText returns at once. The call is later settled by
    // exactly one of the two listeners.
    recognizer
      .process(inputImage)
      .addOnSuccessListener(
        text -> {
          JSObject result = buildResult(
            text,
            inputImage.getWidth(),
            inputImage.getHeight(),
            System.currentTimeMillis() - start
          );
          recognizer.close();
          call.resolve(result);
        }
      )
      .addOnFailureListener(
        exception -> {
          recognizer.close();
          call.reject("Text recognition failed.", "recognition_failed", exception);
        }
      );
  }

  /**
   * blockIndex counts blocks. lineIndex restarts at 0 in each block, and symbolIndex restarts on
   * each line but runs on across that line's elements. For example, a line with elements "中文" and
   * "学习" gives symbolIndex 0, 1, 2 and 3.
   */
  static JSObject buildResult(Text text, int imageWidth, int imageHeight, long processingMs) {
    JSONArray symbols = new JSArray();

    List<Text.TextBlock> blocks = text.getTextBlocks();
    for (int blockIndex = 0; blockIndex < blocks.size(); blockIndex++) {
      Text.TextBlock block = blocks.get(blockIndex);
      int lineIndex = 0;
      for (Text.Line line : block.getLines()) {
        int symbolIndex = 0;
        for (Text.Element element : line.getElements()) {
          for (Text.Symbol symbol : element.getSymbols()) {
            // A missing bounding box becomes all-zero coordinates, which buildSymbolData drops
            // because right is not greater than left.
            SymbolData symbolData = buildSymbolData(
              symbol.getText(),
              symbol.getBoundingBox() == null ? 0 : symbol.getBoundingBox().left,
              symbol.getBoundingBox() == null ? 0 : symbol.getBoundingBox().top,
              symbol.getBoundingBox() == null ? 0 : symbol.getBoundingBox().right,
              symbol.getBoundingBox() == null ? 0 : symbol.getBoundingBox().bottom,
              flattenPoints(symbol.getCornerPoints()),
              symbol.getConfidence(),
              blockIndex,
              lineIndex,
              symbolIndex
            );
            if (symbolData != null) {
              symbols.put(symbolData.toJson());
            }
            // The index advances even for dropped symbols, so emitted indices can have gaps.
            symbolIndex += 1;
          }
        }
        lineIndex += 1;
      }
    }

    JSObject result = new JSObject();
    result.put("imageWidth", imageWidth);
    result.put("imageHeight", imageHeight);
    result.put("symbols", symbols);
    result.put("processingMs", processingMs);
    result.put("engine", "android-mlkit");
    result.put("mode", "platform-default");
    return result;
  }

  /**
   * Returns null for null or empty text, or for a box with zero or negative width or height. For
   * example, left 10 and right 10 is dropped, and buildResult then skips the symbol.
   */
  static SymbolData buildSymbolData(
    String text,
    int left,
    int top,
    int right,
    int bottom,
    int[] cornerPoints,
    Float confidence,
    int blockIndex,
    int lineIndex,
    int symbolIndex
  ) {
    if (text == null || text.isEmpty() || right <= left || bottom <= top) {
      return null;
    }

    return new SymbolData(
      text,
      left,
      top,
      right,
      bottom,
      cornerPoints,
      confidence,
      blockIndex,
      lineIndex,
      symbolIndex
    );
  }

  /** One recognized symbol with its geometry and confidence. */
  static final class SymbolData {

    final String text;
    final int left;
    final int top;
    final int right;
    final int bottom;

    /**
     * Interleaved x,y values from flattenPoints, or null.
     */
    final int[] cornerPoints;
    /**
     * Boxed, so a missing confidence can be written as JSON null.
     */
    final Float confidence;
    final int blockIndex;
    final int lineIndex;
    final int symbolIndex;

    SymbolData(
      String text,
      int left,
      int top,
      int right,
      int bottom,
      int[] cornerPoints,
      Float confidence,
      int blockIndex,
      int lineIndex,
      int symbolIndex
    ) {
      this.text = text;
      this.left = left;
      this.top = top;
      this.right = right;
      this.bottom = bottom;
      this.cornerPoints = cornerPoints;
      this.confidence = confidence;
      this.blockIndex = blockIndex;
      this.lineIndex = lineIndex;
      this.symbolIndex = symbolIndex;
    }

    JSObject toJson() {
      JSObject box = new JSObject();
      box.put("left", left);
      box.put("top", top);
      box.put("right", right);
      box.put("bottom", bottom);

      JSObject symbol = new JSObject();
      symbol.put("text", text);
      symbol.put("box", box);
      symbol.put("confidence", confidence == null ? JSONObject.NULL : confidence);
      symbol.put("blockIndex", blockIndex);
      symbol.put("lineIndex", lineIndex);
      symbol.put("symbolIndex", symbolIndex);

      // Corners are emitted only for a non-null, even-length array, so an odd leftover value is
      // never read. For example, [1,2,3,4] becomes [{x:1,y:2},{x:3,y:4}]. Otherwise the key is
      // omitted.
      if (cornerPoints != null && cornerPoints.length >= 2 && cornerPoints.length % 2 == 0) {
        JSONArray corners = new JSArray();
        for (int index = 0; index < cornerPoints.length; index += 2) {
          JSObject point = new JSObject();
          point.put("x", cornerPoints[index]);
          point.put("y", cornerPoints[index + 1]);
          corners.put(point);
        }
        symbol.put("cornerPoints", corners);
      }
      return symbol;
    }
  }

  /**
   * Interleaves coordinates, so (5,6),(7,8) becomes [5,6,7,8]. Null or empty input returns null,
   * which leaves cornerPoints out of the JSON.
   */
  private static int[] flattenPoints(Point[] points) {
    if (points == null || points.length <= 0) {
      return null;
    }

    int[] result = new int[points.length * 2];
    for (int index = 0; index < points.length; index += 1) {
      result[index * 2] = points[index].x;
      result[index * 2 + 1] = points[index].y;
    }
    return result;
  }
}
