package u0;

import java.nio.ByteBuffer;

/** Stand-in for androidx.emoji2's flatbuffer MetadataList: buffer b_2, table position a, vtable c, vtable size d. */
public class MetadataList {
    public ByteBuffer b_2;
    public int a;
    public int c;
    public int d;
}
