/*
 * Holds two float-array fields, topLeft and bottomRight, with no behavior.
 */
package com.v1.v1golf2.library;

public class OverlayCast {
	float[] bottomRight;
	float[] topLeft;
}
