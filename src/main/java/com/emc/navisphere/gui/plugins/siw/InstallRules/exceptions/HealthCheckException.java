/*
 * Checked exception for health-check errors; each constructor passes its message and/or cause
 * unchanged to Exception.
 */
package com.emc.navisphere.gui.plugins.siw.InstallRules.exceptions;

/**
 * Class HealthCheckException
 *
 * Exception raised for health check errors.
 */
public class HealthCheckException extends Exception {

    public HealthCheckException() {
        super();
    }

    public HealthCheckException(String message) {
        super(message);
    }

    public HealthCheckException(String message, Throwable cause) {
        super(message, cause);
    }

    public HealthCheckException(Throwable cause) {
        super(cause);
    }
}
