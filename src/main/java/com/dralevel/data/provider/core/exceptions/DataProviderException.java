package com.dralevel.data.provider.core.exceptions;

/**
 * Checked, for request validation failures that the service turns into an error reply.
 */
public class DataProviderException extends Exception {

    public DataProviderException(String msg) {
        super(msg);
    }

}
