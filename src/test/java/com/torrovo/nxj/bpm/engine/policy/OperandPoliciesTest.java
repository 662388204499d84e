/*
 * Tests five operand policies, each attached to Step's start. The constructor builds Order with
 * Review and Step as children and sets up Amount, Score, a Target holding Review's id, and an
 * empty Copy. Each test attaches one policy, starts Step and reads the changed operand back from
 * the engine, or checks the printed failure.
 */
package com.torrovo.nxj.bpm.engine.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import org.junit.jupiter.api.Test;

/**
 * CopyOperand, CopyLocalOperandWithID, CopyRemoteOperandWithID, IncrementOperand and SetPicklistItems, run on ProcessStarted.
 */
public class OperandPoliciesTest {

	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process review = run.process("Review", order);
	private final Process step = run.process("Step", order);
	private final Operand amount;
	private final Operand score;
	private final Operand target;
	private final Operand copy;

	public OperandPoliciesTest() throws Exception {
		amount = run.operand(order, "Amount", "150");
		score = run.operand(review, "Score", "4");
		// Target holds Review's id, which the ...WithID policies use to find the other process.
		target = run.operand(step, "Target", review.getId());
		copy = run.operand(step, "Copy", "");
	}

	@Test
	public void copyOperandCopiesTheSourceValueToTheDestination() throws Exception {
		// "Step../Amount" climbs from Step to Order's Amount; "Step./Copy" is Step's own operand.
		run.policy(step, "ProcessStarted", CopyOperand.class, "Source Operand", "Step../Amount", "Destination Operand", "Step./Copy");
		run.start(step);
		assertEquals("150", run.value(copy));
	}

	@Test
	public void copyLocalOperandWithIDWritesIntoTheProcessWhoseIdTheOperandHolds() throws Exception {
		// The value is written into Score on Review, the process whose id Target holds, so Score
		// goes from 4 to 150.
		run.policy(step, "ProcessStarted", CopyLocalOperandWithID.class, "Destination Process ID", "Step./Target",
				"Destination Operand Label", "Score", "Source Operand", "Step../Amount");
		run.start(step);
		assertEquals("150", run.value(score));
	}

	@Test
	public void copyRemoteOperandWithIDReadsFromTheProcessWhoseIdTheOperandHolds() throws Exception {
		run.policy(step, "ProcessStarted", CopyRemoteOperandWithID.class, "Source Process ID", "Step./Target",
				"Source Operand Label", "Score", "Destination Operand", "Step./Copy");
		run.start(step);
		assertEquals("4", run.value(copy));
	}

	@Test
	public void incrementOperandAddsTheIncrementValue() throws Exception {
		// 150 + (-20) = 130.
		run.policy(step, "ProcessStarted", IncrementOperand.class, "Operand", "Step../Amount", "Increment Value", "-20");
		run.start(step);
		assertEquals("130", run.value(amount));
	}

	@Test
	public void incrementOperandFailsOnAValueThatIsNotANumber() throws Exception {
		// "four" cannot be parsed as an integer, so the run prints the failure and its
		// NumberFormatException cause.
		run.operand(step, "Count", "four");
		run.policy(step, "ProcessStarted", IncrementOperand.class, "Operand", "Step./Count", "Increment Value", "1");
		String printed = run.start(step);
		assertTrue(printed.contains("Could not parse the integer value of operand for process: Process[Step"), printed);
		assertTrue(printed.contains("caused by java.lang.NumberFormatException"), printed);
	}

	@Test
	public void setPicklistItemsWritesOneEscapedItemPerValue() throws Exception {
		// The split on ';' gives " small ", " a<b&c", "" and "large". The expected items show
		// trimming, the empty item dropped and < and & escaped.
		run.operand(step, "Values", " small ; a<b&c;;large");
		run.policy(step, "ProcessStarted", SetPicklistItems.class, "Picklist Operand", "Step./Copy",
				"Picklist Values", "Step./Values", "Delimiters", ";");
		run.start(step);
		// The items are written into Copy's operandParameters attribute, not its value.
		String parameters = run.engine.get(EngineRun.id(copy)).getAttribute("operandParameters");
		assertTrue(parameters.contains("<value><item>small</item><item>a&lt;b&amp;c</item><item>large</item></value>"), parameters);
	}
}
