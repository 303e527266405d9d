package origin;

import source.Source;

/** Stand-in for a library source that is an origin: the innermost source, wrapped by none. */
public class SourceOrigin implements Source {
}
