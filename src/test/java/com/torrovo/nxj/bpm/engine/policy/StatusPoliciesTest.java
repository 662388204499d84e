/*
 * Tests the three status policies, each attached to Step's start. Order has children Review, which
 * defines a Done status, and Step. Each test starts Step and compares Review's stored statuses,
 * and checks the engine's printed StatusAddition or StatusRemoval event or an error message.
 */
package com.torrovo.nxj.bpm.engine.policy;

import static com.torrovo.nxj.bpm.engine.policy.EngineRun.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * AddStatusToProcess, AddStatusToProcessWithID and RemoveStatusFromProcess, run on ProcessStarted.
 */
public class StatusPoliciesTest {

	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process review = run.process("Review", order);
	/**
	 * Done is defined on Review so the path "Step../Review/Done" resolves.
	 */
	private final Status done = run.status(review, "Done");
	private final Process step = run.process("Step", order);

	@Test
	public void addStatusToProcessAddsTheStatusNamedByItsParameters() throws Exception {
		run.policy(step, "ProcessStarted", AddStatusToProcess.class, "Process", "Step../Review", "Status", "Step../Review/Done");
		String printed = run.start(step);
		assertEquals(Set.of(id(done)), run.get(review).getStatuses());
		assertTrue(printed.contains("[NXJ engine] StatusAddition"), printed);
	}

	@Test
	public void addStatusToProcessWithIDFindsTheProcessThroughTheIdInAnOperand() throws Exception {
		run.operand(step, "Target", review.getId());
		// Review is found through the id in Target, then Done is looked up on it by bare label.
		run.policy(step, "ProcessStarted", AddStatusToProcessWithID.class, "Process ID", "Step./Target", "Status Label", "Done");
		String printed = run.start(step);
		assertEquals(Set.of(id(done)), run.get(review).getStatuses());
		assertTrue(printed.contains("[NXJ engine] StatusAddition"), printed);
	}

	@Test
	public void addStatusToProcessWithIDFailsOnAnEmptyProcessId() throws Exception {
		// An empty id must be reported and must leave Review without statuses.
		run.operand(step, "Target", "");
		run.policy(step, "ProcessStarted", AddStatusToProcessWithID.class, "Process ID", "Step./Target", "Status Label", "Done");
		String printed = run.start(step);
		assertTrue(printed.contains("Empty value in operand ID of process to add status."), printed);
		assertTrue(run.get(review).getStatuses().isEmpty());
	}

	@Test
	public void removeStatusFromProcessTakesTheStatusAway() throws Exception {
		// Added to the in-memory Review before start, so it is stored with Done already set.
		review.getStatuses().add(id(done));
		run.policy(step, "ProcessStarted", RemoveStatusFromProcess.class, "Process", "Step../Review", "Status", "Step../Review/Done");
		String printed = run.start(step);
		assertTrue(run.get(review).getStatuses().isEmpty());
		assertTrue(printed.contains("[NXJ engine] StatusRemoval"), printed);
	}
}
