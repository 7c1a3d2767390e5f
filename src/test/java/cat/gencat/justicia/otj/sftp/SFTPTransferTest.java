/*
 * Exercises the static SFTPTransfer operations against a live SFTP server and checks each integer
 * result code together with what actually landed on disk. Calls go to HOST over SFTP, while the
 * assertions read the same files back through the local Path that remot() resolves, so every
 * upload, download, delete or rename is verified from both sides. Credentials come either from the
 * PASSWORD constant or from a private key reloaded before each test. Some tests touch JVM-wide or
 * static state (the sftp.monitor system property and the CommonSFTPTransfer charset) and restore
 * or consume it within the test.
 */
package cat.gencat.justicia.otj.sftp;

import static cat.gencat.justicia.otj.Servidors.HOST;
import static cat.gencat.justicia.otj.Servidors.OSB;
import static cat.gencat.justicia.otj.Servidors.PASSWORD;
import static cat.gencat.justicia.otj.Servidors.USUARI;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.justicia.otj.ProvaAmbServidor;
import cat.gencat.justicia.otj.Servidors;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SFTPTransferTest extends ProvaAmbServidor {

    @Override
    protected Path arrel() throws Exception {
	return Servidors.sftp();
    }

    String clau;

    @BeforeEach
    void clau() throws Exception {
	clau = Servidors.clau();
    }

    /**
     * Listing results are compared as sets so the order in which the server returns names does not
     * affect the assertions.
     */
    private static HashSet<String> set(List<String> noms) {
	return new HashSet<>(noms);
    }

    @Test
    void putWithPasswordOrKeySetsTheMode() throws Exception {
	String fitxer = Files.write(local.resolve("a.bin"), BINARI).toString();

	// A result of 0 means success; the next two lines then confirm the bytes and the permission
	// string on the server side.
	assertEquals(0, SFTPTransfer.transferPutWithPassword(HOST, USUARI, PASSWORD, dir + "/a.bin", fitxer));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a.bin")));
	assertEquals("rw-r-----", mode(remot("a.bin")));
	// Uploading as the OSB account yields group-writable rw-rw----, whereas USUARI uploads get
	// rw-r-----, so the resulting mode depends on which account does the put.
	assertEquals(0, SFTPTransfer.transferPutWithPassword(HOST, 22, OSB, PASSWORD, dir + "/o.bin", fitxer, 5000));
	assertEquals("rw-rw----", mode(remot("o.bin")));
	assertEquals(0, SFTPTransfer.transferPutWithPrivateKey(HOST, USUARI, clau, dir + "/k.bin", fitxer));
	assertEquals(0, SFTPTransfer.transferPutWithPrivateKey(HOST, 22, USUARI, clau, dir + "/p.bin", fitxer));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("p.bin")));
	assertEquals("rw-r-----", mode(remot("k.bin")));
    }

    @Test
    void putFailsOnWrongPasswordOrMissingFolder() throws Exception {
	String fitxer = Files.write(local.resolve("a.bin"), BINARI).toString();

	// A wrong password is reported as result 1 rather than as an exception.
	assertEquals(1, SFTPTransfer.transferPutWithPassword(HOST, USUARI, "dolenta", dir + "/a.bin", fitxer));
	// existDirectoryInternal throws for a missing folder, so the result is 1 and not 2
	assertEquals(1, SFTPTransfer.transferPutWithPassword(HOST, USUARI, PASSWORD, dir + "/no/a.bin", fitxer));
	// A bare relative remote name also fails with 1, and the following check proves nothing was
	// written into the test folder by any of the three attempts.
	assertEquals(1, SFTPTransfer.transferPutWithPassword(HOST, USUARI, PASSWORD, "a.bin", fitxer));
	assertFalse(Files.exists(remot("a.bin")));
    }

    @Test
    void getWithPasswordOrKey() throws Exception {
	escriu(remot("r.bin"), BINARI);

	assertEquals(0, SFTPTransfer.transferGetWithPassword(HOST, USUARI, PASSWORD, dir + "/r.bin", local + "/1.bin"));
	assertEquals(0, SFTPTransfer.transferGetWithPassword(HOST, 22, USUARI, PASSWORD, dir + "/r.bin", local + "/2.bin"));
	assertEquals(0, SFTPTransfer.transferGetWithPrivateKey(HOST, USUARI, clau, dir + "/r.bin", local + "/3.bin"));
	assertEquals(0, SFTPTransfer.transferGetWithPrivateKey(HOST, 22, USUARI, clau, dir + "/r.bin", local + "/4.bin", 5000));
	for (int i = 1; i <= 4; i++) {
	    assertArrayEquals(BINARI, Files.readAllBytes(local.resolve(i + ".bin")));
	}
	// A missing remote source gives 1, the same code as the other failures.
	assertEquals(1, SFTPTransfer.transferGetWithPassword(HOST, USUARI, PASSWORD, dir + "/no.bin", local + "/5.bin"));
    }

    @Test
    void moveOrCopyBetweenAccounts() throws Exception {
	escriu(remot("m.bin"), BINARI);

	// With the last argument true the file is copied: the source stays and the copy gets the
	// target account's mode.
	assertEquals(0, SFTPTransfer.transferMoveWithPassword(HOST, USUARI, PASSWORD, dir + "/m.bin", HOST, OSB, PASSWORD, dir + "/c.bin", 5000, true));
	assertTrue(Files.exists(remot("m.bin")));
	assertEquals("rw-rw----", mode(remot("c.bin")));
	// With false the file is moved, so the source disappears; repeating the move on the now
	// missing source then returns 1.
	assertEquals(0, SFTPTransfer.transferMoveWithPassword(HOST, USUARI, PASSWORD, dir + "/m.bin", HOST, USUARI, PASSWORD, dir + "/t.bin", 5000, false));
	assertFalse(Files.exists(remot("m.bin")));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("t.bin")));
	assertEquals(1, SFTPTransfer.transferMoveWithPassword(HOST, USUARI, PASSWORD, dir + "/m.bin", HOST, USUARI, PASSWORD, dir + "/u.bin", 5000, false));
    }

    @Test
    void multipleFilesOverOneSessionStopAtTheFirstFailure() throws Exception {
	List<String> locals = Arrays.asList(local + "/m1.txt", local + "/m2.txt", local + "/m3.txt");
	List<String> remots = Arrays.asList(dir + "/m1.txt", dir + "/m2.txt", dir + "/m3.txt");
	for (int i = 0; i < 3; i++) {
	    Files.write(Path.of(locals.get(i)), ("fitxer " + i).getBytes());
	}

	// All three uploads share one session and succeed, so the last file holds "fitxer 2".
	assertEquals(0, SFTPTransfer.putMultipleFilesWithPassword(HOST, USUARI, PASSWORD, locals, remots));
	assertArrayEquals("fitxer 2".getBytes(), Files.readAllBytes(remot("m3.txt")));
	// Removing the middle remote file makes the batch download fail at its second entry.
	Files.delete(remot("m2.txt"));
	List<String> baixats = Arrays.asList(local + "/g1.txt", local + "/g2.txt", local + "/g3.txt");
	assertEquals(1, SFTPTransfer.getMultipleFilesWithPassword(HOST, USUARI, PASSWORD, remots, baixats));
	assertArrayEquals("fitxer 0".getBytes(), Files.readAllBytes(local.resolve("g1.txt")));
	// g1 was fetched before the failure, but g3 was never attempted, showing the batch stops at
	// the first error.
	assertFalse(Files.exists(local.resolve("g3.txt")));
	// A nonexistent local file fails with 1 even though the remote list is longer than the local
	// one.
	assertEquals(1, SFTPTransfer.putMultipleFilesWithPassword(HOST, USUARI, PASSWORD, Arrays.asList(local + "/no.txt"), remots));
    }

    @Test
    void lastModificationDate() throws Exception {
	// 1500000000000 ms is written as the file time so the expected result is exactly 1500000000,
	// i.e. the method returns seconds.
	Files.setLastModifiedTime(escriu(remot("t.txt"), BINARI), FileTime.fromMillis(1500000000000L));

	assertEquals(1500000000, SFTPTransfer.getLastModificationDateWithPassword(HOST, USUARI, PASSWORD, dir, "t.txt"));
	// Both a missing file and a missing folder are reported as -11.
	assertEquals(-11, SFTPTransfer.getLastModificationDateWithPassword(HOST, USUARI, PASSWORD, dir, "no.txt"));
	assertEquals(-11, SFTPTransfer.getLastModificationDateWithPassword(HOST, USUARI, PASSWORD, dir + "/no", "t.txt"));
    }

    @Test
    void deleteFileWithPasswordOrKey() throws Exception {
	for (String nom : new String[] { "1", "2", "3", "4" }) {
	    escriu(remot(nom), BINARI);
	}

	assertEquals(0, SFTPTransfer.deleteFileWithPassword(HOST, USUARI, PASSWORD, dir + "/1"));
	assertEquals(0, SFTPTransfer.deleteFileWithPassword(HOST, 22, USUARI, PASSWORD, dir + "/2"));
	assertEquals(0, SFTPTransfer.deleteFileWithPrivateKey(HOST, USUARI, clau, dir + "/3"));
	assertEquals(0, SFTPTransfer.deleteFileWithPrivateKey(HOST, 22, USUARI, clau, dir + "/4", 5000));
	// After the four deletes the folder itself must be empty; deleting an already removed file
	// then returns 1.
	assertEquals(0, Files.list(remot("")).count());
	assertEquals(1, SFTPTransfer.deleteFileWithPassword(HOST, USUARI, PASSWORD, dir + "/1"));
    }

    @Test
    void directoryCreateExistEmptyAndDelete() throws Exception {
	assertEquals(0, SFTPTransfer.createDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/nova"));
	assertTrue(Files.isDirectory(remot("nova")));
	// Creating a folder that already exists returns 1.
	assertEquals(1, SFTPTransfer.createDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/nova"));
	assertEquals(0, SFTPTransfer.existDirectoryWithPassword(HOST, 22, USUARI, PASSWORD, dir + "/nova"));
	// existDirectory distinguishes a missing folder with 2, while isEmptyDirectory below uses 0
	// for empty, 3 for non-empty and 1 for missing.
	assertEquals(2, SFTPTransfer.existDirectoryWithPassword(HOST, 22, USUARI, PASSWORD, dir + "/no"));
	assertEquals(0, SFTPTransfer.isEmptyDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/nova"));
	assertEquals(3, SFTPTransfer.isEmptyDirectoryWithPassword(HOST, USUARI, PASSWORD, dir));
	assertEquals(1, SFTPTransfer.isEmptyDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/no"));
	assertEquals(0, SFTPTransfer.deleteDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/nova", false, false));
	assertFalse(Files.exists(remot("nova")));

	escriu(remot("plena/f.txt"), BINARI);
	escriu(remot("arbre/f.txt"), BINARI);
	escriu(remot("arbre/sub/g.txt"), BINARI);
	// Without the first flag a folder holding a file is refused with 1; with it set, plena and its
	// single file are removed.
	assertEquals(1, SFTPTransfer.deleteDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/plena", false, false));
	assertEquals(0, SFTPTransfer.deleteDirectoryWithPrivateKey(HOST, USUARI, clau, dir + "/plena", true, false));
	assertFalse(Files.exists(remot("plena")));
	// The first flag alone is not enough when there is a nested subfolder: the call returns 1 and
	// sub/g.txt survives, while setting both flags removes the whole tree.
	assertEquals(1, SFTPTransfer.deleteDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/arbre", true, false));
	assertTrue(Files.exists(remot("arbre/sub/g.txt")));
	assertEquals(0, SFTPTransfer.deleteDirectoryWithPassword(HOST, 22, USUARI, PASSWORD, dir + "/arbre", true, true));
	assertFalse(Files.exists(remot("arbre")));
    }

    @Test
    void existFileOneOrMany() throws Exception {
	escriu(remot("e.txt"), BINARI);

	assertEquals(0, SFTPTransfer.existFileWithPassword(HOST, USUARI, PASSWORD, dir + "/e.txt"));
	assertEquals(2, SFTPTransfer.existFileWithPassword(HOST, USUARI, PASSWORD, dir + "/no.txt"));
	assertEquals(3, SFTPTransfer.existFileWithPrivateKey(HOST, USUARI, clau, dir + "/no/e.txt"));
	// Bad credentials give 1, distinct from 2 for a missing file and 3 for a missing parent
	// folder.
	assertEquals(1, SFTPTransfer.existFileWithPassword(HOST, USUARI, "dolenta", dir + "/e.txt"));
	// A raw array is created because Java cannot instantiate an array of a generic type.
	Map<String, String>[] fitxers = new Map[3];
	String[] noms = { dir + "/no/e.txt", dir + "/e.txt", dir + "/no.txt" };
	for (int i = 0; i < 3; i++) {
	    fitxers[i] = new HashMap<>();
	    fitxers[i].put("fileName", noms[i]);
	}
	// The same array is returned, with a "resultat" string added to each map using the single-file
	// codes: "3" for the missing folder, "0" for the existing file, "2" for the missing file.
	assertSame(fitxers, SFTPTransfer.existFilesWithPassword(HOST, 22, USUARI, PASSWORD, fitxers));
	assertEquals("3", fitxers[0].get("resultat"));
	assertEquals("0", fitxers[1].get("resultat"));
	assertEquals("2", fitxers[2].get("resultat"));
    }

    @Test
    void listFilenamesAndDirectories() throws Exception {
	escriu(remot("a.txt"), BINARI);
	escriu(remot("buit.txt"), new byte[0]);
	Files.setLastModifiedTime(escriu(remot("vell.log"), BINARI), FileTime.fromMillis(1000000000000L));
	Files.createDirectory(remot("sub"));

	assertEquals(set(Arrays.asList("a.txt", "buit.txt", "vell.log", "sub")), set(SFTPTransfer.listFilenamesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir)));
	assertEquals(set(Arrays.asList("a.txt", "buit.txt")), set(SFTPTransfer.listFilenamesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/", "*.txt")));
	// With "*.*" and false the expected set leaves out the zero-byte buit.txt and the dotless
	// folder sub, while the next call with true keeps buit.txt.
	assertEquals(set(Arrays.asList("a.txt", "vell.log")), set(SFTPTransfer.listFilenamesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/", "*.*", false, null)));
	// With a null pattern and 3600 the expected set drops vell.log, whose time was set far in the
	// past, but keeps the directory sub.
	assertEquals(set(Arrays.asList("a.txt", "buit.txt", "sub")), set(SFTPTransfer.listFilenamesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir, null, true, 3600)));
	assertEquals(Arrays.asList("sub"), SFTPTransfer.listDirectoriesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir));
	// A missing folder yields null, not an empty list.
	assertNull(SFTPTransfer.listFilenamesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir + "/no"));
    }

    @Test
    void findOccurrencesSkipsEscapingDirs() throws Exception {
	escriu(remot("a.txt"), BINARI);
	escriu(remot("b.log"), BINARI);
	escriu(remot("sub/c.txt"), BINARI);
	escriu(remot("sub/d.log"), BINARI);
	escriu(remot("salta/e.txt"), BINARI);

	// Only "*.txt" matches; "*.xml" finds nothing, and salta/e.txt is excluded because salta is in
	// the skip list.
	List<String> trobats = SFTPTransfer.findFilenameOccurrencesInDirectoryWithPassword(HOST, USUARI, PASSWORD, dir,
		new String[] { "*.txt", "*.xml" }, new String[] { "salta" });
	// Found paths are joined with the local File.separator, e.g. dir + separator + "sub" +
	// separator + "c.txt".
	assertEquals(set(Arrays.asList(dir + File.separator + "a.txt", dir + File.separator + "sub" + File.separator + "c.txt")), set(trobats));
	// A login failure makes the search return null.
	assertNull(SFTPTransfer.findFilenameOccurrencesInDirectoryWithPassword(HOST, USUARI, "dolenta", dir, new String[] { "*" }, null));
    }

    @Test
    void renameGivesZeroOneAndTwo() throws Exception {
	escriu(remot("a.txt"), BINARI);

	assertEquals(0, SFTPTransfer.renameFilenameWithPassword(HOST, USUARI, PASSWORD, dir, "a.txt", "b.txt"));
	assertFalse(Files.exists(remot("a.txt")));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("b.txt")));
	// An empty old name returns 1, while renaming a file that no longer exists returns 2.
	assertEquals(1, SFTPTransfer.renameFilenameWithPassword(HOST, USUARI, PASSWORD, dir, "", "c.txt"));
	assertEquals(2, SFTPTransfer.renameFilenameWithPassword(HOST, USUARI, PASSWORD, dir, "a.txt", "c.txt"));
    }

    @Test
    void monitoredPutAndGet() throws Exception {
	String fitxer = Files.write(local.resolve("a.bin"), BINARI).toString();
	// The property is JVM-wide, so it is cleared in finally to keep it from leaking into other
	// tests even when an assertion fails.
	System.setProperty("sftp.monitor", "S");
	try {
	    assertEquals(0, SFTPTransfer.transferPutWithPassword(HOST, USUARI, PASSWORD, dir + "/a.bin", fitxer));
	    assertEquals(0, SFTPTransfer.transferGetWithPassword(HOST, USUARI, PASSWORD, dir + "/a.bin", local + "/b.bin"));
	} finally {
	    System.clearProperty("sftp.monitor");
	}
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a.bin")));
	assertArrayEquals(BINARI, Files.readAllBytes(local.resolve("b.bin")));
    }

    @Test
    void charsetAppliesToTheNextChannelOnlyAndStringShifts() throws Exception {
	String fitxer = Files.write(local.resolve("a.bin"), BINARI).toString();
	// The charset is static state on CommonSFTPTransfer and affects later transfers until it is
	// consumed.
	CommonSFTPTransfer.setCharset("ISO-8859-1");
	assertEquals("ISO-8859-1", CommonSFTPTransfer.getCharset());

	assertEquals(0, SFTPTransfer.transferPutWithPassword(HOST, USUARI, PASSWORD, dir + "/a.bin", fitxer));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a.bin")));
	// After one transfer the charset reads back as null, so it must be set again before each
	// channel that needs it.
	assertNull(CommonSFTPTransfer.getCharset());
	// Each character is shifted by one: H→I, A→B, L→M, and the decrement reverses it.
	assertEquals("IBM", CommonSFTPTransfer.getIncrementStr("HAL"));
	assertEquals("HAL", CommonSFTPTransfer.getDecrementStr("IBM"));
    }
}
