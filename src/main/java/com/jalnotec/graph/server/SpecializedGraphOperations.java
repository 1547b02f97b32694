/*
 * Declares the six custom Fuseki operations that GraphServer binds to handlers and endpoints. Each
 * one is allocated once, when the class loads, from an identifier, a short name that matches its
 * endpoint name in GraphServer, and a description.
 */
package com.jalnotec.graph.server;

import org.apache.jena.fuseki.server.Operation;

public final class SpecializedGraphOperations {

    public static final Operation hello =
        Operation.alloc("https://toolmaker.example/graph/operations/hello", "hello", "Hello World operation");
    
    /**
     * Served by ContextualizerService, which returns the containment path of a node.
     */
    public static final Operation graphNodePath =
        Operation.alloc("https://toolmaker.example/graph/operations/graphNodePath", "graphNodePath", "Graph node path operation");

    public static final Operation shortestPath =
        Operation.alloc("https://toolmaker.example/graph/operations/shortestPath", "shortestPath", "Shortest path bestween two nodes linked by a certain predicate");

    public static final Operation explore =
        Operation.alloc("https://toolmaker.example/graph/operations/explore", "explore", "Explore closure with breadth-first in forwards (out) or backwards (in) direction");

    public static final Operation insights =
        Operation.alloc("https://toolmaker.example/graph/operations/insights", "insights", "Immediate insights across entire graph; initial insights are propagated");

    public static final Operation insightEvidence =
        Operation.alloc("https://toolmaker.example/graph/operations/insightEvidence", "insightEvidence", "Insight evidence operation; returns nodes are or use initial insights");

}
