/*
 * Calls a SOAP operation through JAX-RPC with up to four parameters described by the policy's
 * script parameters, and stores the string form of the reply in an operand. run first reads the
 * service description and the parameter triples. Values typed operand or processid are swapped for
 * the operand's index value or the process id found through the navigator. It then builds a Call
 * with SOAP encoding, declares and converts each parameter by its data type, invokes it, and
 * writes the result to the operand labelled by ReturnValue. Both policy and navigator must be set
 * before run.
 */
package com.torrovo.nxj.bpm.engine.policy;

import com.torrovo.nxj.bpm.engine.BPMEvent;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.PolicyAction;
import com.torrovo.nxj.bpm.engine.client.NavigatorException;
import com.torrovo.nxj.bpm.engine.client.NavigatorProxy;
import com.torrovo.nxj.bpm.engine.processMediation.Operand;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;
import com.torrovo.nxj.bpm.engine.processMediation.Process;

import java.rmi.RemoteException;
import java.util.Vector;

import javax.xml.namespace.QName;
import javax.xml.rpc.Call;
import javax.xml.rpc.ParameterMode;
import javax.xml.rpc.Service;
import javax.xml.rpc.ServiceException;
import javax.xml.rpc.ServiceFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class InvokeWebService implements PolicyAction
{
	/**
	 * Records at debug level each parameter value taken from an operand.
	 */
	Log log = LogFactory.getLog(InvokeWebService.class);
	NavigatorProxy navigator = null;
	Policy policy = null;
	BPMEvent event = null;

	public InvokeWebService(){
		super();
	}
	
	
	public void setNavigator(NavigatorProxy navigator){
		this.navigator = navigator;
	}
	
	
	public void setPolicy(Policy thisPolicy){
		this.policy = thisPolicy;
	}
	
	public void setTriggeringEvent(BPMEvent triggeringEvent){
		this.event = triggeringEvent;
	}
	
	public void run(){
		// Index n of these three arrays holds ParameterValue, DataType and ParameterName n+1,
		// treated as one triple.
		String[] paramArray = new String[4];
		String[] paramType = new String[4];
		String[] parmName = new String[4];
		Vector params = new Vector();
		String namespace = policy.getScriptParameter("Namespace");
		String endpointURL = policy.getScriptParameter("Endpoint");
		String portName = policy.getScriptParameter("PortName");
		String serviceName = policy.getScriptParameter("ServiceName");
		String methodName = policy.getScriptParameter("MethodName");
		paramArray[0] = policy.getScriptParameter("ParameterValue1");
		paramArray[1] = policy.getScriptParameter("ParameterValue2");
		paramArray[2] = policy.getScriptParameter("ParameterValue3");
		paramArray[3] = policy.getScriptParameter("ParameterValue4");
		paramType[0] = policy.getScriptParameter("DataType1");
		paramType[1] = policy.getScriptParameter("DataType2");
		paramType[2] = policy.getScriptParameter("DataType3");
		paramType[3] = policy.getScriptParameter("DataType4");
		parmName[0] = policy.getScriptParameter("ParameterName1");
		parmName[1] = policy.getScriptParameter("ParameterName2");
		parmName[2] = policy.getScriptParameter("ParameterName3");
		parmName[3] = policy.getScriptParameter("ParameterName4");
		policy.getScriptParameter("ReturnName");
		String returnOperand = policy.getScriptParameter("ReturnValue");
		int paramAmount = 0;

		int counter = 0;
		LabelPath path;
		Operand op;
		Process p;
		try{
			// The while has no braces; its body is the if/else. It ends at the first triple whose
			// three entries are all empty, or after four, so triples after an empty one are never
			// sent.
			while (counter <4)	
				if(paramArray[counter].equals("") && paramType[counter].equals("") && parmName[counter].equals("")){
					break;
				}
				else{
					// The value is a label resolved relative to the navigator, and the operand's
					// index value replaces it. For example, ParameterValue1 Order/Total with
					// DataType1 operand sends that operand's index value. The type stays operand,
					// so the value later falls to the string branch.
					if(paramType[counter].equals("operand")){
						path = navigator.getRelativeLabelPath(paramArray[counter]);
						op = navigator.getOperand(path);
						if (op == null) {
							throw new PolicyExecutionException("Operand not found: " + paramArray[counter]);
						}
						paramArray[counter] = op.getIndexValue();
						log.debug("Parameter " + counter + " = " + paramArray[counter]);
					}
					else if(paramType[counter].equals("processid")){
						path = navigator.getRelativeLabelPath(paramArray[counter]);
						p = navigator.getProcess(path);
						if (p == null) {
							throw new PolicyExecutionException("Process not found: " + paramArray[counter]);
						}
						paramArray[counter] = p.getId();
					}
					counter++;
				}
		}
		catch (NavigatorException e2) {
			throw new PolicyExecutionException("Error getting parameter values..", e2);
		}
		
		// Number of triples handled: with triples 1 and 2 filled and triple 3 empty, counter stops
		// at 2.
		paramAmount = counter;
		
		// form up the parameters for the service call
		String ENCODING_STYLE_PROPERTY = "javax.xml.rpc.encodingstyle.namespace.uri";
		String NS_XSD = "http://www.w3.org/2001/XMLSchema";
		String URI_ENCODING = "http://schemas.xmlsoap.org/soap/encoding/";
				
		// The string type uses the XML Schema namespace while the other three use the SOAP
		// encoding namespace.
		QName QNAME_TYPE_STRING = new  QName(NS_XSD, "string");
		QName QNAME_TYPE_BOOLEAN =  new  QName(URI_ENCODING, "boolean");
		QName QNAME_TYPE_FLOAT = new  QName(URI_ENCODING, "float");
		QName QNAME_TYPE_INT = new  QName(URI_ENCODING, "int" );
				
		ServiceFactory factory = null;
    	Service service = null;
    	Call call = null;
    	QName port = new QName(namespace,portName);
		try {
	    	factory = ServiceFactory.newInstance();
        	service = factory.createService(new QName(namespace, serviceName));
        	call = service.createCall(port);
    	} catch(ServiceException e) {
        	throw new PolicyExecutionException("ServiceFactoryInstantiationException", e);
    	}

    	// configure the call object
		
   		call.setTargetEndpointAddress(endpointURL);
   		// A SOAPAction header is requested with an empty URI, and SOAP encoding is set as the
   		// encoding style.
   		call.setProperty(Call.SOAPACTION_USE_PROPERTY, new Boolean(true));
   		call.setProperty(Call.SOAPACTION_URI_PROPERTY, "");
   		call.setProperty(ENCODING_STYLE_PROPERTY, URI_ENCODING);
   		// The reply is declared as a string whatever the operation returns.
   		call.setReturnType(QNAME_TYPE_STRING);

   		call.setOperationName(new QName(namespace, methodName));

   		for (int i = 0; i < paramAmount; i++) {
   		      QName type = null;
   		      
   		      
   		      if( "string".equals( paramType[i]) ) {
   		        	params.add(paramArray[i]);
   		        	type = QNAME_TYPE_STRING;
   		      } else {
   		        if( "boolean".equals( paramType[i] ) ) {
   		        	// new Boolean gives true only for the text true in any case. The Float and
   		        	// Integer constructors throw NumberFormatException on non-numeric text, which
   		        	// is not caught here.
   		        	params.add( new Boolean( paramArray[i] ));
   		        	type = QNAME_TYPE_BOOLEAN;
   		        } else if( "float".equals( paramType[i] ) ) {
   		        	params.add( new Float( paramArray[i] ));
   		        	type = QNAME_TYPE_FLOAT;
   		        } else if( "int".equals( paramType[i] ) ) {
   		        	params.add( new Integer( paramArray[i] ));
   		        	type = QNAME_TYPE_INT;
   		        } else {
   		        	// default to string
   		        	params.add( paramArray[i] );
   		        	type = QNAME_TYPE_STRING;
   		        }
   		      }
   		      // Parameters are declared in the same order their values are added to params, so
   		      // positions line up at invoke.
   		      call.addParameter(parmName[i], type, ParameterMode.IN);
   		      
   		}

   		// now call the method passing in our array of parameters
   		// and capture the result in an object
   		Object result = null;
   		try {
   			// Only the checked RemoteException is wrapped here; unchecked failures from the call
   			// pass through unchanged.
   			result = call.invoke(params.toArray());
   		} catch (RemoteException e) {
   		      throw new PolicyExecutionException("Exception while invoking the function", e);
   		}
   			
   			// store the result in the return operand
 		try {
 			// The ReturnValue label is resolved relative to the navigator and receives the
 			// result's toString.
 			navigator.setOperandValue( navigator.getRelativeLabelPath( returnOperand), result.toString());
 		} catch (NavigatorException e1) {
 			throw new PolicyExecutionException("Could not store the result", e1);
 		}
   		}
	
}
