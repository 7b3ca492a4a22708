/*
 * Checks StateMachine's transitions and state guard for the headset popup. transitionTo reports
 * whether a move was allowed, and runIfState returns true, running its block, only while the
 * machine is in the given state.
 */
package com.vk.music.headset.notification;

import org.junit.Test;

import kotlin.Unit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StateMachineTest {

    /** The headset popup starts dismissed, may only be hidden from there, and runs a block only in its state. */
    @Test
    public void popupMovesOnlyAlongAllowedStates() {
        StateMachine machine = new StateMachine();
        // An array, so the lambdas can count the blocks that ran.
        final int[] runs = {0};
        assertFalse(machine.transitionTo(ShownState.INSTANCE, () -> Unit.INSTANCE));
        assertTrue(machine.runIfState(DismissedState.INSTANCE, () -> { runs[0]++; return Unit.INSTANCE; }));
        assertTrue(machine.transitionTo(HiddenState.INSTANCE, () -> Unit.INSTANCE));
        assertFalse(machine.runIfState(DismissedState.INSTANCE, () -> { runs[0]++; return Unit.INSTANCE; }));
        assertTrue(machine.transitionTo(ShownState.INSTANCE, () -> Unit.INSTANCE));
        assertTrue(machine.runIfState(ShownState.INSTANCE, () -> Unit.INSTANCE));
        // Only the block run while dismissed counted; the one after the move to hidden did not
        // run.
        assertTrue(runs[0] == 1);
    }
}
