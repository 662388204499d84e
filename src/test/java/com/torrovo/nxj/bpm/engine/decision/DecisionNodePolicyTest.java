/*
 * Tests of the decision node policy as the engine runs it on its activity's ProcessStarted.
 * runDecision builds an Order with an Amount, a Review step with a Score and a Decide activity
 * with statuses Big, Small and Otherwise, attaches the policy with the given parameters, and
 * starts Decide. When an expression holds, its status is added; when none holds, Otherwise is
 * added, and either way the activity finishes. When the metadata is missing or bad, a message is
 * printed, no status is added and the activity keeps running.
 */
package com.torrovo.nxj.bpm.engine.decision;

import static com.torrovo.nxj.bpm.engine.policy.EngineRun.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.policy.EngineRun;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The decision node as the engine runs it: on its activity's ProcessStarted.
 */
public class DecisionNodePolicyTest {

	/**
	 * One engine run per test instance; runDecision is called once per run, except through
	 * assertReported, which calls it once per case on the same run.
	 */
	private final EngineRun run = new EngineRun();
	private Status big;
	private Status otherwise;
	private String printed;

	/**
	 * An order with an Amount and a Review step, and its decision activity; returns the activity after it ran.
	 */
	private Process runDecision(String amount, String... parameters) throws Exception {
		Process order = run.process("Order", null);
		run.operand(order, "Amount", amount);
		Process review = run.process("Review", order);
		run.operand(review, "Score", "4");
		Process decide = run.process("Decide", order);
		// The statuses are kept in fields so the tests can compare the activity's statuses with
		// their ids.
		big = run.status(decide, "Big");
		run.status(decide, "Small");
		otherwise = run.status(decide, DecisionNodePolicy.OTHERWISE_STATUS_LABEL);
		run.policy(decide, "ProcessStarted", DecisionNodePolicy.class, parameters);
		// start returns the text printed while Decide ran, used by assertReported.
		printed = run.start(decide);
		return run.get(decide);
	}

	/**
	 * Parameters come as name/value pairs with XML-escaped text, so &gt; is >, &lt; is < and
	 * &amp;&amp; is &&. ExpressionCount says how many ExpressionN/StatusN pairs follow.
	 */
	private static final String[] TWO_WAYS = { "ExpressionCount", "2",
			"Expression0", "${/Order/Amount} &gt; 100 &amp;&amp; ${Review/Score} &gt;= 4", "Status0", "Big",
			"Expression1", "Amount &lt; 10", "Status1", "Small" };

	@Test
	public void givesTheStatusOfTheTrueExpressionAndFinishesTheActivity() throws Exception {
		// 150 > 100 and Score 4 >= 4, so Expression0 holds and Big is given.
		Process decided = runDecision("150", TWO_WAYS);
		assertEquals(Set.of(id(big)), decided.getStatuses());
		assertNotNull(decided.getEndDate());
	}

	@Test
	public void givesOtherwiseWhenNoExpressionHolds() throws Exception {
		// 50 is neither above 100 nor below 10, so no expression holds and Otherwise is given.
		Process decided = runDecision("50", TWO_WAYS);
		assertEquals(Set.of(id(otherwise)), decided.getStatuses());
		assertNotNull(decided.getEndDate());
	}

	@Test
	public void reportsMissingOrBadMetadataAndLeavesTheActivityRunning() throws Exception {
		// The cases are: no ExpressionCount; a count that is not a number; no Status0; an unknown
		// operand; a path through a missing subprocess; and a status label Decide does not define.
		assertReported("Decision node missing metadata for ExpressionCount", "Expression0", "Amount > 1");
		assertReported("Decision node has bad metadata for ExpressionCount: two", "ExpressionCount", "two");
		assertReported("Status0 not found", "ExpressionCount", "1", "Expression0", "Amount &gt; 1");
		assertReported("Problem evaluating expression", "ExpressionCount", "1", "Expression0", "Total &gt; 1", "Status0", "Big");
		assertReported("Problem evaluating expression", "ExpressionCount", "1", "Expression0", "${/Order/Shipping/Amount} &gt; 1", "Status0", "Big");
		assertReported("Could not add status \"Huge\"", "ExpressionCount", "1", "Expression0", "Amount &gt; 1", "Status0", "Huge");
	}

	private void assertReported(String message, String... parameters) throws Exception {
		Process decided = runDecision("150", parameters);
		assertTrue(printed.contains(message), printed);
		assertTrue(decided.getStatuses().isEmpty());
		assertNull(decided.getEndDate());
	}
}
