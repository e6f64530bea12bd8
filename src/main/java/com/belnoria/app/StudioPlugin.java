/*
 * Takes a Base64 WAV from the web layer and writes it to one fixed file in the app's cache. It
 * then opens the system share chooser on that file through a FileProvider URI, with read
 * permission granted. Empty input, bad Base64, header-only data, write errors and a missing
 * activity are all rejected with the same empty code.
 */
package com.belnoria.app;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Hands a recitation out of the app: writes the WAV to the app's cache and
 * opens the OS share sheet on that one file.
 */
@CapacitorPlugin(name = "Studio")
public class StudioPlugin extends Plugin {
    /**
     * Size of a standard WAV header; data no longer than this holds no samples and is rejected.
     */
    private static final int HEADER = 44;

    @PluginMethod
    public void shareWav(PluginCall call) {
        String b64 = call.getString("base64", "");
        if (b64 == null || b64.isEmpty()) {
            call.reject("empty");
            return;
        }
        byte[] wav;
        try {
            // Malformed Base64 is rejected like empty input.
            wav = Base64.decode(b64, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            call.reject("empty");
            return;
        }
        if (wav.length <= HEADER) {
            call.reject("empty");
            return;
        }
        // A fixed name, so each share overwrites the previous file.
        File out = new File(getContext().getCacheDir(), "recitation.wav");
        try (FileOutputStream s = new FileOutputStream(out)) {
            s.write(wav);
        } catch (Exception e) {
            // A partly written file is removed, or marked for deletion at exit if removal fails.
            if (out.exists() && !out.delete()) {
                out.deleteOnExit();
            }
            call.reject("empty");
            return;
        }
        if (getActivity() == null) {
            call.reject("empty");
            return;
        }
        // The authority must match a FileProvider declared as the package name plus .fileprovider.
        Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", out);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("audio/wav");
        send.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the chosen app read the content URI without any storage permission of its own.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().startActivity(Intent.createChooser(send, "مشاركة التلاوة"));
        call.resolve();
    }
}
