/*
 * Stand-in for the NXJ BPM engine: its front desk, a small HTTP server around the
 * in-memory engine. Started with a port, a user and a password, it accepts that
 * login, runs the calls that XMLBPMProxy sends and prints what it holds after each change.
 */
package com.torrovo.nxj.bpm.engine.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torrovo.nxj.bpm.engine.LabelPath;
import com.torrovo.nxj.bpm.engine.processMediation.Policy;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.Set;

public class FrontDesk implements HttpHandler {

	public static void main(String[] args) throws IOException {
		if (args.length != 3) {
			System.out.println("Usage: " + FrontDesk.class.getName() + " <port> <username> <password>");
			return;
		}
		start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("[front desk] listening on port " + args[0]);
	}

	public static HttpServer start(int port, String username, String password) throws IOException {
		AbstractBPMProxy.addLogin(username, password);
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new FrontDesk());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		Object answer;
		try {
			Object[] request = (Object[]) new ObjectInputStream(exchange.getRequestBody()).readObject();
			answer = run((String) request[0], (String) request[1], (String) request[2], (Object[]) request[3]);
		} catch (ClassNotFoundException x) {
			answer = new BPMProxyException(x);
		}
		exchange.sendResponseHeaders(200, 0);
		ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody());
		out.writeObject(answer);
		out.close();
	}

	protected synchronized Object run(String username, String password, String method, Object[] arguments) {
		NavigatorProxy engine = new NavigatorProxy(null, null);
		try {
			if (method.equals("login")) {
				engine.login((String) arguments[0], (String) arguments[1]);
				return null;
			}
			engine.login(username, password);
			if (method.equals("get")) {
				return engine.get((LabelPath) arguments[0]);
			} else if (method.equals("delete")) {
				engine.delete((LabelPath) arguments[0], (Class) arguments[1]);
			} else {
				engine.setObjects((Set) arguments[0]);
			}
		} catch (BPMProxyException x) {
			return x;
		}
		System.out.println("[front desk] after " + method + " by " + username + ", the engine holds:");
		for (Iterator i = AbstractBPMProxy.objects.values().iterator(); i.hasNext();) {
			Object o = i.next();
			if (o instanceof Policy) {
				Policy policy = (Policy) o;
				System.out.println("  " + policy + " on " + policy.getEventName() + " runs " + policy.getSourceCode());
			} else {
				System.out.println("  " + o);
			}
		}
		return null;
	}
}
