/*
 * Checked exception for a failed file transfer; toString wraps the message in a failure notice.
 */
package gov.zalvevel.geps.common.ccf.exception;

public class TransferErrorException extends Exception 
{
    public TransferErrorException(String message) 
    {
    	super(message);
    }
    
    public String toString() {
    	return "File transfering failed(" + super.toString() + ").";
    }
}
