package stats;

/** Stand-in for the measurement library's stats component (only passed around here). */
public class Stats {
}
