package app.storage;

/**
 * Base interface for key:value stores
 *
 * @param <K> Key
 */
public interface KeyValueStore<K> {
}
