/*
 * Measures one span in whole seconds through static state shared by the whole process. start
 * records the time and stop stores the truncated seconds; for example, 2500 ms gives 2.
 */
package com.elsario.zoomrx.util;

public class Timer {
    private static long startTime;
    private static int elapsedTime;

    public static void start() {
        startTime = System.currentTimeMillis();
    }

    public static void stop() {
        elapsedTime = (int) ((System.currentTimeMillis() - startTime) / 1000.0);
        startTime = 0;
    }

    public static int getElapsedTime() {
        return elapsedTime;
    }
}
