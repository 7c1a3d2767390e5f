package cat.gencat.justicia.otj.ftp;

import static cat.gencat.justicia.otj.Servidors.HOST;
import static cat.gencat.justicia.otj.Servidors.PASSWORD;
import static cat.gencat.justicia.otj.Servidors.USUARI;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import cat.gencat.justicia.otj.ProvaAmbServidor;
import cat.gencat.justicia.otj.Servidors;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class FTPTransferTest extends ProvaAmbServidor {

    @Override
    protected Path arrel() throws Exception {
	return Servidors.ftp();
    }

    @Test
    void putBinaryAndAsciiStoreTheFile() throws Exception {
	Files.write(local.resolve("a.bin"), BINARI);
	Files.write(local.resolve("a.txt"), "u\ndos\n".getBytes());

	assertEquals(0, FTPTransfer.transferPutBinary(HOST, USUARI, PASSWORD, dir + "/a.bin", local + "/a.bin"));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a.bin")));
	assertEquals(0, FTPTransfer.transferPutASCII(HOST, USUARI, PASSWORD, dir + "/a.txt", local + "/a.txt", 5000));
	assertArrayEquals("u\ndos\n".getBytes(), Files.readAllBytes(remot("a.txt")));
    }

    @Test
    void putFailsOnWrongPasswordMissingLocalFileOrFolder() throws Exception {
	Files.write(local.resolve("a.bin"), BINARI);

	assertEquals(1, FTPTransfer.transferPutBinary(HOST, USUARI, "dolenta", dir + "/a.bin", local + "/a.bin"));
	assertEquals(1, FTPTransfer.transferPutBinary(HOST, USUARI, PASSWORD, dir + "/a.bin", local + "/no.bin", 5000));
	assertEquals(1, FTPTransfer.transferPutASCII(HOST, USUARI, PASSWORD, dir + "/no/a.bin", local + "/a.bin"));
	assertFalse(Files.exists(remot("a.bin")));
    }

    @Test
    void getBinaryAndAsciiFetchTheFile() throws Exception {
	Files.write(remot("r.bin"), BINARI);
	Files.write(remot("r.txt"), "u\ndos\n".getBytes());

	assertEquals(0, FTPTransfer.transferGetBinary(HOST, USUARI, PASSWORD, dir + "/r.bin", local + "/r.bin"));
	assertArrayEquals(BINARI, Files.readAllBytes(local.resolve("r.bin")));
	assertEquals(0, FTPTransfer.transferGetASCII(HOST, USUARI, PASSWORD, dir + "/r.txt", local + "/r.txt", 5000));
	assertArrayEquals("u\ndos\n".getBytes(), Files.readAllBytes(local.resolve("r.txt")));
	assertEquals(1, FTPTransfer.transferGetBinary(HOST, USUARI, PASSWORD, dir + "/no.bin", local + "/no.bin", 5000));
    }

    @Test
    void deleteRemovesTheFileOnce() throws Exception {
	Files.write(remot("d.txt"), BINARI);

	assertEquals(0, FTPTransfer.deleteFile(HOST, USUARI, PASSWORD, dir + "/d.txt"));
	assertFalse(Files.exists(remot("d.txt")));
	assertEquals(1, FTPTransfer.deleteFile(HOST, USUARI, PASSWORD, dir + "/d.txt", 5000));
    }

    @Test
    void putBase64WritesTheDecodedBytes() throws Exception {
	String base64 = Base64.getEncoder().encodeToString(BINARI);

	assertEquals(0, TransferPutBase64ByFTP.transferPutBinary(HOST, USUARI, PASSWORD, dir + "/b.bin", base64));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("b.bin")));
	assertEquals(0, TransferPutBase64ByFTP.transferPutASCII(HOST, USUARI, PASSWORD, dir + "/b.txt",
		Base64.getEncoder().encodeToString("u\ndos\n".getBytes()), 5000));
	assertArrayEquals("u\ndos\n".getBytes(), Files.readAllBytes(remot("b.txt")));
	assertEquals(1, TransferPutBase64ByFTP.transferPutBinary(HOST, USUARI, PASSWORD, dir + "/c.bin", "no és base64!", 5000));
    }
}
