/*
 * Stand-in for the NXJ BPM engine: the client proxy of the engine's front desk at a URL.
 */
package com.torrovo.nxj.bpm.engine.client;

import java.net.URL;

public class XMLBPMProxy extends AbstractBPMProxy {

	protected URL url;

	public XMLBPMProxy(URL url) {
		this.url = url;
	}
}
