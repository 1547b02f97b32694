/*
 * Wraps a graph node as a Rimd insight that flows forward, together with an optional procedural
 * node kept exactly as it was given.
 */
package com.jalnotec.graph.server.insight.nodes;

import com.jalnotec.graph.server.insight.InsightKind;
import com.jalnotec.graph.server.utils.FlowDirection;

import java.util.Optional;

import org.apache.jena.graph.Node;

public final class RimdInsightNode implements InsightNode {
	private final Node node;
	/**
	 * Empty when no procedural node was supplied; callers read it through procedural().
	 */
	private final Optional<Node> procedural;

	public RimdInsightNode(Node node,  Optional<Node> procedural) {
		this.node = node;
		this.procedural = procedural;
	}

	@Override
	public InsightKind kind() {
		return InsightKind.Rimd;
	}

	@Override
	public Node node() { return this.node; }

	@Override
	public FlowDirection direction() { return FlowDirection.Forward; }

	public Optional<Node> procedural() {
		return procedural;
	}
}
