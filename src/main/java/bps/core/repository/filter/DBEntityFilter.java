package bps.core.repository.filter;

/**
 * The base of the list filters of an entity type.
 */
public class DBEntityFilter<T> {
}
