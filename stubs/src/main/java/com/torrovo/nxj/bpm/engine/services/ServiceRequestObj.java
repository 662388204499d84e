/*
 * Stand-in for the NXJ BPM engine: a request to one of the engine's services,
 * DirectoryService or ProcessCommandService.
 */
package com.torrovo.nxj.bpm.engine.services;

import com.torrovo.nxj.bpm.engine.BPMObjectId;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.client.BPMProxyException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.services.directory.DirectoryService;

import java.util.HashMap;
import java.util.Map;

public class ServiceRequestObj {

	protected String command;
	protected String requester;
	protected Map parameters = new HashMap();

	public ServiceRequestObj(String command, String requester) {
		this.command = command;
		this.requester = requester;
	}

	public String getCommand() {
		return command;
	}

	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public ServiceResponseObj send(String service) {
		ServiceResponseObj response = new ServiceResponseObj();
		if ("DirectoryService".equals(service)) {
			DirectoryService.handle(this, response);
		} else if ("ProcessCommandService".equals(service) && "process_command_stop".equals(command)) {
			BPMObjectId id = new BPMObjectId(String.valueOf(getParameter("id")));
			try {
				new NavigatorProxy(null, null).stopProcess(new LabelPath(3, id, "."));
				response.setReturnValue("id", id.toString());
			} catch (BPMProxyException x) {
				response.setError(x.getMessage());
			}
		} else {
			response.setError("Unknown service command: " + service + " " + command);
		}
		return response;
	}
}
