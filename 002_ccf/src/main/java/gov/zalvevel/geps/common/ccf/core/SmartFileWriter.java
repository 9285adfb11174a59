/*
 * Writes uploaded bytes into an intermediate file from a resume position. The constructor opens
 * the file for reading and writing and seeks to the given offset, so each write continues after
 * the previous one. Failures are logged rather than thrown: write reports -1 and close only logs.
 */
package gov.zalvevel.geps.common.ccf.core;

import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;

/**
 * 與中介檔寫入有關的物件<br>
 */
public class SmartFileWriter implements Serializable {
    /**
     * Runtime class name, so a subclass logs under its own name.
     */
    private String LOGGER_NAME = getClass().getName();

    /* ----------------------------------------------- Private Data */

    /**
     * 中介檔物件
     */
    private RandomAccessFile fileSave = null;

    /**
     * Offset given to the constructor, where writing begins.
     */
    private long nPos;


    /**
     * 開啟中介檔，並設定指標
     * @param sName 中介檔名稱
     * @param nPos 開始寫入的指標位置
     */
    public SmartFileWriter(String sName, long nPos) throws IOException {
        // Mode rw creates a missing file and keeps any existing content, so earlier bytes remain
        // when writing resumes.
        fileSave = new RandomAccessFile(sName, "rw");
        this.nPos = nPos;
        // Seeking past the end is allowed; for example, offset 4096 on an empty file makes the
        // first write start at byte 4096.
        fileSave.seek(nPos);
    }

    /**
     * 寫入中介檔
     * @param b 要寫入的位元
     * @param nStart 起始指標
     * @param nLen 要寫入的長度
     * @return 寫入長度，失敗時為-1
     */
    public synchronized int write(byte[] b, int nStart, int nLen) {
        int n = -1;
        try {
            fileSave.write(b, nStart, nLen);
            // Reached only if the write did not throw, so callers get either nLen or -1.
            n = nLen;
        } catch (IOException e) {
            e.printStackTrace();
            FileTransferLogger.error("write failed:" + e.getMessage(), LOGGER_NAME);
        }
        return n;
    }
    
    /**
     * 關閉中介檔
     */
    public synchronized void close() {
        try {
            fileSave.close();
        } catch (IOException e) {
            e.printStackTrace();
            FileTransferLogger.error("close failed:" + e.getMessage(), LOGGER_NAME);
        }
    }

}
