package cat.gencat.justicia.otj.ftp;

import cat.gencat.justicia.otj.base.BaseFTPTransfer;
import cat.gencat.justicia.otj.filesystem.Base64;

public class TransferPutBase64ByFTP extends BaseFTPTransfer {

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en BINARI.
     * 
     * @param server
     *            servidor FTP.
     * @param username
     *            usuari FTP.
     * @param password
     *            password FTP.
     * @param fileRemote
     *            nom del fitxer remot.
     * @param base64
     *            bytes del fitxer local amb Base64.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament 1 error.
     */
    public static final int transferPutBinary(final String server, final String username, final String password, final String fileRemote,
	    final String base64, final int timeout) {

	int resultat = 1;
	init(TransferPutBase64ByFTP.class);

	try {
	    final String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
	    resultat = FTPTransfer.transferPutBinary(server, username, password, fileRemote, filenameOut, timeout);
	} catch (final Exception e) {
	    printaExcepcioLimitat(e);
	}
	return resultat;

    }

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en BINARI amb timeout per defecte.
     * 
     * @param server
     *            servidor FTP.
     * @param username
     *            usuari FTP.
     * @param password
     *            password FTP.
     * @param fileRemote
     *            nom del fitxer remot.
     * @param base64
     *            bytes del fitxer local amb Base64.
     * @return 0 èxit, altrament 1 error.
     */
    public static final int transferPutBinary(final String server, final String username, final String password, final String fileRemote,
	    final String base64) {
	return transferPutBinary(server, username, password, fileRemote, base64, 120000);
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en ASCII.
     * 
     * @param server
     *            servidor FTP.
     * @param username
     *            usuari FTP.
     * @param password
     *            password FTP.
     * @param fileRemote
     *            nom del fitxer remot.
     * @param base64
     *            bytes del fitxer local amb Base64.
     * @param timeout
     *            timeout en mil·lisegons.
     * @return 0 èxit, altrament 1 error.
     */
    public static final int transferPutASCII(final String server, final String username, final String password, final String fileRemote,
	    final String base64, final int timeout) {

	int resultat = 1;
	init(TransferPutBase64ByFTP.class);

	try {
	    final String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
	    resultat = FTPTransfer.transferPutASCII(server, username, password, fileRemote, filenameOut, timeout);
	} catch (final Exception e) {
	    printaExcepcioLimitat(e);
	}
	return resultat;
    }

    /**
     * Transferencia d'un fitxer amb una operatvia de PUT en ASCII amb timeout per defecte.
     * 
     * @param server
     *            servidor FTP.
     * @param username
     *            usuari FTP.
     * @param password
     *            password FTP.
     * @param fileRemote
     *            nom del fitxer remot.
     * @param base64
     *            bytes del fitxer local amb Base64.
     * @return 0 èxit, altrament 1 error.
     */
    public static final int transferPutASCII(final String server, final String username, final String password, final String fileRemote,
	    final String base64) {
	return transferPutASCII(server, username, password, fileRemote, base64, 120000);
    }

}
