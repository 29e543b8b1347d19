package com.evnomex.client.feature.playback

import android.view.KeyEvent

/**
 * After [arm], swallows confirm keys until the old press is released and a fresh, non-repeat
 * press begins; that fresh press passes through and the guard returns to idle.
 */
object TvConfirmKeyReleaseGuard {
    private enum class Phase {
        IDLE,
        WAITING_FOR_OLD_RELEASE,
        WAITING_FOR_FRESH_DOWN
    }

    /**
     * Volatile, so a phase written by arm or reset is visible to whichever thread delivers key
     * events.
     */
    @Volatile
    private var phase: Phase = Phase.IDLE

    private val CONFIRM_KEYS = setOf(
        KeyEvent.KEYCODE_DPAD_CENTER,
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_NUMPAD_ENTER
    )

    fun arm() {
        phase = Phase.WAITING_FOR_OLD_RELEASE
    }

    /**
     * True only when idle, so activation stays blocked while either waiting phase is active.
     */
    fun canActivate(): Boolean = phase == Phase.IDLE

    fun reset() {
        phase = Phase.IDLE
    }

    /**
     * Runs [action], which opens something on the confirm press, only when no earlier press is
     * still being swallowed. The guard is armed first, so the release of this press and its
     * repeats cannot activate whatever the action opens.
     */
    fun withOpenConfirmGuard(action: () -> Unit) {
        if (!canActivate()) return
        arm()
        action()
    }

    /** Whether [event] must be swallowed. */
    fun consume(event: KeyEvent): Boolean {
        // Non-confirm keys always pass, whatever the phase.
        if (event.keyCode !in CONFIRM_KEYS) return false
        return when (phase) {
            Phase.IDLE -> false
            // The old press's repeats and its release are all swallowed. Only the release advances
            // the phase.
            Phase.WAITING_FOR_OLD_RELEASE -> {
                if (event.action == KeyEvent.ACTION_UP) {
                    phase = Phase.WAITING_FOR_FRESH_DOWN
                }
                true
            }
            Phase.WAITING_FOR_FRESH_DOWN -> {
                // Auto-repeats have repeatCount above 0, so a still-held key never counts as a
                // fresh press.
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                    phase = Phase.IDLE
                    false
                } else {
                    true
                }
            }
        }
    }
}
