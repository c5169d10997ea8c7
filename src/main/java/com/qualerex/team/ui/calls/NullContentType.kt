package com.qualerex.team.ui.calls

// Default content type for items(): every item has a null content type.
internal val NullContentType: (Any?) -> Any? = { null }
