/*
 * Stand-in for the NXJ BPM engine: an XML text parsed with JDOM.
 */
package com.torrovo.nxj.bpm.xml;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class XMLObject {

	protected Element element;

	public XMLObject(String xml) {
		try {
			element = new SAXBuilder().build(new StringReader(xml)).getRootElement();
		} catch (Exception x) {
			throw new IllegalArgumentException("Could not parse XML: " + x.getMessage(), x);
		}
	}

	public Element toElement() {
		return element;
	}
}
