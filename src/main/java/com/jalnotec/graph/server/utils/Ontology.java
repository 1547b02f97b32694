/*
 * Defines the graph vocabulary as Jena URI nodes in two namespaces: the standard RDF one, for
 * rdf:type, and the program's own prefix, for everything else. The dispatch kinds are also
 * gathered into two fixed lists that PrismUtils uses to test whether a node has any of those types
 * and to find all such nodes. Generated node identifiers are encoded as URIs under bNodePrefix,
 * and extractNodeId turns them back into integers.
 */
package com.jalnotec.graph.server.utils;

import java.util.List;

import org.apache.jena.graph.Node;
import org.apache.jena.graph.NodeFactory;

public class Ontology {
    /**
     * This is the standard RDF syntax namespace, so rdfType below is the usual rdf:type predicate.
     */
    public static final String rdfPrefix = "http://www.w3.org/1999/02/22-rdf-syntax-ns#";
    public static final String alPrefix = "https://stati-cal.com/ontology/al/";

    /**
     * Node URIs are built as this prefix followed by a decimal number, and extractNodeId relies on
     * this exact string length to find where the number starts.
     */
    public static final String bNodePrefix = alPrefix + "bnode/";

    public static final Node rdfType = NodeFactory.createURI(rdfPrefix + "type");

    /**
     * The container is the subject and the contained item is the object; PrismUtils walks down
     * from subject to object and climbs back up by searching for the subject.
     */
    public static final Node contains = NodeFactory.createURI(alPrefix + "contains");

    public static final Node localKey = NodeFactory.createURI(alPrefix + "localKey");

    public static final Node name = NodeFactory.createURI(alPrefix + "name");
    public static final Node no = NodeFactory.createURI(alPrefix + "no");
    public static final Node id = NodeFactory.createURI(alPrefix + "id");

    public static final Node procedureKind = NodeFactory.createURI(alPrefix+"procedureKind");
    /**
     * This stays a plain String, not a Node, because PrismUtils.isEventPublisher compares it,
     * ignoring case, with the lexical form of procedureKind values.
     */
    public static final String eventPublisherLiteral = "EventPublisher";

    public static final Node commitBehavior = NodeFactory.createURI(alPrefix+"commitBehavior");

    // Object types
    public static final Node Procedure = NodeFactory.createURI(alPrefix + "Procedure");
    public static final Node Trigger = NodeFactory.createURI(alPrefix + "Trigger");
    public static final Node Table = NodeFactory.createURI(alPrefix + "Table");

    // Extensions
    public static final Node _extends = NodeFactory.createURI(alPrefix + "extends");

    // RIMD-related Dispatches
    public static final Node InsertTrueDispatch = NodeFactory.createURI(alPrefix+"InsertTrueDispatch");
    public static final Node InsertFalseDispatch = NodeFactory.createURI(alPrefix+"InsertFalseDispatch");
    public static final Node InsertMaybeDispatch = NodeFactory.createURI(alPrefix+"InsertMaybeDispatch");

    public static final Node ModifyTrueDispatch = NodeFactory.createURI(alPrefix+"ModifyTrueDispatch");
    public static final Node ModifyFalseDispatch = NodeFactory.createURI(alPrefix+"ModifyFalseDispatch");
    public static final Node ModifyMaybeDispatch = NodeFactory.createURI(alPrefix+"ModifyMaybeDispatch");

    public static final Node DeleteTrueDispatch = NodeFactory.createURI(alPrefix+"DeleteTrueDispatch");
    public static final Node DeleteFalseDispatch = NodeFactory.createURI(alPrefix+"DeleteFalseDispatch");
    public static final Node DeleteMaybeDispatch = NodeFactory.createURI(alPrefix+"DeleteMaybeDispatch");

    public static final Node RenameDispatch = NodeFactory.createURI(alPrefix+"RenameDispatch");
    public static final Node ReadDispatch = NodeFactory.createURI(alPrefix+"ReadDispatch");

    /**
     * Static fields are initialized in textual order, so these lists must stay below the constants
     * they hold. A new dispatch constant is only recognized by PrismUtils.isRimd and rimd once it
     * is added here.
     */
    public static final List<Node> RimdDispatches = List.of(
        InsertTrueDispatch, InsertFalseDispatch, InsertMaybeDispatch,
        ModifyTrueDispatch, ModifyFalseDispatch, ModifyMaybeDispatch,
        DeleteTrueDispatch, DeleteFalseDispatch, DeleteMaybeDispatch,
        RenameDispatch, ReadDispatch
    );

    // User-related dispatches
    public static final Node RunPageDispatch = NodeFactory.createURI(alPrefix + "RunPageDispatch");
    public static final Node ClosePageDispatch = NodeFactory.createURI(alPrefix + "ClosePageDispatch");
    public static final Node AfterGetRecordDispatch = NodeFactory.createURI(alPrefix + "AfterGetRecordDispatch");
    public static final Node InsertRecordDispatch = NodeFactory.createURI(alPrefix + "InsertRecordDispatch");
    public static final Node ModifyRecordDispatch = NodeFactory.createURI(alPrefix + "ModifyRecordDispatch");
    public static final Node DeleteRecordDispatch = NodeFactory.createURI(alPrefix + "DeleteRecordDispatch");
    public static final Node NewRecordDispatch = NodeFactory.createURI(alPrefix + "NewRecordDispatch");
    public static final Node FieldLookupDispatch = NodeFactory.createURI(alPrefix + "FieldLookupDispatch");
    public static final Node FieldDrillDownDispatch = NodeFactory.createURI(alPrefix + "FieldDrillDownDispatch");
    public static final Node PageFieldValidationDispatch = NodeFactory.createURI(alPrefix + "PageFieldValidationDispatch");
    public static final Node ActionDispatch = NodeFactory.createURI(alPrefix + "ActionDispatch");

    public static final Node RequestPageDispatch = NodeFactory.createURI(alPrefix + "RequestPageDispatch");
    public static final Node RunReportDispatch = NodeFactory.createURI(alPrefix + "RunReportDispatch");
    public static final Node RunXmlPortDispatch = NodeFactory.createURI(alPrefix + "RunXmlPortDispatch");

    /**
     * The same rule applies here: a new user dispatch must be listed here before
     * PrismUtils.isUserAction and userActions will recognize it.
     */
    public static final List<Node> UserActionDispatches = List.of(
        RunPageDispatch, ClosePageDispatch, AfterGetRecordDispatch, InsertRecordDispatch,
        ModifyRecordDispatch, DeleteRecordDispatch, NewRecordDispatch, FieldLookupDispatch,
        FieldDrillDownDispatch, PageFieldValidationDispatch, ActionDispatch, 
        RequestPageDispatch, RunReportDispatch, RunXmlPortDispatch
    );

    // The numeric node id is the part of the URI after bNodePrefix
    public static int extractNodeId(Node bNode) {
        // The prefix itself is not checked; the method simply skips that many characters. For
        // example, bNodePrefix + "42" gives 42, while a non-numeric tail makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(bNode.getURI().substring(bNodePrefix.length()));
    }
}
