/*
 * Unchecked argument error that records the option name and the rejected argument so callers can
 * report them; it has no message of its own.
 */
package com.galravo.qjlauncher.common;

public class QJLauncherIllegalOptionArgumentException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;
	private final String mOption;
	private final String mOptionArgument;

	public QJLauncherIllegalOptionArgumentException(String optionName, String optionArgument) {
		super();
		mOption = optionName;
		mOptionArgument = optionArgument;
	}

	public String getOptionArgument() {
		return mOptionArgument;
	}

	public String getOption() {
		return mOption;
	}

}
