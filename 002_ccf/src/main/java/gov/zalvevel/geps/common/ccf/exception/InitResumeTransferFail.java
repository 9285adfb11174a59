/*
 * Checked exception for a failed resume-transfer setup; toString prefixes that notice.
 */
package gov.zalvevel.geps.common.ccf.exception;

public class InitResumeTransferFail extends Exception 
{
    public InitResumeTransferFail(String message) 
    {
    	super(message);
    }

    public String toString() {
    	return "Initialize resume transfer failed:" + super.toString();
    }
}
