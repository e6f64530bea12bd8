package com.belnoria.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

// Opens a page in the system's Custom Tabs browser rather than in the
// app's webview.
@CapacitorPlugin(name = "AuthTab")
public class AuthTabPlugin extends Plugin {

    // The raw action and extras of the Custom Tabs protocol, as
    // androidx.browser's CustomTabsIntent sends them.
    private static final String SERVICE = "android.support.customtabs.action.CustomTabsService";
    private static final String EXTRA_SESSION = "android.support.customtabs.extra.SESSION";
    private static final String EXTRA_TOOLBAR_COLOR = "android.support.customtabs.extra.TOOLBAR_COLOR";
    private static final String EXTRA_TITLE_VISIBILITY = "android.support.customtabs.extra.TITLE_VISIBILITY";
    private static final String EXTRA_SHARE_STATE = "androidx.browser.customtabs.extra.SHARE_STATE";
    private static final int SHOW_PAGE_TITLE = 1;
    private static final int SHARE_STATE_OFF = 2;
    private static final int TOOLBAR = 0xFF0A3D33;

    // The browser to open the page in: the default browser when it
    // supports Custom Tabs, else Chrome, else the first one that does.
    private String customTabsPackage() {
        PackageManager manager = getContext().getPackageManager();
        // Only packages offering the Custom Tabs service count. With none, this returns null and
        // open() sends the intent unpinned.
        List<ResolveInfo> providers = manager.queryIntentServices(new Intent(SERVICE), 0);
        if (providers == null || providers.isEmpty()) return null;
        // An https probe finds the user's default browser. When it names no provider, the loop
        // falls through to Chrome or the first provider.
        ResolveInfo defaultBrowser = manager.resolveActivity(
            new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost")), PackageManager.MATCH_DEFAULT_ONLY
        );
        String fallback = null;
        String chrome = null;
        for (ResolveInfo provider : providers) {
            if (provider.serviceInfo == null) continue;
            String packageName = provider.serviceInfo.packageName;
            // A provider that is the default browser ends the search at once, ahead of Chrome.
            if (defaultBrowser != null && defaultBrowser.activityInfo != null && packageName.equals(defaultBrowser.activityInfo.packageName)) return packageName;
            if ("com.android.chrome".equals(packageName)) chrome = packageName;
            // The first provider in query order, used only when neither the default browser nor
            // Chrome offers the service.
            if (fallback == null) fallback = packageName;
        }
        return chrome != null ? chrome : fallback;
    }

    @PluginMethod
    public void open(PluginCall call) {
        String url = call.getString("url");
        // Null, http and every other scheme are rejected before any intent is built.
        if (url == null || !url.startsWith("https://")) {
            call.reject("an https address is needed");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // An empty session extra, which marks the intent as a Custom Tab.
        Bundle session = new Bundle();
        session.putBinder(EXTRA_SESSION, null);
        intent.putExtras(session);
        intent.putExtra(EXTRA_TOOLBAR_COLOR, TOOLBAR);
        intent.putExtra(EXTRA_TITLE_VISIBILITY, SHOW_PAGE_TITLE);
        // No Share button in the toolbar.
        intent.putExtra(EXTRA_SHARE_STATE, SHARE_STATE_OFF);
        String target = customTabsPackage();
        // With no provider the intent is left unpinned, so any activity handling VIEW for the
        // address may open it.
        if (target != null) intent.setPackage(target);
        try {
            // The activity is started from the plugin's activity, so no NEW_TASK flag is set.
            getActivity().startActivity(intent);
            call.resolve();
        } catch (ActivityNotFoundException notFound) {
            // No browser at all.
            call.reject("no browser", notFound);
        }
    }
}
