package b6;

/** Stand-in for the Kotlin Continuation interface (kotlin.coroutines) under its short name. */
public interface x_2 {
}
