/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.qualerex.team.ui.team

class ChatItemKey<T>(val key: Function1<T, Any>, val items: List<T>): Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key.invoke(items[i])
    }

}
