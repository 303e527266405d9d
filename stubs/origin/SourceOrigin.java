package origin;

/** Stand-in for a library source-origin type (only returned as null here). */
public class SourceOrigin {
}
