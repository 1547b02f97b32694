/*
 * Pairs a graph node with its hop count from the search start.
 */
package com.jalnotec.graph.server.flow;

import org.apache.jena.graph.Node;

public record FlowNode(Node node, int depth) { }
