/*
 * Gives the web layer a Map.open call that passes a geo: URI to whatever app handles ACTION_VIEW
 * for it, and reports whether one was found.
 */
package com.belnoria.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Opens a geo: location in the device's maps application.
 */
@CapacitorPlugin(name = "Map")
public class MapPlugin extends Plugin {

    @PluginMethod
    public void open(PluginCall call) {
        var url = call.getString("url", "");
        // Anything that does not begin with the lowercase "geo:" scheme is rejected with the code
        // "url".
        if (url == null || !url.startsWith("geo:")) {
            call.reject("url");
            return;
        }
        var intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException e) {
            // No installed app can show the location.
            call.reject("no-maps");
        }
    }
}
