/*
 * Static helpers over Jena graphs: read transactions, node construction, membership and type
 * tests, single-value lookups and lazy streams over matching triples. Flow direction ties several
 * of them together, because flowBegin, flowEnd and the FlowLike methods read a triple forward from
 * subject to object or backward from object to subject. Stream results read the graph as they are
 * consumed, so they belong inside the transaction that runReadTxn opens.
 */
package com.jalnotec.graph.server.utils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Spliterators;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;
import org.apache.jena.graph.Triple;
import org.apache.jena.query.ReadWrite;
import org.apache.jena.sparql.core.DatasetGraph;
import org.apache.jena.util.iterator.ExtendedIterator;

public final class GraphUtils {
	/**
	 * Begins a read transaction at once and returns a Closeable whose close ends it, which fits
	 * try-with-resources; a failure while ending is rethrown as an IOException.
	 */
	public static Closeable runReadTxn(DatasetGraph datasetGraph) {
		datasetGraph.begin(ReadWrite.READ);
		return () -> {
			try {
				datasetGraph.end();
			} catch (Exception e) {
				throw new IOException("Failed to abort transaction", e);
			}
		};
	}

	/**
	 * Builds a URI node, not a Jena blank node, by prefixing the id with Ontology.bNodePrefix;
	 * HttpHelper uses it for id parameters.
	 */
	public static Node createBNode(String nodeId) {
		return NodeFactory.createURI(Ontology.bNodePrefix + nodeId);
	}

	public static Node createURINode(String uri) {
		return NodeFactory.createURI(uri);
	}

	/**
	 * Stops at the first object present for this subject and predicate; an empty objects list
	 * gives false.
	 */
	public static boolean containsAny(Graph graph, Node subject, Node predicate, Node... objects) {
		for (Node object : objects) {
			if (graph.contains(subject, predicate, object)) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsAny(Graph graph, Node subject, Node predicate, List<Node> objects) {
		for (Node object : objects) {
			if (graph.contains(subject, predicate, object)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the subject is linked through the Ontology.rdfType predicate to any of the given
	 * types.
	 */
	public static boolean isAny(Graph graph, Node subject, Node... types) {
		return containsAny(graph, subject, Ontology.rdfType, types);
	}

	public static boolean containsAny(Graph graph, Node subject, Node predicate, Stream<Node> objects) {
		return objects.anyMatch(object -> graph.contains(subject, predicate, object));
	}

	public static boolean isAny(Graph graph, Node subject, Stream<Node> types) {
		return containsAny(graph, subject, Ontology.rdfType, types);
	}

	public static boolean isAny(Graph graph, Node subject, List<Node> types) {
		return containsAny(graph, subject, Ontology.rdfType, types);
	}

	/**
	 * For a triple (a, p, b), Forward gives a and Backward gives b; flowEnd returns the other end.
	 */
	public static Node flowBegin(Triple triple, FlowDirection direction) {
		return switch (direction) {
			case Backward -> triple.getObject();
			case Forward -> triple.getSubject();
		};
	}

	public static Node flowEnd(Triple triple, FlowDirection direction) {
		return switch (direction) {
			case Backward -> triple.getSubject();
			case Forward -> triple.getObject();
		};
	}

	/**
	 * Same lookup as tryExactlyOneObject, but it throws when no object exists, so it never returns
	 * null.
	 */
	public static Node exactlyOneObject(Graph graph, Node subject, Node predicate) {
		Node result = tryExactlyOneObject(graph, subject, predicate);
		if (result != null) {
			return result;
		}

		throw new RuntimeException(
			String.format("Expected to find at least one object for subject %s and predicate %s.",
				subject.toString(), predicate.toString()));
	}

	/**
	 * Returns null when nothing matches and the object when exactly one triple matches; it throws
	 * as soon as a second match is seen.
	 */
	public static Node tryExactlyOneObject(Graph graph, Node subject, Node predicate) {
		ExtendedIterator<Triple> triples = graph.find(subject, predicate, Node.ANY);
		if (triples.hasNext()) {
			Triple triple = triples.next();
			if (!triples.hasNext()) {
				return triple.getObject();
			} else {
				throw new RuntimeException(
					String.format("Expected to find at most one object for subject %s and predicate %s.",
						subject.toString(), predicate.toString()));
			}
		}
		return null;
	}

	public static Node exactlyOneSubject(Graph graph, Node predicate, Node object) {
		Node result = tryExactlyOneSubject(graph, predicate, object);
		if (result != null) {
			return result;
		}

		throw new RuntimeException(
			String.format("Expected to find at least one subject for predicate %s and object %s.",
				predicate.toString(), object.toString()));
	}

	/**
	 * Mirror of tryExactlyOneObject with the subject unknown: null for no match, the subject for
	 * one match, an exception for more than one.
	 */
	public static Node tryExactlyOneSubject(Graph graph, Node predicate, Node object) {
		ExtendedIterator<Triple> triples = graph.find(Node.ANY, predicate, object);
		if (triples.hasNext()) {
			Triple triple = triples.next();
			if (!triples.hasNext()) {
				return triple.getSubject();
			} else {
				throw new RuntimeException(
					String.format("Expected to find at most one subject for predicate %s and object %s.",
						predicate.toString(), object.toString()));
			}
		}
		return null;
	}

	public static Stream<Node> nodesOfType(Graph graph, Node type) {
		return subjectsLike(graph, Ontology.rdfType, type);
	}

	public static Stream<Node> nodesOfTypes(Graph graph, Node... types) {
		return GraphUtils.nodesOfTypes(graph, Arrays.stream(types));
	}

	public static Stream<Node> nodesOfTypes(Graph graph, List<Node> types) {
		return GraphUtils.nodesOfTypes(graph, types.stream());
	}

	/**
	 * Concatenates the streams for each type in type order, so a node that carries two of the
	 * listed types appears twice.
	 */
	public static Stream<Node> nodesOfTypes(Graph graph, Stream<Node> types) {
		return types
			.map(type -> nodesOfType(graph, type))
			.flatMap(s -> s);
	}

	public static Stream<Triple> triplesLike(Graph graph, Node subject, Node predicate, Node object) {
		ExtendedIterator<Triple> triples = graph.find(subject, predicate, object);
		// Wraps the iterator without collecting it, so triples are fetched lazily as the stream is
		// consumed.
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(triples, 0), false);
	}

	public static Stream<Node> subjectsLike(Graph graph, Node predicate, Node object) {
		return GraphUtils
			.triplesLike(graph, Node.ANY, predicate, object)
			.map(x -> x.getSubject());
	}

	public static Stream<Node> objectsLike(Graph graph, Node subject, Node predicate) {
		ExtendedIterator<Triple> triples = graph.find(subject, predicate, Node.ANY);
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(triples, 0), false)
			.map(x -> x.getObject());
	}

	public static Stream<Triple> triplesFlowLike(Graph graph, Node knownNode, Node predicate, FlowDirection direction) {
		ExtendedIterator<Triple> triples = tripleIteratorFlowLike(graph, knownNode, predicate, direction);
		return StreamSupport.stream(Spliterators.spliteratorUnknownSize(triples, 0), false);
	}

	/**
	 * Backward looks for triples whose object is knownNode, Forward for triples whose subject is
	 * knownNode.
	 */
	public static ExtendedIterator<Triple> tripleIteratorFlowLike(Graph graph, Node knownNode, Node predicate, FlowDirection direction) {
		return switch (direction) {
			case Backward: yield graph.find(Node.ANY, predicate, knownNode);
			case Forward: yield graph.find(knownNode, predicate, Node.ANY);
		};
	}

	/**
	 * Only literal objects count, compared by lexical form ignoring case, so "True" matches a
	 * stored "true"; with no literals given the result is false.
	 */
	public static boolean hasLiteralObjectEqualsIgnoreCase(Graph graph, Node subject, Node predicate, String... literals) {
		return GraphUtils.objectsLike(graph, subject, predicate)
			.anyMatch(o -> {
				for (String literal : literals) {
					if (o.isLiteral() && o.getLiteralLexicalForm().equalsIgnoreCase(literal)) {
						return true;
					}
				}
				return false;
			});
	}
}
