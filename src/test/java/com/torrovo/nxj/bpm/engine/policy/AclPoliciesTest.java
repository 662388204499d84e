package com.torrovo.nxj.bpm.engine.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * CopyACLtoProcess, SetACLofProcess, SetACLofProcessWithFilter and SetMultipleProcessACEs, run on ProcessStarted.
 */
public class AclPoliciesTest {

	/**
	 * Field initializers run in declaration order, so run exists before the processes are made;
	 * Review and Step are children of Order.
	 */
	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process review = run.process("Review", order);
	private final Process step = run.process("Step", order);

	public AclPoliciesTest() throws Exception {
		// A semicolon-separated list of names, read through a Step./Names path.
		run.operand(step, "Names", "jdoe;asmith");
		// Review starts with one entry, so each test shows whether the policy keeps or replaces
		// it.
		review.getACL().add(new ACE(3, "bjones", "Reviewer"));
	}

	@Test
	public void copyACLtoProcessGivesTheSourceRoleHoldersTheDestinationRole() throws Exception {
		step.getACL().add(new ACE(5, "approvers", "Owner"));
		step.getACL().add(new ACE(3, "admin", "Viewer"));
		// Step's Owner holders are only "approvers"; admin holds Viewer and is not copied. The
		// expected set has no bjones entry, so Review ends with only the copied entry, now under
		// the destination role.
		run.policy(step, "ProcessStarted", CopyACLtoProcess.class, "Source Process", "Step.", "Destination Process", "Step../Review",
				"Source Role", "Owner", "Destination Role", "Approver");
		run.start(step);
		assertEquals(Set.of(new ACE(5, "approvers", "Approver")), run.get(review).getACL());
	}

	@Test
	public void setACLofProcessAddsOneEntryPerNameAndTakesType3ForABadType() throws Exception {
		// "user" is not a numeric type, so each name gets type 3; bjones's existing entry is kept.
		run.policy(step, "ProcessStarted", SetACLofProcess.class, "Process", "Step../Review", "Name", "Step./Names",
				"Type", "user", "Role", "Approver");
		run.start(step);
		assertEquals(Set.of(new ACE(3, "bjones", "Reviewer"), new ACE(3, "jdoe", "Approver"), new ACE(3, "asmith", "Approver")),
				run.get(review).getACL());
	}

	@Test
	public void setACLofProcessFailsWhenTheNameOperandIsMissing() throws Exception {
		// The Name path points at an operand Step does not have, so the policy prints its failure
		// and Review's ACL stays as it was.
		run.policy(step, "ProcessStarted", SetACLofProcess.class, "Process", "Step../Review", "Name", "Step./Nobody", "Role", "Approver");
		String printed = run.start(step);
		assertTrue(printed.contains("Could not add status to process"), printed);
		assertTrue(printed.contains("caused by com.torrovo.nxj.bpm.engine.client.NavigatorException"), printed);
		assertEquals(Set.of(new ACE(3, "bjones", "Reviewer")), run.get(review).getACL());
	}

	@Test
	public void setACLofProcessWithFilterAddsFilteredEntriesOfTheGivenType() throws Exception {
		run.operand(step, "Region", "North");
		// Each literal name becomes a type-5 entry with the filter name Region and the value North
		// from Step's Region operand.
		run.policy(step, "ProcessStarted", SetACLofProcessWithFilter.class, "Process", "Step../Review", "Role", "Approver",
				"Type", "5", "Literal Value", "approvers;staff", "FilterName", "Region", "Filter Operand Value", "Region");
		run.start(step);
		assertEquals(Set.of(new ACE(3, "bjones", "Reviewer"), new ACE(5, "approvers", "Approver", "Region", "North"),
				new ACE(5, "staff", "Approver", "Region", "North")), run.get(review).getACL());
	}

	@Test
	public void setMultipleProcessACEsGivesTheRoleToTheNamesInPlaceOfItsHolders() throws Exception {
		// Names are separated here by a space.
		run.operand(step, "Reviewers", "jdoe asmith");
		run.policy(step, "ProcessStarted", SetMultipleProcessACEs.class, "Process", "Step../Review", "Names", "Step./Reviewers",
				"Role", "Reviewer");
		run.start(step);
		// bjones, who held Reviewer, is gone, and the two listed names hold the role in his place.
		assertEquals(Set.of(new ACE(3, "jdoe", "Reviewer"), new ACE(3, "asmith", "Reviewer")), run.get(review).getACL());
	}
}
