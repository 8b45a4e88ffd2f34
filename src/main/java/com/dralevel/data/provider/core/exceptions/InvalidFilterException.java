/*
 * Unchecked exception built from a message alone, with no cause attached.
 */
package com.dralevel.data.provider.core.exceptions;

public class InvalidFilterException extends RuntimeException {

    public InvalidFilterException(String msg) {
        super(msg);
    }

}
