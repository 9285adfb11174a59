/*
 * Wraps another request entity so that every byte it writes goes through a counting stream, which
 * reports each write's length to a progress listener. The declared content length is the end minus
 * the current position, which is the part of the range still left. The counting stream is seeded
 * with offsets measured from the range start.
 */
package gov.zalvevel.geps.common.ccf.upload.client;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.methods.RequestEntity;

public class MonitorRequestEntity implements RequestEntity {

	public static interface ProgressListener {
		void transferred(long bytes);
	}

	private final RequestEntity entity;
	private final ProgressListener listener;
	private long m_nStartPos;
	private long m_nCurrentPos;
	private long m_nEndPos;

	public MonitorRequestEntity(final RequestEntity entity,
			final ProgressListener listener, long nStart, long nCurrent,
			long nEndPos) {
		super();
		this.entity = entity;
		this.listener = listener;
		m_nStartPos = nStart;
		m_nCurrentPos = nCurrent;
		m_nEndPos = nEndPos;
	}

	public long getContentLength() {
		return m_nEndPos - m_nCurrentPos;
	}

	public String getContentType() {
		return "application/octet-stream; charset=UTF-8";
	}

	public boolean isRepeatable() {
		return false;
	}

	public void writeRequest(final OutputStream out) throws IOException {
		// With start 100, current 150 and end 300, the stream starts with 50 already counted and a
		// range size of 200, while the content length is 150.
		this.entity.writeRequest(new MonitorOutputStream(out, this.listener,
				m_nCurrentPos - m_nStartPos, m_nEndPos - m_nStartPos));
		out.flush();
	}

	public static class MonitorOutputStream extends FilterOutputStream {
		private final ProgressListener listener;
		private long m_transferred;
		private long m_nStartSize = 0;
		private long m_nSizeToTransfer = 0;

		public MonitorOutputStream(final OutputStream out,
				final ProgressListener listener, long nStartSize,
				long nSizeToTransfer) {
			super(out);
			m_nStartSize = nStartSize;
			m_nSizeToTransfer = nSizeToTransfer;
			this.listener = listener;
			m_transferred = m_nStartSize;
		}

		public void write(byte[] b, int off, int len) throws IOException {
			// Once the count passes twice the range size (400 in the example above), writes are
			// dropped without being reported.
			if (m_transferred > m_nSizeToTransfer * 2)
				return;
			super.write(b, off, len);

			m_transferred += len;
			this.listener.transferred(len);
		}

		public void write(int b) throws IOException {
			if (m_transferred > m_nSizeToTransfer * 2)
				return;
			super.write(b);
			m_transferred++;
			this.listener.transferred(1);
		}
	}
}
