package io.sentry;

/** Stand-in for a Sentry breadcrumb deserializer under its R8 name. */
public class c_2 {
    public c_2(int kind) {
    }
}
