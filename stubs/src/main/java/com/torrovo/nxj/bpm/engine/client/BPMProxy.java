/*
 * Stand-in for the NXJ BPM engine: what a client of the engine can ask of it.
 */
package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;

import java.util.Set;

public interface BPMProxy {

	public void login(String username, String password) throws BPMProxyException;

	public ProcessMediationObject get(LabelPath labelPath) throws BPMProxyException;

	public void delete(LabelPath labelPath, Class type) throws BPMProxyException;

	public void setObjects(Set objects) throws BPMProxyException;
}
