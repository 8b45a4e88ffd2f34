/*
 * Unchecked exception carrying a message and optionally the underlying cause; AbstractDataProvider
 * wraps SQL failures from data fetching in it.
 */
package com.dralevel.data.provider.core.exceptions;

public class DataProviderRuntimeException extends RuntimeException {

    private static final long serialVersionUID = -9090532587342251773L;

    public DataProviderRuntimeException(String msg) {
        super(msg);
    }

    public DataProviderRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
