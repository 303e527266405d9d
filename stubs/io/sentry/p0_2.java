package io.sentry;

/** Stand-in for a Sentry span type under its short name. */
public class p0_2 {
}
