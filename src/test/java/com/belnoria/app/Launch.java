package com.belnoria.app;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.Bridge;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host here, as the README's start command does: Robolectric opens the
 * manifest's launcher activity, and what came up is printed. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher activity: " + launcher.getComponent().getClassName());
        if (!MainActivity.class.getName().equals(launcher.getComponent().getClassName())) {
            throw new AssertionError("the manifest's launcher is not MainActivity");
        }
        MainActivity activity = AppHost.launch(launcher).get();
        Bridge bridge = activity.getBridge();
        Field plugins = Bridge.class.getDeclaredField("plugins");
        plugins.setAccessible(true);
        System.out.println("resumed: " + !activity.isFinishing() + ", web view: " + bridge.getWebView().getClass().getName());
        System.out.println("plugins: " + ((Map<?, ?>) plugins.get(bridge)).keySet());
        System.out.println("page got: " + AppHost.lastScript());
    }
}
