package state;

/** Stand-in for a merged library object created with a kind (the splash screen's default state). */
public final class StateHolder {
    public final int kind;

    public StateHolder(int kind) {
        this.kind = kind;
    }
}
