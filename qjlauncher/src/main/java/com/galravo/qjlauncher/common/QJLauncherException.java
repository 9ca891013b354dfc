package com.galravo.qjlauncher.common;

/**
 * The checked exception thrown when QJLauncher or its deployment tool cannot carry out a step.
 */
public class QJLauncherException extends Exception {

	private static final long serialVersionUID = 1L;

	public QJLauncherException(String message) {
		super(message);
	}

	/**
	 * Wraps the underlying failure and keeps it as the cause.
	 */
	public QJLauncherException(Throwable cause) {
		super(cause);
	}
}
