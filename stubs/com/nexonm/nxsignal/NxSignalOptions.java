// Stand-in for the analytics SDK's options; the SDK and its server are not served. It keeps what
// is set on it.
package com.nexonm.nxsignal;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NxSignalOptions {
    final Map<String, Object> values = new HashMap<>();

    public void setAutoTrackLaunchEvents(boolean autoTrackLaunchEvents) {
        values.put("auto_track_launch_events", autoTrackLaunchEvents);
    }

    public void setEnvironment(String environment) {
        values.put("environment", environment);
    }

    public void setLogLevel(String logLevel) {
        values.put("log_level", logLevel);
    }

    public void setOutputLoggingToConsole(boolean outputLoggingToConsole) {
        values.put("output_logging_to_console", outputLoggingToConsole);
    }

    public void setConfig(String config) {
        values.put("config", config);
    }

    public void setGame_id(String gameId) {
        values.put("game_id", gameId);
    }

    public void setService_id(String serviceId) {
        values.put("service_id", serviceId);
    }

    @Override
    public String toString() {
        return new JSONObject(values).toString();
    }
}
