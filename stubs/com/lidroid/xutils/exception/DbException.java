/*
 * Stand-in for xUtils 2's com.lidroid.xutils.exception.DbException (xUtils 2 is not served by any
 * registry). Only what this project uses: an exception with a message and a cause.
 */
package com.lidroid.xutils.exception;

public class DbException extends Exception {

	public DbException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
