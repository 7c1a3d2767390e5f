package cat.gencat.justicia.otj.ftp;

import cat.gencat.justicia.otj.base.BaseFTPTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.commons.net.PrintCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP Transfer file class.
 * 
 */
public final class FTPTransfer extends BaseFTPTransfer {

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en BINARI.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament error.
     */
    public static final int transferPutBinary(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal, final int timeout) {
	return transfer(true, true, server, username, password, fileRemote, fileLocal, timeout);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en BINARI amb timeout per defecte.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @return 0 èxit, altrament error.
     */
    public static final int transferPutBinary(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal) {
	return transferPutBinary(server, username, password, fileRemote, fileLocal, 120000);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de GET en BINARI.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament error.
     */
    public static final int transferGetBinary(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal, final int timeout) {
	return transfer(false, true, server, username, password, fileRemote, fileLocal, timeout);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de GET en BINARI amb timeout per defecte.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @return 0 èxit, altrament error.
     */
    public static final int transferGetBinary(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal) {
	return transferGetBinary(server, username, password, fileRemote, fileLocal, 120000);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en ASCII.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament error.
     */
    public static final int transferPutASCII(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal, final int timeout) {
	return transfer(true, false, server, username, password, fileRemote, fileLocal, timeout);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en ASCII amb timeout per defecte.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @return 0 èxit, altrament error.
     */
    public static final int transferPutASCII(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal) {
	return transferPutASCII(server, username, password, fileRemote, fileLocal, 120000);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de GET en ASCII.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament error.
     */
    public static final int transferGetASCII(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal, final int timeout) {
	return transfer(false, false, server, username, password, fileRemote, fileLocal, timeout);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de GET en ASCII amb timeout per defecte.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param fileRemote
     *            nom del fitxer remot a copiar.
     * @return 0 èxit, altrament error.
     */
    public static final int transferGetASCII(final String server, final String username, final String password, final String fileRemote,
	    final String fileLocal) {
	return transferGetASCII(server, username, password, fileRemote, fileLocal, 120000);
    }

    /**
     * Esborra un fitxer remot.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileName
     *            nom del fitxer amb el path remot.
     * @return 0 èxit, altrament error.
     */
    public static final int deleteFile(final String server, final String username, final String password, final String fileName) {
	return deleteFile(server, username, password, fileName, 120000);
    }

    /**
     * Esborra un fitxer remot amb timeout.
     * 
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileName
     *            nom del fitxer amb el path remot.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament error.
     */
    public static final int deleteFile(final String server, final String username, final String password, final String fileName, final int timeout) {
	init(FTPTransfer.class);

	logger.info("deleteFile(): server=" + server + ", username=" + username + " fileName=" + fileName);
	int resultat = 1;
	FTPClient ftp = new FTPClient();
	try {
	    ftp = connect(server, timeout);
	    addListener(ftp);

	    if (ftp != null && ftp.login(username, password)) {
		if (ftp.deleteFile(fileName)) {
		    resultat = 0;
		}
		ftp.logout();
	    } else {
		if (ftp != null) {
		    ftp.logout();
		}
	    }

	} catch (final IOException e) {
	    printaExcepcioLimitat(e);
	} finally {
	    disconnect(ftp);
	}

	if (resultat != 0) {
	    logger.error("deleteFile(): server=" + server + ", username=" + username + ", fileName=" + fileName);
	}
	return resultat;
    }

    /**
     * Desconnecta l'objecte FTP.
     * 
     * @param ftp
     *            objecte FTP.
     */
    private static void disconnect(final FTPClient ftp) {
	init(FTPTransfer.class);
	if (ftp != null && ftp.isConnected()) {
	    try {
		ftp.disconnect();
	    } catch (final IOException f) {
	    }
	}
    }

    /**
     * Afegeix un listener a l'objecte FTP.
     * 
     * @param ftp
     *            objecte FTP.
     */
    private static void addListener(final FTPClient ftp) {
	ftp.addProtocolCommandListener(new PrintCommandListener(new PrintWriter(System.out), true));
    }

    /**
     * Conecta l'objecte FTP.
     * 
     * @param server
     *            host FTP.
     * @param timeout
     *            timeout en mil·lisegons.
     * @throws IOException
     *             excepció.
     */
    private static FTPClient connect(final String server, final int timeout) throws IOException {
	final FTPClient ftp = new FTPClient();
	init(FTPTransfer.class);

	ftp.setDefaultTimeout(timeout);
	ftp.setConnectTimeout(timeout);

	ftp.connect(server);

	final int reply = ftp.getReplyCode();
	if (!FTPReply.isPositiveCompletion(reply)) {
	    ftp.disconnect();
	}
	return ftp;
    }

    /**
     * Transfereix un fitxer: local -&gt; remot (PUT), o remot -&gt; local (GET).
     * 
     * @param storeFile
     *            true=PUT, false=GET.
     * @param binaryTransfer
     *            true=BINARI, false=ASCII.
     * @param server
     *            host FTP.
     * @param username
     *            user FTP.
     * @param password
     *            password FTP.
     * @param fileRemote
     *            nom del fitxer remot.
     * @param fileLocal
     *            nom del fitxer local amb el path.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament error.
     */
    private static final int transfer(final boolean storeFile, final boolean binaryTransfer, final String server, final String username,
	    final String password, final String fileRemote, final String fileLocal, final int timeout) {

	int resultat = 1;
	FTPClient ftp = new FTPClient();
	init(FTPTransfer.class);

	try {
	    ftp = connect(server, timeout);
	    addListener(ftp);

	    if (ftp != null && ftp.login(username, password)) {
		if (binaryTransfer) {
		    ftp.setFileType(FTP.BINARY_FILE_TYPE);
		}
		ftp.enterLocalPassiveMode();

		if (storeFile) {
		    InputStream input = null;
		    boolean isStoreFile = false;
		    try {
			final File file = new File(fileLocal);
			if (file.exists()) {
			    input = new FileInputStream(file);
			    isStoreFile = ftp.storeFile(fileRemote, input);
			}
		    } finally {
			if (input != null) {
			    input.close();
			}
		    }

		    if (isStoreFile) {
			resultat = 0;
		    }
		} else {
		    OutputStream output = null;
		    boolean isRetrieveFile = false;
		    try {
			output = new FileOutputStream(new File(fileLocal));
			isRetrieveFile = ftp.retrieveFile(fileRemote, output);
		    } finally {
			if (output != null) {
			    output.close();
			}
		    }
		    if (isRetrieveFile) {
			resultat = 0;
		    }
		}

		ftp.logout();
	    } else {
		if (ftp != null) {
		    ftp.logout();
		}
	    }
	} catch (final IOException e) {
	    printaExcepcioLimitat(e);
	} finally {
	    disconnect(ftp);
	}

	if (resultat != 0) {
	    logger.error("transfer(): storeFile=" + storeFile + ", server=" + server + ", username=" + username + ", fileRemote=" + fileRemote
		    + ", fileLocal=" + fileLocal);
	}
	return resultat;
    }
}
