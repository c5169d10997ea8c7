/*
 * Orders transcription lines by ascending start milliseconds; lines with equal starts compare as
 * zero.
 */
package com.qualerex.team.ui.calls

private class StartMsComparator : Comparator<CallTranscription.Line> {
    override fun compare(a: CallTranscription.Line, b: CallTranscription.Line): Int =
        compareValues(a.startMs, b.startMs)
}
