package gov.zalvevel.geps.common.ccf;

/**
 * The TransferFileEntry maintains the entry of the file to be downloaded.<br>
 */
public class TransferFileEntry {
    /**
     * The Unique ID of file.
     */
    private String m_strFileID;
    /**
     * The file path.
     */
    private String m_strPath;
    /**
     * The file name.
     */
    private String m_strFileName;
    /**
     * The hash of file content.
     */
    private String m_strHash;
    /**
     * The CRC of the content.
     */
    private long m_nCRC;
    /**
     * The file size.
     */
    private long m_nSize;
    /**
     * The number of splits this file is intended to by split into.
     */
    private int m_iSplitNum;
    /**
     * The Boolean value indicate if the file is resumed.
     */
    private boolean m_bIsResume;
    /**
     * The local URL.
     */
    private String m_strLocalUrl;
    /**
     * The name of the event handler.
     */
    private String m_strEventHandlerClass;

    /**
     * Construct a instance of TransferFileEntry.
     * 
     * @param sFileID The file id
     * @param sPath The file path
     * @param sName the file name
     * @param nSize the file size
     * @param sHash the hash
     * @param argCRC the CRC.
     * @param nSplitter the number of split required for the file download.
     * @param sLocalUrl The local folder where file to be downloaded to.
     * @param sHandler The name of the event handler for downloading file.
     * @param bResumeFile The boolean value indicate if the file is resumed.
     */
    public TransferFileEntry(String sFileID, String sPath, String sName, long nSize, String sHash, long argCRC,
            int nSplitter, String sLocalUrl, String sHandler, boolean bResumeFile) {
        // Values are stored as given, with no checks; resumed entries arrive here with the
        // recorded part count as split number and a null local URL.
        m_strFileID = sFileID;
        m_strPath = sPath;
        m_strFileName = sName;
        m_nSize = nSize;
        m_strHash = sHash;
        m_nCRC = argCRC;
        m_iSplitNum = nSplitter;
        m_strLocalUrl = sLocalUrl;
        m_strEventHandlerClass = sHandler;
        m_bIsResume = bResumeFile;
    }

    /**
     * Construct a instance of TransferFileEntry with given FileEntry.
     * 
     * @param argFileEntry The FileEntry to be handled.
     * @param nSplitter the number of split required for download file.
     * @param sHandler The name of the event handler for download file.
     * @param bResumeFile The boolean value indicate if the file is resumed.
     */
    public TransferFileEntry(FileEntry argFileEntry, int nSplitter, String sHandler, boolean bResumeFile) {
        // The FileEntry must not be null. The checksum is not copied here, so it stays 0, and the
        // local URL stays null.
        m_strFileID = argFileEntry.getFileID();
        m_strPath = argFileEntry.getDirectoryPath();
        m_strFileName = argFileEntry.getFileName();
        m_nSize = argFileEntry.getSize();
        m_strHash = argFileEntry.getHash();
        m_iSplitNum = nSplitter;
        m_strEventHandlerClass = sHandler;
        m_bIsResume = bResumeFile;
    }

    /**
     * Return the File ID.
     * 
     * @return The File id value.
     */
    public String getFileID() {
        return m_strFileID;
    }

    /**
     * Return the hash.
     * 
     * @return The hash value.
     */
    public String getHash() {
        return m_strHash;
    }

    /**
     * Return the file path.
     * 
     * @return The file path.
     */
    public String getFilePath() {
        return m_strPath;
    }

    /**
     * Return the file name.
     * 
     * @return The file name value.
     */
    public String getFileName() {
        return m_strFileName;
    }

    /**
     * Return the number of splits for this file download.
     * 
     * @return The number of splits for download this file.
     */
    public int getSplitNum() {
        // For a resumed entry this is the part count read from its metadata, not the split number
        // configured for the downloader.
        return m_iSplitNum;
    }

    /**
     * Return the file size value.
     * 
     * @return The file size value
     */
    public long getFileSize() {
        return m_nSize;
    }

    /**
     * Return the CRC of this file.
     * 
     * @return The CRC value of this file.
     */
    public long getCheckSum() {
        // Returns 0 for entries built from a FileEntry, since that constructor does not set the
        // checksum.
        return m_nCRC;
    }

    /**
     * Return a boolean value indicate if this file can resume download.
     * 
     * @return true if resume file, otherwise false.
     */
    public boolean isResumeFile() {
        // True only for entries rebuilt from resume metadata; entries added through the public
        // methods pass false.
        return m_bIsResume;
    }

    /**
     * The local URL where the file to be downloaded to.
     * 
     * @return The local URL.
     */
    public String getLocalUrl() {
        // Null for every entry created by SmartDownloader, which never passes a local URL.
        return m_strLocalUrl;
    }

    /**
     * Return the event handler class name.
     * 
     * @return The event handler class name.
     */
    public String getEventHandlerClass() {
        // Null for entries queued without a handler and for resumed entries whose record stored
        // none.
        return m_strEventHandlerClass;
    }
}
