/*
 * Tests both ways Audit installs the seven audit policies: as a command that logs in through the
 * front desk, and as a policy that the engine runs. Each run is checked by listing the installed
 * policies with AuditRun.installed. Runs under edited settings show that a switched-off event is
 * left out, or is removed if it was already installed. All policies are removed after each test,
 * so every test starts with none.
 */
package com.torrovo.nxj.bpm.audit;

import static com.torrovo.nxj.bpm.engine.policy.EngineRun.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.client.FrontDesk;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.policy.EngineRun;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import com.sun.net.httpserver.HttpServer;

import java.net.URL;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Audit's two starts: the command against the front desk, and the policy that the engine runs.
 */
public class AuditTest {

	/**
	 * Expected installed text in AuditRun.LABELS order, one "label on event" line per policy.
	 */
	private static final String ALL_SEVEN = "BPM Audit Process Started on ProcessStarted\n"
			+ "BPM Audit Process Stopped on ProcessFinished\n"
			+ "BPM Audit Status Added on StatusAddition\n"
			+ "BPM Audit Status Removed on StatusRemoval\n"
			+ "BPM Audit Policy Executed on PolicyExecuted\n"
			+ "BPM Audit Operand Updated on OperandUpdated\n"
			+ "BPM Audit ACL Updated on AclUpdated\n";

	/**
	 * Used only to read back and delete what the command or the policy installed.
	 */
	private final NavigatorProxy engine = new NavigatorProxy(null, null);

	/**
	 * Keeps the tests independent: without this, policies from one test would still be installed
	 * when the next test checks that none are.
	 */
	@AfterEach
	public void removeThePolicies() throws Exception {
		AuditRun.removeAll(engine);
	}

	@Test
	public void commandInstallsThePoliciesThroughTheFrontDeskAsTheSettingsSay() throws Exception {
		URL frontDesk = new URL(BPMProperties.getProperties("frontDesk.properties").getProperty("frontdesk.url"));
		// Starts the front desk on the port named in its own settings, accepting admin/secret; it
		// is stopped in finally so the port is freed even when an assertion fails.
		HttpServer server = FrontDesk.start(frontDesk.getPort(), "admin", "secret");
		try {
			// With no arguments or a wrong password, only a message is printed and nothing is
			// installed.
			assertTrue(printed(() -> Audit.main(new String[0])).startsWith("Usage: com.torrovo.nxj.bpm.audit.Audit <username> <password>"));
			assertTrue(printed(() -> Audit.main(new String[] { "admin", "wrong" })).contains("Invalid username and password provided"));
			assertEquals("", AuditRun.installed(engine));

			String shown = printed(() -> Audit.main(new String[] { "admin", "secret" }));
			assertEquals(ALL_SEVEN, AuditRun.installed(engine));
			assertTrue(shown.contains("[front desk] after setObjects by admin, the engine holds:"), shown);
			assertTrue(shown.contains(" on StatusAddition runs com.torrovo.nxj.bpm.audit.AuditStatusAdded"), shown);

			// Within this block audit.status.added is false, and Audit runs again while all seven
			// are installed from the previous run.
			try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.status.added", "false")) {
				shown = printed(() -> Audit.main(new String[] { "admin", "secret" }));
			}
			// The second run removes only the status-added policy and leaves the other six.
			assertEquals(ALL_SEVEN.replace("BPM Audit Status Added on StatusAddition\n", ""), AuditRun.installed(engine));
			assertTrue(shown.contains("Removing policy for event: StatusAddition..."), shown);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void policyInstallsThePoliciesWhenTheEngineRunsIt() throws Exception {
		EngineRun run = new EngineRun();
		Process setup = run.process("Set up the audit trail", null);
		run.policy(setup, "ProcessStarted", Audit.class);
		// The value "no" switches the ACL-updated policy off as well; the settings stay edited
		// until start returns, so the policy reads them while it runs.
		try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.acl.updated", "no")) {
			run.start(setup);
		}
		assertEquals(ALL_SEVEN.replace("BPM Audit ACL Updated on AclUpdated\n", ""), AuditRun.installed(engine));
	}
}
