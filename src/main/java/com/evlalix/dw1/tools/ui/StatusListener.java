/*
 * Callback contract an operation uses to report percent progress, log messages, warnings and
 * errors, check whether speeds, signals and address ranges are accepted, and check completion or
 * reset.
 */
package com.evlalix.dw1.tools.ui;

public interface StatusListener {

    void setProgress(int percent);

    boolean isSupported(int serialSpeed);

    boolean isInRange(double signal);

    boolean matchesRange(int addrBase, int addrLast);

    void logMessage(String message);

    void logWarning(String message);

    void reportError(Exception e);

    void reportErrorWithMessage(String message, Exception e);

    boolean isDone();

    void reset();

}
