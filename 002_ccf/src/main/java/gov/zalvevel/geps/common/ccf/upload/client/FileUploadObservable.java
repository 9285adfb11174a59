/*
 * Tracks upload progress for observers. Each positive byte count passed to transferred() is added
 * to a running total, and the new progress is pushed to observers as a Float. notifyComplete()
 * sets the total to the full size and pushes the completion constant.
 */
package gov.zalvevel.geps.common.ccf.upload.client;

import gov.zalvevel.geps.common.ccf.core.Constant;
import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.util.Observable;

public class FileUploadObservable extends Observable implements MonitorRequestEntity.ProgressListener{
	private String LOGGER_NAME = getClass().getName(); 
	
	private long uploadSize;
	
	private long totalSize;
	
	public FileUploadObservable(long nTotalSize){
		this(0, nTotalSize);
	}
	
	public FileUploadObservable(long nStartSize, long nTotalSize){
		uploadSize = nStartSize;
		totalSize = nTotalSize;
		FileTransferLogger.debug("FileUploadObservable uploadSize:" + uploadSize + ", totalSize:" + totalSize, LOGGER_NAME); 
	}
	
	public void notifyComplete()
	{
		uploadSize = totalSize;
		setChanged();
		super.notifyObservers(new Float(Constant.TRANSFER_COMPLETE));
	}

	public void transferred(long bytes) {
		if(bytes > 0)
		{
			uploadSize += bytes;
			// The long integer division runs before the Float conversion, so 300 of 1000 bytes
			// gives 15.0.
			Float progress = new Float(uploadSize*50 /  totalSize);
			setChanged();
			super.notifyObservers(progress);
		}
	}
}
