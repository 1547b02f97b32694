/*
 * Liveness endpoint: a GET returns the plain-text body "Hello world" with status 200.
 */
package com.jalnotec.graph.server.hello;

import com.jalnotec.graph.server.utils.DefaultNotSupportedActionREST;
import com.jalnotec.graph.server.utils.HttpHelper;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.jena.fuseki.servlets.HttpAction;

public class HelloService extends DefaultNotSupportedActionREST {

    /**
     * No parameters are read, so every request passes.
     */
    public void validate(HttpAction action) {
    }

    @Override
    protected void doGet(HttpAction action) {
        // Status and content type are set before any body is written; an IOException from the
        // output stream goes to HttpHelper.handleException.
        try {
            action.setResponseStatus(HttpServletResponse.SC_OK);
            action.setResponseContentType("text/plain");
            action.getResponseOutputStream().println("Hello world");
        } catch (IOException e) {
            HttpHelper.handleException(e, action);
        }
    }
}
