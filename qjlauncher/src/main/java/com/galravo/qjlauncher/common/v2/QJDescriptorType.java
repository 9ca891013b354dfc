/*
 * Lists four descriptor kinds. getDisplayName maps each of them to a fixed human-readable label,
 * and its default branch returns null only for a constant that has no case.
 */
package com.galravo.qjlauncher.common.v2;

public enum QJDescriptorType {
    APP_CONFIG, GALRAVO_RUNTIME, JAVA_RUNTIME, QJLAUNCHER_DISTRIBUTION;

    public String getDisplayName() {
        switch (this) {
            case APP_CONFIG:
                return "Application Configuration";
            case GALRAVO_RUNTIME:
                return "Galravo Runtime";
            case JAVA_RUNTIME:
                return "Java Runtime";
            case QJLAUNCHER_DISTRIBUTION:
                return "QJLauncher Distribution";
            default:
                return null;
        }
    }
}
