/*
 * Holds one node of a file tree: either a directory, made by the two-argument constructor, or a
 * file carrying its sequence, ID, name, size, hash and checksum. Every node, whether file or
 * directory, owns a child list that addFileEntry appends to in call order.
 */
package gov.zalvevel.geps.common.ccf;

import java.util.ArrayList;

public class FileEntry {
	private boolean m_isDirectory;
	private String m_strDirectoryName;
	private String m_strDirectoryPath;
	private int m_iFileSeq;
	private String m_strFileID;
	private String m_strFileName;
	private long m_nSize;
	private String m_strHash;
	private long m_nCheckSum;
	/**
	 * Children are kept in insertion order. Both constructors create this list empty, so it is
	 * never null.
	 */
	private ArrayList<FileEntry> m_fileEntry;
	
	/**
	 * For a directory node, the file ID, name and hash stay null, while the sequence, size and
	 * checksum are zero.
	 */
	public FileEntry(String argDirName, String argDirPath) {
		m_isDirectory = true;
		m_strDirectoryName = argDirName;
		m_strDirectoryPath = argDirPath;
		
		m_iFileSeq = 0;
		m_nSize = 0;
		m_nCheckSum = 0;
		m_fileEntry = new ArrayList<FileEntry>();
	}
	
	public FileEntry(String argDirName, String argDirPath, int argSeq, String argFileID, String argFileName, long argSize, String argHash, long argCheckSum) {
		m_isDirectory = false;
		m_strDirectoryName = argDirName;
		m_strDirectoryPath = argDirPath;
		m_iFileSeq = argSeq;
		m_strFileID = argFileID;
		m_strFileName = argFileName;
		m_nSize = argSize;
		m_strHash = argHash;
		m_nCheckSum = argCheckSum;
		m_fileEntry = new ArrayList<FileEntry>();
	}
	
	public void addFileEntry(FileEntry argFile) {
		m_fileEntry.add(argFile);
	}
	
	/**
	 * Returns the live list, not a copy, so any changes made through it alter this entry.
	 */
	public ArrayList<FileEntry> getFileEntry() {
		return m_fileEntry;
	}
	
	public boolean isDirectory() {
		return m_isDirectory;
	}

	public String getDirectoryName() {
		return m_strDirectoryName;
	}

	public String getDirectoryPath() {
		return m_strDirectoryPath;
	}

	public int getFileSeq() {
		return m_iFileSeq;
	}

	public String getFileID() {
		return m_strFileID;
	}

	public String getFileName() {
		return m_strFileName;
	}

	public long getSize() {
		return m_nSize;
	}

	public String getHash() {
		return m_strHash;
	}
}
