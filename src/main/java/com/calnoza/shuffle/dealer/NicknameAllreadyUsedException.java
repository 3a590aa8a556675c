/*
 * Checked exception whose four constructors hand any message and cause straight to Exception, so
 * callers must catch or declare it.
 */
package com.calnoza.shuffle.dealer;

public class NicknameAllreadyUsedException extends Exception {

	/**
	 * Changing this value stops previously serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 32205926882068412L;
	
		public NicknameAllreadyUsedException() {
			super();
		}

		public NicknameAllreadyUsedException(final String message) {
			super(message);
		}

		public NicknameAllreadyUsedException(final Throwable cause) {
			super(cause);
		}

		public NicknameAllreadyUsedException(final String message,
				final Throwable cause) {
			super(message, cause);

	}

}
