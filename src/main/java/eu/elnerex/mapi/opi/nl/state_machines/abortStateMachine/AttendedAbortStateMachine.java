package eu.elnerex.mapi.opi.nl.state_machines.abortStateMachine;

import eu.elnerex.mapi.opi.nl.state_machines.AbstractOpiNlStateMachine;
import eu.elnerex.mapi.opi.nl.transfer_objects.CardServiceResponse;

/**
 * Attended abort: the plain ABORT_REQUEST of the base class, whose result reaches the
 * administration delegate.
 */
public class AttendedAbortStateMachine extends AbortStateMachine {

    public static class Builder extends AbstractOpiNlStateMachine.AbstractAdministrationFlowBuilder<AbortStateMachine, AttendedAbortStateMachine.Builder, CardServiceResponse> {
        @Override
        protected AttendedAbortStateMachine createConstruction() {
            return new AttendedAbortStateMachine();
        }
    }
}
