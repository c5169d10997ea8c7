package com.qualerex.team.ui.team.fling

import androidx.compose.foundation.lazy.LazyListState

/**
 * The lazy column's per-item top offsets for visible items, keyed by item
 * key (it reads layoutInfo). Items with non-String keys are left out.
 */
fun LazyListState.rowTops(): Map<String, Int> =
    layoutInfo.visibleItemsInfo.mapNotNull { (it.key as? String)?.to(it.offset) }.toMap()
