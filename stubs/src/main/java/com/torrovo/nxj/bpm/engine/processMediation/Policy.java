/*
 * Stand-in for the NXJ BPM engine: a policy, run on the event it names for the
 * process that is its event source (every process when null); its source code
 * is the name of the PolicyAction class, its parameters are in policyMetaData.
 */
package com.torrovo.nxj.bpm.engine.processMediation;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.PolicyParameters;

public class Policy extends ProcessMediationObject {

	protected String eventName;
	protected BPMObjectId eventSource;
	protected String language;
	protected int sourceCodeType;
	protected String sourceCode;
	protected transient PolicyParameters parameters;

	public String getEventName() {
		return eventName;
	}

	public void setEventName(String eventName) {
		this.eventName = eventName;
	}

	public BPMObjectId getEventSource() {
		return eventSource;
	}

	public void setEventSource(BPMObjectId eventSource) {
		this.eventSource = eventSource;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setSourceCodeType(int sourceCodeType) {
		this.sourceCodeType = sourceCodeType;
	}

	public String getSourceCode() {
		return sourceCode;
	}

	public void setSourceCode(String sourceCode) {
		this.sourceCode = sourceCode;
	}

	/**
	 * The parameters in policyMetaData, read once.
	 */
	public PolicyParameters getParameters() {
		if (parameters == null) {
			parameters = new PolicyParameters();
			parameters.loadParameters(this);
		}
		return parameters;
	}

	public String getScriptParameter(String name) {
		return getParameters().getParameter(name);
	}
}
