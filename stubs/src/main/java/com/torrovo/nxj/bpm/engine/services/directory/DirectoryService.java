/*
 * Stand-in for the NXJ BPM engine: the directory service, over the users file
 * users.txt on the classpath (stubs/src/main/resources), a line a user:
 * name:e-mail:group,group:title
 */
package com.torrovo.nxj.bpm.engine.services.directory;

import com.torrovo.nxj.bpm.engine.services.ServiceRequestObj;
import com.torrovo.nxj.bpm.engine.services.ServiceResponseObj;
import com.torrovo.nxj.security.BPMUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DirectoryService {

	public static List getUsers() {
		List users = new ArrayList();
		InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("users.txt");
		if (in == null) {
			return users;
		}
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				String[] fields = (line + ":::").split(":", -1);
				if (line.trim().length() > 0 && !line.startsWith("#")) {
					users.add(new BPMUser(fields[0].trim(), fields[1].trim(),
							Arrays.asList(fields[2].trim().split("\\s*,\\s*")), fields[3].trim()));
				}
			}
		} catch (IOException x) {
			System.err.println("Could not read users.txt: " + x);
		}
		return users;
	}

	public static void handle(ServiceRequestObj request, ServiceResponseObj response) {
		String command = request.getCommand();
		List found = new ArrayList();
		for (Iterator i = getUsers().iterator(); i.hasNext();) {
			BPMUser user = (BPMUser) i.next();
			if (("directory_lookup_email".equals(command) && user.getName().equals(request.getParameter("username")))
					|| ("directory_users_in_group".equals(command) && user.getGroups().contains(request.getParameter("group")))
					|| ("directory_users_with_title".equals(command) && user.getTitle().equals(request.getParameter("title")))) {
				found.add(user);
			}
		}
		if ("directory_lookup_email".equals(command)) {
			if (found.isEmpty()) {
				response.setError("No such user: " + request.getParameter("username"));
			} else {
				response.setReturnValue("email", ((BPMUser) found.get(0)).getEmail());
			}
		} else if ("directory_users_in_group".equals(command) || "directory_users_with_title".equals(command)) {
			response.setReturnValue("users", found);
		} else {
			response.setError("Unknown directory command: " + command);
		}
	}
}
