package io.sentry.protocol;

/** Stand-in for the Sentry protocol SentryId under its R8 name. */
public class t_2 {
}
