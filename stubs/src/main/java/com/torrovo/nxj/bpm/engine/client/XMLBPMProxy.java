/*
 * Stand-in for the NXJ BPM engine: the client proxy of the engine's front desk at a URL.
 * Each call goes to the front desk (FrontDesk) as a serialized request, with the
 * user who logged in, and comes back as its answer or as the BPMProxyException it threw.
 */
package com.torrovo.nxj.bpm.engine.client;

import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.ProcessMediationObject;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Set;

public class XMLBPMProxy implements BPMProxy {

	protected URL url;
	protected String username;
	protected String password;

	public XMLBPMProxy(URL url) {
		this.url = url;
	}

	public void login(String username, String password) throws BPMProxyException {
		call("login", new Object[] { username, password });
		this.username = username;
		this.password = password;
	}

	public ProcessMediationObject get(LabelPath labelPath) throws BPMProxyException {
		return (ProcessMediationObject) call("get", new Object[] { labelPath });
	}

	public void delete(LabelPath labelPath, Class type) throws BPMProxyException {
		call("delete", new Object[] { labelPath, type });
	}

	public void setObjects(Set objects) throws BPMProxyException {
		call("setObjects", new Object[] { objects });
	}

	protected Object call(String method, Object[] arguments) throws BPMProxyException {
		Object answer;
		try {
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
			out.writeObject(new Object[] { username, password, method, arguments });
			out.close();
			ObjectInputStream in = new ObjectInputStream(connection.getInputStream());
			answer = in.readObject();
			in.close();
		} catch (IOException | ClassNotFoundException x) {
			throw new BPMProxyException(x);
		}
		if (answer instanceof BPMProxyException) {
			throw (BPMProxyException) answer;
		}
		return answer;
	}
}
