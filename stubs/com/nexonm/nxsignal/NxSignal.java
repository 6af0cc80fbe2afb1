// Stand-in for the analytics SDK and its server, which are not served: it keeps the SDK's state
// and writes each event to the log, under the tag "NxSignal", as it would be sent.
package com.nexonm.nxsignal;

import android.content.Context;
import android.util.Log;

import com.nexonm.nxsignal.event.NxSDKGeneratedValues;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NxSignal {
    private static final String TAG = "NxSignal";
    private static NxSignalOptions options;
    private static Map<String, Object> globalDefaultValues = new HashMap<>();
    private static String npsn;

    public static void start(Context context, String apiKey, NxSignalOptions signalOptions) {
        options = signalOptions;
        Log.i(TAG, "start " + apiKey + " " + signalOptions);
    }

    /** Set values replace the started ones; the others stay. */
    public static void setOptions(NxSignalOptions signalOptions) {
        options.values.putAll(signalOptions.values);
        Log.i(TAG, "options " + options);
    }

    /** Sends the event's fields merged over the global defaults. */
    public static void reportCustomEvent(String type, Map<String, Object> fields, Map<String, Object> extras) {
        Map<String, Object> sent = new HashMap<>(globalDefaultValues);
        sent.putAll(fields);
        Log.i(TAG, "event " + type + " " + new JSONObject(sent));
    }

    public static void setGlobalDefaultValues(Map<String, Object> defaultValues) {
        globalDefaultValues = new HashMap<>(defaultValues);
    }

    public static Map<String, Object> getGlobalDefaultValues() {
        return globalDefaultValues;
    }

    public static void setNPSN(String newNpsn) {
        npsn = newNpsn;
    }

    /** Empty until start. */
    public static String getJsonClientMetadata() {
        if (options == null) {
            return "";
        }
        Map<String, Object> metadata = new HashMap<>();
        metadata.put("environment", options.values.get("environment"));
        metadata.put("service_id", options.values.get("service_id"));
        metadata.put("game_id", options.values.get("game_id"));
        metadata.put("npsn", npsn);
        metadata.put("device_id", NxSDKGeneratedValues.getInstance().getUUID());
        return new JSONObject(metadata).toString();
    }
}
