/*
 * Stand-in for the NXJ BPM engine: loads a properties file from the classpath.
 */
package com.torrovo.nxj.bpm.engine;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class BPMProperties {

	/**
	 * Returns the properties of the named classpath resource, or null when it is missing or unreadable.
	 */
	public static Properties getProperties(String name) {
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		Properties properties = new Properties();
		try {
			properties.load(in);
			in.close();
		} catch (IOException x) {
			return null;
		}
		return properties;
	}
}
