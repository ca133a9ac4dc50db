/*
 * Pairs a list of items with a total count that isn't computed from items.size.
 */
package lat.level.vpn.api

data class Page<T>(val items: List<T>, val total: Int)
