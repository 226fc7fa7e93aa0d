/*
 * Exports a file from the app's own storage to a location the user picks. save validates the
 * source path and filename, then opens the system create-document picker. saveResult copies the
 * bytes to the returned URI. The source path is resolved again from the call when copying, so a
 * file that is gone or has moved outside the allowed directories by then is rejected. Dismissing
 * the picker resolves with cancelled true; success resolves with cancelled false and the
 * destination URI.
 */
package com.quatenia.chineselearning;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/** Copies an app-private worksheet file to a destination the user picks via SAF. */
@CapacitorPlugin(name = "WorksheetFileSave")
public class WorksheetFileSavePlugin extends Plugin {

    @PluginMethod
    public void save(final PluginCall call) {
        final String path = call.getString("path");
        final String filename = call.getString("filename");
        // Defaults to the PDF MIME type when the caller gives none.
        final String contentType = call.getString("contentType", "application/pdf");
        if(path == null || path.trim().isEmpty()) {
            call.reject("A source file path is required.", "invalid_path");
            return;
        }
        if(!isSafeFilename(filename)) {
            call.reject("A safe filename is required.", "invalid_filename");
            return;
        }
        try {
            // Called only to validate; the returned file is discarded, and the picker is not shown
            // for a bad path.
            resolvePrivateFile(path.trim());
        }
        catch(final IOException | SecurityException error) {
            // The message from resolvePrivateFile is passed straight to the caller.
            call.reject(error.getMessage(), "invalid_path", error);
            return;
        }

        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(contentType);
        // The trimmed filename is only suggested as the document title; the picker may return a
        // different name.
        intent.putExtra(Intent.EXTRA_TITLE, filename.trim());
        // Capacitor keeps the call and passes it to saveResult along with the activity result.
        startActivityForResult(call, intent, "saveResult");
    }

    @ActivityCallback
    private void saveResult(final PluginCall call, final ActivityResult result) {
        // A non-OK result or missing data counts as cancellation and is resolved, not rejected.
        if(result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            final JSObject response = new JSObject();
            response.put("cancelled", true);
            call.resolve(response);
            return;
        }
        final Uri destination = result.getData().getData();
        if(destination == null) {
            call.reject("No save destination was selected.", "missing_destination");
            return;
        }
        // The path is read from the call again; its "" default makes resolvePrivateFile throw
        // SecurityException, which is caught below.
        try(
            final InputStream input = new FileInputStream(resolvePrivateFile(call.getString("path", "").trim()));
            final OutputStream output = getContext().getContentResolver().openOutputStream(destination, "w")
        ) {
            if(output == null) {
                throw new IOException("Unable to open the selected destination.");
            }
            // Copies in 32 KB chunks until read returns -1 at end of stream.
            final byte[] buffer = new byte[32768];
            int read;
            while((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
        }
        catch(final IOException | SecurityException error) {
            // Covers failures both in resolving the source and in opening or writing either
            // stream.
            call.reject("Unable to save the worksheet.", "save_failed", error);
            return;
        }
        final JSObject response = new JSObject();
        response.put("cancelled", false);
        response.put("uri", destination.toString());
        call.resolve(response);
    }

    private File resolvePrivateFile(final String value) throws IOException {
        final Uri uri = Uri.parse(value);
        if(uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
            throw new SecurityException("Only app-private file URLs are allowed.");
        }
        final String filePath = uri.getScheme() == null ? value : uri.getPath();
        if(filePath == null || filePath.trim().isEmpty()) {
            throw new SecurityException("The source file path is invalid.");
        }
        // Canonicalizing resolves ".." segments and symlinks before the containment check.
        final File file = new File(filePath).getCanonicalFile();
        if(!file.isFile() || !isInsideAllowedDirectory(file)) {
            throw new SecurityException("The worksheet must be an app-private file.");
        }
        return file;
    }

    private boolean isSafeFilename(final String filename) {
        if(filename == null || filename.trim().isEmpty()) {
            return false;
        }
        final String trimmed = filename.trim();
        // The name must equal its own last path component, so "report.pdf" passes while "a/b.pdf"
        // or "../x.pdf" fail.
        return trimmed.equals(new File(trimmed).getName());
    }

    private boolean isInsideAllowedDirectory(final File file) throws IOException {
        // The external directories may be null when external storage is unavailable; such entries
        // are skipped below.
        final List<File> directories = Arrays.asList(
            getContext().getFilesDir(),
            getContext().getCacheDir(),
            getContext().getExternalFilesDir(null),
            getContext().getExternalCacheDir()
        );
        final String canonicalPath = file.getCanonicalPath();
        for(final File directory : directories) {
            if(directory == null) {
                continue;
            }
            final String allowed = directory.getCanonicalPath();
            // The appended separator keeps a sibling such as ".../files2" from matching the
            // allowed directory ".../files".
            if(canonicalPath.equals(allowed) || canonicalPath.startsWith(allowed + File.separator)) {
                return true;
            }
        }
        return false;
    }
}
