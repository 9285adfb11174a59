package gov.zalvevel.geps.common.ccf;

import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.util.ArrayList;

/**
 * The TransferEventHandler is used to notify user the progress of file
 * transfer, inlcuding preparing, starting, file transferred, and completed.<br>
 * User should subclass this to determine what service should be performed after
 * each of the file transfer event. It is normal that during the event handling,
 * file transfer is waiting. Users should make this code as short as possible. <b>
 * User should not use this class unless they develop special feature to it.</b>
 * <br>
 * All hooks defined in this class do nothing but pass the call to the default
 * implementation,in which information is logged in log file. User's
 * implementation should override the execution of these hooks to perform actual
 * task.<br>
 * The execution of these hooks is in both threads of connection/low level
 * transfer and parent uploader/downloader. Once any error or please reschedule
 * occurs, the file transfer might stop. Once the file transfer stops, it might
 * resume later. But it is not guaranteed it will resume. So, a good practice is
 * to maintain the data for each file transferring independently. If it is not
 * possible, user should create proper synchronization mechanism on maintaining
 * the user specific data.<br>
 * Important:Clients should not start upload/download again when the file is
 * resumed.<br>
 */
public abstract class TransferEventHandler {

    private String LOGGER_NAME = this.getClass().getName();
    
    /**
     * The file server file entry
     */
    private FileEntry m_FileOnServer = null;

    /**
     * The default constructor
     */
    public TransferEventHandler() {
        // nothing to do here
    }

    /**
     * return all the files for the current use to download
     * 
     * @return all the files for the current user
     */
    public FileEntry queryAllFiles() {
        // Returns null until setFileEntry has been called.
        return m_FileOnServer;
    }

    /**
     * Set the file entry
     * 
     * @param argEntry
     *            The set the file entry
     */
    public void setFileEntry(FileEntry argEntry) {
        // The entry is stored as given and shared with every hook that calls queryAllFiles.
        m_FileOnServer = argEntry;
    }

    /**
     * This hook is called before file transfer starts.
     * 
     * @param argEntry
     *            contains the information on the current transferring file
     *            entry
     */
    public void preparing(TransferFileEntry argEntry) {
        // the default implementation only logs the event.
        // User can override this to define their required post processing
    	FileTransferLogger.info("preparing transfer " + argEntry.getFileName(), LOGGER_NAME);
    }

    /**
     * This hook is called before file transfer starts. But, at this time, the
     * low level connection is established. User should make the execution of
     * this method quick.
     * 
     * @param argEntry
     *            contains the information on the current transferring file
     *            entry
     */
    public void starting(TransferFileEntry argEntry) {
        // the default implementation only logs the event.
        // User can override this to define their required post processing
    	FileTransferLogger.info("Starting transfer " + argEntry.getFileName(), LOGGER_NAME);
    }

    /**
     * This hook is called after the current file is transferred completed. User
     * should make the execution of this method quick. When this method is
     * called, the file is closed.
     * 
     * @param argEntry
     *            contains the completed file entry
     */
    public void completed(TransferFileEntry argEntry) {
    	// The default only logs the completed file and, when a file tree has been set, the names
    	// and hashes of its files.
    	FileTransferLogger.info("Completed transfer " + argEntry.getFileName(), LOGGER_NAME);
        // User can override this to define their required post processing
        FileEntry allFileEntries = queryAllFiles();
        // Without a file tree, only the completion line is logged.
        if (allFileEntries != null) {
        	FileTransferLogger.debug("Folder :" + allFileEntries.getDirectoryName(), LOGGER_NAME);
            // Only the files directly under the root entry are listed here; subfolders are not
            // walked.
            ArrayList<FileEntry> files = allFileEntries.getFileEntry();
            for (FileEntry entry : files) {
            	FileTransferLogger.debug("file :" + entry.getFileName() + "(hash:" + entry.getHash(), LOGGER_NAME);
            }
        } // end if
    } // end of completed

}
