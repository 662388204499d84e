/*
 * Integration tests showing that each of the seven audit policies writes its event into the audit
 * database. Before all tests, clerk logs in on one shared engine and Audit runs directly against
 * it to install the policies; after all tests they are removed. The constructor builds a fresh
 * Order process with an Amount operand of 150, a Done status and a Hello policy on Order's
 * ProcessStarted, and stores them in the engine. Each test then calls the engine or a storage
 * class and reads the tables through AuditRun.rows, filtering by this instance's object ids. Other
 * tests cover storage selection, an unreachable data source and connection cleanup.
 */
package com.torrovo.nxj.bpm.audit;

import static com.torrovo.nxj.bpm.audit.AuditRun.rows;
import static com.torrovo.nxj.bpm.engine.policy.EngineRun.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.AbstractBPMProxy;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.policy.EngineRun;
import com.torrovo.nxj.bpm.engine.policy.HelloWorldPolicy;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.Status;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The seven audit policies, installed in the engine, writing its events into the audit database.
 */
public class AuditTrailTest {

	/**
	 * Static so the setup and teardown methods and every test share one engine and its login.
	 */
	private static final NavigatorProxy engine = new NavigatorProxy(null, null);
	private final Process order = new Process();
	private final Operand amount = new Operand();
	private final Status done = new Status("Done");
	private final Policy hello = new Policy();
	private final LabelPath orderPath;

	@BeforeAll
	public static void installThePolicies() throws Exception {
		// The login must be registered before it is used; clerk then appears in the username
		// column of each event row.
		AbstractBPMProxy.addLogin("clerk", "secret");
		engine.login("clerk", "secret");
		// Runs Audit directly with the navigator set, without the front desk or a command line.
		Audit audit = new Audit();
		audit.setNavigator(engine);
		audit.run();
	}

	@AfterAll
	public static void removeThePolicies() throws Exception {
		AuditRun.removeAll(engine);
	}

	/**
	 * JUnit creates a new instance for each test by default, so each test gets its own Order,
	 * Amount, Done and Hello objects.
	 */
	public AuditTrailTest() throws Exception {
		order.setLabel("Order");
		amount.setLabel("Amount");
		amount.setIndexValue("150");
		// Order refers to its operand and status by id; setObjects stores all four objects at
		// once.
		order.addOperand(new BPMObjectId(amount.getId()));
		order.addDefinedStatus(new BPMObjectId(done.getId()));
		hello.setLabel("Hello");
		hello.setEventName("ProcessStarted");
		// Hello listens to Order's ProcessStarted, so every startProcess on Order also runs
		// HelloWorldPolicy.
		hello.setEventSource(new BPMObjectId(order.getId()));
		hello.setSourceCode(HelloWorldPolicy.class.getName());
		engine.setObjects(new HashSet(Arrays.asList(order, amount, done, hello)));
		// Type 3 with "." relative to Order's own id; engine.get on this path is cast to Process
		// later in this class.
		orderPath = new LabelPath(3, new BPMObjectId(order.getId()), ".");
	}

	/**
	 * %s is replaced with an event table; each operand value row joins its event row by idx.
	 */
	private static final String OPERAND_VALUES = "SELECT v.operand_label, v.index_value FROM BPM_OperandValues v JOIN %s USING (idx) WHERE process_id = ?";

	@Test
	public void processStartedWritesTheEventTheProcessAndItsOperands() throws Exception {
		engine.startProcess(orderPath);
		assertEquals("Process Started|clerk|Order\n",
				rows("SELECT event, username, process_label FROM BPM_Event JOIN BPM_ProcessStarted USING (idx) WHERE process_id = ?", order.getId()));
		// One row per operand of the process when it started: Amount with value 150.
		assertEquals("Amount|150\n", rows(String.format(OPERAND_VALUES, "BPM_ProcessStarted"), order.getId()));
	}

	@Test
	public void processStoppedWritesTheEventTheProcessAndItsOperands() throws Exception {
		engine.startProcess(orderPath);
		engine.stopProcess(orderPath);
		assertEquals("Process Stopped|clerk|Order\n",
				rows("SELECT event, username, process_label FROM BPM_Event JOIN BPM_ProcessStopped USING (idx) WHERE process_id = ?", order.getId()));
		assertEquals("Amount|150\n", rows(String.format(OPERAND_VALUES, "BPM_ProcessStopped"), order.getId()));
	}

	@Test
	public void processStartedAtNoonIsRecordedAtNoon() throws Exception {
		// Today's date at 12:50:02 local time, passed as Date.toString text.
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		noon.set(Calendar.MINUTE, 50);
		noon.set(Calendar.SECOND, 2);
		order.setStartDate(noon.getTime().toString());
		// Calls the storage directly instead of starting the process, so the recorded time comes
		// from the start date set above and not from the clock. to_char shows only the time,
		// giving "12:50:02".
		AuditStorageFactory.getAuditStorage().addProcessStarted("clerk", order, null);
		assertEquals("12:50:02\n", rows("SELECT to_char(event_time, 'HH24:MI:SS') FROM BPM_Event JOIN BPM_ProcessStarted USING (idx) WHERE process_id = ?",
				order.getId()));
	}

	/**
	 * Used for both status tables; the status id and label come after the process label.
	 */
	private static final String STATUS_ROWS = "SELECT event, username, process_label, status_id, status_label FROM BPM_Event JOIN %s USING (idx) WHERE process_id = ?";

	@Test
	public void statusAddedWritesTheProcessAndTheStatus() throws Exception {
		// Type 5 path to the status labelled Done, relative to Order.
		engine.addStatusToProcess(orderPath, new LabelPath(5, new BPMObjectId(order.getId()), "Done"));
		assertEquals("Status Added|clerk|Order|" + done.getId() + "|Done\n", rows(String.format(STATUS_ROWS, "BPM_StatusAdded"), order.getId()));
	}

	@Test
	public void statusRemovedWritesTheProcessAndTheStatus() throws Exception {
		LabelPath donePath = new LabelPath(5, new BPMObjectId(order.getId()), "Done");
		engine.addStatusToProcess(orderPath, donePath);
		engine.removeStatusFromProcess(orderPath, donePath);
		assertEquals("Status Removed|clerk|Order|" + done.getId() + "|Done\n", rows(String.format(STATUS_ROWS, "BPM_StatusRemoved"), order.getId()));
	}

	@Test
	public void operandUpdatedWritesEachValueTheOperandIsGiven() throws Exception {
		LabelPath amountPath = new LabelPath(4, new BPMObjectId(order.getId()), "Amount");
		engine.setOperandValue(amountPath, "200");
		// Two rows are expected after one update: one for the stored value 150 and one for the new
		// value 200. ORDER BY index_value sorts them as text, so 150 comes first.
		assertEquals("Operand Updated|clerk|Amount|150\nOperand Updated|clerk|Amount|200\n", rows("SELECT event, username, operand_label, index_value"
				+ " FROM BPM_Event JOIN BPM_OperandUpdated USING (idx) WHERE operand_id = ? ORDER BY index_value", amount.getId()));

		// "%5000d" pads 300 to 5000 characters, giving a long value before the short one.
		engine.setOperandValue(amountPath, String.format("%5000d", 300));
		engine.setOperandValue(amountPath, "short");
		// After the short value, the operand holds no large value, and the audit row for "short"
		// has an SQL NULL in large_value, which rows prints as "null".
		assertNull(engine.getOperand(amountPath).getLargeValue());
		assertEquals("null\n", rows("SELECT large_value FROM BPM_OperandUpdated WHERE operand_id = ? AND index_value = 'short'", amount.getId()));
	}

	@Test
	public void aclUpdatedWritesOneRowPerEntry() throws Exception {
		ACL acl = new ACL();
		// Two entries on one ACL give two rows, ordered by profile name: jdoe before staff.
		acl.add(new ACE(3, "jdoe", "Approver"));
		acl.add(new ACE(5, "staff", "Viewer"));
		engine.setACLOnObject(orderPath, acl, Process.class);
		assertEquals("ACL Updated|clerk|3|jdoe|Approver\nACL Updated|clerk|5|staff|Viewer\n", rows("SELECT event, username, profile_type, profile_name,"
				+ " engine_role FROM BPM_Event JOIN BPM_AclUpdated USING (idx) WHERE object_id = ? ORDER BY profile_name", order.getId()));
	}

	@Test
	public void policyExecutedWritesThePolicyThatRan() throws Exception {
		// Starting Order runs Hello, whose run is recorded under Hello's policy id.
		engine.startProcess(orderPath);
		assertEquals("Policy Executed|Hello\n",
				rows("SELECT event, policy_label FROM BPM_Event JOIN BPM_PolicyExecuted USING (idx) WHERE policy_id = ?", hello.getId()));
	}

	@Test
	public void sybaseAndDB2StoragesWriteTheEventsToo() throws Exception {
		// For each storage class, a new process with an operand naming that class is started while
		// audit.storage.class names it. The expected row read from the audit data source shows
		// that the operand was written under either storage.
		String[] storages = { SybaseAuditStorage.class.getName(), DB2AuditStorage.class.getName() };
		for (int i = 0; i < storages.length; i++) {
			EngineRun run = new EngineRun();
			Process process = run.process(storages[i], null);
			run.operand(process, "Storage", storages[i]);
			try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.storage.class", storages[i])) {
				run.start(process);
			}
			assertEquals("Storage|" + storages[i] + "\n", rows(String.format(OPERAND_VALUES, "BPM_ProcessStarted"), process.getId()));
		}
	}

	@Test
	public void storageFactoryNamesAClassThatIsMissingOrIsNoAuditStorage() throws Exception {
		// A class name that cannot be loaded gives this message.
		try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.storage.class", "com.torrovo.nxj.bpm.audit.Missing")) {
			assertEquals("Audit Storage class 'com.torrovo.nxj.bpm.audit.Missing' could not be found.  Check to see that it is in the classpath.",
					assertThrows(Exception.class, AuditStorageFactory::getAuditStorage).getMessage());
		}
		// A class that loads but is not an AuditStorage gives the second message.
		try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.storage.class", "java.lang.String")) {
			assertEquals("java.lang.String does not implement com.torrovo.nxj.bpm.audit.AuditStorage",
					assertThrows(Exception.class, AuditStorageFactory::getAuditStorage).getMessage());
		}
	}

	@Test
	public void policyThatCannotReachItsDataSourceLogsThroughTheNavigatorAndTheEngineGoesOn() throws Exception {
		String printed;
		// Only the data source name is changed, to one that is not bound.
		try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.ds.name", "java:/Missing")) {
			printed = printed(() -> engine.startProcess(orderPath));
		}
		// The policy's failure is printed through the navigator, and starting the process still
		// goes on: Hello runs, the start date is set, and no ProcessStarted row is written.
		assertTrue(printed.contains("[NXJ navigator] Error occurred while adding processStarted: com.torrovo.nxj.bpm.audit.AuditException: "
				+ "Could not lookup datasource: 'java:/Missing'"), printed);
		assertTrue(printed.contains("Hello from the HelloWorldPolicy!"), printed);
		assertNotNull(((Process) engine.get(orderPath)).getStartDate());
		assertEquals("", rows("SELECT idx FROM BPM_ProcessStarted WHERE process_id = ?", order.getId()));
	}

	@Test
	public void aUserTransactionThatCannotBeFoundLeavesNoConnectionOpen() throws Exception {
		// Wraps the real data source in a dynamic proxy bound under a new name, which records
		// every Connection it hands out.
		DataSource audit = (DataSource) new InitialContext().lookup("java:/NXJCCDS");
		List handedOut = new ArrayList();
		new InitialContext().rebind("java:/WatchedNXJCCDS", Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { DataSource.class },
				(proxy, method, arguments) -> {
					Object result = method.invoke(audit, arguments);
					if (result instanceof Connection) {
						handedOut.add(result);
					}
					return result;
				}));
		String printed;
		// The audit uses the watched data source and a user transaction whose JNDI name is not
		// bound.
		try (AuditRun.Settings settings = new AuditRun.Settings("AuditTrail.properties", "audit.ds.name", "java:/WatchedNXJCCDS",
				"audit.use.userTransaction", "true", "audit.userTransaction.jndi", "java:/MissingTransaction")) {
			printed = printed(() -> engine.startProcess(orderPath));
		}
		assertTrue(printed.contains("Could not lookup user transaction java:/MissingTransaction"), printed);
		// At least one connection must have been handed out before the transaction lookup failed,
		// so the check that all are closed is not passed trivially.
		assertFalse(handedOut.isEmpty());
		for (int i = 0; i < handedOut.size(); i++) {
			assertTrue(((Connection) handedOut.get(i)).isClosed());
		}
	}
}
