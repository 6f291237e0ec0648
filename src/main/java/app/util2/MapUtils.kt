/*
 * Helpers that build read-only maps from pairs or from other maps. They pick a separate form for
 * zero or one entry, and otherwise use a LinkedHashMap so that insertion order is kept.
 */
package app.util2

fun <K, V> Map<K, V>.optimizeReadOnlyMap(): Map<K, V> =
    when (size) {
        0 -> getEmptyMap()
        1 -> singletonMap()

        else -> this
    }

fun <K, V> Iterable<Pair<K, V>>.toMapTo(
    destination: MutableMap<K, V>
): MutableMap<K, V> {
    destination.putPairs(this)
    return destination
}

/**
 * Collections are sized before copying, while other iterables are copied first and then passed
 * through optimizeReadOnlyMap. With duplicate keys, put keeps the last value.
 */
fun <K, V> Iterable<Pair<K, V>>.toMapFromPairs(): Map<K, V> =
    when (this) {
        is Collection -> when (size) {
            0 -> getEmptyMap()
            1 -> when (this) {
                is List<Pair<K, V>> -> this[0]
                else -> iterator().next()
            }.toMapFromPair()
            else -> toMapTo(LinkedHashMap(getDefaultMapCapacity(size)))
        }
        else -> toMapTo(LinkedHashMap()).optimizeReadOnlyMap()
    }

fun <K, V> MutableMap<K, V>.putPairs(pairs: Iterable<Pair<K, V>>) {
    for (pair in pairs) {
        put(pair.first, pair.second)
    }
}

fun <K, V> Map<K, V>.getOrImplicitDefaultValue(key: K): V =
    getOrImplicitDefault(key)

fun <K, V> Map<out K, V>.copyOfMap(): Map<K, V> =
    when (size) {
        1 -> singletonMap()
        0 -> getEmptyMap()
        else -> toLinkedMap()
    }

fun <K, V> Map<out K, V>.toLinkedMap(): MutableMap<K, V> = LinkedHashMap(this)

@Suppress("UNCHECKED_CAST")
fun <K, V> getEmptyMap(): Map<K, V> = EmptyMap as Map<K, V>
