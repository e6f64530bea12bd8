package com.belnoria.app;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// A compass heading from the rotation vector sensor, which keeps the
// needle level whichever way the phone is tilted. Readings that jump too
// far from the smoothed heading are dropped rather than averaged in, until a
// few in a row show that the phone has turned.
@CapacitorPlugin(name = "Compass")
public class CompassPlugin extends Plugin implements SensorEventListener {
    private SensorManager manager;
    // The smoothed heading in degrees; NaN until the first reading.
    private float lastDegrees = Float.NaN;

    // A reading further than this from the smoothed heading is dropped.
    private static final float JUMP_DEGREES = 35f;
    // The share of the gap to a new reading that is crossed per reading.
    private static final float SPEED = 0.15f;
    // This many far readings in a row are a real turn, not a glitch.
    private static final int TURNED = 3;
    // Far readings dropped in a row.
    private int dropped;

    // Moves the smoothed heading toward a reading; false when the reading
    // jumps too far and is dropped.
    private boolean steady(float degrees) {
        if (Float.isNaN(lastDegrees)) {
            lastDegrees = degrees;
            dropped = 0;
            return true;
        }
        // The gap is taken the short way round the circle. From 350 to 10 the raw gap is -340,
        // which wraps to +20.
        float gap = degrees - lastDegrees;
        if (gap > 180) gap -= 360;
        if (gap < -180) gap += 360;
        // A dropped reading leaves the heading unchanged, and no event is sent for it. At the
        // TURNED-th far reading in a row the phone has turned, and the heading is taken from it.
        if (Math.abs(gap) > JUMP_DEGREES && ++dropped < TURNED) return false;
        if (dropped >= TURNED) {
            lastDegrees = degrees;
            dropped = 0;
            return true;
        }
        dropped = 0;
        // Java's % keeps the sign, so 360 is added first. At 0.5 with a gap of -5.5, 0.5 - 0.825 =
        // -0.325 becomes 359.675. At 359 with a gap of +10, 360.5 becomes 0.5.
        lastDegrees = ((lastDegrees + gap * SPEED) + 360) % 360;
        return true;
    }

    @PluginMethod
    public void start(PluginCall call) {
        manager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = manager == null ? null : manager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        JSObject out = new JSObject();
        if (sensor == null || manager == null) {
            // No rotation sensor on this phone.
            out.put("available", false);
            call.resolve(out);
            return;
        }
        // A fresh start takes the first reading as it is instead of
        // sliding to it from the last heading.
        lastDegrees = Float.NaN;
        // Readings arrive at the SENSOR_DELAY_GAME rate until stop() unregisters this listener.
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        out.put("available", true);
        call.resolve(out);
    }

    @PluginMethod
    public void reset(PluginCall call) {
        // Forget the smoothed heading; the next reading is taken as it is.
        lastDegrees = Float.NaN;
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Unregisters this listener from every sensor. The smoothed heading is kept until the next
        // start or reset.
        if (manager != null) manager.unregisterListener(this);
        call.resolve();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() != Sensor.TYPE_ROTATION_VECTOR) return;
        // getOrientation gives the azimuth in radians from -π to π. It is turned into 0 to 360
        // degrees below, so -90 becomes 270.
        float[] rotation = new float[9];
        SensorManager.getRotationMatrixFromVector(rotation, event.values);
        float[] angles = new float[3];
        SensorManager.getOrientation(rotation, angles);
        float degrees = (float) Math.toDegrees(angles[0]);
        if (degrees < 0) degrees += 360;
        if (!steady(degrees)) return;
        JSObject out = new JSObject();
        // The smoothed heading is sent, not the raw reading.
        out.put("heading", lastDegrees);
        notifyListeners("heading", out);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}
}
