/*
 * Uploads data given as a Base64 string. It first decodes the data into a temporary local file
 * with Base64.decodeAndTmpWrite, then hands that file's name to the matching SFTPTransfer put
 * method. Overloads cover password or private-key login, with or without an explicit port, and
 * with an explicit timeout or the default value 120000. The result code is whatever SFTPTransfer
 * returns, or 1 when decoding or the delegated call throws.
 */
package cat.gencat.justicia.otj.sftp;

import cat.gencat.justicia.otj.filesystem.Base64;

/**
 * <p>
 * SFTP transfer from client --&gt; server.
 * </p>
 */
public class TransferPutBase64BySFTP extends CommonSFTPTransfer {
	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param password password
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @param timeout timeout
	 * @return operation result
	 */
	public static final int transferPutWithPassword(String server, String username, String password, String fileRemote, String base64, int timeout) {
		init(TransferPutBase64BySFTP.class);
		logger.info("transferPutWithPassword(): server=" + server + ", username=" + username + ", fileRemote=" + fileRemote);

		// Stays 1 if decoding or the delegate throws; a null base64 throws at getBytes and is
		// reported the same way.
		int resultat = 1;
		try {
			// Base64 text is plain ASCII, so the platform charset used by getBytes does not change
			// the bytes; the returned name is the local source for the upload.
			String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
			// This overload takes no port, so the port is left to the portless SFTPTransfer
			// overload.
			resultat = SFTPTransfer.transferPutWithPassword(server, username, password, fileRemote, filenameOut, timeout);
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		return resultat;
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param password password
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @return operation result
	 */
	public static final int transferPutWithPassword(String server, String username, String password, String fileRemote, String base64) {
		// Uses 120000 as the timeout, the same value the recursive transfers pass to connect.
		return transferPutWithPassword(server, username, password, fileRemote, base64, 120000);
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param password password
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @param timeout timeout
	 * @return operation result
	 */
	public static final int transferPutWithPassword(String server, int port, String username, String password, String fileRemote, String base64, int timeout) {
		init(TransferPutBase64BySFTP.class);
		logger.info("transferPutWithPassword(): server=" + server + ", username=" + username + ", fileRemote=" + fileRemote);

		int resultat = 1;
		try {
			String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
			// Same flow as the portless version, with the port passed straight through.
			resultat = SFTPTransfer.transferPutWithPassword(server, port, username, password, fileRemote, filenameOut, timeout);
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		return resultat;
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param password password
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @return operation result
	 */
	public static final int transferPutWithPassword(String server, int port, String username, String password, String fileRemote, String base64) {
		// Fills in the default timeout 120000 and keeps the given port.
		return transferPutWithPassword(server, port, username, password, fileRemote, base64, 120000);
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param filePrivateKey file of private keys from id_dsa or id_rsa
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @param timeout timeout
	 * @return operation result
	 */
	public static final int transferPutWithPrivateKey(String server, String username, String filePrivateKey, String fileRemote, String base64, int timeout) {
		init(TransferPutBase64BySFTP.class);
		logger.info("transferPutWithPrivateKey(): server=" + server + ", username=" + username + ", fileRemote=" + fileRemote);

		int resultat = 1;
		try {
			// filePrivateKey is passed through unchanged as the key file; only the payload is
			// decoded here.
			String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
			resultat = SFTPTransfer.transferPutWithPrivateKey(server, username, filePrivateKey, fileRemote, filenameOut, timeout);
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		return resultat;
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param filePrivateKey file of private keys from id_dsa or id_rsa
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @return operation result
	 */
	public static final int transferPutWithPrivateKey(String server, String username, String filePrivateKey, String fileRemote, String base64) {
		// Fills in the default timeout 120000 for the portless private-key upload.
		return transferPutWithPrivateKey(server, username, filePrivateKey, fileRemote, base64, 120000);
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param filePrivateKey file of private keys from id_dsa or id_rsa
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @param timeout timeout
	 * @return operation result
	 */
	public static final int transferPutWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileRemote, String base64,
			int timeout) {
		init(TransferPutBase64BySFTP.class);
		logger.info("transferPutWithPrivateKey(): server=" + server + ", username=" + username + ", fileRemote=" + fileRemote);

		int resultat = 1;
		try {
			String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
			// Same decode-then-delegate flow, with both port and key file passed through.
			resultat = SFTPTransfer.transferPutWithPrivateKey(server, port, username, filePrivateKey, fileRemote, filenameOut, timeout);
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		return resultat;
	}

	/**
	 * <p>
	 * Bringing access to files from client to server.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param filePrivateKey file of private keys from id_dsa or id_rsa
	 * @param fileRemote remote file
	 * @param base64 file base 64 coding
	 * @return operation result
	 */
	public static final int transferPutWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileRemote, String base64) {
		// Fills in the default timeout 120000 and keeps the given port and key file.
		return transferPutWithPrivateKey(server, port, username, filePrivateKey, fileRemote, base64, 120000);
	}
}
