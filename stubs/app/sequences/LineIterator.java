package app.sequences;

import java.io.BufferedReader;
import java.util.Iterator;

/** Stand-in for Kotlin's line sequence of a BufferedReader. */
public class LineIterator implements Iterable<String> {
    private final ReaderSource source;

    public LineIterator(ReaderSource source) {
        this.source = source;
    }

    @Override
    public Iterator<String> iterator() {
        // Ignores kind; a source that is not a BufferedReader throws ClassCastException.
        return ((BufferedReader) source.source).lines().iterator();
    }
}
