package io.sentry.protocol;

/** Stand-in for the Sentry protocol Contexts under its R8 name. */
public class c_2 {
}
