/*
 * Tests the four mail policies against a local GreenMail SMTP server. The mail port is set as a
 * system property before any test runs. Each instance builds Order and Step with operands, then
 * attaches a policy and starts the process, and a test may also set ACL entries. received() turns
 * the captured mails into sorted text lines so assertions do not depend on delivery order.
 * Recipients are users of the test directory, mailed at @localhost.
 */
package com.torrovo.nxj.bpm.engine.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import jakarta.mail.internet.MimeMessage;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/**
 * SendNotification, SendNotificationByOperand, SendNotificationByRole and NotifyParticipant,
 * sending through an SMTP server on this machine to the users of the directory.
 */
public class NotificationPoliciesTest {

	@RegisterExtension
	static final GreenMailExtension smtp = new GreenMailExtension(ServerSetupTest.SMTP);

	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process step = run.process("Step", order);

	@BeforeAll
	public static void sendToTheTestServer() {
		// Sets the port the mail code will use to GreenMail's test SMTP port, once before the
		// tests run.
		System.setProperty("mail.smtp.port", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	public NotificationPoliciesTest() throws Exception {
		// NotifyParticipant with notifyOwner TRUE mails this user, and the by-operand test reaches
		// it through a reference.
		run.operand(order, "Process Invoker", "jdoe");
		run.operand(order, "Amount", "150");
		// The by-operand and by-role tests name this operand as "Step./Host" instead of giving a
		// host directly.
		run.operand(step, "Host", "localhost");
	}

	/**
	 * The mails received, a line each: recipients, sender, subject and text, in order of recipients.
	 */
	private static String received() throws Exception {
		MimeMessage[] messages = smtp.getReceivedMessages();
		String[] lines = new String[messages.length];
		for (int i = 0; i < messages.length; i++) {
			lines[i] = Arrays.toString(messages[i].getAllRecipients()) + " from " + Arrays.toString(messages[i].getFrom()) + ": "
					+ messages[i].getSubject() + ": " + GreenMailUtil.getBody(messages[i]) + "\n";
		}
		// Sorting makes the text independent of delivery order; for example "[asmith..." lines
		// come before "[jdoe, bjones..." lines.
		Arrays.sort(lines);
		return String.join("", lines);
	}

	@Test
	public void sendNotificationSendsTheMailOfItsParameters() throws Exception {
		run.policy(step, "ProcessStarted", SendNotification.class, "To", "asmith@localhost", "From", "admin@localhost",
				"Subject", "Order", "Message", "Please look at the order", "Host", "localhost");
		run.start(step);
		assertEquals("[asmith@localhost] from [admin@localhost]: Order: Please look at the order\n", received());
	}

	@Test
	public void sendNotificationByOperandMailsTheUserInTheOperandWithOperandsSubstituted() throws Exception {
		// The operand holds a reference that resolves to jdoe, and the mail goes to
		// jdoe@localhost.
		run.operand(step, "Approver", "${../Process Invoker}");
		run.operand(step, "Sender", "asmith");
		run.operand(step, "Text", "Order of ${../Amount} to approve");
		run.policy(step, "ProcessStarted", SendNotificationByOperand.class, "User", "Step./Approver", "FromUser", "Step./Sender",
				"Message", "Step./Text", "Subject", "Amount ${../Amount}", "Host", "Step./Host");
		run.start(step);
		assertEquals("[jdoe@localhost] from [asmith@localhost]: Amount 150: Order of 150 to approve\n", received());
	}

	@Test
	public void sendNotificationByRoleMailsEachHolderOfTheRole() throws Exception {
		// The Approver entries for "staff" and "asmith" are mailed; the Viewer entry for "admin"
		// has another role and gets nothing.
		step.getACL().add(new ACE(5, "staff", "Approver"));
		step.getACL().add(new ACE(3, "asmith", "Approver"));
		step.getACL().add(new ACE(3, "admin", "Viewer"));
		run.operand(order, "Approving Role", "Approver");
		run.operand(step, "Role", "${../Approving Role}");
		run.operand(step, "Text", "Order of ${../Amount}");
		run.policy(step, "ProcessStarted", SendNotificationByRole.class, "Role", "Step./Role", "Message", "Step./Text",
				"Subject", "To approve ${../Amount}", "Host", "Step./Host");
		run.start(step);
		// The staff mail goes to both members and shows them as senders too.
		String staff = "[jdoe@localhost, bjones@localhost] from [jdoe@localhost, bjones@localhost]: To approve 150: Order of 150\n";
		// The staff line appears twice because one mail is delivered to two inboxes, and the
		// per-user count of 1 below confirms this.
		assertEquals("[asmith@localhost] from [asmith@localhost]: To approve 150: Order of 150\n" + staff + staff, received());
		for (String user : new String[] { "asmith", "bjones", "jdoe" }) {
			assertEquals(1, smtp.getManagers().getImapHostManager()
					.getInbox(smtp.getUserManager().getUserByEmail(user + "@localhost")).getMessageCount(), user);
		}
	}

	private String notifyParticipant(Process activity, String... notifyOwner) throws Exception {
		// Eight entries make four name/value pairs; notifyOwner, when given, is added as a fifth
		// pair.
		String[] parameters = { "From", "admin@localhost", "Host", "localhost", "Subject", "Your turn", "Message", "Step started" };
		if (notifyOwner.length > 0) {
			parameters = Arrays.copyOf(parameters, 10);
			parameters[8] = "notifyOwner";
			parameters[9] = notifyOwner[0];
		}
		run.policy(activity, "ProcessStarted", NotifyParticipant.class, parameters);
		return run.start(activity);
	}

	@Test
	public void notifyParticipantMailsTheInvokerOrTheFirstParticipant() throws Exception {
		// With notifyOwner TRUE the Process Invoker of Order (jdoe) is mailed.
		notifyParticipant(step, "TRUE");
		assertEquals("[jdoe@localhost] from [admin@localhost]: Your turn: Step started\n", received());

		// Each round makes a new activity under Order with one Process Participant entry; without
		// notifyOwner that participant decides the recipients.
		int[] types = { 3, 5, 4 };
		String[] names = { "asmith", "staff", "Manager" };
		String[] mailed = { "[asmith@localhost]", "[bjones@localhost] [jdoe@localhost]", "[bjones@localhost] [jdoe@localhost]" };
		for (int i = 0; i < types.length; i++) {
			// Clears the previous round's mails so received() shows only this round.
			smtp.reset();
			Process activity = run.process("Activity " + i, order);
			activity.getACL().add(new ACE(types[i], names[i], "Process Participant"));
			notifyParticipant(activity);
			// Removing the shared text leaves only the recipient lists; "staff" and "Manager" each
			// give two separate single-recipient mails.
			assertEquals(mailed[i], received().replace(" from [admin@localhost]: Your turn: Step started\n", " ").trim());
		}
	}

	@Test
	public void notifyParticipantLogsWhenThereIsNoRecipient() throws Exception {
		// Only a Reviewer entry and notifyOwner false, so no recipient can be found and nothing is
		// sent.
		step.getACL().add(new ACE(3, "jdoe", "Reviewer"));
		String printed = notifyParticipant(step, "false");
		assertTrue(printed.contains("[NotifyParticipant.run] Can't determine mail recipient, message not sent"), printed);
		assertEquals("", received());
	}
}
