/*
 * Kills the current process by passing its own pid to killProcess.
 */
package com.TelriBex.FileOpsPro;

/**
 * Ends the app's process.
 */
public class ProcessExit {
    public static void exit() {
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
