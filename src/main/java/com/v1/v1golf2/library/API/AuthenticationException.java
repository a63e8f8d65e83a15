/*
 * Checked Throwable thrown by login and license checks on error replies.
 */
package com.v1.v1golf2.library.API;

public class AuthenticationException extends Throwable {
}
