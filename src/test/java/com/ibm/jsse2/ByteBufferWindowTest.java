/*
 * Checks ByteBufferWindow in both directions: gathering a range of source buffers into one
 * destination, and scattering one source over a range of destinations. It also checks that the
 * window restores the positions and limits the buffers had when it was made, and which arguments
 * the constructors refuse.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ByteBufferWindowTest {

    private static ByteBuffer text(String s) {
        return ByteBuffer.wrap(s.getBytes(StandardCharsets.US_ASCII));
    }

    @Test
    void gathersSourcesIntoOneDestination() {
        ByteBuffer[] sources = {text("xx"), text("abc"), text("de"), text("fgh")};
        ByteBuffer destination = ByteBuffer.allocate(10);
        // Offset 1 and length 3 take abc, de and fgh, so 3 + 2 + 3 = 8 bytes remain and xx is left
        // out.
        ByteBufferWindow window = new ByteBufferWindow(sources, 1, 3, destination);
        assertEquals(8, window.getRemaining());

        // Six bytes use all of abc and de and one byte of fgh, so sources[3] ends at position 1.
        window.copyTo(6);
        assertEquals(6, window.getBytesConsumed());
        assertEquals(6, window.getConsumedInWindow());
        assertArrayEquals("abcdef".getBytes(StandardCharsets.US_ASCII),
                Arrays.copyOf(destination.array(), 6));
        assertEquals(0, sources[0].position());

        // Both resets are needed: the destination returns to position 0 and limit 10, and the
        // partly read last source to position 0 and limit 3.
        window.resetPositions();
        window.resetLimits();
        assertEquals(0, destination.position());
        assertEquals(10, destination.limit());
        assertEquals(0, sources[3].position());
        assertEquals(3, sources[3].limit());
    }

    @Test
    void scattersOneSourceOverDestinations() {
        ByteBuffer source = text("hello world");
        ByteBuffer[] destinations = {ByteBuffer.allocate(4), ByteBuffer.allocate(4), ByteBuffer.allocate(8)};
        ByteBufferWindow window = new ByteBufferWindow(source, destinations, 0, 3);

        // Eleven bytes fill the two 4-byte destinations with hell and o wo, and put the remaining
        // rld in the third, leaving it at position 3.
        window.copyFrom(source);
        assertEquals(11, window.getBytesConsumed());
        assertEquals(11, window.getConsumedInWindow());
        assertArrayEquals("hell".getBytes(StandardCharsets.US_ASCII), destinations[0].array());
        assertArrayEquals("o wo".getBytes(StandardCharsets.US_ASCII), destinations[1].array());
        assertEquals(3, destinations[2].position());

        window.resetPositions();
        window.resetLimits();
        assertEquals(0, source.position());
        assertEquals(11, source.limit());
        assertEquals(0, destinations[2].position());
    }

    @Test
    void refusesBadArguments() {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        ByteBuffer[] buffers = {ByteBuffer.allocate(4), ByteBuffer.allocate(4)};
        assertThrows(IllegalArgumentException.class,
                () -> new ByteBufferWindow((ByteBuffer[]) null, 0, 0, buffer));
        // Offset 1 plus length 2 runs past an array of two.
        assertThrows(IndexOutOfBoundsException.class,
                () -> new ByteBufferWindow(buffers, 1, 2, buffer));
        // A read-only destination is refused when the window is made, before any copy.
        assertThrows(ReadOnlyBufferException.class,
                () -> new ByteBufferWindow(buffers, 0, 2, buffer.asReadOnlyBuffer()));
        ByteBuffer[] readOnly = {buffer.asReadOnlyBuffer()};
        assertThrows(ReadOnlyBufferException.class,
                () -> new ByteBufferWindow(buffer, readOnly, 0, 1));
    }
}
