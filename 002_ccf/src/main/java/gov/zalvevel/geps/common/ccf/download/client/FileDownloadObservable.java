/*
 * Counts downloaded bytes against a total size and pushes each change to registered observers as a
 * Float. Observers receive a percentage after every progress step, and the TRANSFER_COMPLETE
 * constant once the download ends.
 */
package gov.zalvevel.geps.common.ccf.download.client;

import gov.zalvevel.geps.common.ccf.core.Constant;

import java.util.Observable;

public class FileDownloadObservable extends Observable  {

	private Float downloadSize;
	private Float totalSize;

	public FileDownloadObservable(float fTotalSize) {
		this(0.0f, fTotalSize);
	}
	
	public FileDownloadObservable(float fStartSize, float fTotalSize){
		downloadSize = new Float(fStartSize);
		totalSize = new Float(fTotalSize);
	}

	public void addProgress(float progress){
		//update local
		downloadSize = downloadSize + progress;
		
		setChanged();
		// Sends the share of the total as a percentage, so 250 of 1000 bytes gives 25.0; without
		// the setChanged call just above, Observable would skip the notify.
		super.notifyObservers(Float.valueOf((downloadSize * 100) / totalSize));	
	}
	
	/**
	 * notify all Downloader Completed
	 */
	public void notifyComplete(){
		downloadSize = totalSize;
		setChanged();
		super.notifyObservers(new Float(Constant.TRANSFER_COMPLETE));
	}


	

}
