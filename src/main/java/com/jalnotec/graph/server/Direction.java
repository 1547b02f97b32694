package com.jalnotec.graph.server;

/**
 * Explorer direction
 */
public enum Direction {

	/**
	 * Backward traversal of directed edges
	 */
	In,

	/**
	 * Forward traversal of directed edges
	 */
	Out
}
