/*
 * Decompresses zlib-format deflate data in memory with java.util.zip.Inflater, optionally decoding
 * the result as UTF-8 text.
 */
package com.melvirex.dragonoverseer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Codec {

    public static byte[] inflate(byte[] input) throws IOException, DataFormatException {
        Inflater inflater = new Inflater();
        try {
        inflater.setInput(input);

        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream(input.length);
        byte[] buffer = new byte[1024];
        // Reads 1024-byte chunks until the stream's end marker; a zero-byte read while the
        // inflater wants more input or a preset dictionary means the data cannot finish, and
        // throwing stops an endless loop.
        while(!inflater.finished()) {
            int count = inflater.inflate(buffer);
            if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                throw new DataFormatException("Incomplete deflate stream");
            }
            byteOutput.write(buffer, 0, count);
        }
        byteOutput.close();
        return byteOutput.toByteArray();
        } finally {
            // Frees the inflater's native memory even when decoding throws.
            inflater.end();
        }
    }

    public static String inflateToString(byte[] input) throws IOException, DataFormatException {
        return new String(inflate(input), Charset.forName("UTF-8"));
    }

}
