package bps.core.repository;

/**
 * A repository of one entity type.
 */
public interface BPSRepository<T> {

    T get(Long id);
}
