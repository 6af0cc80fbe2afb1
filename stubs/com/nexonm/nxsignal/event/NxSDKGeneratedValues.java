// Stand-in for the analytics SDK's generated values; the SDK is not served. The device UUID is
// made once per process.
package com.nexonm.nxsignal.event;

import java.util.UUID;

public class NxSDKGeneratedValues {
    private static final NxSDKGeneratedValues INSTANCE = new NxSDKGeneratedValues();
    private final String uuid = UUID.randomUUID().toString();

    public static NxSDKGeneratedValues getInstance() {
        return INSTANCE;
    }

    public String getUUID() {
        return uuid;
    }
}
