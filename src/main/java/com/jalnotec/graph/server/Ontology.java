/*
 * Holds the vocabulary the services query: the RDF type predicate and this graph's own predicates
 * and Procedure class, all built from fixed URI prefixes. It also converts a node URI back to its
 * numeric id.
 */
package com.jalnotec.graph.server;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;

public class Ontology {

    public static final String rdfPrefix = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String alPrefix = "https://graph-vendor.example/ontology/al/";
    public static final String bNodePrefix = alPrefix + "bnode/";

    public static final Node rdfType = NodeFactory.createURI(rdfPrefix + "type");
    public static final Node contains = NodeFactory.createURI(alPrefix + "contains");
    public static final Node localKey = NodeFactory.createURI(alPrefix + "localKey");
    public static final Node name = NodeFactory.createURI(alPrefix + "name");
    public static final Node no = NodeFactory.createURI(alPrefix + "no");
    public static final Node id = NodeFactory.createURI(alPrefix + "id");
    public static final Node annotation = NodeFactory.createURI(alPrefix + "annotation");
    public static final Node Procedure = NodeFactory.createURI(alPrefix + "Procedure");


    /**
     * Cuts off as many characters as bNodePrefix has, without checking that the URI starts with
     * it, and parses the rest. For example, bNodePrefix + "42" gives 42, while non-numeric text
     * after the prefix throws NumberFormatException.
     */
    public static long extractNodeId(Node bNode) {

        String nodeId = bNode.getURI().substring(bNodePrefix.length());
        return Long.parseLong(nodeId);
    }
}
