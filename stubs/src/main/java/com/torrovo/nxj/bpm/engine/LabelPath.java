/*
 * Stand-in for the NXJ BPM engine: a path to an engine object, from a process
 * (process://<id>/<path>, likewise operand:, status:, policy:) or from a root
 * process definition (def:/<label>). It is resolved when it is used.
 */
package com.torrovo.nxj.bpm.engine;

import java.io.Serializable;
import java.util.StringTokenizer;

public class LabelPath implements Serializable {

	protected static final String[] TYPES = { "process", "operand", "status", "policy" };

	protected int type;
	protected BPMObjectId id;
	protected String path;
	protected boolean definition = false;

	/**
	 * @param type 3 process, 4 operand, 5 status, 6 policy
	 */
	public LabelPath(int type, BPMObjectId id, String path) {
		this.type = type;
		this.id = id;
		this.path = path;
	}

	public LabelPath(String labelPath) throws LabelPathFormatException {
		if (labelPath != null && labelPath.startsWith("def:/")) {
			type = 3;
			definition = true;
			path = labelPath.substring(5);
			return;
		}
		for (int i = 0; labelPath != null && i < TYPES.length; i++) {
			if (labelPath.startsWith(TYPES[i] + "://")) {
				String rest = labelPath.substring(TYPES[i].length() + 3);
				int slash = rest.indexOf('/');
				type = i + 3;
				id = new BPMObjectId(slash < 0 ? rest : rest.substring(0, slash));
				path = (slash < 0) ? "" : rest.substring(slash + 1);
				return;
			}
		}
		throw new LabelPathFormatException("Not a label path: " + labelPath);
	}

	public int getType() {
		return type;
	}

	public BPMObjectId getId() {
		return id;
	}

	public boolean isDefinition() {
		return definition;
	}

	/**
	 * The segments of the path: "." the process itself, ".." its parent, any other a child's label.
	 */
	public String[] getLabelArray() {
		StringTokenizer st = new StringTokenizer(path == null ? "" : path, "/");
		String[] labels = new String[st.countTokens()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = st.nextToken();
		}
		return labels;
	}

	public String toString() {
		if (definition) {
			return "def:/" + path;
		}
		return ((type >= 3 && type <= 6) ? TYPES[type - 3] : "type" + type) + "://" + id + "/" + path;
	}
}
