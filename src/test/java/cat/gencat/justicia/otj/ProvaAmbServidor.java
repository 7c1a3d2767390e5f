package cat.gencat.justicia.otj;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Shared set-up of the tests against a server: a local temp folder, and a new remote folder dir
 * for every test under the server's root.
 */
public abstract class ProvaAmbServidor {

    protected static final byte[] BINARI = { 'a', '\r', '\n', 0, (byte) 0xff, '\n' };

    @TempDir
    protected Path local;

    protected Path root;
    protected String dir;

    /** The server's root folder: Servidors.ftp() or Servidors.sftp(). */
    protected abstract Path arrel() throws Exception;

    @BeforeEach
    void carpeta() throws Exception {
	root = arrel();
	dir = Servidors.carpeta(root, getClass().getSimpleName());
    }

    /** The server-side path of dir + "/" + nom. */
    protected Path remot(String nom) {
	return root.resolve(dir.substring(1)).resolve(nom);
    }

    protected static Path escriu(Path fitxer, byte[] contingut) throws Exception {
	Files.createDirectories(fitxer.getParent());
	return Files.write(fitxer, contingut);
    }

    protected static String mode(Path path) throws Exception {
	return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
    }
}
