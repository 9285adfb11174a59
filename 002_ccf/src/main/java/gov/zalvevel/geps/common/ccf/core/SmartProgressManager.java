/*
 * Tracks one segment of a split transfer. The constructor reads the segment's start, end and
 * current offsets from an upload-entry XML node, using the sequence number. It writes that node to
 * name.meta unless the file already exists. The live offset is kept in a separate binary file,
 * name_seq.part__, which holds one 8-byte long. writeCurrentPos overwrites that value,
 * readCurrentPos reads it back, readProgress turns it into an offset relative to the segment
 * start, and removeProgressFile deletes the file. All public methods except the constructor
 * synchronize on the instance.
 */
package gov.zalvevel.geps.common.ccf.core;

import gov.zalvevel.geps.common.ccf.utils.FileTransferLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.dom4j.Node;
import org.dom4j.io.XMLWriter;

/**
 * 管理傳輸進度，寫入、讀取與有關的物件(meta以xml形式存在)<br>
 */
public class SmartProgressManager {
    /**
     * Runtime class name, used as the logger name.
     */
    private String LOGGER_NAME = getClass().getName();

    /**
     * 對應之檔名(meta)物件
     */
    private File m_fileMeta = null;

    /**
     * Base file name shared by the meta file and the progress file.
     */
    private String m_strProgressFile = "";

    /**
     * Segment sequence number; it selects the Session element and forms part of the progress file
     * name.
     */
    private int m_seqId = 0;

    /**
     * 目前分割檔開始之index
     */
    private long m_longStart = 0;

    /**
     * 目前分割檔終點之index
     */
    private long m_longEnd = 0;

    /**
     * 目前已上傳index(於xml中)
     */
    private long m_longCurrent = 0;

    /**
     * 由上傳項目節點讀取此分割檔的範圍，若meta檔不存在則建立之
     * @param nodeUploadEntry 上傳項目的xml節點
     * @param sName 檔名(Client端使用)
     * @param iSeqId 檔序
     * @throws IOException
     */
    public SmartProgressManager(Node nodeUploadEntry, String sName, int iSeqId) throws IOException {

        nodeUploadEntry.numberValueOf("Split");
        m_seqId = iSeqId;
        m_strProgressFile = sName;

        // XPath prefix for this segment; for example, seq 3 gives Range/Session[@seq='3']/, to
        // which @start, @end or @current is added.
        String strQueryStr = "Range/Session[@seq='" + iSeqId + "']/";
        Number numStartPos = nodeUploadEntry.numberValueOf(strQueryStr + "@start");
        Number numEndPos = nodeUploadEntry.numberValueOf(strQueryStr + "@end");
        Number numCurrentPos = nodeUploadEntry.numberValueOf(strQueryStr + "@current");

        // The XML current value is held only in memory; readProgress reads the progress file
        // instead.
        m_longCurrent = numCurrentPos.longValue();
        m_longStart = numStartPos.longValue();
        m_longEnd = numEndPos.longValue();

        m_fileMeta = new File(sName + Constant.TRANSFER_META_EXT_NAME);
        
        // 如果meta 不存在
        if (!m_fileMeta.exists()) {
            FileTransferLogger.debug("Create metaFile:" + sName + ",iSeqId:" + iSeqId, this.LOGGER_NAME);
            XMLWriter writer = new XMLWriter(new FileWriter(sName + Constant.TRANSFER_META_EXT_NAME));
            try {
                writer.write(nodeUploadEntry);
            } finally {
                writer.close();
            }
        }
        
        FileTransferLogger.debug("SmartProgressManager (progress:" + sName + ") start :" + m_longStart + ", current:"
                + m_longCurrent + ", end:" + m_longEnd, LOGGER_NAME);        
        
    }    

    /**
     * 讀取相對於分割檔起點的進度
     * @return long
     * @throws IOException
     */
    public synchronized long readProgress() throws IOException {
        long resultPos = readCurrentPos();
        // A stored value of -1 is reported as an error rather than as an offset.
        if (resultPos == -1) {
            throw new IOException("null file.");
        }

        // Offset within the segment: for example, start 1000 with a stored 1500 gives 500.
        return resultPos - m_longStart;
    }

    /**
     * 取得此次分割檔之起點
     * @return
     */
    public synchronized long getStartPosition() {
        return m_longStart;
    }

    /**
     * 取得此次分割檔之終點
     * @return
     */
    public synchronized long getEndPosition() {
        return m_longEnd;
    }
    
    /**
     * 移除progres檔
     */
    public synchronized void removeProgressFile() {
        try {
            // Deletion errors, including a missing file, are logged at info level and not
            // rethrown.
            FileUtils.forceDelete(new File(m_strProgressFile + "_" + m_seqId + Constant.TRANSFER_PROGRESS_EXT_NAME));
        } catch (IOException e) {
            e.printStackTrace();
            FileTransferLogger.info("forceDelete failed:" + e.getMessage(), LOGGER_NAME);
        }
    }

    /**
     * 到progress檔中讀取目前已上傳index
     * @return
     * @throws IOException
     */
    public synchronized long readCurrentPos() throws IOException {
        long resultPos = -1;
        DataInputStream input = null;
        try {

        // A missing progress file makes the stream constructor throw FileNotFoundException to the
        // caller, and a file shorter than 8 bytes makes readLong throw EOFException.
        input = new DataInputStream(new FileInputStream(m_strProgressFile + "_" + m_seqId
                + Constant.TRANSFER_PROGRESS_EXT_NAME));
        resultPos = input.readLong();

        } finally  {
            try {
                if(input != null) input.close();

            } catch (IOException e) {
                    e.printStackTrace();
                    FileTransferLogger.info("readCurrentPos close failed:" + e.getMessage(), LOGGER_NAME);
            }
        }
        return resultPos;
    }

    /**
     * 到progress檔中寫入目前已上傳index
     */
    public synchronized void writeCurrentPos(long longCurrent) {

        DataOutputStream fileStream = null;

        try {
            // FileOutputStream truncates the file, so after a successful write it holds only the
            // latest value, as 8 big-endian bytes.
            fileStream = new DataOutputStream(new FileOutputStream(m_strProgressFile + "_" + m_seqId
                    + Constant.TRANSFER_PROGRESS_EXT_NAME));

            fileStream.writeLong(longCurrent);
        } catch (IOException e) {
            e.printStackTrace();
            FileTransferLogger.error("writeProgress failed:" + e.getMessage(), LOGGER_NAME);

        } finally {
            try {
                if (fileStream != null)
                    fileStream.close();
            } catch (IOException e) {
                e.printStackTrace();
                FileTransferLogger.error("close failed:" + e.getMessage(), LOGGER_NAME);
            }
        } 
    }
}
