/*
 * Checked exception for a bad argument; toString wraps the message in a parameter-check request.
 */
package gov.zalvevel.geps.common.ccf.exception;

public class InvalidArgumentException extends Exception 
{
    public InvalidArgumentException(String message) 
    {
    	super(message);
    }
 
    public String toString() {
    	return "Invalid argument(" + super.toString() + "), please check parameter.";
    }
}
