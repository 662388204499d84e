/*
 * Tests DBObjectPolicy against a real PostgreSQL table, which a class-wide setup recreates with
 * two 'open' rows through the JNDI data source. Each test instance builds an Order process with a
 * Step child that holds the operands the queries refer to. query() adds a fresh Result operand
 * whose parameters carry the driver, URL, login and query text, attaches the policy to Step's
 * start and starts Step through EngineRun. Tests then read back the Result value and the captured
 * output. One test also checks pg_stat_activity to see that a refused statement leaves no
 * connection behind.
 */
package com.torrovo.nxj.bpm.engine.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * DBObjectPolicy running the query of its operand against the PostgreSQL that .ci/run starts.
 */
public class DBObjectPolicyTest {

	/**
	 * Built anew for each test instance; the objects it creates are only handed to the engine when
	 * query() starts Step.
	 */
	private final EngineRun run = new EngineRun();
	private final Process order = run.process("Order", null);
	private final Process step = run.process("Step", order);

	@BeforeAll
	public static void createTheOrders() throws Exception {
		// The same JNDI name is looked up again in connectionsOf, so setup and checks use one
		// database.
		DataSource database = (DataSource) new InitialContext().lookup("java:/NXJCCDS");
		try (Connection connection = database.getConnection(); Statement statement = connection.createStatement()) {
			// Dropping first lets each class run start from the same two rows, whatever earlier
			// runs left in the table.
			statement.execute("DROP TABLE IF EXISTS dbobject_orders");
			statement.execute("CREATE TABLE dbobject_orders (order_no VARCHAR(16), status VARCHAR(16))");
			statement.execute("INSERT INTO dbobject_orders VALUES ('A-1', 'open'), ('A-2', 'open')");
		}
	}

	public DBObjectPolicyTest() throws Exception {
		// Order No sits on the parent and New Status on Step; the queries name them by label
		// inside ${...}.
		run.operand(order, "Order No", "A-1");
		run.operand(step, "New Status", "shipped");
	}

	/**
	 * Runs the policy on an operand with these parameters; returns the operand's value after it and what was printed.
	 */
	private String[] query(String driver, String url, String query) throws Exception {
		// Each call makes a new Result operand, which the policy parameter "Step./Result" below
		// resolves by label from Step.
		Operand result = run.operand(step, "Result", "");
		// The values are pasted into the XML unescaped, so a driver, URL or query must not contain
		// markup characters such as < or &.
		result.putAttribute("operandParameters", "<parameters><param name=\"JDBC Driver\"><value>" + driver + "</value></param>"
				+ "<param name=\"Database URL\"><value>" + url + "</value></param>"
				+ "<param name=\"Login Name\"><value>nxj</value></param><param name=\"Password\"><value>nxj</value></param>"
				+ "<param name=\"Query String\"><value>" + query + "</value></param></parameters>");
		run.policy(step, "ProcessStarted", DBObjectPolicy.class, "DBObjectOperand", "Step./Result");
		// The captured output is where the policy failure message shows up, which the error tests
		// look for.
		String printed = run.start(step);
		// Index 0 is the Result operand as stored in the engine after the run, and index 1 is the
		// printed text.
		return new String[] { run.value(result), printed };
	}

	private static final String DRIVER = "org.postgresql.Driver";
	private static final String URL = "jdbc:postgresql://localhost:5432/nxj_audit";

	@Test
	public void selectStoresTheFirstColumnOfTheFirstRow() throws Exception {
		// status is selected before order_no, so the first column of the first row for A-1 is
		// 'open' rather than 'A-1'.
		assertEquals("open", query(DRIVER, URL, "SELECT status, order_no FROM dbobject_orders WHERE order_no = '${Order No}'")[0]);
	}

	@Test
	public void updateStoresItsCountMessage() throws Exception {
		// The 1 is the update count: exactly one row has order_no A-1.
		assertEquals("The UPDATE query was executed with a return code of 1",
				query(DRIVER, URL, "UPDATE dbobject_orders SET status = ${New Status} WHERE order_no = ${Order No}")[0]);
	}

	@Test
	public void anUpdateWithASubqueryIsRunAsAnUpdate() throws Exception {
		// The inner SELECT names A-2 through this operand; the statement still begins with UPDATE,
		// so it must be run as one.
		run.operand(step, "Other No", "A-2");
		assertEquals("The UPDATE query was executed with a return code of 1", query(DRIVER, URL, "UPDATE dbobject_orders SET status = ${New Status}"
				+ " WHERE order_no = (SELECT MAX(order_no) FROM dbobject_orders WHERE order_no = ${Other No})")[0]);
	}

	@Test
	public void aStatementThatIsNeitherIsRefused() throws Exception {
		// The extra ApplicationName marks this test's connections, so connectionsOf can count only
		// them.
		String[] after = query(DRIVER, URL + "?ApplicationName=refused", "DELETE FROM dbobject_orders WHERE order_no = '${Order No}'");
		assertTrue(after[0].endsWith("PolicyExecutionException: Only SELECT or UPDATE statements are allowed"), after[0]);
		assertTrue(after[1].contains("policy \"DBObjectPolicy\" failed"), after[1]);
		// Zero means the policy closed its connection after refusing the DELETE.
		assertEquals(0, connectionsOf("refused"));
	}

	/**
	 * The connections to the database under that application name, once those being closed have gone.
	 */
	private static int connectionsOf(String applicationName) throws Exception {
		DataSource database = (DataSource) new InitialContext().lookup("java:/NXJCCDS");
		try (Connection connection = database.getConnection();
				PreparedStatement count = connection.prepareStatement("SELECT count(*) FROM pg_stat_activity WHERE application_name = ?")) {
			count.setString(1, applicationName);
			// Polls up to 50 times, 100 ms apart (about 5 seconds), and returns at once on zero;
			// after the 50th try it returns whatever count remains so the assertion shows it.
			for (int tries = 1; ; tries++) {
				ResultSet rows = count.executeQuery();
				rows.next();
				if (rows.getInt(1) == 0 || tries == 50) {
					return rows.getInt(1);
				}
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void aMissingDriverIsReported() throws Exception {
		// With an empty driver the error text is written into Result and also reported as a policy
		// failure.
		String[] after = query("", URL, "SELECT status FROM dbobject_orders");
		assertEquals("No JDBC driver was specified. Please provide a valid JDBC Driver", after[0]);
		assertTrue(after[1].contains("policy \"DBObjectPolicy\" failed: com.torrovo.nxj.bpm.engine.policy.PolicyExecutionException: No JDBC driver"), after[1]);
	}

	@Test
	public void aMissingUrlIsReported() throws Exception {
		String[] after = query(DRIVER, "", "SELECT status FROM dbobject_orders");
		assertEquals("No Database URL was specified. Please provide a valid Database URL", after[0]);
		assertTrue(after[1].contains("policy \"DBObjectPolicy\" failed: com.torrovo.nxj.bpm.engine.policy.PolicyExecutionException: No Database URL"), after[1]);
	}
}
