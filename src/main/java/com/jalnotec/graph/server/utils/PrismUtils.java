/*
 * Answers questions about the object graph held in a Jena Graph by combining GraphUtils queries
 * with Ontology terms. It covers kind tests (event publisher, user action, dispatch, procedural),
 * extension lookup, and moving along the contains hierarchy: proceduralsOf goes down it, while
 * getParent and findAncestor go up. Every method is static and keeps no state between calls.
 */
package com.jalnotec.graph.server.utils;

import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.jena.graph.Graph;
import org.apache.jena.graph.Node;

public final class PrismUtils {
  public static FlowDirection opposite(final FlowDirection dir) {
    // Any value other than Forward, including null, maps to Forward.
    return dir == FlowDirection.Forward ? FlowDirection.Backward : FlowDirection.Forward;
  }

  public static boolean isEventPublisher(final Graph graph, final Node procedure) {
    // Any one matching procedureKind value is enough; the match ignores case, so "eventpublisher"
    // also counts.
    return GraphUtils.objectsLike(graph, procedure, Ontology.procedureKind)
      .anyMatch(node->
        node.getLiteralLexicalForm().equalsIgnoreCase(Ontology.eventPublisherLiteral));
  }

  public static boolean isUserAction(final Graph graph, final Node node) {
    return GraphUtils.isAny(graph, node, Ontology.UserActionDispatches);
  }

  public static boolean isRimd(final Graph graph, final Node procedure) {
    return GraphUtils.isAny(graph, procedure, Ontology.RimdDispatches);
  }

  public static Stream<Node> extensionsOf(final Graph graph, final Node alObject) {
    return GraphUtils.subjectsLike(graph, Ontology._extends, alObject);
  }

  public static Stream<Node> extendedObjectSet(final Graph graph, final Node alObject) {
    // The base object comes first, followed by each node whose _extends points at it.
    return Stream.concat(Stream.of(alObject), extensionsOf(graph, alObject));
  }

  public static Stream<Node> contents(final Graph graph, final Node container) {
    return GraphUtils.objectsLike(graph, container, Ontology.contains);
  }

  public static boolean isProcedural(final Graph graph, final Node alObject) {
    return GraphUtils.isAny(graph, alObject, Ontology.Procedure, Ontology.Trigger);
  }

  public static Stream<Node> proceduralsOf(final Graph graph, final Node container) {
    // Descent stops at the first procedural node, so procedures nested inside a trigger are not
    // returned. For example, a table containing trigger X and a group holding procedure P yields X
    // and then P. The recursion keeps no visited set, so the contains links are assumed to have no
    // cycles.
    return contents(graph, container)
      .flatMap(proc -> isProcedural(graph, proc) ?
        Stream.of(proc) : proceduralsOf(graph, proc));
  }

  public static Stream<Node> extendedProceduralsOf(final Graph graph, final Node alObject) {
    return extendedObjectSet(graph, alObject).flatMap(x -> proceduralsOf(graph, x));
  }
  public static Node getParent(final Graph g, final Node n) {
    return GraphUtils.tryExactlyOneSubject(g, Ontology.contains, n);
  }

  public static Node findAncestor(final Graph g, final Node o, final Predicate<Node> pred) {
    var ancestor = o;
    // The test is applied to o itself before any parent. The loop ends when getParent returns
    // null, and only then is the exception thrown.
    while(ancestor != null) {
      if(pred.test(ancestor))
        return ancestor;

      ancestor = getParent(g, ancestor);
    }

    throw new IllegalStateException("Could not find matching ancestor of " + o);
  }

  public static Stream<Node> eventPublishers(final Graph g) {
    // Only nodes typed Procedure are checked, so triggers never count as event publishers here.
    return GraphUtils.nodesOfType(g, Ontology.Procedure).filter(proc -> isEventPublisher(g, proc));
  }

  public static Stream<Node> rimd(final Graph g) {
    return GraphUtils.nodesOfTypes(g, Ontology.RimdDispatches);
  }

  public static Stream<Node> userActions(final Graph g) {
    return GraphUtils.nodesOfTypes(g, Ontology.UserActionDispatches);
  }
}
