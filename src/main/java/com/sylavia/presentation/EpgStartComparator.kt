package com.sylavia.presentation

import com.sylavia.core.model.EPGProgram

/** Orders [EPGProgram]s oldest-first by start time. */
private object EpgStartComparator : Comparator<EPGProgram> {
    /**
     * Natural start order, earliest first; programs with equal start compare as zero.
     */
    override fun compare(a: EPGProgram, b: EPGProgram): Int = compareValues(a.start, b.start)
}
