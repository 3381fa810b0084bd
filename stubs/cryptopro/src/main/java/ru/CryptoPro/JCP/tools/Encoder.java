package ru.CryptoPro.JCP.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Stand-in for CryptoPro JCP's Base64 encoder (MIME lines).
 */
public class Encoder {

    public void encode(InputStream in, OutputStream out) throws IOException {
        out.write(Base64.getMimeEncoder().encode(in.readAllBytes()));
    }
}
