/*
 * Stand-in for the INodeID interface of the outside comm library, which cannot be had here. It is
 * empty: the project only hands node IDs on.
 */
package com.ti.et.education.commproxy;

public interface INodeID {
}
