/*
 * Returns, for a node id, the chain from that node up through its containers, found through the
 * contains predicate in the default graph, as JSON objects describing each node. GET handles one
 * id given as a parameter. POST reads a JSON array of numeric ids and answers with one path array
 * per id. All ids in a POST share a set of written ids, so a later path stops where it meets
 * earlier output. writeGraphNodePath drives the walk, and writeGraphNodeObject writes one node and
 * hands back its container.
 */
package com.jalnotec.graph.server;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import jakarta.servlet.ServletOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;

import org.apache.jena.fuseki.servlets.ActionREST;
import org.apache.jena.fuseki.servlets.HttpAction;
import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.riot.WebContent;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.web.HttpSC;

public class GraphNodePathService extends ActionREST {

    private static final String nodeIdParameterName = "nodeId";

    @Override
    public void validate(HttpAction action) {

        if (action.getMethod().equals("GET")) {
            HttpHelper.validateParameter(action, nodeIdParameterName);
        }
    }

    /**
     * The written-ids set is new for each GET, so the path runs up to a node without a container,
     * or until a node repeats.
     */
    @Override
    protected void doGet(HttpAction action) {

        try {
            String nodeId = action.getRequestParameter(nodeIdParameterName);

            action.setResponseContentType(WebContent.contentTypeJSON);

            DatasetGraph dataset = action.getDataset();
            Graph graph = dataset.getDefaultGraph();

            ServletOutputStream outputStream = action.getResponseOutputStream();
            JsonFactory factory = JsonFactory.builder().build();
            JsonGenerator gen = factory.createGenerator(outputStream, JsonEncoding.UTF8);

            HashSet<Long> cache = new HashSet<>();

            writeGraphNodePath(nodeId, graph, gen, cache);

            gen.close();

            action.setResponseStatus(HttpSC.OK_200);

        } catch (IOException  e) {

            HttpHelper.handleException(e, action);
        }
    }

    /**
     * The body must start with '['. Otherwise a RuntimeException is thrown, which is not an
     * IOException and so bypasses handleException here. Each element is read as a long.
     */
    @Override
    protected void doPost(HttpAction action) {

        try {
            action.setResponseContentType(WebContent.contentTypeJSON);

            InputStream inputStream = action.getRequestInputStream();
            JsonFactory factory = new JsonFactory();
            JsonParser parser = factory.createParser(inputStream);

            ServletOutputStream outputStream = action.getResponseOutputStream();
            JsonGenerator gen = factory.createGenerator(outputStream, JsonEncoding.UTF8);

            DatasetGraph dataset = action.getDataset();
            Graph graph = dataset.getDefaultGraph();

            if (parser.nextToken() != JsonToken.START_ARRAY) {
                throw new RuntimeException("Expected JSON start array '['");
            }

            gen.writeStartArray();

            // Example: for the ids [5, 7], where 5 and 7 are both contained in 3 and 3 is
            // contained in the top node 1, the output is [[{5},{3},{1}],[{7},3]]. The bare 3
            // refers back to the node already written.
            HashSet<Long> writtenNodes = new HashSet<>();

            while (parser.nextToken() != JsonToken.END_ARRAY) {

                long nodeId = parser.getLongValue();
                writeGraphNodePath(String.valueOf(nodeId), graph, gen, writtenNodes);
            }

            gen.writeEndArray();
            parser.close();
            gen.close();

            action.setResponseStatus(HttpSC.OK_200);

        } catch (IOException e) {

            HttpHelper.handleException(e, action);
        }
    }

    @Override
    protected void doHead(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doPut(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doDelete(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doPatch(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    @Override
    protected void doOptions(HttpAction action) {

        HttpHelper.notSupported(action);
    }

    // Walks up the containment chain; stops at the top or at a node already written.
    private void writeGraphNodePath(String nodeId, Graph graph, JsonGenerator gen, HashSet<Long> writtenNodes) throws IOException {

        // The inner array is opened lazily. A start node that was already written therefore
        // produces no output at all, rather than an empty array.
        boolean hasArrayStarted = false;
        Node currentNode = GraphUtils.createBNode(nodeId);

        do {
            long currentNodeId = Ontology.extractNodeId(currentNode);

            // Meeting a node that was already written ends the walk. Its id is written as a plain
            // number only when this path already holds objects, marking where the path joins
            // earlier output.
            if (writtenNodes.contains(currentNodeId)) {

                if (hasArrayStarted) {
                    gen.writeNumber(currentNodeId);
                }
                currentNode = null;

            } else {

                if (!hasArrayStarted) {
                    gen.writeStartArray();
                    hasArrayStarted = true;
                }
                // writeGraphNodeObject returns the containing node, or null at the top, and null
                // ends the loop.
                currentNode = writeGraphNodeObject(graph, gen, currentNode);
                writtenNodes.add(currentNodeId);
            }

        } while (currentNode != null);

        if (hasArrayStarted) {
            gen.writeEndArray();
        }
    }

    /**
     * rdfType must exist exactly once, or a RuntimeException is thrown. localKey, name, no and id
     * are written only when present, and two values for any of them throw. localKey and no are
     * cast to int, and name and id to String, so literals of another type throw
     * ClassCastException.
     */
    private Node writeGraphNodeObject(Graph graph, JsonGenerator gen, Node node) throws IOException {

        gen.writeStartObject();
        gen.writeNumberField("nodeId", Ontology.extractNodeId(node));

        Node rdfType = GraphUtils.findExactlyOneObject(graph, node, Ontology.rdfType);
        gen.writeStringField("rdfType", rdfType.getLocalName());

        Node localKey = GraphUtils.tryFindExactlyOneObject(graph, node, Ontology.localKey);

        if (localKey != null) {
            gen.writeNumberField("localKey", (int) localKey.getLiteralValue());
        }

        Node name = GraphUtils.tryFindExactlyOneObject(graph, node, Ontology.name);

        if (name != null) {
            gen.writeStringField("name", (String) name.getLiteralValue());
        }

        Node no = GraphUtils.tryFindExactlyOneObject(graph, node, Ontology.no);

        if (no != null) {
            gen.writeNumberField("no", (int) no.getLiteralValue());
        }

        Node id = GraphUtils.tryFindExactlyOneObject(graph, node, Ontology.id);

        if (id != null) {
            gen.writeStringField("id", (String) id.getLiteralValue());
        }

        // isPublisher is written as true when some annotation's name equals BusinessEvent or
        // IntegrationEvent, ignoring case. If no such annotation exists, the field is absent
        // rather than false.
        if (rdfType.equals(Ontology.Procedure)) {

            List<Node> annotations = GraphUtils.findObjects(graph, node, Ontology.annotation);

            for (Node annotation : annotations) {

                Node annotationNameNode = GraphUtils.tryFindExactlyOneObject(graph, annotation, Ontology.name);

                if (annotationNameNode != null) {

                    String annotationName = (String) annotationNameNode.getLiteralValue();

                    if (annotationName.equalsIgnoreCase("BusinessEvent") || annotationName.equalsIgnoreCase("IntegrationEvent")) {

                        gen.writeBooleanField("isPublisher", true);
                        break;
                    }
                }
            }
        }

        gen.writeEndObject();

        // The container is the single subject that contains this node. Null means the top, and a
        // node with two containers throws.
        return GraphUtils.tryFindExactlyOneSubject(graph, Ontology.contains, node);
    }
}
