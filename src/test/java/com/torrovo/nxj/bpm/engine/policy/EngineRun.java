/*
 * Builds process trees in memory for the policy tests. process, operand, status and policy each
 * create an object, link it to its owner by id and queue it in a set. start hands the queued set
 * to a NavigatorProxy and starts a process while capturing everything printed to System.out and
 * System.err. get and value then read the engine's stored copies. Objects must be built before the
 * start that should include them.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.HashSet;
import java.util.Set;

/**
 * A process tree built in the engine, with policies attached, started as the engine starts it.
 */
public class EngineRun {

	/**
	 * The engine proxy is made with two null arguments.
	 */
	public final NavigatorProxy engine = new NavigatorProxy(null, null);
	/**
	 * Raw set of objects waiting for the next start.
	 */
	private final Set objects = new HashSet();

	public Process process(String label, Process parent) {
		Process process = new Process();
		process.setLabel(label);
		if (parent != null) {
			// Only the child records its parent here, by id.
			process.setParent(id(parent));
		}
		objects.add(process);
		return process;
	}

	public Operand operand(Process process, String label, String value) throws Exception {
		Operand operand = new Operand();
		operand.setLabel(label);
		operand.setIndexValue(value);
		process.addOperand(id(operand));
		objects.add(operand);
		return operand;
	}

	public Status status(Process process, String label) {
		Status status = new Status(label);
		process.addDefinedStatus(id(status));
		objects.add(status);
		return status;
	}

	/**
	 * A policy of that class on the event of that process; its parameters are name, value pairs.
	 */
	public Policy policy(Process source, String eventName, Class action, String... parameters) {
		StringBuffer metaData = new StringBuffer("<parameters>");
		// Parameters are read in name/value pairs, so an odd count throws: ("To", "a@x") becomes
		// <parameters><name>To</name><value>a@x</value></parameters>. Values are not escaped.
		for (int i = 0; i < parameters.length; i += 2) {
			metaData.append("<name>").append(parameters[i]).append("</name><value>").append(parameters[i + 1]).append("</value>");
		}
		Policy policy = new Policy();
		// The simple class name becomes the label, and the tests find that name in failure output
		// such as policy "DBObjectPolicy" failed.
		policy.setLabel(action.getSimpleName());
		policy.setEventName(eventName);
		policy.setEventSource(source == null ? null : id(source));
		// The fully qualified class name is stored as the policy's source code.
		policy.setSourceCode(action.getName());
		policy.putAttribute("policyMetaData", metaData.append("</parameters>").toString());
		objects.add(policy);
		return policy;
	}

	/**
	 * Stores what was built and starts the process; returns what the engine and the policies printed.
	 */
	public String start(Process process) throws Exception {
		return printed(() -> {
			engine.setObjects(objects);
			// Clearing after setObjects means a later start on the same run, as in the
			// NotifyParticipant loop, hands over only objects built since the last one.
			objects.clear();
			engine.startProcess(process);
		});
	}

	public interface Step {
		void run() throws Exception;
	}

	public static String printed(Step step) throws Exception {
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Auto-flush, so output written before a failure is still in the buffer.
		PrintStream capture = new PrintStream(captured, true);
		System.setOut(capture);
		System.setErr(capture);
		// Restoring in finally keeps a throwing step from leaving the streams redirected; the
		// captured text is echoed to the real stdout only when the step completes.
		try {
			step.run();
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		out.print(captured);
		return captured.toString();
	}

	public Process get(Process process) throws Exception {
		return (Process) engine.get(id(process));
	}

	public String value(Operand operand) throws Exception {
		return ((Operand) engine.get(id(operand))).getIndexValue();
	}

	public static BPMObjectId id(ProcessMediationObject o) {
		return new BPMObjectId(o.getId());
	}
}
