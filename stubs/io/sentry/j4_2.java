package io.sentry;

/** Stand-in for a Sentry core class under its short name (the argument of k_2.j). */
public class j4_2 {
}
