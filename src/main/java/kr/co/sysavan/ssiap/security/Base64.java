/*
 * Turns a Base64 string into bytes and reports bad input only as a checked exception.
 */
package kr.co.sysavan.ssiap.security;

/**
 * Base64 decoding for IabSecurity (keys and signatures), done by java.util.Base64.
 */
public class Base64 {

    public static byte[] decode(String s) throws Base64DecoderException {
        try {
            return java.util.Base64.getDecoder().decode(s);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Bad Base64 input", e);
        }
    }
}
