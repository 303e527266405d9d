package androidx.emoji2.text.flatbuffer;

import java.nio.ByteBuffer;

/** Stand-in for androidx.emoji2's flatbuffer MetadataList: its buffer, table position, vtable start and vtable size. */
public class MetadataList {
    public ByteBuffer buffer;
    public int position;
    public int vtableStart;
    public int vtableSize;
}
