package u0;

import java.nio.ByteBuffer;

/** Stand-in for androidx.emoji2's flatbuffer MetadataList under its short name: buffer b_2, table position a, vtable c, vtable size d. */
public class b {
    public ByteBuffer b_2;
    public int a;
    public int c;
    public int d;
}
