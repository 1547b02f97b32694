/*
 * Base class whose HTTP method handlers all reply that the method is not allowed. Subclasses
 * override only the methods they serve: ShortestPathService answers GET, and every other method
 * gets the not-supported error naming the method and the dataset.
 */
package com.jalnotec.graph.server.utils;

import org.apache.jena.fuseki.servlets.ActionREST;
import org.apache.jena.fuseki.servlets.HttpAction;

public abstract class DefaultNotSupportedActionREST extends ActionREST {
	@Override protected void doGet(HttpAction action) { HttpHelper.notSupported(action); }
	@Override protected void doPost(HttpAction action) { HttpHelper.notSupported(action); }
	@Override protected void doHead(HttpAction action) { HttpHelper.notSupported(action); }
	@Override protected void doPut(HttpAction action) { HttpHelper.notSupported(action); }
	@Override protected void doDelete(HttpAction action) { HttpHelper.notSupported(action); }
	@Override protected void doPatch(HttpAction action) { HttpHelper.notSupported(action); }
	@Override protected void doOptions(HttpAction action) { HttpHelper.notSupported(action); }
}
