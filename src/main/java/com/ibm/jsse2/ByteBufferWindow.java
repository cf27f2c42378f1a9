/*
 * Moves bytes between one buffer and a slice of a buffer array, recording every buffer's starting
 * position and limit so progress can be measured and undone. Construction checks arguments and
 * takes that snapshot. copyTo and copyFrom then move bytes by narrowing limits and leave those
 * limits narrowed. The getters report progress against the snapshot, and resetPositions and
 * resetLimits restore it.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;
import java.nio.ReadOnlyBufferException;

class ByteBufferWindow {
   ByteBuffer buffer;
   ByteBuffer[] buffers;
   private int offset;
   private int length;
   /**
    * Sum of the slice buffers' remaining bytes at construction time; later copies do not update
    * it.
    */
   private int totalRemaining = 0;
   private int startPosition;
   private int startLimit;
   /**
    * Indexed by absolute array index, so only entries in the slice are filled; the others stay
    * zero.
    */
   private int[] startPositions;
   private int[] startLimits;
   private boolean readOnly;
   private static String[] encodedStrings = new String[]{
      xorToString("".toCharArray()),
      xorToString("".toCharArray()),
      xorToString("".toCharArray())
   };

   ByteBufferWindow(ByteBuffer[] sources, int offset, int length, ByteBuffer destination) {
      this.readOnly = true;
      this.initialize(destination, sources, offset, length);
   }

   ByteBufferWindow(ByteBuffer source, ByteBuffer[] destinations, int offset, int length) {
      this.readOnly = false;
      this.initialize(source, destinations, offset, length);
   }

   private void initialize(ByteBuffer single, ByteBuffer[] array, int offset, int length) {
      if (single != null && array != null) {
         // The check is written as offset <= array.length - length so that offset + length cannot
         // overflow.
         if (offset >= 0 && length >= 0 && offset <= array.length - length) {
            // With this flag set, the single buffer must be writable; without it, each slice
            // buffer must be.
            if (this.readOnly) {
               if (single.isReadOnly()) {
                  throw new ReadOnlyBufferException();
               }
            }

            this.startPosition = single.position();
            this.startLimit = single.limit();
            this.startPositions = new int[array.length];
            this.startLimits = new int[array.length];

            for(int index = offset; index < offset + length; ++index) {
               if (array[index] == null) {
                  throw new IllegalArgumentException(encodedStrings[2] + index + encodedStrings[1]);
               }

               if (!this.readOnly && array[index].isReadOnly()) {
                  throw new ReadOnlyBufferException();
               }

               // A null or read-only entry found partway through throws with totals half-built,
               // and the fields below are never assigned.
               this.totalRemaining += array[index].remaining();
               this.startPositions[index] = array[index].position();
               this.startLimits[index] = array[index].limit();
            }

            this.buffer = single;
            this.buffers = array;
            this.offset = offset;
            this.length = length;
         } else {
            throw new IndexOutOfBoundsException();
         }
      } else {
         throw new IllegalArgumentException(encodedStrings[0]);
      }
   }

   /**
    * Clamps each slice buffer's limit to its position plus its chunk, so put moves just that
    * chunk. For example, with remaining bytes 3 and 5 and count 6, this copies 3 and then 3.
    */
   void copyTo(int count) {
      for(int index = this.offset; index < this.offset + this.length && count > 0; ++index) {
         int chunk = Math.min(this.buffers[index].remaining(), count);
         this.buffers[index].limit(this.buffers[index].position() + chunk);
         this.buffer.put(this.buffers[index]);
         count -= chunk;
      }

   }

   void copyFrom(ByteBuffer source) {
      int remaining = source.remaining();

      for(int index = this.offset; index < this.offset + this.length && remaining > 0; ++index) {
         int chunk = Math.min(this.buffers[index].remaining(), remaining);
         // Narrows the source's limit so each put takes only as many bytes as the current slice
         // buffer can hold.
         source.limit(source.position() + chunk);
         this.buffers[index].put(source);
         remaining -= chunk;
      }

      assert source.remaining() == 0;
   }

   int getRemaining() {
      return this.totalRemaining;
   }

   /**
    * Counts bytes that have moved through the single buffer since construction.
    */
   int getBytesConsumed() {
      return this.buffer.position() - this.startPosition;
   }

   /**
    * Counts bytes moved through the slice since construction, summed across all its buffers.
    */
   int getConsumedInWindow() {
      int consumed = 0;

      for(int index = this.offset; index < this.offset + this.length; ++index) {
         consumed += this.buffers[index].position() - this.startPositions[index];
      }

      return consumed;
   }

   void resetPositions() {
      this.buffer.position(this.startPosition);

      for(int index = this.offset; index < this.offset + this.length; ++index) {
         this.buffers[index].position(this.startPositions[index]);
      }

   }

   /**
    * Undoes the limit narrowing done by copyTo and copyFrom.
    */
   void resetLimits() {
      this.buffer.limit(this.startLimit);

      for(int index = this.offset; index < this.offset + this.length; ++index) {
         this.buffers[index].limit(this.startLimits[index]);
      }

   }

   // Decodes an obfuscated string constant by XORing every character with a repeating five-value key
   private static String xorToString(char[] chars) {
      int length = chars.length;

      for(int index = 0; length > index; ++index) {
         chars[index] = (char)(chars[index] ^ switch(index % 5) {
            case 0 -> 75;
            case 1 -> 67;
            case 2 -> 89;
            case 3 -> 22;
            default -> 15;
         });
      }

      return new String(chars).intern();
   }
}
