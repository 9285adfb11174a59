/*
 * Checked exception whose toString prefixes the message with an entry-already-exists notice.
 */
package gov.zalvevel.geps.common.ccf.exception;

public class EntryAlreadyExistException extends Exception 
{
    public EntryAlreadyExistException(String message) 
    {
    	super(message);
    }

    public String toString() {
    	return "The transfer entry already exist:" + super.toString();
    }
}
