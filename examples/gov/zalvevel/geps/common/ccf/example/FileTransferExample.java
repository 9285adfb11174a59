/*
 * A command-line walk through the client library against a server on localhost. It uploads the
 * named files into a new folder under example, lists that folder and downloads everything into a
 * temporary folder. It then compares each copy with its original by MD5, removes the first listed
 * file and lists what is left. One observer prints progress for both uploads and downloads, and
 * the upload and the removal share a progress folder while the download has its own.
 */
package gov.zalvevel.geps.common.ccf.example;

import gov.zalvevel.geps.common.ccf.FileEntry;
import gov.zalvevel.geps.common.ccf.ServerSetting;
import gov.zalvevel.geps.common.ccf.SmartDownloader;
import gov.zalvevel.geps.common.ccf.SmartUploader;
import gov.zalvevel.geps.common.ccf.TransferProgress;
import gov.zalvevel.geps.common.ccf.utils.FileUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Observable;
import java.util.Observer;

/**
 * The library's example: uploads the files named on the command line, lists the server
 * folder, downloads the files again and removes one of them.
 * <p>
 * Usage: FileTransferExample http|https port token file1 file2 ...
 */
public class FileTransferExample {

    static final String APP_NAME = "filetransfer";
    static final String SERVER_PATH = "example";

    public static void main(String[] args) throws Exception {
        // Five arguments are needed, so at least two files must be named; exit code 2 marks a
        // usage error.
        if (args.length < 5) {
            System.err.println("usage: FileTransferExample http|https port token file1 file2 ...");
            System.exit(2);
        }
        // An https first argument selects TLS; there is no proxy and the timeout is 30000 ms.
        ServerSetting server = new ServerSetting("localhost", Integer.parseInt(args[1]), APP_NAME,
                "https".equals(args[0]), null, 30000);
        String token = args[2];
        // The current time in milliseconds gives each run its own server folder, so files from
        // earlier runs do not collide.
        String folder = "run-" + System.currentTimeMillis();
        File work = Files.createTempDirectory("ccf-example").toFile();
        File uploadProgress = new File(work, "upload-progress");
        File downloadProgress = new File(work, "download-progress");
        File storage = new File(work, "downloads");
        uploadProgress.mkdirs();
        downloadProgress.mkdirs();
        storage.mkdirs();
        Observer printer = new Observer() {
            public void update(Observable source, Object progress) {
                TransferProgress p = (TransferProgress) progress;
                // Prints the sequence number, total count, file name and percentage, e.g. "1/2
                // a.txt 50%".
                System.out.println("  " + p.getCurrentUploadSeq() + "/" + p.getTotalFileNum() + " "
                        + p.getCurrentFileName() + " " + p.getProgress() + "%");
            }
        };

        System.out.println("Uploading to " + server.getURI() + " folder " + SERVER_PATH + "/" + folder);
        SmartUploader uploader = new SmartUploader(server, uploadProgress.getPath(), SERVER_PATH, 2, "example", token);
        uploader.addProgressObserver(printer);
        for (int i = 3; i < args.length; i++) {
            // Absolute paths keep the entries independent of the working directory.
            uploader.addUploadEntry(folder, new File(args[i]).getAbsolutePath());
        }
        uploader.startUpload(true);

        // The downloader's path is this run's folder, so the listing shows only files from this
        // run.
        SmartDownloader downloader = new SmartDownloader(server, downloadProgress.getPath(), SERVER_PATH, folder,
                storage.getPath(), 2, "example", token);
        downloader.addProgressObserver(printer);
        FileEntry listing = downloader.queryAllFilesByPath(null);
        System.out.println("Files on the server:");
        for (FileEntry entry : listing.getFileEntry()) {
            System.out.println("  " + entry.getFileName() + " " + entry.getSize() + " bytes, MD5 " + entry.getHash());
            downloader.addDownloadEntry(entry);
        }
        System.out.println("Downloading into " + storage);
        downloader.startDownload();
        for (int i = 3; i < args.length; i++) {
            File original = new File(args[i]);
            // The copy sits at storage/<run folder>/<name>, because the downloader rebuilds the
            // server path.
            File copy = new File(new File(storage, folder), original.getName());
            // isFile is checked first, so a missing copy prints DIFFERS instead of throwing from
            // getMD5Hash.
            boolean same = copy.isFile() && FileUtil.getMD5Hash(original).equals(FileUtil.getMD5Hash(copy));
            System.out.println("  " + copy + (same ? " is unchanged" : " DIFFERS from " + original));
        }

        // The file to remove is the first entry of the earlier listing, in the order the server
        // listed it.
        FileEntry removed = listing.getFileEntry().get(0);
        System.out.println("Removing " + removed.getFileName() + " from the server");
        // A new uploader on the upload progress folder; removal runs through startUpload with
        // false.
        SmartUploader remover = new SmartUploader(server, uploadProgress.getPath(), SERVER_PATH, 2, "example", token);
        remover.addRemoveEntry(removed);
        remover.startUpload(false);
        System.out.println("Files left on the server:");
        // A new query shows the server after the removal, not the earlier listing.
        for (FileEntry entry : downloader.queryAllFilesByPath(null).getFileEntry()) {
            System.out.println("  " + entry.getFileName());
        }
    }
}
