/*
 * Stand-in for the outside class com.ibm.misc.HexDumpEncoder, which no registry
 * serves: a hex dump of 16 bytes a line, each line the offset, the bytes in hex
 * and the printable characters.
 */
package com.ibm.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexDumpEncoder {

    public void encodeBuffer(InputStream in, OutputStream out) throws IOException {
        byte[] line = new byte[16];
        int offset = 0;
        int count;
        while ((count = in.readNBytes(line, 0, line.length)) > 0) {
            StringBuilder text = new StringBuilder(String.format("%04X: ", offset));
            for (int i = 0; i < line.length; i++) {
                text.append(i < count ? String.format("%02X ", line[i]) : "   ");
            }
            text.append(' ');
            for (int i = 0; i < count; i++) {
                char c = (char) (line[i] & 0xff);
                text.append(c >= 0x20 && c < 0x7f ? c : '.');
            }
            text.append('\n');
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            offset += count;
        }
    }

    // dumps the buffer from its position to its limit, which it reads
    public void encodeBuffer(ByteBuffer buffer, OutputStream out) throws IOException {
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        encodeBuffer(new ByteArrayInputStream(bytes), out);
    }
}
