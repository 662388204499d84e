package com.torrovo.nxj.bpm.engine.decision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The decision node as the engine runs it: on its activity's ProcessStarted.
 */
public class DecisionNodePolicyTest {

	private final NavigatorProxy engine = new NavigatorProxy(null, null);
	private Process decide;
	private Status big;
	private Status small;
	private Status otherwise;

	/**
	 * An order with an Amount and a Review step, and its decision activity; returns the activity after it ran.
	 */
	private Process runDecision(String amount, String metaData) throws Exception {
		Process order = new Process();
		order.setLabel("Order");
		Operand amountOperand = operand("Amount", amount);
		order.addOperand(id(amountOperand));
		Process review = new Process();
		review.setLabel("Review");
		review.setParent(id(order));
		Operand score = operand("Score", "4");
		review.addOperand(id(score));
		decide = new Process();
		decide.setLabel("Decide");
		decide.setParent(id(order));
		big = new Status("Big");
		small = new Status("Small");
		otherwise = new Status(DecisionNodePolicy.OTHERWISE_STATUS_LABEL);
		decide.addDefinedStatus(id(big));
		decide.addDefinedStatus(id(small));
		decide.addDefinedStatus(id(otherwise));
		Policy policy = new Policy();
		policy.setLabel("Decision");
		policy.setEventName("ProcessStarted");
		policy.setEventSource(id(decide));
		policy.setSourceCode(DecisionNodePolicy.class.getName());
		policy.putAttribute("policyMetaData", metaData);
		engine.setObjects(new HashSet(Arrays.asList(order, amountOperand, review, score, decide, big, small, otherwise, policy)));
		engine.startProcess(decide);
		return (Process) engine.get(id(decide));
	}

	private static String metaData(String... pairs) {
		StringBuffer xml = new StringBuffer("<parameters>");
		for (int i = 0; i < pairs.length; i += 2) {
			xml.append("<name>").append(pairs[i]).append("</name><value>").append(pairs[i + 1]).append("</value>");
		}
		return xml.append("</parameters>").toString();
	}

	private static final String TWO_WAYS = metaData("ExpressionCount", "2",
			"Expression0", "${/Order/Amount} &gt; 100 &amp;&amp; ${Review/Score} &gt;= 4", "Status0", "Big",
			"Expression1", "Amount &lt; 10", "Status1", "Small");

	@Test
	public void givesTheStatusOfTheTrueExpressionAndFinishesTheActivity() throws Exception {
		Process decided = runDecision("150", TWO_WAYS);
		assertEquals(Set.of(id(big)), decided.getStatuses());
		assertNotNull(decided.getEndDate());
	}

	@Test
	public void givesOtherwiseWhenNoExpressionHolds() throws Exception {
		Process decided = runDecision("50", TWO_WAYS);
		assertEquals(Set.of(id(otherwise)), decided.getStatuses());
		assertNotNull(decided.getEndDate());
	}

	@Test
	public void reportsMissingOrBadMetadataAndLeavesTheActivityRunning() throws Exception {
		assertReported("Decision node missing metadata for ExpressionCount", metaData("Expression0", "Amount > 1"));
		assertReported("Decision node has bad metadata for ExpressionCount: two", metaData("ExpressionCount", "two"));
		assertReported("Status0 not found", metaData("ExpressionCount", "1", "Expression0", "Amount &gt; 1"));
		assertReported("Problem evaluating expression", metaData("ExpressionCount", "1", "Expression0", "Total &gt; 1", "Status0", "Big"));
		assertReported("Could not add status \"Huge\"", metaData("ExpressionCount", "1", "Expression0", "Amount &gt; 1", "Status0", "Huge"));
	}

	private void assertReported(String message, String metaData) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		Process decided;
		try {
			decided = runDecision("150", metaData);
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains(message), captured.toString());
		assertTrue(decided.getStatuses().isEmpty());
		assertNull(decided.getEndDate());
	}

	private static Operand operand(String label, String value) throws Exception {
		Operand operand = new Operand();
		operand.setLabel(label);
		operand.setIndexValue(value);
		return operand;
	}

	private static BPMObjectId id(ProcessMediationObject o) {
		return new BPMObjectId(o.getId());
	}
}
