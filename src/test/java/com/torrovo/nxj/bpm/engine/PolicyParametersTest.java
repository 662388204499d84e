/*
 * A policy's parameters are read from its policyMetaData attribute, and the engine resolves the
 * label paths built from them. The metadata lists names and values alternately, with XML entities
 * decoded. PolicyParameters loads them, and constructLabelPathFromParameter turns the value
 * "Step../Amount", starting from Step with type 4, into a path the engine resolves to Order's
 * Amount of 42. A value with no path part, or a missing parameter, gives null.
 */
package com.torrovo.nxj.bpm.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

public class PolicyParametersTest {

	@Test
	public void policyReadsItsParametersAndTheEngineResolvesTheLabelPathsBuiltFromThem() throws Exception {
		Process order = new Process();
		order.setLabel("Order");
		Process step = new Process();
		step.setLabel("Step");
		step.setParent(new BPMObjectId(order.getId()));
		Operand amount = new Operand();
		amount.setLabel("Amount");
		amount.setIndexValue("42");
		order.addOperand(new BPMObjectId(amount.getId()));
		NavigatorProxy engine = new NavigatorProxy(null, null);
		engine.setObjects(new HashSet(Arrays.asList(order, step, amount)));

		Policy policy = new Policy();
		policy.putAttribute("policyMetaData",
				"<parameters><name>Operand</name><value>Step../Amount</value><name>Greeting</name><value>a &amp; b</value></parameters>");
		assertEquals("a & b", policy.getScriptParameter("Greeting"));
		assertNull(policy.getScriptParameter("Missing"));

		PolicyParameters parameters = new PolicyParameters();
		parameters.loadParameters(policy);
		// Two name/value pairs give a size of 2.
		assertEquals(2, parameters.getSize());
		// Starting from Step, "Step.." reaches Step's parent Order, whose Amount has the value 42.
		LabelPath path = parameters.constructLabelPathFromParameter("Operand", step.getId(), 4);
		assertEquals("42", ((Operand) engine.get(path)).getIndexValue());
		// a value with no '.' has no path part, and a missing parameter gives no path
		parameters.parameters.put("Plain", "Amount");
		assertNull(parameters.constructLabelPathFromParameter("Plain", step.getId(), 4));
		assertNull(parameters.constructLabelPathFromParameter("Missing", step.getId(), 4));
	}
}
