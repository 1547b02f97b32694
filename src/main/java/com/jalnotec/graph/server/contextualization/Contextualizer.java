/*
 * Walks containment upward from a node. The parent of a node is the subject S of a triple (S,
 * contains, node), looked up with tryExactlyOneSubject, and the walk ends when that returns null.
 * getNodePath gives the path as a list. writeGraphNodePath streams the path as JSON and shares a
 * set of written ids with its caller, so an ancestor met again is written once and afterwards
 * referenced only by its number.
 */
package com.jalnotec.graph.server.contextualization;

import com.fasterxml.jackson.core.JsonGenerator;
import com.jalnotec.graph.server.utils.GraphUtils;
import com.jalnotec.graph.server.utils.Ontology;
import com.jalnotec.graph.server.utils.PrismUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;

public final class Contextualizer 
{
    /**
     * The contains check stops a cycle. If A is contained by B and B by A, the result is [A, B].
     */
    public static List<Node> getNodePath(Graph graph, Node node) 
    {
        ArrayList<Node> path = new ArrayList<Node>();

        Node currentNode = node;
        
        do 
        {
            if(path.contains(currentNode)) {
                currentNode = null;
            }
            else
            {
                path.add(currentNode);
                currentNode = GraphUtils.tryExactlyOneSubject(graph, Ontology.contains, currentNode);
            }
        }
        while(currentNode != null);

        return path;
    }

    /**
     * If the start node was already written, this call emits nothing. Otherwise it emits an array
     * of objects for the new nodes, ending with the bare id of the first ancestor already written.
     * For example, node 5 inside 7 inside 9 first gives [{5},{7},{9}]; a later node 6 inside 7
     * then gives [{6}, 7]. The caller owns writtenNodes, and this method adds to it.
     */
    public static void writeGraphNodePath(String nodeId, Graph graph, JsonGenerator gen, HashSet<Long> writtenNodes) throws IOException
    {
        boolean hasArrayStarted = false;

        Node currentNode = GraphUtils.createBNode(nodeId);

        do 
        {
            long currentNodeId = Ontology.extractNodeId(currentNode);

            if(writtenNodes.contains(currentNodeId)) 
            {
                // already written elsewhere: only reference it by id
                if(hasArrayStarted) {
                    gen.writeNumber(currentNodeId);
                }
                currentNode = null;
            }
            else
            {
                if(!hasArrayStarted) 
                {
                    gen.writeStartArray();
                    hasArrayStarted = true;
                }

                currentNode = writeGraphNodeObject(graph, gen, currentNode);

                // Adding the id after the object is written also catches a cycle that leads back
                // to this node on a later step.
                writtenNodes.add(currentNodeId);
            }
        }
        while(currentNode != null);

        if(hasArrayStarted) {
            gen.writeEndArray();
        }
    }

    /**
     * Always writes nodeId and rdfType, where rdfType must be a single object. localKey, name, no
     * and id are written only when present. Their literals must hold an int for localKey and no
     * and a String for name and id, or the casts throw.
     */
    public static Node writeGraphNodeObject(Graph graph, JsonGenerator gen, Node node) throws IOException
    {
        gen.writeStartObject();

        gen.writeNumberField("nodeId", Ontology.extractNodeId(node));

        Node rdfType = GraphUtils.exactlyOneObject(graph, node, Ontology.rdfType);
        
        gen.writeStringField("rdfType", rdfType.getLocalName());
        
        Node localKey = GraphUtils.tryExactlyOneObject(graph, node, Ontology.localKey);
        if(localKey != null) 
        {
            gen.writeNumberField("localKey", (int)(localKey.getLiteralValue()));
        }

        Node name = GraphUtils.tryExactlyOneObject(graph, node, Ontology.name);
        if(name != null) 
        {
            gen.writeStringField("name", (String)(name.getLiteralValue()));
        }

        Node no = GraphUtils.tryExactlyOneObject(graph, node, Ontology.no);
        if(no != null) 
        {
            gen.writeNumberField("no", (int)(no.getLiteralValue()));
        }

        Node id = GraphUtils.tryExactlyOneObject(graph, node, Ontology.id);
        if(id != null) 
        {
            gen.writeStringField("id", (String)(id.getLiteralValue()));
        }

        // isPublisher is written only for procedures that publish events and only as true, so a
        // missing field means false.
        if(rdfType.equals(Ontology.Procedure))
        {
            if(PrismUtils.isEventPublisher(graph, node)) 
                gen.writeBooleanField("isPublisher", true);
        }

        gen.writeEndObject();        

        // the container of this node, i.e. the next node on the path
        return GraphUtils.tryExactlyOneSubject(graph, Ontology.contains, node);
    }
}
