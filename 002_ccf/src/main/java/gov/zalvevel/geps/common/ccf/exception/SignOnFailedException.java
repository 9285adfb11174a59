/*
 * Checked exception for failed sign-on verification; toString prefixes a notice to the message.
 */
package gov.zalvevel.geps.common.ccf.exception;

public class SignOnFailedException extends Exception 
{
    public SignOnFailedException(String message) 
    {
    	super(message);
    }
    
    public String toString() {
    	return "SignOn Verification Failed:" + super.toString();
    }
}
