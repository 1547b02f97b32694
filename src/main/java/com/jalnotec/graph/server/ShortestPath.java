/*
 * Finds a path with the fewest edges between two graph nodes, following triples only from subject
 * to object and only along the given predicates. find grows a FIFO queue of immutable partial
 * paths and expands the last node of each, while the helpers read and test that last node. The
 * search runs inside a transaction that is begun and then aborted.
 */
package com.jalnotec.graph.server;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.Triple;
import org.apache.jena.util.iterator.ExtendedIterator;

public class ShortestPath {

    // Breadth-first search from start to end, following only the given predicates.
    public static ImmutableList<Node> find(final Graph graph, final Node start, final Node[] predicates, final Node end) {
        try {
            graph.getTransactionHandler().begin();
            final List<ImmutableList<Node>> queue = new LinkedList<>();
            final Set<Node> seen = new HashSet<>();
            queue.add(ImmutableList.of(start));
            ImmutableList<Node> solution = null;
            // Stops at the first dequeued path that ends at end; because paths leave the queue in
            // order of length, it has the fewest edges. Example: with A→B, B→C and A→C, the queue
            // goes [A], then [A,B],[A,C], and [A,C] is returned before [A,B,C] is ever reached.
            while (solution == null && !queue.isEmpty()) {
                final ImmutableList<Node> candidate = queue.remove(0);
                if (hasTerminus(candidate, end)) {
                    solution = candidate;
                } else {
                    final Node terminus = getTerminalNode(candidate);
                    if (terminus != null) {
                        // Nodes are marked when expanded, not when queued, so one node can sit in
                        // the queue on several paths but is expanded only once.
                        seen.add(terminus);
                        for (final Node predicate : predicates) {
                            // The object is a wildcard, so every triple with this subject and
                            // predicate adds one longer path.
                            final ExtendedIterator<Triple> triples = graph.find(terminus, predicate, Node.ANY);
                            while (triples.hasNext()) {
                                final Triple triple = triples.next();
                                final Node potentialCandidate = triple.getObject();
                                if (!seen.contains(potentialCandidate)) {
                                    queue.add(ImmutableList.<Node>builder().addAll(candidate).add(potentialCandidate).build());
                                }
                            }
                        }
                    }
                }
            }
            // Null when end is null or unreachable; a one-element list when start equals end.
            return solution;
        } finally {
            graph.getTransactionHandler().abort();
        }
    }

    private static Node getTerminal(final ImmutableList<Node> path) {
        return path.size() > 0 ? path.get(path.size() - 1) : null;
    }

    private static boolean hasTerminus(final ImmutableList<Node> path, final Node node) {
        if (null != node) {
            if (node.equals(getTerminal(path))) {
                return true;
            }
        }
        return false;
    }

    private static Node getTerminalNode(final ImmutableList<Node> path) {
        return getTerminal(path);
    }

}
