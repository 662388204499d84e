/*
 * Tests process-level policies through EngineRun. The constructor gives Order a title and invoker,
 * and Review and Step are its children. Most tests attach a policy to Step's start, start Step and
 * read stored processes and operands back by id or label path. createApprovals builds its own
 * Create activity and Review statuses, and approve() then adds statuses to the instances through
 * the engine to drive the parent to its end. Shell tests rely on echo, printf and seq being on the
 * path.
 */
package com.torrovo.nxj.bpm.engine.policy;

import static com.torrovo.nxj.bpm.engine.policy.EngineRun.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * StartProcess, StartProcessWithLabel, CreateApprovalInstances, ProcessStopper, ShellCommand and HelloWorldPolicy.
 */
public class ProcessPoliciesTest {

	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process review = run.process("Review", order);
	private final Process step = run.process("Step", order);

	/**
	 * StartProcessWithLabel is expected to carry these two operands into the process it starts.
	 */
	public ProcessPoliciesTest() throws Exception {
		run.operand(order, "Process Title", "Buy pens");
		run.operand(order, "Process Invoker", "jdoe");
	}

	@Test
	public void startProcessStartsTheProcessNamedByItsParameter() throws Exception {
		run.policy(step, "ProcessStarted", StartProcess.class, "ProcessToStart", "Step../Review");
		run.start(step);
		assertNotNull(run.get(review).getStartDate());
	}

	@Test
	public void startProcessWithLabelStartsACloneOfTheDefinitionNamedInTheOperand() throws Exception {
		// A top-level definition labelled Shipping, which the Which operand names.
		Process definition = run.process("Shipping", null);
		run.operand(step, "Which", "Shipping");
		run.policy(step, "ProcessStarted", StartProcessWithLabel.class, "Process to Start", "Step./Which",
				"Started Process Address", "Step./Started", "Return Address Operand", "Return Address");
		run.start(step);
		// Reads the id the policy stored in Step's Started operand, using the same label lookup as
		// operandOf.
		String startedId = ((Operand) run.engine.get(new LabelPath(4, id(step), "Started"))).getIndexValue();
		Process started = (Process) run.engine.get(new BPMObjectId(startedId));
		// The started process is a new one, not the definition, and has no parent.
		assertTrue(!startedId.equals(definition.getId()) && started.getParent() == null);
		assertEquals("Order", started.getLabel());
		assertNotNull(started.getStartDate());
		assertEquals(step.getId(), operandOf(started, "Return Address"));
		assertEquals("Buy pens", operandOf(started, "Process Title"));
		assertEquals("jdoe", operandOf(started, "Process Invoker"));
	}

	@Test
	public void startProcessWithLabelFailsWhenTheOperandNamingTheDefinitionIsMissing() throws Exception {
		// No Which operand exists, so the definition cannot be named.
		run.policy(step, "ProcessStarted", StartProcessWithLabel.class, "Process to Start", "Step./Which",
				"Started Process Address", "Step./Started", "Return Address Operand", "Return Address");
		String printed = run.start(step);
		assertTrue(printed.contains("policy \"StartProcessWithLabel\" failed"), printed);
	}

	private String operandOf(Process process, String label) throws Exception {
		return ((Operand) run.engine.get(new LabelPath(4, id(process), label))).getIndexValue();
	}

	/**
	 * Set by createApprovals before the run, so tests can use them afterwards even when the policy
	 * fails, as the empty-names test does with create.
	 */
	private Status approved;
	private Status denied;
	private Process create;

	/**
	 * Runs CreateApprovalInstances on the Create activity; returns the approval instances it made.
	 */
	private List createApprovals(String names) throws Exception {
		// The statuses are defined on Review so the parameters "../Review/Approved" and
		// "../Review/Denied" resolve.
		approved = run.status(review, "Approved");
		denied = run.status(review, "Denied");
		create = run.process("Create", order);
		run.operand(create, "Approvers", names);
		// Paths are relative to Create. Each name in Approvers is expected to become an instance
		// whose ACL holds one entry with type 3 and role Approver.
		run.policy(create, "ProcessStarted", CreateApprovalInstances.class, "Approval Activity", "../Review",
				"Approved Status", "../Review/Approved", "Denied Status", "../Review/Denied", "ACL Names", "Approvers",
				"ACL Type", "3", "ACL Role", "Approver");
		run.start(create);
		List instances = new ArrayList();
		// Reads the stored Order's subprocesses and keeps those labelled with the "Review-" prefix
		// as instances.
		for (Iterator i = run.get(order).getSubprocesses().iterator(); i.hasNext();) {
			Process p = (Process) run.engine.get((BPMObjectId) i.next());
			if (p.getLabel().startsWith("Review-")) {
				instances.add(p);
			}
		}
		return instances;
	}

	@Test
	public void createApprovalInstancesMakesOneInstancePerNameAndFinishesTheParentWhenAllApprove() throws Exception {
		// The space after the comma still gives two names, "jdoe" and "asmith".
		List instances = createApprovals("jdoe, asmith");
		assertEquals(2, instances.size());
		// Comparing a set of ACL sets makes the check independent of instance order.
		Set names = Set.of(((Process) instances.get(0)).getACL(), ((Process) instances.get(1)).getACL());
		assertEquals(Set.of(Set.of(new ACE(3, "jdoe", "Approver")), Set.of(new ACE(3, "asmith", "Approver"))), names);
		assertNotNull(run.get(create).getEndDate());
		// One approval of two leaves Order open; the second ends both the instance and Order, with
		// Approved as Order's status.
		approve(instances.get(0), approved);
		assertNull(run.get(order).getEndDate());
		approve(instances.get(1), approved);
		assertNotNull(((Process) run.engine.get(id((Process) instances.get(1)))).getEndDate());
		assertNotNull(run.get(order).getEndDate());
		assertEquals(Set.of(id(approved)), run.get(order).getStatuses());
	}

	@Test
	public void createApprovalInstancesFinishesTheParentAsDeniedWhenOneDenies() throws Exception {
		// A single denial among three instances is enough to end Order as Denied.
		List instances = createApprovals("jdoe,asmith,bjones");
		assertEquals(3, instances.size());
		approve(instances.get(2), denied);
		assertNotNull(run.get(order).getEndDate());
		assertEquals(Set.of(id(denied)), run.get(order).getStatuses());
	}

	@Test
	public void createApprovalInstancesFailsOnAnEmptyNamesOperand() throws Exception {
		// The outer capture also holds what the inner start printed. The empty names give no
		// instances and leave Create unfinished.
		String printed = EngineRun.printed(() -> assertTrue(createApprovals("").isEmpty()));
		assertTrue(printed.contains("Empty value for operand 'process://" + create.getId() + "/Approvers'"), printed);
		assertNull(run.get(create).getEndDate());
	}

	private void approve(Object instance, Status status) throws Exception {
		BPMObjectId instanceId = id((Process) instance);
		// Adds the status by its label to the instance itself, as a direct engine call outside any
		// policy.
		run.engine.addStatusToProcess(new LabelPath(3, instanceId, "."), new LabelPath(5, instanceId, status.getLabel()));
	}

	@Test
	public void processStopperStopsTheProcessOfTheEvent() throws Exception {
		run.policy(step, "ProcessStarted", ProcessStopper.class);
		run.start(step);
		assertNotNull(run.get(step).getEndDate());
	}

	/**
	 * Runs the command with its return code and output going to operands of the step; returns what was printed.
	 */
	private String shell(String command) throws Exception {
		// The three result operands exist before the run; the policy parameters name them by bare
		// label.
		run.operand(step, "Code", "");
		run.operand(step, "Out", "");
		run.operand(step, "Err", "");
		run.policy(step, "ProcessStarted", ShellCommand.class, "Return Code", "Code", "System Out Contents", "Out",
				"System Err Contents", "Err", "Command", command);
		return run.start(step);
	}

	@Test
	public void shellCommandStoresTheReturnCodeAndOutputOfTheCommandBuiltFromOperands() throws Exception {
		// The title is substituted into the command, and echo adds the trailing newline.
		shell("echo ${../Process Title}");
		assertEquals("0", operandOf(step, "Code"));
		assertEquals("Buy pens\n", operandOf(step, "Out"));
		assertEquals("", operandOf(step, "Err"));
	}

	@Test
	public void shellCommandPassesAnOperandValueAsOneArgument() throws Exception {
		// printf repeats its format for each argument, so "[Buy pens]" means the title came
		// through as one argument rather than "[Buy][pens]".
		shell("printf [%s] ${../Process Title}");
		assertEquals("[Buy pens]", operandOf(step, "Out"));
	}

	@Test
	public void shellCommandEndsWhenTheCommandWritesMoreThanAPipeHolds() throws Exception {
		// seq 20000 writes 108,894 bytes, more than a pipe buffer usually holds; the preemptive
		// 30-second timeout turns a hang into a test failure, and the expected result is a
		// reported policy failure.
		String printed = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> shell("seq 20000"));
		assertTrue(printed.contains("policy \"ShellCommand\" failed"), printed);
	}

	@Test
	public void shellCommandGivesTheSystemErrorStatusWhenAnOperandCannotBeSubstituted() throws Exception {
		Operand code = run.operand(step, "Code", "");
		// All three outputs go to Code, so the substitution error text ends up there.
		run.policy(step, "ProcessStarted", ShellCommand.class, "Return Code", "Code", "System Out Contents", "Code",
				"System Err Contents", "Code", "Command", "echo ${Missing}");
		run.start(step);
		assertTrue(run.value(code).startsWith("Unable to substitute all operands: echo"), run.value(code));
		// Reads Step's first stored status, expected to be the system error one.
		Status systemError = (Status) run.engine.get((BPMObjectId) run.get(step).getStatuses().iterator().next());
		assertEquals("_systemError", systemError.getLabel());
	}

	@Test
	public void helloWorldPolicySaysHello() throws Exception {
		run.policy(step, "ProcessStarted", HelloWorldPolicy.class);
		assertTrue(run.start(step).contains("Hello from the HelloWorldPolicy!"));
	}
}
