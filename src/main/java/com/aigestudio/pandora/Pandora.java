/*
 * Static entry point: obtain returns the shared generator, and setLog sets the logging flag the
 * package checks.
 */
package com.aigestudio.pandora;

public final class Pandora {
    static boolean logEnabled = false;

    private Pandora() {
    }

    public static TransferableGenerator obtain() {
        return TransferableGenerator.getInstance();
    }

    public static void setLog(boolean on) {
        logEnabled = on;
    }
}
