package mapping;

/** Stand-in for a Kotlin flow operator's mapping function (no member is called). */
public interface Mapper {
}
