/*
 * Breadth-first search along one predicate that returns the first path found from a start node to
 * an end node as an ordered node list, or null.
 */
package com.jalnotec.graph.server.shortestPath;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.util.iterator.ExtendedIterator;

public final class ShortestPath {
	public static List<Node> find(Graph graph, Node start, Node flowPredicate, Node end) {
		List<List<Node>> queue = new LinkedList<>();
		// A node is marked seen when it is enqueued, so it enters the queue at most once and the
		// first path that reaches the end has the fewest edges.
		Set<Node> seen = new HashSet<>();
		seen.add(start);
		queue.add(List.of(start));

		List<Node> solution = null;
		while (solution == null && !queue.isEmpty()) {
			List<Node> candidate = queue.remove(0);
			// A start equal to end returns the one-node path [start]; a null end never matches, so
			// the queue runs dry and null is returned.
			if (hasTerminus(candidate, end)) {
				solution = candidate;
			} else {
				Node terminus = getTerminalNode(candidate);
				if (terminus != null) {
					ExtendedIterator<Triple> i = graph.find(terminus, flowPredicate, Node.ANY);
					while (i.hasNext()) {
						Node potentialCandidate = i.next().getObject();
						if (seen.add(potentialCandidate)) {
							// Each extension is a new immutable list, so paths that share a prefix
							// do not affect one another.
							List<Node> updatedCandidates = Stream.concat(candidate.stream(), Stream.of(potentialCandidate)).toList();
							queue.add(updatedCandidates);
						}
					}
				}
			}
		}

		return solution;
	}

	private static Node getTerminal(List<Node> path) {
		return path.size() > 0 ? path.get(path.size() - 1) : null;
	}

	private static boolean hasTerminus(List<Node> path, Node node) {
		return node != null && node.equals(getTerminal(path));
	}

	private static Node getTerminalNode(List<Node> path) {
		return getTerminal(path);
	}
}
