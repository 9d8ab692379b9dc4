/*
 * Names the data sources; the cache is the only one.
 */
package datasource

/**
 * Where a repository reads from.
 */
enum class DataSource {
    CACHE
}
