package ru.CryptoPro.JCP.tools;

import java.io.IOException;
import java.util.Base64;

/**
 * Stand-in for CryptoPro JCP's Base64 decoder; line breaks and spaces are skipped.
 */
public class Decoder {

    public byte[] decodeBuffer(String text) throws IOException {
        try {
            return Base64.getDecoder().decode(text.replaceAll("\\s", ""));
        } catch (IllegalArgumentException e) {
            throw new IOException("Not Base64: " + e.getMessage(), e);
        }
    }
}
