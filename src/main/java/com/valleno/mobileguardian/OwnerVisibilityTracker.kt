package com.valleno.mobileguardian

import android.app.Activity
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Counts the Guardian screens that are started. Every screen of the app counts, so moving from one
 * to another (owner access, recovery help) is not leaving. Each activity is held once, so a repeated
 * start or a stop without a start does not shift the count.
 */
class OwnerVisibilityTracker {
    private val visible = Collections.newSetFromMap(IdentityHashMap<Activity, Boolean>())
    val count get() = visible.size

    fun started(activity: Activity) { visible.add(activity) }

    /**
     * True only when the last visible screen stopped for real: not for a rotation or recreation,
     * not while an owner authentication covers the app, not inside a home transition.
     */
    fun stopped(
        activity: Activity,
        changingConfiguration: Boolean,
        authenticationActive: Boolean,
        homeTransitionActive: Boolean,
    ): Boolean = visible.remove(activity) && visible.isEmpty() &&
        !changingConfiguration && !authenticationActive && !homeTransitionActive
}
