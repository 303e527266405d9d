package io.sentry.protocol;

/** Stand-in for the Sentry protocol User under its R8 name. */
public class e0_2 {
}
