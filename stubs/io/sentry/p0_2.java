package io.sentry;

/** Stand-in for a Sentry span type under its R8 name. */
public class p0_2 {
}
