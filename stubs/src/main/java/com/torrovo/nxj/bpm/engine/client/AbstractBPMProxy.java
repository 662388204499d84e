/*
 * Stand-in for the NXJ BPM engine: the engine itself, one in-memory store per
 * JVM. Callers get copies of the stored objects and store them back with
 * setObjects; each change fires its event, and firing an event runs the
 * stored policies that wait for it.
 */
package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.BPMObjects;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.processMediation.ACL;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessChange;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessChangeCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessConditionConjunction;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessHasStatusCondition;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessStateChange;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessStatusAddition;
import com.torrovo.nxj.bpm.engine.processMediation.Status;
import com.torrovo.nxj.bpm.util.UniqueId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class AbstractBPMProxy implements BPMProxy {

	/** The engine's store: BPMObjectId to ProcessMediationObject, in the order stored. */
	protected static Map objects = new LinkedHashMap();
	/** The users that may log in, with their passwords. */
	protected static Properties logins = new Properties();

	/** The user whose changes these are: the User of the events they fire. */
	protected String user;

	public static void addLogin(String username, String password) {
		logins.setProperty(username, password);
	}

	public void login(String username, String password) throws BPMProxyException {
		if (username == null || password == null || !password.equals(logins.getProperty(username))) {
			throw new BPMProxyException(411, "Invalid username or password for " + username);
		}
		user = username;
	}

	public ProcessMediationObject get(BPMObjectId id) throws BPMProxyException {
		return copyOut(stored(id));
	}

	public ProcessMediationObject get(LabelPath labelPath) throws BPMProxyException {
		return copyOut(found(labelPath, labelPath.getType()));
	}

	public void delete(LabelPath labelPath, Class type) throws BPMProxyException {
		ProcessMediationObject o = found(labelPath, typeOf(type));
		BPMObjectId id = new BPMObjectId(o.getId());
		objects.remove(id);
		for (Iterator i = objects.values().iterator(); i.hasNext();) {
			Object p = i.next();
			if (p instanceof Process) {
				((Process) p).getSubprocesses().remove(id);
				((Process) p).getOperands().remove(id);
				((Process) p).getDefinedStatuses().remove(id);
			}
		}
	}

	/**
	 * Stores the objects; each operand stored fires OperandUpdated.
	 */
	public void setObjects(Set set) throws BPMProxyException {
		List stored = new ArrayList();
		for (Iterator i = set.iterator(); i.hasNext();) {
			ProcessMediationObject o = (ProcessMediationObject) copy(i.next());
			objects.put(new BPMObjectId(o.getId()), o);
			stored.add(o);
		}
		for (Iterator i = stored.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Process) {
				link((Process) o);
			}
		}
		for (Iterator i = stored.iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Operand) {
				Operand operand = (Operand) o;
				Map attributes = new HashMap();
				attributes.put("OperandID", operand.getId());
				attributes.put("OperandLabel", operand.getLabel());
				attributes.put("OperandLargeValue", operand.getLargeValue());
				attributes.put("OperandIndexValue", operand.getIndexValue());
				fire("OperandUpdated", owner(operand), attributes);
			}
		}
	}

	/**
	 * Returns a process, with its operands when asked, with its ancestors (and theirs) when asked.
	 * No process id means the navigator's own process.
	 */
	public BPMObjects query(QueryCriteria criteria, Object context) throws BPMProxyException {
		BPMObjectId id = criteria.getProcessId();
		if (id == null && this instanceof NavigatorProxy) {
			id = ((NavigatorProxy) this).currentProcessId;
		}
		BPMObjects result = new BPMObjects();
		Process p = (Process) stored(id);
		while (p != null) {
			result.add(copyOut(p));
			if (criteria.getIncludeOperands()) {
				for (Iterator i = p.getOperands().iterator(); i.hasNext();) {
					Object operand = objects.get(i.next());
					if (operand != null) {
						result.add(copyOut((ProcessMediationObject) operand));
					}
				}
			}
			p = (criteria.getIncludeParent() && p.getParent() != null) ? (Process) objects.get(p.getParent()) : null;
		}
		return result;
	}

	public void startProcess(LabelPath labelPath) throws BPMProxyException {
		start((Process) found(labelPath, 3));
	}

	public void startProcess(Process process) throws BPMProxyException {
		start((Process) stored(new BPMObjectId(process.getId())));
	}

	public void stopProcess(LabelPath labelPath) throws BPMProxyException {
		finish((Process) found(labelPath, 3));
	}

	public void stopProcess(Process process) throws BPMProxyException {
		finish((Process) stored(new BPMObjectId(process.getId())));
	}

	public void addStatusToProcess(LabelPath processPath, LabelPath statusPath) throws BPMProxyException {
		addStatus((Process) found(processPath, 3), (Status) found(statusPath, 5));
	}

	/**
	 * Adds the status to the process; a status that is not stored yet is found among
	 * the process's statuses by its label, or else stored as one of them.
	 */
	public void addStatusToProcess(Process process, Status status) throws BPMProxyException {
		Process p = (Process) stored(new BPMObjectId(process.getId()));
		Status s = (Status) objects.get(new BPMObjectId(status.getId()));
		if (s == null) {
			s = (Status) find(new LabelPath(5, new BPMObjectId(p.getId()), status.getLabel()), 5);
		}
		if (s == null) {
			s = (Status) copy(status);
			objects.put(new BPMObjectId(s.getId()), s);
			p.addDefinedStatus(new BPMObjectId(s.getId()));
		}
		addStatus(p, s);
	}

	public void removeStatusFromProcess(LabelPath processPath, LabelPath statusPath) throws BPMProxyException {
		Process p = (Process) found(processPath, 3);
		Status s = (Status) found(statusPath, 5);
		p.getStatuses().remove(new BPMObjectId(s.getId()));
		fire("StatusRemoval", p, statusAttributes(p, s));
	}

	/**
	 * Clones a process subtree under the same parent, with a new label.
	 */
	public BPMObjectId cloneInstance(BPMObjectId processId, String label) throws BPMProxyException {
		Process p = (Process) stored(processId);
		Process clone = cloneTree(p, p.getParent(), label);
		if (p.getParent() != null) {
			((Process) objects.get(p.getParent())).addSubprocess(new BPMObjectId(clone.getId()));
		}
		return new BPMObjectId(clone.getId());
	}

	/**
	 * Clones a process definition (def:/label) as a new root process.
	 */
	public BPMObjectId cloneInstance(LabelPath definition) throws BPMProxyException {
		return new BPMObjectId(cloneTree((Process) found(definition, 3), null, null).getId());
	}

	public void setACLOnObject(LabelPath labelPath, ACL acl, Class type) throws BPMProxyException {
		ProcessMediationObject o = found(labelPath, typeOf(type));
		o.setACL((ACL) copy(acl));
		Map attributes = new HashMap();
		attributes.put("ObjectID", o.getId());
		attributes.put("NewACL", copy(acl));
		fire("AclUpdated", (o instanceof Process) ? (Process) o : null, attributes);
	}

	// ---------------------------------------------------------------- the engine's work

	protected void start(Process p) throws BPMProxyException {
		p.setStartDate(new Date().toString());
		Map attributes = new HashMap();
		attributes.put("ProcessID", p.getId());
		fire("ProcessStarted", p, attributes);
	}

	protected void finish(Process p) throws BPMProxyException {
		p.setEndDate(new Date().toString());
		Map attributes = new HashMap();
		attributes.put("ProcessID", p.getId());
		fire("ProcessFinished", p, attributes);
	}

	protected void addStatus(Process p, Status s) throws BPMProxyException {
		p.getStatuses().add(new BPMObjectId(s.getId()));
		fire("StatusAddition", p, statusAttributes(p, s));
		applyChangeConditions();
	}

	protected Map statusAttributes(Process p, Status s) {
		Map attributes = new HashMap();
		attributes.put("ProcessID", p.getId());
		attributes.put("StatusID", s.getId());
		return attributes;
	}

	/**
	 * Applies, once each, the change conditions of every process that now hold.
	 */
	protected void applyChangeConditions() throws BPMProxyException {
		for (Iterator i = new ArrayList(objects.values()).iterator(); i.hasNext();) {
			Object o = i.next();
			if (!(o instanceof Process)) {
				continue;
			}
			Process p = (Process) o;
			for (Iterator c = new ArrayList(p.getChangeConditions()).iterator(); c.hasNext();) {
				ProcessChangeCondition condition = (ProcessChangeCondition) c.next();
				if (condition.isApplied() || !holds(condition.getCondition())) {
					continue;
				}
				condition.setApplied(true);
				ProcessChange change = condition.getChange();
				if (change instanceof ProcessStateChange && ((ProcessStateChange) change).getState() == 3) {
					finish(p);
				} else if (change instanceof ProcessStatusAddition) {
					addStatus(p, (Status) stored(((ProcessStatusAddition) change).getStatusId()));
				}
			}
		}
	}

	protected boolean holds(ProcessCondition condition) {
		if (condition instanceof ProcessHasStatusCondition) {
			ProcessHasStatusCondition c = (ProcessHasStatusCondition) condition;
			Object p = objects.get(c.getProcessId());
			return (p instanceof Process) && ((Process) p).getStatuses().contains(c.getStatusId());
		}
		if (condition instanceof ProcessConditionConjunction) {
			for (Iterator i = ((ProcessConditionConjunction) condition).getConditions().iterator(); i.hasNext();) {
				if (!holds((ProcessCondition) i.next())) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	protected Process cloneTree(Process p, BPMObjectId parent, String label) {
		Process clone = (Process) copy(p);
		BPMObjectId cloneId = new BPMObjectId(UniqueId.getId());
		clone.setId(cloneId.toString());
		clone.setParent(parent);
		if (label != null) {
			clone.setLabel(label);
		}
		clone.setStartDate(null);
		clone.setEndDate(null);
		clone.getStatuses().clear();
		clone.getChangeConditions().clear();
		clone.getOperands().clear();
		clone.getSubprocesses().clear();
		for (Iterator i = p.getOperands().iterator(); i.hasNext();) {
			Operand operand = (Operand) copy(objects.get(i.next()));
			operand.setId(UniqueId.getId());
			operand.setProcess(cloneId);
			objects.put(new BPMObjectId(operand.getId()), operand);
			clone.addOperand(new BPMObjectId(operand.getId()));
		}
		for (Iterator i = p.getSubprocesses().iterator(); i.hasNext();) {
			Process sub = cloneTree((Process) objects.get(i.next()), cloneId, null);
			clone.addSubprocess(new BPMObjectId(sub.getId()));
		}
		objects.put(cloneId, clone);
		return clone;
	}

	/**
	 * Joins a stored process to its parent and its subprocesses.
	 */
	protected void link(Process p) {
		BPMObjectId id = new BPMObjectId(p.getId());
		for (Iterator i = p.getSubprocesses().iterator(); i.hasNext();) {
			Object sub = objects.get(i.next());
			if (sub instanceof Process) {
				((Process) sub).setParent(id);
			}
		}
		Object parent = (p.getParent() == null) ? null : objects.get(p.getParent());
		if (parent instanceof Process) {
			((Process) parent).addSubprocess(id);
		}
	}

	protected Process owner(Operand operand) {
		for (Iterator i = objects.values().iterator(); i.hasNext();) {
			Object o = i.next();
			if ((o instanceof Process) && ((Process) o).getOperands().contains(new BPMObjectId(operand.getId()))) {
				return (Process) o;
			}
		}
		return (operand.getProcess() == null) ? null : (Process) objects.get(operand.getProcess());
	}

	// ---------------------------------------------------------------- events and policies

	/**
	 * Fires an event: runs each stored policy that waits for it, for every process or this one.
	 */
	protected void fire(String eventName, Process scope, Map attributes) {
		BPMObjectId scopeId = (scope == null) ? null : new BPMObjectId(scope.getId());
		BPMEvent event = new BPMEvent(eventName, scopeId);
		event.getEventAttributes().putAll(attributes);
		event.getEventAttributes().put("User", user);
		if (scope != null) {
			event.getEventAttributes().put("ProcessLabelPath", new LabelPath(3, scopeId, "."));
		}
		System.out.println("[NXJ engine] " + event);
		for (Iterator i = new ArrayList(objects.values()).iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Policy) {
				Policy policy = (Policy) o;
				if (eventName.equals(policy.getEventName())
						&& (policy.getEventSource() == null || policy.getEventSource().equals(scopeId))) {
					runPolicy(policy, event, scopeId);
				}
			}
		}
	}

	protected void runPolicy(Policy policy, BPMEvent event, BPMObjectId scopeId) {
		try {
			PolicyAction action = (PolicyAction) Class.forName(policy.getSourceCode()).getDeclaredConstructor().newInstance();
			NavigatorProxy navigator = new NavigatorProxy(scopeId, (Policy) copy(policy));
			navigator.user = user;
			action.setTriggeringEvent(event);
			action.setPolicy(navigator.policy);
			action.setNavigator(navigator);
			action.run();
		} catch (Throwable x) {
			System.err.println("[NXJ engine] policy \"" + policy.getLabel() + "\" failed: " + x);
			for (Throwable cause = x.getCause(); cause != null; cause = cause.getCause()) {
				System.err.println("  caused by " + cause);
			}
		}
		if (!"PolicyExecuted".equals(event.getEventName())) {
			Map attributes = new HashMap();
			attributes.put("PolicyID", policy.getId());
			attributes.put("PolicyLabel", policy.getLabel());
			fire("PolicyExecuted", (Process) objects.get(scopeId), attributes);
		}
	}

	// ---------------------------------------------------------------- label paths and the store

	protected ProcessMediationObject stored(BPMObjectId id) throws BPMProxyException {
		Object o = (id == null) ? null : objects.get(id);
		if (o == null) {
			throw new BPMProxyException(420, "Object not found: " + id);
		}
		return (ProcessMediationObject) o;
	}

	protected ProcessMediationObject found(LabelPath labelPath, int type) throws BPMProxyException {
		ProcessMediationObject o = find(labelPath, type);
		if (o == null) {
			throw new BPMProxyException(420, "Object not found: " + labelPath);
		}
		return o;
	}

	/**
	 * Follows a label path to the stored object of that type, or null.
	 */
	protected ProcessMediationObject find(LabelPath labelPath, int type) {
		if (labelPath == null) {
			return null;
		}
		String[] labels = labelPath.getLabelArray();
		Object o;
		int i = 0;
		if (labelPath.isDefinition()) {
			o = (labels.length == 0) ? null : child(null, labels[i++], 3);
		} else if (labelPath.getId() == null) {
			return (labels.length == 1) ? child(null, labels[0], type) : null;
		} else {
			o = objects.get(labelPath.getId());
		}
		for (; i < labels.length && (o instanceof Process); i++) {
			Process p = (Process) o;
			if (labels[i].equals("..")) {
				o = (p.getParent() == null) ? null : objects.get(p.getParent());
			} else if (!labels[i].equals(".")) {
				o = child(p, labels[i], (i == labels.length - 1) ? type : 3);
			}
		}
		return (i == labels.length && o != null && typeOf(o.getClass()) == type) ? (ProcessMediationObject) o : null;
	}

	/**
	 * The child of that type and label; with no process, a root process or a policy for every process.
	 */
	protected ProcessMediationObject child(Process p, String label, int type) {
		Collection ids = objects.keySet();
		if (p != null) {
			ids = (type == 3) ? p.getSubprocesses() : (type == 4) ? p.getOperands() : (type == 5) ? p.getDefinedStatuses() : ids;
		}
		BPMObjectId parentId = (p == null) ? null : new BPMObjectId(p.getId());
		for (Iterator i = new ArrayList(ids).iterator(); i.hasNext();) {
			ProcessMediationObject o = (ProcessMediationObject) objects.get(i.next());
			if (o == null || typeOf(o.getClass()) != type || !label.equals(o.getLabel())) {
				continue;
			}
			if (p == null && (o instanceof Process) && ((Process) o).getParent() != null) {
				continue;
			}
			if ((o instanceof Policy) && !same(((Policy) o).getEventSource(), parentId)) {
				continue;
			}
			return o;
		}
		return null;
	}

	protected static boolean same(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	protected static int typeOf(Class type) {
		return Process.class.isAssignableFrom(type) ? 3 : Operand.class.isAssignableFrom(type) ? 4
				: Status.class.isAssignableFrom(type) ? 5 : Policy.class.isAssignableFrom(type) ? 6 : 0;
	}

	/**
	 * A copy for a caller; a process's copy knows its root.
	 */
	protected ProcessMediationObject copyOut(ProcessMediationObject o) {
		ProcessMediationObject c = (ProcessMediationObject) copy(o);
		if (c instanceof Process) {
			Process root = (Process) o;
			while (root.getParent() != null && objects.get(root.getParent()) != null) {
				root = (Process) objects.get(root.getParent());
			}
			((Process) c).setRootProcess(new BPMObjectId(root.getId()));
		}
		return c;
	}

	protected static Object copy(Object o) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(o);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception x) {
			throw new IllegalStateException("Could not copy " + o, x);
		}
	}
}
