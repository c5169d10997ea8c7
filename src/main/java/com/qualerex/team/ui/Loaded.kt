package com.qualerex.team.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Loading state for screens: holds a value or a problem; reload() bumps the tick to request a fresh load. */
class Loaded<T> {
    var value: T? by mutableStateOf(null)
    var problem: String? by mutableStateOf(null)
    var loading: Boolean by mutableStateOf(false)
    /**
     * Only changes matter; reload() leaves value and problem untouched.
     */
    internal var tick by mutableIntStateOf(0)
    fun reload() { tick++ }
}
