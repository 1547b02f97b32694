/*
 * Wraps single-pattern lookups on a Jena graph: building nodes from ids or URIs, and finding the
 * objects or subjects of triples with a fixed predicate. Each lookup begins its own transaction
 * and aborts it in finally. The try variants return null when nothing matches and throw when more
 * than one triple matches. The plain variants also throw when nothing matches.
 */
package com.jalnotec.graph.server;

import java.util.ArrayList;
import java.util.List;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.util.iterator.ExtendedIterator;

public class GraphUtils {

    /**
     * Builds a URI node. For example, id "42" becomes bNodePrefix + "42", which
     * Ontology.extractNodeId turns back into 42.
     */
    public static Node createBNode(String nodeId) {

        return NodeFactory.createURI(Ontology.bNodePrefix + nodeId);
    }

    public static Node createURINode(String uri) {

        return NodeFactory.createURI(uri);
    }

    public static Node findExactlyOneObject(Graph graph, Node subject, Node predicate) {

        Node result = tryFindExactlyOneObject(graph, subject, predicate);

        if (result != null) {

            return result;

        } else {

            throw new RuntimeException(String.format("Expected to find at least one object for subject %s and predicate %s.", subject.toString(), predicate.toString()));
        }
    }

    /**
     * At most two matches are looked at: zero gives null, one gives its object, and two or more
     * throw.
     */
    public static Node tryFindExactlyOneObject(Graph graph, Node subject, Node predicate) {

        try {
            graph.getTransactionHandler().begin();

            ExtendedIterator<Triple> triples = graph.find(subject, predicate, Node.ANY);

            if (!triples.hasNext()) {

                return null;

            } else {

                Triple triple = triples.next();

                if (triples.hasNext()) {
                    throw new RuntimeException(String.format("Expected to find at most one object for subject %s and predicate %s.", subject.toString(), predicate.toString()));
                }

                return triple.getObject();
            }

        } finally {
            graph.getTransactionHandler().abort();
        }
    }

    /**
     * Returns every object for the subject and predicate, in the order the graph yields them. The
     * list is empty when nothing matches.
     */
    public static List<Node> findObjects(Graph graph, Node subject, Node predicate) {

        try {
            ArrayList<Node> result = new ArrayList<>();

            graph.getTransactionHandler().begin();

            ExtendedIterator<Triple> triples = graph.find(subject, predicate, Node.ANY);

            while (triples.hasNext()) {
                Triple triple = triples.next();
                result.add(triple.getObject());
            }

            return result;

        } finally {
            graph.getTransactionHandler().abort();
        }
    }

    public static Node findExactlyOneSubject(Graph graph, Node predicate, Node object) {

        Node result = tryFindExactlyOneSubject(graph, predicate, object);

        if (result != null) {
            return result;
        } else {
            throw new RuntimeException(String.format("Expected to find at least one subject for predicate %s and object %s.", predicate.toString(), object.toString()));
        }
    }

    /**
     * Works like tryFindExactlyOneObject, but matches on predicate and object and returns the
     * subject.
     */
    public static Node tryFindExactlyOneSubject(Graph graph, Node predicate, Node object) {

        try {
            graph.getTransactionHandler().begin();

            ExtendedIterator<Triple> triples = graph.find(Node.ANY, predicate, object);

            if (!triples.hasNext()) {

                return null;

            } else {

                Triple triple = triples.next();

                if (triples.hasNext()) {
                    throw new RuntimeException(String.format("Expected to find at most one subject for predicate %s and object %s.", predicate.toString(), object.toString()));
                }

                return triple.getSubject();
            }

        } finally {
            graph.getTransactionHandler().abort();
        }
    }


}
