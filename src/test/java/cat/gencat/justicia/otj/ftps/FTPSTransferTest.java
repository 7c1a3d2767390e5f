package cat.gencat.justicia.otj.ftps;

import static cat.gencat.justicia.otj.Servidors.HOST;
import static cat.gencat.justicia.otj.Servidors.LIMITAT;
import static cat.gencat.justicia.otj.Servidors.PASSWORD;
import static cat.gencat.justicia.otj.Servidors.USUARI;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.justicia.otj.ProvaAmbServidor;
import cat.gencat.justicia.otj.Servidors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

class FTPSTransferTest extends ProvaAmbServidor {

    /** A port on this machine where nothing listens: no client can be had. */
    private static final int TANCAT = 1;

    @Override
    protected Path arrel() throws Exception {
	return Servidors.ftp();
    }

    @Test
    void putAndGetThroughEveryOverload() throws Exception {
	Files.write(local.resolve("a.bin"), BINARI);

	assertEquals(0, FTPSTransfer.transferPut(HOST, USUARI, PASSWORD, dir + "/a.bin", local + "/a.bin"));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a.bin")));
	assertEquals(0, FTPSTransfer.transferGet(HOST, 21, "TLS", USUARI, PASSWORD, dir + "/a.bin", local + "/b.bin", true, 5000));
	assertArrayEquals(BINARI, Files.readAllBytes(local.resolve("b.bin")));
	assertEquals(0, FTPSTransfer.transferPut(HOST, 21, "TLS", USUARI, PASSWORD, dir + "/c.bin", local + "/b.bin", true, true, false, false, 5000));
	assertEquals(0, FTPSTransfer.transferGet(HOST, USUARI, PASSWORD, dir + "/c.bin", local + "/c.bin"));
	assertArrayEquals(BINARI, Files.readAllBytes(local.resolve("c.bin")));
    }

    @Test
    void transferReportsMissingFolderAndFailures() throws Exception {
	Files.write(local.resolve("a.bin"), BINARI);

	assertEquals(2, FTPSTransfer.transferPut(HOST, USUARI, PASSWORD, dir + "/no/a.bin", local + "/a.bin"));
	assertEquals(1, FTPSTransfer.transferGet(HOST, USUARI, PASSWORD, dir + "/no.bin", local + "/no.bin"));
	assertEquals(1, FTPSTransfer.transferPut(HOST, USUARI, "dolenta", dir + "/a.bin", local + "/a.bin"));
	assertEquals(1, FTPSTransfer.transferPut(HOST, TANCAT, "TLS", USUARI, PASSWORD, dir + "/a.bin", local + "/a.bin", true, 5000));
	assertFalse(Files.exists(remot("a.bin")));
    }

    @Test
    void deleteFileGivesZeroTwoAndOne() throws Exception {
	Files.write(remot("d.txt"), BINARI);

	assertEquals(0, FTPSTransfer.deleteFile(HOST, USUARI, PASSWORD, dir + "/d.txt"));
	assertFalse(Files.exists(remot("d.txt")));
	assertEquals(2, FTPSTransfer.deleteFile(HOST, 21, "TLS", USUARI, PASSWORD, dir + "/no/d.txt", 5000));
	assertEquals(1, FTPSTransfer.deleteFile(HOST, USUARI, PASSWORD, dir + "/d.txt"));
    }

    @Test
    void existFileAndDirectoryCodes() throws Exception {
	Files.write(remot("e.txt"), BINARI);
	Files.createDirectory(remot("sub"));

	assertEquals(0, FTPSTransfer.existFile(HOST, USUARI, PASSWORD, dir + "/e.txt"));
	assertEquals(2, FTPSTransfer.existFile(HOST, USUARI, PASSWORD, dir + "/sub"));
	assertEquals(3, FTPSTransfer.existFile(HOST, 21, "TLS", USUARI, PASSWORD, dir + "/no/e.txt", 5000));
	assertEquals(1, FTPSTransfer.existFile(HOST, TANCAT, "TLS", USUARI, PASSWORD, dir + "/e.txt", 5000));
	assertEquals(0, FTPSTransfer.existDirectory(HOST, USUARI, PASSWORD, dir + "/sub/"));
	assertEquals(2, FTPSTransfer.existDirectory(HOST, USUARI, PASSWORD, dir + "/e.txt"));
	assertEquals(1, FTPSTransfer.existDirectory(HOST, TANCAT, "TLS", USUARI, PASSWORD, dir, 5000));
	// LIMITAT logs in to "/limitat": an absolute path still starts at the root
	assertEquals(0, FTPSTransfer.existDirectory(HOST, LIMITAT, PASSWORD, dir));
    }

    @Test
    void createDirectoryMakesTheFolderOnce() throws Exception {
	assertEquals(0, FTPSTransfer.createDirectory(HOST, USUARI, PASSWORD, dir + "/nova"));
	assertTrue(Files.isDirectory(remot("nova")));
	assertEquals(1, FTPSTransfer.createDirectory(HOST, USUARI, PASSWORD, dir + "/nova"));
    }

    @Test
    void isEmptyDirectoryAndListNames() throws Exception {
	Files.createDirectory(remot("buida"));
	Files.write(remot("f.txt"), BINARI);

	assertEquals(0, FTPSTransfer.isEmptyDirectory(HOST, USUARI, PASSWORD, dir + "/buida"));
	assertEquals(3, FTPSTransfer.isEmptyDirectory(HOST, USUARI, PASSWORD, dir));
	assertEquals(2, FTPSTransfer.isEmptyDirectory(HOST, USUARI, PASSWORD, dir + "/no"));
	assertEquals(1, FTPSTransfer.isEmptyDirectory(HOST, TANCAT, "TLS", USUARI, PASSWORD, dir, 5000));
	assertEquals(new HashSet<>(Arrays.asList("buida", "f.txt")),
		new HashSet<>(FTPSTransfer.listFilenamesInDirectory(HOST, USUARI, PASSWORD, dir)));
	assertTrue(FTPSTransfer.listFilenamesInDirectory(HOST, USUARI, PASSWORD, dir + "/buida").isEmpty());
	assertNull(FTPSTransfer.listFilenamesInDirectory(HOST, USUARI, PASSWORD, dir + "/no"));
    }

    @Test
    void deleteDirectoryHonoursForceAndRecurse() throws Exception {
	Files.createDirectories(remot("buida"));
	Files.createDirectories(remot("plena"));
	Files.write(remot("plena/f.txt"), BINARI);
	Files.createDirectories(remot("arbre/sub"));
	Files.write(remot("arbre/f.txt"), BINARI);
	Files.write(remot("arbre/sub/g.txt"), BINARI);

	assertEquals(0, FTPSTransfer.deleteDirectory(HOST, USUARI, PASSWORD, dir + "/buida", false, false));
	assertFalse(Files.exists(remot("buida")));
	assertEquals(1, FTPSTransfer.deleteDirectory(HOST, USUARI, PASSWORD, dir + "/plena", false, false));
	assertEquals(0, FTPSTransfer.deleteDirectory(HOST, USUARI, PASSWORD, dir + "/plena", true, false));
	assertFalse(Files.exists(remot("plena")));
	assertEquals(1, FTPSTransfer.deleteDirectory(HOST, USUARI, PASSWORD, dir + "/arbre", true, false));
	assertTrue(Files.exists(remot("arbre/sub/g.txt")));
	assertEquals(0, FTPSTransfer.deleteDirectory(HOST, USUARI, PASSWORD, dir + "/arbre", true, true));
	assertFalse(Files.exists(remot("arbre")));
	assertEquals(2, FTPSTransfer.deleteDirectory(HOST, USUARI, PASSWORD, dir + "/arbre", true, true));
    }

    @Test
    void deleteDirectoryGivesOneWhenTheServerKeepsTheFolder() throws Exception {
	Path home = root.resolve(LIMITAT);
	Files.write(home.resolve("f.txt"), BINARI);

	assertEquals(1, FTPSTransfer.deleteDirectory(HOST, LIMITAT, PASSWORD, "/" + LIMITAT, true, false));
	assertFalse(Files.exists(home.resolve("f.txt")));
	escriu(home.resolve("sub/g.txt"), BINARI);
	assertEquals(1, FTPSTransfer.deleteDirectory(HOST, LIMITAT, PASSWORD, "/" + LIMITAT, true, true));
	assertFalse(Files.exists(home.resolve("sub")));
	assertTrue(Files.isDirectory(home));
    }

    @Test
    void putBase64WritesTheDecodedBytes() throws Exception {
	String base64 = Base64.getEncoder().encodeToString(BINARI);

	assertEquals(0, TransferPutBase64ByFTPS.transferPut(HOST, USUARI, PASSWORD, dir + "/b.bin", base64));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("b.bin")));
	assertEquals(0, TransferPutBase64ByFTPS.transferPut(HOST, 21, "TLS", USUARI, PASSWORD, dir + "/c.bin", base64, true, 5000));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("c.bin")));
	assertEquals(2, TransferPutBase64ByFTPS.transferPut(HOST, 21, "TLS", USUARI, PASSWORD, dir + "/no/d.bin", base64, true, true, false, false, 5000));
    }
}
