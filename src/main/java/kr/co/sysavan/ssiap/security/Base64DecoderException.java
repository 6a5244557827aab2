/*
 * Checked exception that carries the library's decode error as its cause.
 */
package kr.co.sysavan.ssiap.security;

/**
 * Thrown by {@link Base64#decode(String)} when its input is not valid Base64.
 */
public class Base64DecoderException extends Exception {

    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
