/*
 * Stand-in for the NXJ BPM engine: an access control entry; its type is 3 for a
 * user, 4 for a title, 5 for a group. ACEs compare by all their fields.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import java.io.Serializable;
import java.util.Objects;

public class ACE implements Serializable {

	protected int type;
	protected String name;
	protected String role;
	protected String filterName;
	protected String filterValue;

	public ACE(int type, String name, String role) {
		this(type, name, role, null, null);
	}

	public ACE(int type, String name, String role, String filterName, String filterValue) {
		this.type = type;
		this.name = name;
		this.role = role;
		this.filterName = filterName;
		this.filterValue = filterValue;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getRole() {
		return role;
	}

	public boolean equals(Object o) {
		if (!(o instanceof ACE)) {
			return false;
		}
		ACE that = (ACE) o;
		return type == that.type && Objects.equals(name, that.name) && Objects.equals(role, that.role)
				&& Objects.equals(filterName, that.filterName) && Objects.equals(filterValue, that.filterValue);
	}

	public int hashCode() {
		return Objects.hash(type, name, role, filterName, filterValue);
	}

	public String toString() {
		return "ACE[" + type + " " + name + " " + role + (filterName == null ? "" : " " + filterName + "=" + filterValue) + "]";
	}
}
