/*
 * Which way a triple is followed: Forward runs from subject to object, Backward from object to
 * subject.
 */
package com.jalnotec.graph.server.utils;

public enum FlowDirection {
	Backward,
	Forward,
}
