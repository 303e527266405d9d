package wrapper;

import source.Source;

/** Stand-in for a library source that wraps another source. */
public class SourceWrapper implements Source {
    public Source source;
}
