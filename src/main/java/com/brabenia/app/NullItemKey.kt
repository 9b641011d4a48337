/*
 * A single shared function that returns null as the key for every item.
 */
package com.brabenia.app

object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
