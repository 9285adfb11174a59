/*
 * JUnit tests of checks the library makes on the client side. They cover ServerSetting validation
 * and timeout handling, the downloader's refusal of a path that leaves its storage folder, the
 * uploader's refusal of missing, empty or repeated files, and the error raised when an MD5 cannot
 * be read. Each test makes its folders through the TemporaryFolder rule, which JUnit removes after
 * the test.
 */
package gov.zalvevel.geps.common.ccf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import gov.zalvevel.geps.common.ccf.exception.EntryAlreadyExistException;
import gov.zalvevel.geps.common.ccf.exception.InvalidArgumentException;
import gov.zalvevel.geps.common.ccf.utils.FileUtil;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The client-side rules that the transfers rest on; nothing here reaches a server. */
public class ClientRulesTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void serverSettingChecksHostPortAndRaisesShortTimeouts() throws Exception {
        // The host "host" must be refused when the setting is built, while "localhost" is accepted
        // in the lines below.
        assertThrows(InvalidArgumentException.class, () -> new ServerSetting("host", 8080, "app", false, null));
        // Port 5 is refused even when a timeout is given.
        assertThrows(InvalidArgumentException.class, () -> new ServerSetting("localhost", 5, "app", false, null, 100));
        // A 100 ms timeout comes back as 5000, 8000 is kept as given, and the five-argument
        // constructor leaves the timeout at -1.
        assertEquals(5000, new ServerSetting("localhost", 8080, "app", false, null, 100).getTimeout());
        assertEquals(8000, new ServerSetting("localhost", 8080, "app", false, null, 8000).getTimeout());
        assertEquals(-1, new ServerSetting("localhost", 8080, "app", false, null).getTimeout());
    }

    @Test
    public void downloaderRefusesAFileOutsideItsStorage() throws Exception {
        SmartDownloader downloader = new SmartDownloader(new ServerSetting("localhost", 8080, "app", false, null),
                temp.newFolder().getPath(), "srv", "rel", temp.newFolder().getPath(), 1, "key", "token");
        // The directory path "../../.." would place evil.txt above the storage folder, so
        // addDownloadEntry must refuse the entry before anything is written.
        FileEntry escaping = new FileEntry("x", "../../..", 0, "id", "evil.txt", 10, "hash", 0);
        assertThrows(InvalidArgumentException.class, () -> downloader.addDownloadEntry(escaping));
    }

    @Test
    public void uploaderRefusesMissingEmptyAndRepeatedFiles() throws Exception {
        SmartUploader uploader = new SmartUploader(new ServerSetting("localhost", 8080, "app", false, null),
                temp.newFolder().getPath(), "srv", 1, "key", "token");
        File empty = temp.newFile("empty.txt");
        File file = temp.newFile("file.txt");
        FileUtils.writeStringToFile(file, "data", "UTF-8");
        // A path that does not exist, a zero-length file and the same file added twice under the
        // same server path are each refused; the first add of file.txt, which holds four bytes,
        // succeeds.
        assertThrows(InvalidArgumentException.class, () -> uploader.addUploadEntry("p", new File(temp.getRoot(), "none").getPath()));
        assertThrows(InvalidArgumentException.class, () -> uploader.addUploadEntry("p", empty.getPath()));
        uploader.addUploadEntry("p", file.getPath());
        assertThrows(EntryAlreadyExistException.class, () -> uploader.addUploadEntry("p", file.getPath()));
    }

    @Test
    public void md5OfAFileThatCannotBeReadIsAnError() {
        // getMD5Hash reports the unreadable file as an unchecked exception that wraps the
        // IOException, so callers can reach the cause.
        RuntimeException e = assertThrows(RuntimeException.class, () -> FileUtil.getMD5Hash(new File(temp.getRoot(), "none")));
        assertTrue(e.getCause() instanceof IOException);
    }
}
