package com.qualerex.team.ui.team

// Default for items without a given content type: every item maps to null.
object ChatItemDefaultContentType : Function1<Any?, Void?> {
    /**
     * Every item yields the same null, so none are told apart.
     */
    override fun invoke(item: Any?): Void? {
        return null
    }

}
