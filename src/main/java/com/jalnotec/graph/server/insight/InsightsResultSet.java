/*
 * Pairs each node with the insights that reached it, and keeps the set of insights that seeded the
 * search; initialNodes gives the distinct nodes of those seeds.
 */
package com.jalnotec.graph.server.insight;

import com.jalnotec.graph.server.insight.nodes.InsightNode;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.jena.graph.Node;

public record InsightsResultSet(Map<Node, Set<InsightNode>> results, Set<InsightNode> initialInsights) {
    Set<Node> initialNodes() {
        return initialInsights.stream()
                .map(InsightNode::node)
                .collect(Collectors.toSet());
    }
}
