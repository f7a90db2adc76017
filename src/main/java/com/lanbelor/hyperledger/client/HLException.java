package com.lanbelor.hyperledger.client;

/**
 * Exception for the HL Client.
 */
public class HLException extends Exception {

	/** Serial version UID */
	private static final long serialVersionUID = 6266851515144612821L;

	/**
	 * Build an instance of HLException.
	 * 
	 * @param msg The message
	 * @param e The exception
	 */
	public HLException(String msg, Throwable e) {
		// Keeps the cause so the underlying SDK failure stays in the stack trace.
		super(msg,e);
	}

}
