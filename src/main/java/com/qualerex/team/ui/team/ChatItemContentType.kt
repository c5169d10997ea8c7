/*
 * Adapts a per-item content-type function into a lookup by list index.
 */
package com.qualerex.team.ui.team

class ChatItemContentType<T>(
    val contentType: Function1<T, Any?>,
    val items: List<T>
): Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        return contentType.invoke(items[i])
    }

}
