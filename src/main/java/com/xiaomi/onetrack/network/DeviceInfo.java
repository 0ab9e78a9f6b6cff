/*
 * Builds the device JSON once in create and keeps it as a string, so each toString returns the
 * same text without rebuilding it.
 */
package com.xiaomi.onetrack.network;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/** The device header: the model, the OS release and the SDK level as a small JSON text. */
public class DeviceInfo {
    private final String json;

    private DeviceInfo(String json) {
        this.json = json;
    }

    public static DeviceInfo create(Context context) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("model", Build.MODEL);
        fields.put("os", Build.VERSION.RELEASE);
        // SDK_INT goes in as an Integer, so it shows as a bare number such as "sdk":34, while
        // model and os are quoted strings such as "os":"14".
        fields.put("sdk", Build.VERSION.SDK_INT);
        return new DeviceInfo(new JSONObject(fields).toString());
    }

    @Override
    public String toString() {
        return json;
    }
}
