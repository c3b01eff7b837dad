/*
 * Orders findings newest first by comparing their times in reverse.
 */
package com.valleno.mobileguardian

import com.valleno.mobileguardian.network.Finding

class FindingTimeDescending : Comparator<Finding> {
    override fun compare(left: Finding, right: Finding): Int =
        compareValues(right.time, left.time)
}
