/*
 * Answers GET with status 200 and the plain-text body "Hello world". Every other method gets a
 * method-not-allowed error from its own notSupported.
 */
package com.jalnotec.graph.server;

import java.io.IOException;

import org.apache.jena.fuseki.servlets.ActionREST;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.fuseki.servlets.ServletOps;
import org.apache.jena.riot.WebContent;
import org.apache.jena.web.HttpSC;

public class HelloService extends ActionREST {

    public HelloService() {

    }

    /**
     * Accepts every request, since there are no parameters to check.
     */
    public void validate(HttpAction action) {
    }

    @Override
    protected void doGet(HttpAction action) {

        try {
            // Status and content type are set before the body is written.
            action.setResponseStatus(HttpSC.OK_200);
            action.setResponseContentType(WebContent.contentTypeTextPlain);
            action.getResponseOutputStream().println("Hello world");

        } catch (IOException e) {

            HttpHelper.handleException(e, action);
        }
    }

    @Override
    protected void doHead(HttpAction action) {

        notSupported(action);
    }

    @Override
    protected void doPost(HttpAction action) {

        notSupported(action);
    }

    @Override
    protected void doPut(HttpAction action) {

        notSupported(action);
    }

    @Override
    protected void doDelete(HttpAction action) {

        notSupported(action);
    }

    @Override
    protected void doPatch(HttpAction action) {

        notSupported(action);
    }

    @Override
    protected void doOptions(HttpAction action) {

        notSupported(action);
    }

    /**
     * Sends the same error as HttpHelper.notSupported: method not allowed, naming the method and
     * the dataset.
     */
    private void notSupported(HttpAction action) {

        ServletOps.errorMethodNotAllowed(action.getMethod() + " " + action.getDatasetName()) ;
    }
}
