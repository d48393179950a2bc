/*
 * Records this node's role as marker files in a directory: "master.Default.active" or
 * "backup.Default.active", each containing "1". setMaster and setBackup each create one file and
 * delete the other, and setFail deletes both. Every public method is synchronized, so role changes
 * from different threads do not interleave.
 */
package de.solnotor.inubit.clustermanager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class StatusFile {
	private final String statusFilePath;
	private final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

	public static StatusFile create(String filePath) {
		// The file names are appended directly, so "/var/run/icm" becomes "/var/run/icm/", and a
		// path that already ends with the separator is used unchanged.
		String effectiveFilePath = filePath.endsWith(File.separator) ? filePath : filePath + File.separator;
		return new StatusFile(effectiveFilePath);
	}

	private StatusFile(String statusFilePath) {
		this.statusFilePath = statusFilePath;
	}

	/**
	 * The new file is written before the old one is removed, so both can exist briefly; the backup
	 * file is deleted even if writing the master file failed.
	 */
	public synchronized void setMaster() {
		try {
			createFile(masterFile());
		} catch (FileNotFoundException e) {
			logger.error("Could not write status file (master) !", e);
		}
		deleteFile(backupFile());
	}

	/**
	 * Here the master file is removed first, so for a moment neither file exists.
	 */
	public synchronized void setBackup() {
		deleteFile(masterFile());
		try {
			createFile(backupFile());
		} catch (FileNotFoundException e) {
			logger.error("Could not write status file (backup)!", e);
		}
	}

	public synchronized void setFail() {
		deleteFile(masterFile());
		deleteFile(backupFile());
	}

	private void createFile(File file) throws FileNotFoundException {
		// PrintWriter creates the file or empties an existing one, and throws
		// FileNotFoundException if the directory is missing.
		try (PrintWriter writer = new PrintWriter(file)) {
			writer.append("1");
		}
	}

	private void deleteFile(File file) {
		try {
			// A file that is already absent is not an error.
			Files.deleteIfExists(file.toPath());
		} catch (IOException ioe) {
			logger.error("Could not delete file.", ioe);
		}
	}

	private File backupFile() {
		return new File(statusFilePath + "backup.Default.active");
	}

	private File masterFile() {
		return new File(statusFilePath + "master.Default.active");
	}
}
