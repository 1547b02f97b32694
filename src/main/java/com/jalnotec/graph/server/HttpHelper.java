/*
 * Shared request helpers for the services. They check that parameters are present, parse
 * parameters into ints, directions and graph nodes, reject unsupported methods, and turn
 * exceptions into a 500 response whose body is the stack trace.
 */
package com.jalnotec.graph.server;

import jakarta.servlet.ServletOutputStream;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.apache.jena.fuseki.Fuseki;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.fuseki.servlets.ServletOps;
import org.apache.jena.graph.Node;
import org.apache.jena.riot.WebContent;
import org.apache.jena.web.HttpSC;

public class HttpHelper {

    /**
     * Checks presence only, so an empty value passes.
     */
    public static void validateParameter(HttpAction action, String name) {

        if (!action.getRequestParameterMap().containsKey(name)) {
            throw new RuntimeException("Could not find request parameter with name " + name);
        }
    }

    public static void notSupported(HttpAction action) {

        ServletOps.errorMethodNotAllowed(action.getMethod() + " " + action.getDatasetName()) ;
    }

    /**
     * Integer.parseInt throws NumberFormatException for a missing or non-numeric value.
     */
    public static int getInt(HttpAction action, String parameterName) {

        return Integer.parseInt(action.getRequestParameter(parameterName));
    }

    /**
     * Matching ignores case, so "IN", "in" and "In" all give Direction.In. Any other text throws.
     */
    public static Direction getDirection(HttpAction action, String parameterName) {

        String param = action.getRequestParameter(parameterName);
        if (param == null) throw new IllegalArgumentException("Direction is null");

        return switch (param.toLowerCase()) {
            case "in" -> Direction.In;
            case "out" -> Direction.Out;
            default -> throw new IllegalArgumentException("Unexpected Direction value: '" + param + "'");
        };
    }

    public static Node getBNodeParameter(HttpAction action, String parameterName) {

        return GraphUtils.createBNode(action.getRequestParameter(parameterName));
    }

    /**
     * Takes every value of a repeated parameter, so predicateUri=a&predicateUri=b gives two nodes.
     * The parameter must be present, as validateParameter ensures, or params is null.
     */
    public static Node[] getUriNodesParameter(HttpAction action, String parameterName) {

        String[] params = action.getRequestParameterMap().get(parameterName);
        Node[] result = new Node[params.length];

        for (int i = 0; i < params.length; i++) {
            result[i] = GraphUtils.createURINode(params[i]);
        }

        return result;
    }

    /**
     * Logs the exception, sets status 500 and writes the stack trace as plain text. Exceptions
     * raised while writing are logged and not rethrown.
     */
    public static void handleException(Exception e, HttpAction action) {

        Fuseki.serverLog.error(e.toString(), e);

        action.setResponseStatus(HttpSC.INTERNAL_SERVER_ERROR_500);

        try {
            action.setResponseContentType(WebContent.contentTypeTextPlain);

            ServletOutputStream responseStream = action.getResponseOutputStream();
            String error = stackTraceAsString(e);
            responseStream.println(error);
        }
        catch (Exception ex) {
            Fuseki.serverLog.error("Could not write exception to response stream", ex);
        }
    }

    private static String stackTraceAsString(Exception e) {

        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }
}
