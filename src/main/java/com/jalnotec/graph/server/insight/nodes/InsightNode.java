/*
 * Common view over the four insight kinds, each of which supplies its kind, its graph node and the
 * direction its flow is followed in.
 */
package com.jalnotec.graph.server.insight.nodes;

import com.jalnotec.graph.server.insight.InsightKind;
import com.jalnotec.graph.server.utils.FlowDirection;

import org.apache.jena.graph.Node;

public sealed interface InsightNode permits CommitInsightNode, UserActionInsightNode, RimdInsightNode, EventPublisherInsightNode {
	InsightKind kind();
	Node node();
	FlowDirection direction();
	default boolean shouldPropagate() { return true; }
}
