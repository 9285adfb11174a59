/*
 * Unchecked exception that the applet throws when it cannot create a client; the four constructors
 * forward message and cause to RuntimeException.
 */
package gov.zalvevel.geps.common.ccgs;

public class GepsSecureException extends RuntimeException {
	
	public GepsSecureException() {
		super();
	}

	public GepsSecureException(String msg, Throwable t) {
		super(msg, t);
	}
	
	public GepsSecureException(String msg) {
		super(msg);
	}

	public GepsSecureException(Throwable t) {
		super(t);
	}
}
