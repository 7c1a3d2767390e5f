package cat.gencat.justicia.otj.sftp;

import static cat.gencat.justicia.otj.Servidors.HOST;
import static cat.gencat.justicia.otj.Servidors.PASSWORD;
import static cat.gencat.justicia.otj.Servidors.USUARI;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cat.gencat.justicia.otj.ProvaAmbServidor;
import cat.gencat.justicia.otj.Servidors;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

import org.apache.xmlbeans.XmlObject;
import org.junit.jupiter.api.Test;

/**
 * The other SFTP entry points: recursive trees, Base64, the shared folder and the OSB calls.
 */
class SFTPAltresTransferTest extends ProvaAmbServidor {

    private static final String BASE64 = Base64.getEncoder().encodeToString(BINARI);

    @Override
    protected Path arrel() throws Exception {
	return Servidors.sftp();
    }

    private static byte[] gunzip(byte[] gz) throws Exception {
	return new GZIPInputStream(new ByteArrayInputStream(gz)).readAllBytes();
    }

    @Test
    void getRecursiuCopiesTheTreeAndOpensItsPermissions() throws Exception {
	escriu(remot("a.bin"), BINARI);
	escriu(remot("sub/b.txt"), "b".getBytes());
	Path desti = local.resolve("desti");

	assertEquals(0, SFTPRecursiuTransfer.transferGetRecursiu(HOST, USUARI, PASSWORD, dir, desti.toString()));
	assertArrayEquals(BINARI, Files.readAllBytes(desti.resolve("a.bin")));
	assertArrayEquals("b".getBytes(), Files.readAllBytes(desti.resolve("sub/b.txt")));
	assertEquals("rwxrwxrwx", mode(desti));
	assertEquals("rwxrwxrwx", mode(desti.resolve("sub")));
	assertEquals("rw-rw-rw-", mode(desti.resolve("sub/b.txt")));
	assertEquals(1, SFTPRecursiuTransfer.transferGetRecursiu(HOST, USUARI, PASSWORD, dir + "/no", desti.toString()));
    }

    @Test
    void putRecursiuUploadsTheTreeWithMode0770() throws Exception {
	escriu(local.resolve("a.bin"), BINARI);
	escriu(local.resolve("sub/b.txt"), "b".getBytes());

	assertEquals(0, SFTPRecursiuTransfer.transferPutRecursiu(HOST, USUARI, PASSWORD, dir, local.toString()));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a.bin")));
	assertArrayEquals("b".getBytes(), Files.readAllBytes(remot("sub/b.txt")));
	assertEquals("rwxrwx---", mode(remot("a.bin")));
	assertEquals("rwxrwx---", mode(remot("sub")));
	assertEquals("rwxrwx---", mode(remot("sub/b.txt")));
	assertEquals(1, SFTPRecursiuTransfer.transferPutRecursiu(HOST, USUARI, PASSWORD, dir, local + "/no"));
	assertEquals(1, SFTPRecursiuTransfer.transferPutRecursiu(HOST, USUARI, PASSWORD, dir + "/no", local.toString()));
    }

    @Test
    void removeRecursiuDeletesTheTree() throws Exception {
	escriu(remot("arbre/a.bin"), BINARI);
	escriu(remot("arbre/sub/b.txt"), BINARI);

	assertEquals(0, SFTPRecursiuTransfer.transferRemoveRecursiu(HOST, USUARI, PASSWORD, dir + "/arbre"));
	assertFalse(Files.exists(remot("arbre")));
	assertEquals(1, SFTPRecursiuTransfer.transferRemoveRecursiu(HOST, USUARI, PASSWORD, dir + "/arbre"));
    }

    @Test
    void getBase64EncodesTheRemoteFile() throws Exception {
	escriu(remot("a.bin"), BINARI);

	assertArrayEquals(BINARI, Base64.getDecoder().decode(TransferGetBase64BySFTP.transferGetWithPassword(HOST, USUARI, PASSWORD, dir + "/a.bin", 5000)));
	assertNull(TransferGetBase64BySFTP.transferGetWithPassword(HOST, USUARI, PASSWORD, dir + "/no.bin", 5000));
	assertNull(TransferGetBase64BySFTP.transferGetWithPassword(HOST, USUARI, PASSWORD, dir + "/no/a.bin", 5000));
    }

    @Test
    void putBase64WithPasswordOrKey() throws Exception {
	String clau = Servidors.clau();

	assertEquals(0, TransferPutBase64BySFTP.transferPutWithPassword(HOST, USUARI, PASSWORD, dir + "/1.bin", BASE64));
	assertEquals(0, TransferPutBase64BySFTP.transferPutWithPassword(HOST, 22, USUARI, PASSWORD, dir + "/2.bin", BASE64));
	assertEquals(0, TransferPutBase64BySFTP.transferPutWithPrivateKey(HOST, USUARI, clau, dir + "/3.bin", BASE64));
	assertEquals(0, TransferPutBase64BySFTP.transferPutWithPrivateKey(HOST, 22, USUARI, clau, dir + "/4.bin", BASE64, 5000));
	for (int i = 1; i <= 4; i++) {
	    assertArrayEquals(BINARI, Files.readAllBytes(remot(i + ".bin")));
	}
	assertEquals(1, TransferPutBase64BySFTP.transferPutWithPassword(HOST, USUARI, PASSWORD, dir + "/5.bin", null));
    }

    @Test
    void sharedFolderCreatesEachFolderWith0770AndTheFile() throws Exception {
	escriu(remot("f.txt"), BINARI);
	Path fitxer = escriu(local.resolve("g.bin"), BINARI);

	assertEquals(0, GDOSharedFolderSFTPTransfer.createCarpetaRecursivament(HOST, USUARI, PASSWORD, dir + "/a/b/c"));
	assertEquals("rwxrwx---", mode(remot("a")));
	assertEquals("rwxrwx---", mode(remot("a/b")));
	assertEquals("rwxrwx---", mode(remot("a/b/c")));
	assertEquals(1, GDOSharedFolderSFTPTransfer.createCarpetaRecursivament(HOST, USUARI, PASSWORD, dir + "/f.txt/x"));
	assertEquals(0, GDOSharedFolderSFTPTransfer.createFitxer(HOST, USUARI, PASSWORD, dir + "/a/b/c/g.bin", fitxer.toString()));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("a/b/c/g.bin")));
    }

    @Test
    void resoldreUbicacioKeepsAnExistingTargetOrMovesTheSource() throws Exception {
	escriu(remot("origen.bin"), BINARI);
	escriu(remot("existent.bin"), "altre".getBytes());

	assertEquals(0, OsbToWlsSFTPTransfer.resoldreUbicacioSPICACOM(HOST, USUARI, PASSWORD, dir + "/origen.bin", HOST, USUARI, PASSWORD,
		dir + "/existent.bin", 5000));
	assertTrue(Files.exists(remot("origen.bin")));
	assertArrayEquals("altre".getBytes(), Files.readAllBytes(remot("existent.bin")));
	assertEquals(0, OsbToWlsSFTPTransfer.resoldreUbicacioSPICACOM(HOST, USUARI, PASSWORD, dir + "/origen.bin", HOST, USUARI, PASSWORD,
		dir + "/desti.bin", 5000));
	assertFalse(Files.exists(remot("origen.bin")));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("desti.bin")));
    }

    @Test
    void decodeAndWriteAndExportarWriteTheDecodedBytes() throws Exception {
	assertEquals(0, OsbToWlsSFTPTransfer.decodeAndWrite(HOST, USUARI, PASSWORD, dir + "/d.bin", BASE64, 5000));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("d.bin")));
	assertEquals(1, OsbToWlsSFTPTransfer.decodeAndWrite(HOST, USUARI, PASSWORD, dir + "/no/d.bin", BASE64, 5000));
	assertEquals(1, OsbToWlsSFTPTransfer.decodeAndWrite(HOST, USUARI, "dolenta", dir + "/e.bin", BASE64, 5000));

	String hash = OsbToWlsSFTPTransfer.exportarDocumentsAnnexos(HOST, USUARI, PASSWORD, dir + "/x/y/doc.bin", BASE64, 5000);
	assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(BINARI)), hash);
	assertArrayEquals(BINARI, Files.readAllBytes(remot("x/y/doc.bin")));
	assertEquals("", OsbToWlsSFTPTransfer.exportarDocumentsAnnexos(HOST, USUARI, "dolenta", dir + "/x/z.bin", BASE64, 5000));
    }

    @Test
    void desarFitxerXMLObjectSavesTheXml() throws Exception {
	XmlObject xml = XmlObject.Factory.parse("<a><b>1</b></a>");

	assertEquals(0, OsbToWlsSFTPTransfer.desarFitxerXMLObject(HOST, USUARI, PASSWORD, dir + "/d.xml", xml, 5000));
	assertEquals(1, OsbToWlsSFTPTransfer.desarFitxerXMLObject(HOST, USUARI, "dolenta", dir + "/e.xml", xml, 5000));
	assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<a><b>1</b></a>", new String(Files.readAllBytes(remot("d.xml")), "UTF-8"));
    }

    @Test
    void compressGzipsToARemoteOrLocalFolderAndDeletesTheOriginal() throws Exception {
	escriu(remot("f.txt"), BINARI);
	escriu(remot("g.txt"), BINARI);
	Files.createDirectory(remot("gz"));

	assertEquals(0, OsbToWlsSFTPTransfer.compress(HOST, USUARI, PASSWORD, dir, dir + "/gz", "f.txt", 5000));
	assertArrayEquals(BINARI, gunzip(Files.readAllBytes(remot("gz/f.txt.gz"))));
	assertFalse(Files.exists(remot("f.txt")));
	assertEquals(1, OsbToWlsSFTPTransfer.compress(HOST, USUARI, PASSWORD, dir, dir + "/no", "g.txt", 5000));
	assertEquals(1, OsbToWlsSFTPTransfer.compress(HOST, USUARI, PASSWORD, dir, "", "g.txt", 5000));
	assertTrue(Files.exists(remot("g.txt")));

	assertEquals(0, OsbToWlsSFTPTransfer.compressRemoteToLocal(HOST, USUARI, PASSWORD, dir, local.toString(), "g.txt", 5000));
	assertArrayEquals(BINARI, gunzip(Files.readAllBytes(local.resolve("g.txt.gz"))));
	assertFalse(Files.exists(remot("g.txt")));
	assertEquals(1, OsbToWlsSFTPTransfer.compressRemoteToLocal(HOST, USUARI, PASSWORD, dir, local.toString(), "g.txt", 5000));
    }

    @Test
    void fitxerBytesReadAndWrite() throws Exception {
	assertEquals(0, OsbToWlsSFTPTransfer.escriureFitxer(HOST, USUARI, PASSWORD, BINARI, dir, "e.bin", 5000));
	assertArrayEquals(BINARI, Files.readAllBytes(remot("e.bin")));
	assertArrayEquals(BINARI, OsbToWlsSFTPTransfer.getFitxerBytes(HOST, USUARI, PASSWORD, dir, "e.bin", 5000));
	assertNull(OsbToWlsSFTPTransfer.getFitxerBytes(HOST, USUARI, PASSWORD, dir, "no.bin", 5000));
	assertEquals(1, OsbToWlsSFTPTransfer.escriureFitxer(HOST, USUARI, PASSWORD, BINARI, dir + "/no", "e.bin", 5000));
	assertEquals(1, OsbToWlsSFTPTransfer.escriureFitxer(HOST, USUARI, "dolenta", BINARI, dir, "f.bin", 5000));
	assertFalse(Files.exists(remot("f.bin")));
    }
}
