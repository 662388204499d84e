/*
 * Reads name and value pairs from the XML in a policy's policyMetaData attribute and answers
 * lookups over them. loadParameters resets the shared map and hands the XML to a SAX parser with
 * this object as its handler. startElement, characters and endElement then collect each name's
 * text and store the following value's text under it. The getters read that map, and
 * constructLabelPathFromParameter turns a stored dotted path into a LabelPath aimed at a target
 * process. Before loadParameters runs, the map is null, so getParameter returns null and getSize
 * returns 0.
 */
package com.torrovo.nxj.bpm.engine;

import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class PolicyParameters extends DefaultHandler {
		
	protected Map parameters;
	protected String name;
	
	protected StringBuffer charBuffer;
	
	public PolicyParameters() {
	}
	
	public void loadParameters(Policy policy) {
		// A fresh map is made on every call, so a missing attribute or a failed parse leaves no
		// values from an earlier load; pairs read before a mid-document parse error remain.
		parameters = new HashMap();
		String xml = (String)policy.getAttribute("policyMetaData");
		if ((xml == null) || (xml.length() == 0)) {
			error("Did not find policyMetaData");
			return;
		}
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs from the metadata
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = factory.newSAXParser();
			// Parsing is synchronous: the callbacks below fill parameters before parse returns.
			parser.parse(new InputSource(new StringReader(xml)),this);
		} catch (IOException x) {
			error("Couldn't parse policy parameters", x);
		} catch (ParserConfigurationException x) {
			error("Couldn't parse policy parameters: problem with parser configuration",x);
		} catch (SAXException x) {
			error("Couldn't parse policy parameters", x);
		} catch (FactoryConfigurationError x) {
			error("Couldn't parse policy parameters: problem with parser factory configuration", x);
		}
	}
	
	public String getParameter(String name) {
		if (parameters == null) {
			return null;
		}
		return (String)parameters.get(name);
	}
	
	/**
	 * Text is buffered only inside a name or value element; any other start tag drops the buffer,
	 * so later text is ignored until the next name or value.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws org.xml.sax.SAXException {
		if (qName.equals("name")) {
			charBuffer = new StringBuffer();
		} else if (qName.equals("value")) {
		    charBuffer = new StringBuffer();
		} else {
			charBuffer = null;
		}
	}
	
	/**
	 * SAX may deliver one element's text in several chunks, so the text is appended rather than
	 * assigned.
	 */
	public void characters(char[] ch, int start, int length) throws org.xml.sax.SAXException {
		if (charBuffer != null) {
			charBuffer.append(ch, start, length);
		}
	}
	
	/**
	 * Pairing relies on document order: each value is stored under the most recent name, and a
	 * repeated name overwrites its earlier value.
	 */
	public void endElement(String uri, String localName, String qName) throws org.xml.sax.SAXException {
		if (qName.equals("name")) {
			name = charBuffer.toString();
			charBuffer = null;
		} else if (qName.equals("value")) {
			parameters.put(name, charBuffer.toString());
			charBuffer = null;
		}
	}
	
	protected void error(String errorMessage) {
		System.err.println(errorMessage);
	}

	protected void error(String errorMessage, Throwable x) {
		x.printStackTrace();
		System.err.println(errorMessage);
	}

	public int getSize() {
		return (parameters==null) ? 0 : parameters.size();
	}

	/**
	 * An empty pattern matches every key, giving the same count as getSize.
	 */
	public int countKeysStartsWith(String pattern){
		int count = 0;
		if (parameters == null)
			return 0;
		
		Set keys = parameters.keySet();
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();
			if(key.startsWith(pattern, 0)){
				count++;
			}
		}
		return count;
	}
	
  public LabelPath constructLabelPathFromParameter(String objectKey, String targetProcessId, int objectType) {

    if (parameters.isEmpty() || objectKey == null) return null;
    String value = (String) parameters.get(objectKey);
    if (value == null) return null;

    // Removes the processId part in front of the first '.' from the stored path.
    System.out.println("[PolicyParameter] value before substring: " + value);
    // For "p1.a.b" the result is ".a.b", keeping the dot; with no dot, indexOf returns -1,
    // substring throws, and null is returned.
    try {
      value = value.substring(value.indexOf("."));
    } catch (Exception e) {
      return null;
    }

    String type = null;
    // Only codes 3, 4, 5 and 6 map to a scheme name; any other code leaves type null.
    if(objectType == 3)      type = "process";
    else if(objectType == 6) type = "policy";
    else if(objectType == 4) type = "operand";
    else if(objectType == 5) type = "status";
        
    LabelPath lp = null;
    try {
      lp = new LabelPath(type+":"+"//"+targetProcessId+"/"+value);
    } catch (LabelPathFormatException e1) {
      e1.printStackTrace();
    }
    return lp;

  }	
}
