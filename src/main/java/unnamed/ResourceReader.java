package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A resource read whole into memory. Most resources are a row of blocks, each a big-endian int
 * length followed by that many bytes; readInt reads a resource of plain tables instead.
 */
public final class ResourceReader {

    private byte[] data;
    private int position;

    public ResourceReader(String path) {
        try {
            InputStream in = ResourceReader.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            // read gives -1 at the end and, with this non-empty buffer, never 0 before it.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            data = out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(path);
        }
    }

    // the block at the current position, which then moves past it
    public final byte[] readBlock() {
        // A block is 4 length bytes and then the data, so length 10 at position 0 puts the next
        // block at 14.
        int length = readInt(position);
        byte[] block = new byte[length];
        System.arraycopy(data, position + 4, block, 0, length);
        position += 4 + length;
        return block;
    }

    public final byte[] readNext() {
        return readBlock();
    }

    // block i counted from the start of the resource; the position stays where it was
    public final byte[] readBlockAt(int i) {
        // Saving the position lets random reads sit between sequential ones.
        int saved = position;
        position = 0;
        skipBlocks(i);
        byte[] block = readBlock();
        position = saved;
        return block;
    }

    public final void skipBlock() {
        position += 4 + readInt(position);
    }

    public final void skipBlocks(int n) {
        for (int i = 0; i < n; i++) {
            skipBlock();
        }
    }

    public final void reset() {
        position = 0;
    }

    // the big-endian int at the given byte offset from the start
    public final int readInt(int offset) {
        // The & 0xFF stops bytes above 127 from sign-extending; bytes 00 00 01 02 give 258.
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16
                | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    }

    public final void close() {
        // After close every read throws NullPointerException.
        data = null;
    }
}
