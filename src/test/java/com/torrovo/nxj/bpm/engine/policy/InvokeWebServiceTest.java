package com.torrovo.nxj.bpm.engine.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.net.ServerSocket;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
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
		public String describe(String amount, String processId) {
			return new StringBuffer("Amount ").append(amount).append(" of process ").append(processId).toString();
		}
	}

	private static final String DEPLOYMENT = "<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
			+ " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\">"
			+ "<handler name=\"URLMapper\" type=\"java:org.apache.axis.handlers.http.URLMapper\"/>"
			+ "<service name=\"OrderService\" provider=\"java:RPC\">"
			+ "<parameter name=\"className\" value=\"" + OrderService.class.getName() + "\"/>"
			+ "<parameter name=\"allowedMethods\" value=\"describe\"/></service>"
			+ "<transport name=\"http\"><requestFlow><handler type=\"URLMapper\"/></requestFlow></transport></deployment>";

	@Test
	public void callsTheServiceWithOperandAndProcessIdParametersAndStoresTheResult() throws Exception {
		SimpleAxisServer server = new SimpleAxisServer();
		server.setMyConfig(new XMLStringProvider(DEPLOYMENT));
		server.setServerSocket(new ServerSocket(0));
		server.start(true);
		try {
			EngineRun run = new EngineRun();
			Process order = run.process("Order", null);
			Process step = run.process("Step", order);
			run.operand(order, "Amount", "150");
			Operand answer = run.operand(step, "Answer", "");
			run.policy(step, "ProcessStarted", InvokeWebService.class, "Namespace", "urn:orders",
					"Endpoint", "http://localhost:" + server.getServerSocket().getLocalPort() + "/axis/services/OrderService",
					"PortName", "OrderPort", "ServiceName", "OrderService", "MethodName", "describe",
					"ParameterValue1", "../Amount", "DataType1", "operand", "ParameterName1", "amount",
					"ParameterValue2", "..", "DataType2", "processid", "ParameterName2", "processId",
					"ParameterValue3", "", "DataType3", "", "ParameterName3", "",
					"ParameterValue4", "", "DataType4", "", "ParameterName4", "", "ReturnValue", "Answer");
			run.start(step);
			assertEquals("Amount 150 of process " + order.getId(), run.value(answer));
		} finally {
			server.stop();
		}
	}
}
