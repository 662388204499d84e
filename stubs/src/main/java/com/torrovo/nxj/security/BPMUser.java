/*
 * Stand-in for the NXJ BPM engine: a user of the directory, with an e-mail address, groups and a title.
 */
package com.torrovo.nxj.security;

import com.torrovo.nxj.bpm.engine.services.directory.User;

import java.io.Serializable;
import java.util.List;

public class BPMUser implements User, Serializable {

	protected String name;
	protected String email;
	protected List groups;
	protected String title;

	public BPMUser(String name, String email, List groups, String title) {
		this.name = name;
		this.email = email;
		this.groups = groups;
		this.title = title;
	}

	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public List getGroups() {
		return groups;
	}

	public String getTitle() {
		return title;
	}
}
