package gov.zalvevel.geps.common.ccf;

/**
 * 進度資訊的Java Bean
 */
public class TransferProgress {

	/**
	 * 目前的檔案累計數。 <br> Ex.目前進度為3/5，這個變數值會一直是3。
	 */
	private int iSeqNo = 0;
	/**
	 * 此次傳送要處理的總檔案數
	 */
	private int iTotalFileNum;
	/**
	 * 目前傳送中的檔案名稱
	 */
	private String strFileName;
	/**
	 * 目前已傳送的檔案位元數
	 */
	private int iProgress;
	
	/**
	 * 建構式
	 * @param iTotalFile 此次要傳送的檔案總數
	 */
	public TransferProgress(int iTotalFile) {
		// The sequence number and byte count both start at 0, and the file name starts empty
		// rather than null.
		this.iTotalFileNum = iTotalFile;
		this.strFileName = "";
		this.iProgress = 0;
	}
	
	/**
	 * 回傳目前要傳送檔案的累計數
	 * @return iSeqNo 目前要傳送檔案的累計數
	 */
	public int getCurrentUploadSeq(){
		return iSeqNo;
	}
	/**
	 * 設定目前要傳送檔案的累計數
	 * @param seqNo 目前要傳送檔案的累計數
	 */    
	public void setCurrentUploadSeq(int seqNo){
		iSeqNo = seqNo;
	}
	/**
	 * 回傳此次傳送要處理的總檔案數
	 * @return 此次傳送要處理的總檔案數
	 */
	public int getTotalFileNum(){
		return this.iTotalFileNum;
	}
	
	/**
	 * 回傳目前傳送中的檔案名稱
	 * @return strFileName 目前傳送中的檔案名稱
	 */
	public String getCurrentFileName(){
		return strFileName;
	}
	
	/**
	 * 設定目前傳送中的檔案名稱
	 * @param strFileName 目前傳送中的檔案名稱
	 */
	public void setCurrentFileName(String strFileName){
		this.strFileName = strFileName;
	}
	
	/**
	 * 回傳目前已傳送的檔案位元數
	 * @return 目前已傳送的檔案位元數
	 */
	public int getProgress(){
		return iProgress;
	}	
	
	/**
	 * 重設傳送進度(歸0)
	 */	
	public void resetProgress(){
		this.iProgress = 0;
	}		

	/**
	 * 設定目前進度(只會往前更新)
	 * @param iUpdateCount 最新已傳送的檔案位元數
	 */
	public void setProgress(int iUpdateCount){
		// Only a larger count replaces the stored one, so a late or repeated report never moves
		// progress backwards; resetProgress is the only way back to 0.
		if(this.iProgress < iUpdateCount)
			this.iProgress = iUpdateCount;
	}
	
}
