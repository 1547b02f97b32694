package com.jalnotec.graph.server;

import java.io.IOException;

import org.apache.jena.graph.Node;

/**
 * Receives exploration output as it is produced, so callers can stream each path or unexplored
 * node instead of collecting results first.
 */
public interface ExplorationResultWriter {

	/**
	 * Notification about a discovered path
	 * @param source The source node.
	 * @param target The target node.
	 * @param depth The depth of the exploration to reach the target node.
	 * @throws IOException Cannot write result.
	 */
	void writeResult(Node source, Node target, int depth) throws IOException;

	/**
     * Notification about an unexplored node.
	 * @param node The unexplored node.
	 * @param objectCount The number of objects.
	 * @throws IOException Cannot write result.
	 */
	void writeUnexplored(Node node, int objectCount) throws IOException;
}
