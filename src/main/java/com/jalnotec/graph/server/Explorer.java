/*
 * Runs a breadth-first walk over a Jena graph from one start node, following only the given
 * predicates in one direction. Each edge it traverses is reported to an ExplorationResultWriter as
 * soon as it is found. Once the result count reaches the limit, the nodes still queued are
 * reported as unexplored, together with how many matching edges they have. The whole walk runs in
 * one graph transaction that is aborted at the end.
 */
package com.jalnotec.graph.server;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.util.iterator.ExtendedIterator;

/**
 * Exploration service.
 */
public final class Explorer {

	/**
	 * Gives the far end of a matched triple: the object when walking Out, the subject when walking
	 * In.
	 */
	private static Node getResult(Triple triple, Direction direction) {

		return switch (direction) {
			case Out -> triple.getObject();
			case In -> triple.getSubject();
		};
	}

	private static ExtendedIterator<Triple> find(Graph graph, Node knownNode, Node predicate, Direction direction) {

		return switch (direction) {
			case Out -> graph.find(knownNode, predicate, Node.ANY);
			case In -> graph.find(Node.ANY, predicate, knownNode);
		};
	}

	/**
	 * Exploration service.
	 * @param graph The graph.
	 * @param start The node where exploration starts.
	 * @param predicates Edge types.
	 * @param direction Edge direction.
	 * @param limit The limit for the number of results after which exploration stops.
	 * @param resultWriter The result writer.
	 * @throws IOException Cannot write result.
	 */
	public static void search(Graph graph, Node start, Node[] predicates, Direction direction, int limit,
							  ExplorationResultWriter resultWriter) throws IOException {
		try {
			graph.getTransactionHandler().begin();

			LinkedList<ExplorerNode> queue = new LinkedList<>();
			HashSet<Node> seen = new HashSet<>();
			int resultCounter = 0;
			// The start node has depth 0, so edges found from it are reported at depth 1. A node
			// can be queued more than once, but the seen check on dequeue expands it only once.
			queue.add(new ExplorerNode(start, 0));

			boolean stop = false;

			while (!stop && !queue.isEmpty()) {

				ExplorerNode seenNode = queue.poll();
				if (!seen.add(seenNode.node())) {
					continue;
				}

				for (Node predicate : predicates) {

					ExtendedIterator<Triple> iterator = find(graph, seenNode.node(), predicate, direction);

					while (iterator.hasNext()) {

						Node unseenNode = getResult(iterator.next(), direction);

						// Results are always written in edge order, source first. For In, the
						// found subject is therefore the source.
						if (direction == Direction.Out) {
							resultWriter.writeResult(seenNode.node(), unseenNode, seenNode.depth() + 1);
						} else if (direction == Direction.In) {
							resultWriter.writeResult(unseenNode, seenNode.node(), seenNode.depth() + 1);
						}

						resultCounter++;

						if (!seen.contains(unseenNode)) {
							queue.add(new ExplorerNode(unseenNode, seenNode.depth() + 1));
						}
					}
				}

				// The limit is checked only after every predicate of a node is done. With limit 2
				// and a start node that has three matching edges, all three are written before the
				// walk stops. Even a limit of 0 still expands the start node.
				if (resultCounter >= limit)
				{
					stop = true;
				}
			}

			// Queued nodes are counted instead of walked. seen.add drops duplicates and nodes that
			// were already expanded, and a node with no matching edges is left out.
			Iterator<ExplorerNode> unexploredNodesIterator = queue.iterator();

			while (unexploredNodesIterator.hasNext()) {

				ExplorerNode unexploredNode = unexploredNodesIterator.next();
				if (!seen.add(unexploredNode.node())) {
					continue;
				}
				int objectCount = 0;

				for (Node predicate : predicates) {

					ExtendedIterator<Triple> iterator = find(graph, unexploredNode.node(), predicate, direction);

					while (iterator.hasNext()) {
						iterator.next();
						objectCount++;
					}
				}

				if (objectCount > 0) {
					resultWriter.writeUnexplored(unexploredNode.node(), objectCount);
				}
			}
		} finally {
			graph.getTransactionHandler().abort();
		}
	}
}
