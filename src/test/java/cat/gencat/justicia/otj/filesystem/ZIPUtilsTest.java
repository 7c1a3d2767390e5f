package cat.gencat.justicia.otj.filesystem;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZIPUtilsTest {

    @TempDir
    Path tmp;

    private String dir() {
	return tmp.toString() + File.separator;
    }

    private void zip(String nom, String... entrades) throws IOException {
	try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(dir() + nom))) {
	    for (String entrada : entrades) {
		out.putNextEntry(new ZipEntry(entrada));
		out.write(("contingut " + entrada).getBytes());
		out.closeEntry();
	    }
	}
    }

    @Test
    void compressWritesEveryFileAsAnEntry() throws IOException {
	Files.write(tmp.resolve("a.txt"), "primer".getBytes());
	Files.write(tmp.resolve("b.bin"), new byte[] { 0, 1, 2, (byte) 255 });

	assertEquals(0, ZIPUtils.compress(new String[] { dir(), dir() }, new String[] { "a.txt", "b.bin" }, dir(), "sortida.zip"));

	try (ZipFile zf = new ZipFile(dir() + "sortida.zip")) {
	    assertEquals(2, zf.size());
	    assertArrayEquals("primer".getBytes(), zf.getInputStream(zf.getEntry("a.txt")).readAllBytes());
	    assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255 }, zf.getInputStream(zf.getEntry("b.bin")).readAllBytes());
	}
    }

    @Test
    void compressRejectsMissingInputAndBadArguments() throws IOException {
	Files.write(tmp.resolve("a.txt"), "primer".getBytes());

	assertEquals(2, ZIPUtils.compress(new String[] { dir(), dir() }, new String[] { "a.txt", "no.txt" }, dir(), "sortida.zip"));
	assertFalse(new File(dir() + "sortida.zip").exists());
	assertEquals(1, ZIPUtils.compress(new String[] { dir() }, new String[] { "a.txt", "b.txt" }, dir(), "sortida.zip"));
	assertEquals(1, ZIPUtils.compress(new String[] { dir() }, new String[] { "a.txt" }, dir(), " "));
    }

    @Test
    void listContentsGivesEntryNamesOrNullWhenMissing() throws IOException {
	zip("llista.zip", "x.txt", "sub/y.txt");

	assertEquals(Arrays.asList("x.txt", "sub/y.txt"), ZIPUtils.listContents(dir(), "llista.zip"));
	assertNull(ZIPUtils.listContents(dir(), "no.zip"));
    }

    @Test
    void decompressWritesEntriesAndSkipsParentEscapes() throws IOException {
	zip("entrada.zip", "x.txt", "../fora.txt", "y.txt", "d/", "d/e/z.txt");
	Files.createDirectory(tmp.resolve("sortida"));

	assertEquals(0, ZIPUtils.decompress(dir(), "entrada.zip", dir() + "sortida" + File.separator));

	assertArrayEquals("contingut x.txt".getBytes(), Files.readAllBytes(tmp.resolve("sortida/x.txt")));
	assertArrayEquals("contingut y.txt".getBytes(), Files.readAllBytes(tmp.resolve("sortida/y.txt")));
	assertArrayEquals("contingut d/e/z.txt".getBytes(), Files.readAllBytes(tmp.resolve("sortida/d/e/z.txt")));
	assertFalse(Files.exists(tmp.resolve("fora.txt")));
    }

    @Test
    void decompressReportsMissingZipAndBadArguments() {
	assertEquals(2, ZIPUtils.decompress(dir(), "no.zip", dir()));
	assertEquals(1, ZIPUtils.decompress(dir(), "", dir()));
    }
}
