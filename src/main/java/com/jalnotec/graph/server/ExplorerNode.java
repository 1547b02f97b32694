package com.jalnotec.graph.server;

import org.apache.jena.graph.Node;

/**
 * Exploration node.
 * @param node The node.
 * @param depth The node depth at exploration.
 */
public record ExplorerNode(Node node, int depth) {}
