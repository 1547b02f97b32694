/*
 * Wraps a graph node as an event-publisher insight that flows forward and keeps the interface's
 * default of propagating.
 */
package com.jalnotec.graph.server.insight.nodes;

import com.jalnotec.graph.server.insight.InsightKind;
import com.jalnotec.graph.server.utils.FlowDirection;

import org.apache.jena.graph.Node;

public final class EventPublisherInsightNode implements InsightNode {
	private final Node node;

	public EventPublisherInsightNode(Node node) {
		this.node = node;
	}

	@Override
	public InsightKind kind() {
		return InsightKind.EventPublisher;
	}

	@Override
	public Node node() {
		return this.node;
	}

	@Override
	public FlowDirection direction() {
		return FlowDirection.Forward;
	}
}
