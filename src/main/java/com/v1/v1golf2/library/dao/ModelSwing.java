/*
 * Declares an empty class with no fields or methods.
 */
package com.v1.v1golf2.library.dao;

public class ModelSwing {
}
