/*
 * A static shorthand that sends a debug message through Logger's added adapters.
 */
package com.dortenix.v3.cubigov3.tools;

import com.orhanobut.logger.Logger;

public class Actions {
    public static void LOG_DEBUG(String message) {
        Logger.d(message);
    }
}
