package app.sequences;

/** Stand-in for a Kotlin lambda class under a made-up name; kind 2 supplies the lines of the reader in source. */
public class ReaderSource {
    public final int kind;
    public final Object source;

    public ReaderSource(int kind, Object source) {
        this.kind = kind;
        this.source = source;
    }
}
