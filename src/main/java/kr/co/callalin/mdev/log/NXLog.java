/*
 * Writes debug messages to the platform log under tag NXLog.
 */
package kr.co.callalin.mdev.log;

import kr.co.callalin.utility.Logger;

public class NXLog {
    public static void debug(String msg) {
        Logger.d("NXLog", msg);
    }
}
