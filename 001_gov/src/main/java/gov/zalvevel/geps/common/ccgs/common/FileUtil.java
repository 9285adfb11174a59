/*
 * Copies a resource bundled with this class into a directory in 8 KB chunks. A missing resource
 * fails with FileNotFoundException before any file is created.
 */
package gov.zalvevel.geps.common.ccgs.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 此類別文件說明：
 *    檔案工具：將包在 JAR 中的資源（與本類別同一套件）解出至指定目錄。
 * </p>
 */
public class FileUtil {
	private static Logger log = LoggerFactory.getLogger(FileUtil.class);

	public void extractFromJAR(String name, String dir) throws IOException {
		// A relative name resolves inside this class's package, so "gtest-soft.p12" is looked up
		// under that package path.
		InputStream in = FileUtil.class.getResourceAsStream(name);
		if (in == null) {
			throw new FileNotFoundException("資源不存在於 JAR 中: " + name);
		}
		File target = new File(dir, name);
		log.info("extract " + name + " to " + target);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) > 0) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
