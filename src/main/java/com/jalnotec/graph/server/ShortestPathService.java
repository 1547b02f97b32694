/*
 * Serves shortest-path queries over HTTP as a Fuseki REST action that accepts only GET. validate
 * checks the three query parameters, then doGet turns them into a start node, an end node and an
 * array of predicate nodes through HttpHelper, runs ShortestPath.find on the dataset's default
 * graph and streams the path as a JSON array of numbers. Every other HTTP method is handed to
 * HttpHelper.notSupported, and any exception in doGet goes to HttpHelper.handleException.
 */
package com.jalnotec.graph.server;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.google.common.collect.ImmutableList;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;

import org.apache.jena.fuseki.servlets.ActionREST;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.web.HttpSC;

public class ShortestPathService extends ActionREST {

    /**
     * These names are shared by validate and doGet, so both read the same query parameters.
     */
    private static final String startNodeIdParameterName = "startNodeId";
    private static final String predicateUriParameterName = "predicateUri";
    private static final String endNodeIdParameterName = "endNodeId";

    @Override
    public void validate(final HttpAction action) {
        // Only GET is validated, since every other method is answered by its notSupported handler.
        if (action.getMethod().equals("GET")) {
            HttpHelper.validateParameter(action, startNodeIdParameterName);
            HttpHelper.validateParameter(action, predicateUriParameterName);
            HttpHelper.validateParameter(action, endNodeIdParameterName);
        }
    }

    @Override
    protected void doGet(final HttpAction action) {
        try {
            final Node startNode = HttpHelper.getBNodeParameter(action, startNodeIdParameterName);
            // This parameter yields an array of nodes, and every one is followed as an edge label
            // during the search.
            final Node[] predicateNodes = HttpHelper.getUriNodesParameter(action, predicateUriParameterName);
            final Node endNode = HttpHelper.getBNodeParameter(action, endNodeIdParameterName);

            action.setResponseContentType("application/json");
            final DatasetGraph dataset = action.getDataset();
            final Graph graph = dataset.getDefaultGraph();
            final ServletOutputStream responseStream = action.getResponseOutputStream();
            final JsonFactory factory = JsonFactory.builder().build();
            final JsonGenerator gen = factory.createGenerator(responseStream, JsonEncoding.UTF8);
            final ImmutableList<Node> path = ShortestPath.find(graph, startNode, predicateNodes, endNode);
            writePath(path, graph, gen);
            // Closing the generator flushes the buffered JSON to the response stream.
            gen.close();
            action.setResponseStatus(HttpSC.OK_200);
        } catch (final Exception e) {
            HttpHelper.handleException(e, action);
        }
    }

    @Override
    protected void doPost(final HttpAction action) {
        HttpHelper.notSupported(action);
    }

    @Override
    protected void doHead(final HttpAction action) {
        HttpHelper.notSupported(action);
    }

    @Override
    protected void doPut(final HttpAction action) {
        HttpHelper.notSupported(action);
    }

    @Override
    protected void doDelete(final HttpAction action) {
        HttpHelper.notSupported(action);
    }

    @Override
    protected void doPatch(final HttpAction action) {
        HttpHelper.notSupported(action);
    }

    @Override
    protected void doOptions(final HttpAction action) {
        HttpHelper.notSupported(action);
    }

    private void writePath(final ImmutableList<Node> path, final Graph graph, final JsonGenerator gen) throws IOException {
        gen.writeStartArray();
        // A null path, which find returns when no route exists, is written as an empty array [];
        // otherwise each node in order becomes its number from Ontology.extractNodeId, so a path
        // of three nodes gives a three-element array.
        if (path != null) {
            for (final Node node : path) {
                gen.writeNumber(Ontology.extractNodeId(node));
            }
        }
        gen.writeEndArray();
    }

}
