/*
 * Stand-in for the NXJ BPM engine: the proxy that the engine hands a policy,
 * positioned at the process of the event; label paths are relative to it.
 * Constructed with no process, it is a plain client of the in-memory engine.
 */
package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ACE;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.OperandLengthException;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.engine.services.ServiceRequestObj;
import com.torrovo.nxj.bpm.engine.services.ServiceResponseObj;
import com.torrovo.nxj.security.BPMUser;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class NavigatorProxy extends AbstractBPMProxy {

	protected BPMObjectId currentProcessId;
	protected Policy policy;

	public NavigatorProxy(BPMObjectId currentProcessId, Policy policy) {
		this.currentProcessId = currentProcessId;
		this.policy = policy;
	}

	public Process getCurrentProcess() {
		Object p = (currentProcessId == null) ? null : objects.get(currentProcessId);
		return (p == null) ? null : (Process) copyOut((Process) p);
	}

	public LabelPath getRelativeLabelPath(String path) {
		return (path == null) ? null : new LabelPath(3, currentProcessId, path);
	}

	/**
	 * The policy parameter of that name as a label path relative to the current process; null when it is missing.
	 */
	public LabelPath getParameterAsLabelPath(String name) {
		if (policy == null) {
			return null;
		}
		return policy.getParameters().constructLabelPathFromParameter(name, String.valueOf(currentProcessId), 3);
	}

	public Operand getOperand(LabelPath labelPath) throws NavigatorException {
		return (Operand) navigate(labelPath, 4);
	}

	public Process getProcess(LabelPath labelPath) throws NavigatorException {
		return (Process) navigate(labelPath, 3);
	}

	public Status getStatus(LabelPath labelPath) throws NavigatorException {
		return (Status) navigate(labelPath, 5);
	}

	protected ProcessMediationObject navigate(LabelPath labelPath, int type) throws NavigatorException {
		if (labelPath == null) {
			return null;
		}
		ProcessMediationObject o = find(labelPath, type);
		if (o == null) {
			throw new NavigatorException("Label path does not reach an object of type " + type + ": " + labelPath);
		}
		return copyOut(o);
	}

	/**
	 * Sets and saves the operand's value; a value longer than an index value goes to the large value.
	 */
	public void setOperandValue(LabelPath labelPath, String value) throws NavigatorException {
		Operand operand = getOperand(labelPath);
		if (operand == null) {
			throw new NavigatorException("No operand path given");
		}
		try {
			operand.setLargeValue(null);
			if (value != null && value.length() > Operand.MAX_INDEX_LENGTH) {
				operand.setLargeValue(value);
				value = value.substring(0, Operand.MAX_INDEX_LENGTH);
			}
			operand.setIndexValue(value);
			setObjects(Collections.singleton(operand));
		} catch (OperandLengthException x) {
			throw new NavigatorException("Could not set " + labelPath, x);
		} catch (BPMProxyException x) {
			throw new NavigatorException("Could not save " + labelPath, x);
		}
	}

	/**
	 * The e-mail address of a user, or the addresses of the holders of a title or a group joined by commas.
	 */
	public String lookupEmail(ACE ace) throws NavigatorException {
		ServiceRequestObj request;
		if (ace.getType() == 3) {
			request = new ServiceRequestObj("directory_lookup_email", "navigator");
			request.setParameter("username", ace.getName());
		} else if (ace.getType() == 4) {
			request = new ServiceRequestObj("directory_users_with_title", "navigator");
			request.setParameter("title", ace.getName());
		} else if (ace.getType() == 5) {
			request = new ServiceRequestObj("directory_users_in_group", "navigator");
			request.setParameter("group", ace.getName());
		} else {
			throw new NavigatorException("No e-mail for ACE type " + ace.getType());
		}
		ServiceResponseObj response = request.send("DirectoryService");
		if (response.failed()) {
			throw new NavigatorException(response.toString());
		}
		if (ace.getType() == 3) {
			return (String) response.getReturnValue("email", String.class);
		}
		StringBuffer emails = new StringBuffer();
		for (Iterator i = ((List) response.getReturnValue("users", List.class)).iterator(); i.hasNext();) {
			emails.append(emails.length() > 0 ? "," : "").append(((BPMUser) i.next()).getEmail());
		}
		return emails.toString();
	}

	/**
	 * Gives the role to the users named in the operand, split by the delimiter, in place of those who had it.
	 */
	public void setACLofProcess(LabelPath processPath, String role, LabelPath namesPath, String delimiter)
			throws NavigatorException, BPMProxyException {
		Process process = getProcess(processPath);
		Operand names = getOperand(namesPath);
		ACL acl = process.getACL();
		for (Iterator i = acl.iterator(); i.hasNext();) {
			if (same(((ACE) i.next()).getRole(), role)) {
				i.remove();
			}
		}
		StringTokenizer st = new StringTokenizer(names.getIndexValue() == null ? "" : names.getIndexValue(), delimiter);
		while (st.hasMoreTokens()) {
			acl.add(new ACE(3, st.nextToken().trim(), role));
		}
		setACLOnObject(processPath, acl, Process.class);
	}

	public void logError(String message) {
		System.err.println("[NXJ navigator] " + message);
	}

	public void logError(String message, Throwable x) {
		System.err.println("[NXJ navigator] " + message + ": " + x);
	}
}
