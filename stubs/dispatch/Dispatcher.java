package dispatch;

/** Stand-in for an unidentified library dispatcher. */
public class Dispatcher {
    public void dispatch(int value) {
    }
}
