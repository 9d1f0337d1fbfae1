package com.jalrilin.ducommcore.interfaces

/**
 * A page whose list can be filtered by a search text; null clears the filter.
 */
interface SearchablePage {
    fun searchItem(query: String?)
}
