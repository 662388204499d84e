/*
 * Tests InvokeWebService against a live SOAP service. The class sets up an Axis SimpleAxisServer
 * on a free port and deploys a local service from an inline WSDD string, then stops it after all
 * tests. invoke() fills a policy with the endpoint, method and up to two parameter triples,
 * attaches it to Step's start and starts Step. Tests check the returned text stored in the Answer
 * operand, or the failure message in the captured output.
 */
package com.torrovo.nxj.bpm.engine.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.net.ServerSocket;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * InvokeWebService calling a SOAP service of this test's own, deployed in Axis's SimpleAxisServer.
 */
public class InvokeWebServiceTest {

	/**
	 * The service; Axis reads its class file for the parameter names, and does not know the
	 * constants of a string concatenation compiled by javac 9 and later, hence the StringBuffer.
	 */
	public static class OrderService {
		/**
		 * For amount 150 and order id X this returns "Amount 150 of process X".
		 */
		public String describe(String amount, String processId) {
			return new StringBuffer("Amount ").append(amount).append(" of process ").append(processId).toString();
		}

		/**
		 * Always throws, so every call comes back to the policy as a SOAP fault.
		 */
		public String refuse(String reason) throws Exception {
			throw new Exception(reason);
		}
	}

	/**
	 * Deploys OrderService as an RPC service exposing both methods; the URLMapper on the HTTP
	 * request flow selects the service from the /axis/services/OrderService path.
	 */
	private static final String DEPLOYMENT = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
			+ " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
			+ "<handler name=\"URLMapper\" type=\"java:org.apache.axis.handlers.http.URLMapper\"/>"
			+ "<service name=\"OrderService\" provider=\"java:RPC\">"
			+ "<parameter name=\"className\" value=\"" + OrderService.class.getName() + "\"/>"
			+ "<parameter name=\"allowedMethods\" value=\"describe refuse\"/></service>"
			+ "<transport name=\"http\"><requestFlow><handler type=\"URLMapper\"/></requestFlow></transport></deployment>";

	private static SimpleAxisServer server;

	@BeforeAll
	public static void deploy() throws Exception {
		server = new SimpleAxisServer();
		server.setMyConfig(new XMLStringProvider(DEPLOYMENT));
		// Port 0 lets the system pick a free port, which invoke() reads back to build the
		// endpoint.
		server.setServerSocket(new ServerSocket(0));
		server.start(true);
	}

	@AfterAll
	public static void undeploy() {
		server.stop();
	}

	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process step = run.process("Step", order);

	/**
	 * Runs the policy calling that method with up to two parameters (value, type and name each); returns what was printed.
	 */
	private String invoke(String method, String... parameters) throws Exception {
		// Six slots hold two parameters of value, type and name each; unused slots stay empty.
		// refuse passes three strings, so only parameter 1 is filled. More than six strings would
		// overflow the copy.
		String[] two = { "", "", "", "", "", "" };
		System.arraycopy(parameters, 0, two, 0, parameters.length);
		// Parameters 3 and 4 are always empty, and ReturnValue names the operand on Step that
		// receives the answer.
		run.policy(step, "ProcessStarted", InvokeWebService.class, "Namespace", "urn:orders",
				"Endpoint", "http://localhost:" + server.getServerSocket().getLocalPort() + "/axis/services/OrderService",
				"PortName", "OrderPort", "ServiceName", "OrderService", "MethodName", method,
				"ParameterValue1", two[0], "DataType1", two[1], "ParameterName1", two[2],
				"ParameterValue2", two[3], "DataType2", two[4], "ParameterName2", two[5],
				"ParameterValue3", "", "DataType3", "", "ParameterName3", "",
				"ParameterValue4", "", "DataType4", "", "ParameterName4", "", "ReturnValue", "Answer");
		return run.start(step);
	}

	@Test
	public void callsTheServiceWithOperandAndProcessIdParametersAndStoresTheResult() throws Exception {
		run.operand(order, "Amount", "150");
		Operand answer = run.operand(step, "Answer", "");
		// "../Amount" with type operand reads Amount (150) from Order; ".." with type processid
		// passes Order's own id, which the assertion expects.
		invoke("describe", "../Amount", "operand", "amount", "..", "processid", "processId");
		assertEquals("Amount 150 of process " + order.getId(), run.value(answer));
	}

	@Test
	public void aParameterOperandThatIsMissingFailsThePolicy() throws Exception {
		// No Amount operand is made on Order here, so the first parameter cannot be resolved.
		run.operand(step, "Answer", "");
		String printed = invoke("describe", "../Amount", "operand", "amount", "..", "processid", "processId");
		assertTrue(printed.contains("failed: com.torrovo.nxj.bpm.engine.policy.PolicyExecutionException: Error getting parameter values"), printed);
	}

	@Test
	public void aFaultOfTheServiceFailsThePolicy() throws Exception {
		run.operand(step, "Answer", "");
		// A plain string value, passed to the service as its reason.
		String printed = invoke("refuse", "no stock", "string", "reason");
		assertTrue(printed.contains("failed: com.torrovo.nxj.bpm.engine.policy.PolicyExecutionException: Exception while invoking the function"), printed);
	}
}
