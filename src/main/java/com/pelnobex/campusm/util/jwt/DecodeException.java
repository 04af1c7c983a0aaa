package com.pelnobex.campusm.util.jwt;

/**
 * The exception that is thrown when the token payload could not be parsed into all of its parts.
 */
public class DecodeException extends RuntimeException {
    /**
     * Unchecked, so a parse failure propagates without being declared. The constructors are
     * package-private.
     */
    DecodeException(String message) {
        super(message);
    }

    DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
