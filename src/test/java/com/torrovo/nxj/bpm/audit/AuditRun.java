/*
 * Test helpers for the audit tests. Settings writes an edited copy of a shipped properties file
 * into a new temporary folder and makes the thread's context class loader find that copy first;
 * closing it puts the earlier loader back, so code run inside the try block reads the edited
 * values and code after it reads the shipped ones. installed and removeAll look up or delete each
 * audit policy by its label. rows runs a one-parameter SQL query against the audit data source and
 * flattens the result to text for exact comparison.
 */
package com.torrovo.nxj.bpm.audit;

import com.torrovo.nxj.bpm.engine.BPMProperties;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.sql.DataSource;

/**
 * Edited settings, the audit policies in the engine and the rows in the audit database.
 */
class AuditRun {

	/**
	 * The labels of the seven audit policies. installed checks them in this order, so its output
	 * lines always come in this order.
	 */
	static final String[] LABELS = { Audit.PROCESS_STARTED_LABEL, Audit.PROCESS_STOPPED_LABEL, Audit.STATUS_ADDED_LABEL,
			Audit.STATUS_REMOVED_LABEL, Audit.POLICY_EXECUTED_LABEL, Audit.OPERAND_UPDATED_LABEL, Audit.ACL_UPDATED_LABEL };

	/**
	 * An edited copy of a shipped properties file, ahead of it on the classpath until closed.
	 */
	static class Settings implements AutoCloseable {
		/**
		 * Captured when the instance is created, before the constructor swaps in the new loader,
		 * so close can restore it.
		 */
		private final ClassLoader shipped = Thread.currentThread().getContextClassLoader();

		/**
		 * keysAndValues alternate key, value, key, value; an odd count makes keysAndValues[i + 1]
		 * throw ArrayIndexOutOfBoundsException.
		 */
		Settings(String file, String... keysAndValues) throws Exception {
			Properties properties = BPMProperties.getProperties(file);
			for (int i = 0; i < keysAndValues.length; i += 2) {
				properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
			}
			// Each Settings gets a fresh folder, so two Settings never overwrite each other's
			// files.
			Path folder = Files.createTempDirectory("settings");
			try (OutputStream out = new FileOutputStream(folder.resolve(file).toFile())) {
				properties.store(out, null);
			}
			// The shipped loader is the parent, so every resource other than the edited file still
			// resolves as before.
			Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] { folder.toUri().toURL() }, shipped) {
				// The default getResource asks the parent first, which would return the shipped
				// file; looking in the folder first is what lets the edited copy win.
				public URL getResource(String name) {
					URL edited = findResource(name);
					return (edited != null) ? edited : super.getResource(name);
				}
			});
		}

		public void close() {
			Thread.currentThread().setContextClassLoader(shipped);
		}
	}

	/**
	 * The labels of the audit policies that the engine holds.
	 */
	static String installed(NavigatorProxy engine) {
		StringBuffer installed = new StringBuffer();
		for (int i = 0; i < LABELS.length; i++) {
			try {
				// Path type 6 with no parent, addressed by label; the engine's answer is cast to
				// Policy to read its label and event.
				Policy policy = (Policy) engine.get(new LabelPath(6, null, LABELS[i]));
				// Each installed policy adds one line, for example "BPM Audit Status Added on
				// StatusAddition".
				installed.append(policy.getLabel()).append(" on ").append(policy.getEventName()).append('\n');
			} catch (BPMProxyException x) {
				// not installed
			}
		}
		// Empty when no policy is installed, since each miss only skips its label.
		return installed.toString();
	}

	/**
	 * Deletes each of the seven by label; a label that is not installed is skipped, so calling
	 * this twice is harmless.
	 */
	static void removeAll(NavigatorProxy engine) throws Exception {
		for (int i = 0; i < LABELS.length; i++) {
			try {
				engine.delete(new LabelPath(6, null, LABELS[i]), Policy.class);
			} catch (BPMProxyException x) {
				// not installed
			}
		}
	}

	/**
	 * The rows of the query, a line each, their columns joined by '|'.
	 */
	static String rows(String sql, String parameter) throws Exception {
		DataSource audit = (DataSource) new InitialContext().lookup("java:/NXJCCDS");
		StringBuffer rows = new StringBuffer();
		// try-with-resources closes the statement and the connection; closing the statement also
		// closes its ResultSet under JDBC.
		try (Connection connection = audit.getConnection(); PreparedStatement query = connection.prepareStatement(sql)) {
			// The query must have exactly one placeholder, bound to parameter as a string.
			query.setString(1, parameter);
			ResultSet result = query.executeQuery();
			while (result.next()) {
				for (int i = 1; i <= result.getMetaData().getColumnCount(); i++) {
					// An SQL NULL comes back from getString as null, which StringBuffer appends as
					// "null". Two columns "Amount" and "150" give the line "Amount|150".
					rows.append(i > 1 ? "|" : "").append(result.getString(i));
				}
				rows.append('\n');
			}
		}
		return rows.toString();
	}
}
