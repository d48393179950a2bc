/*
 * Checks that StatusFile keeps at most the file of its current state; active() joins the names of
 * the existing files, so "" means none and "masterbackup" would mean both.
 */
package de.solnotor.inubit.clustermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StatusFileTest {
	@TempDir
	Path folder;

	private String active() {
		return (Files.exists(folder.resolve("master.Default.active")) ? "master" : "")
				+ (Files.exists(folder.resolve("backup.Default.active")) ? "backup" : "");
	}

	@Test
	void eachStateLeavesOnlyItsOwnFile() {
		StatusFile statusFile = StatusFile.create(folder.toString());
		statusFile.setBackup();
		assertEquals("backup", active());
		statusFile.setMaster();
		assertEquals("master", active());
		statusFile.setBackup();
		assertEquals("backup", active());
		statusFile.setFail();
		assertEquals("", active());
	}
}
