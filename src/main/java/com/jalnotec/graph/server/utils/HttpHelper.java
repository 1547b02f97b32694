/*
 * Request helpers shared by the REST services: checks that parameters are present, converts them
 * into ints, directions and graph nodes, sends the not-supported reply and handles exceptions by
 * choosing the response status and body.
 */
package com.jalnotec.graph.server.utils;

import java.io.PrintWriter;
import java.util.Optional;

import org.apache.jena.fuseki.Fuseki;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.fuseki.servlets.ServletOps;
import org.apache.jena.graph.Node;
import org.apache.jena.web.HttpSC;
import org.eclipse.jetty.io.EofException;

public class HttpHelper {
	public static void validateParameter(HttpAction action, String name) {
		// Only presence is checked, so a parameter with an empty value passes.
		if (!action.getRequestParameterMap().containsKey(name)) {
			throw new RuntimeException("Could not find request parameter with name " + name);
		}
	}

	public static void notSupported(HttpAction action) {
		ServletOps.errorMethodNotAllowed(action.getRequest().getMethod() + " " + action.getDatasetName());
	}

	public static int getIntParameter(HttpAction action, String parameterName) {
		// Throws NumberFormatException when the parameter is missing or is not a decimal int.
		return Integer.parseInt(action.getRequestParameter(parameterName));
	}

	public static String getStringParameter(HttpAction action, String parameterName) {
		return action.getRequestParameter(parameterName);
	}

	public static FlowDirection getDirectionParameter(HttpAction action, String parameterName) {
		String param = action.getRequestParameter(parameterName);
		if (param == null) {
			throw new IllegalArgumentException("Direction is null");
		}

		// Matching ignores case, so "IN" gives Backward and "Out" gives Forward; any other value
		// throws IllegalArgumentException.
		return switch (param.toLowerCase()) {
			case "in" -> FlowDirection.Backward;
			case "out" -> FlowDirection.Forward;
			default -> throw new IllegalArgumentException("Unexpected Direction value: '" + param + "'");
		};
	}

	/**
	 * Does not check presence itself; ShortestPathService calls validateParameter for these
	 * parameters in validate.
	 */
	public static Node getBNodeParameter(HttpAction action, String parameterName) {
		return GraphUtils.createBNode(action.getRequestParameter(parameterName));
	}

	public static Optional<Node> tryBNodeParameter(HttpAction action, String parameterName) {
		// An absent parameter gives empty rather than a node built from a null id.
		if (!action.getRequestParameterMap().containsKey(parameterName)) {
			return Optional.empty();
		}

		return Optional.of(GraphUtils.createBNode(action.getRequestParameter(parameterName)));
	}

	public static Node getUriNodeParameter(HttpAction action, String parameterName) {
		return GraphUtils.createURINode(action.getRequestParameter(parameterName));
	}
	public static void handleException(Exception e, HttpAction action) {
		// A Jetty EofException is taken as the client going away, so it is logged briefly and
		// answered with 408 and no body.
		if (isClientAbort(e)) {
			Fuseki.serverLog.error("Client likely canceled request");
			action.setResponseStatus(HttpSC.REQUEST_TIMEOUT_408);
			return;
		}

		Fuseki.serverLog.error(e.toString(), e);
		action.setResponseStatus(HttpSC.INTERNAL_SERVER_ERROR_500);

		// Writing the plain-text body can itself fail when the client is gone, so that failure is
		// logged only when it is not another abort.
		try {
			action.setResponseContentType("text/plain");
			PrintWriter out = new PrintWriter(action.getResponseOutputStream());
			out.println("Internal server error");
			out.flush();
		}
		catch (Exception ex) {
			if (isClientAbort(ex)) {
				// ignore
			}
			else {
				Fuseki.serverLog.error("Could not write exception to response stream", ex);
			}
		}
	}

	private static boolean isClientAbort(Exception e) {
		return e instanceof EofException;
	}
}
