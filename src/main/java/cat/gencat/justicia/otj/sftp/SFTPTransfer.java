/*
 * Offers static SFTP operations: upload, download, copy or move between servers, delete, create,
 * existence and emptiness checks, listings, recursive search, rename and modification-time lookup.
 * The operations report status codes or lists rather than throwing. The public overloads only fill
 * in defaults (port 22, a timeout of 120000, null for the credential not used), log the call and
 * forward to a private worker. Most workers open a session and SFTP channel with the inherited
 * connect and openChannelSFTP, do their work, and release both in a finally block through
 * disconnect, so nothing stays open between calls. Caught exceptions go to printaExcepcioLimitat
 * and become a status: 0 usually means success, 1 general failure, and 2 or 3 carry
 * method-specific meanings described below.
 */
package cat.gencat.justicia.otj.sftp;

import cat.gencat.justicia.otj.sftp.monitor.EJCATMonitor;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Every member is static, and the class keeps no fields of its own; the logger and the connection
 * helpers it calls are inherited from CommonSFTPTransfer.
 */
public class SFTPTransfer extends CommonSFTPTransfer {

	/**
	 * Uploads fileLocal to fileRemote on port 22 using the password, with null passed for the key
	 * file. It returns transfer's code: 0 on success, 2 when the directory check on the remote
	 * parent gives 2, and 1 otherwise.
	 */
	public static final int transferPutWithPassword(String server, String username, String password, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);
		
		// The logged fields include server, user and both paths but leave out the password, as
		// every log call in this class does.
		logger.info("transferPutWithPassword(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		// 22 is the standard SSH port; each overload without a port argument fixes it here.
		int port = 22;
		String filePrivateKey = null;
		
		// Enviamos el fichero al servidor remoto
		return transfer(true, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	/**
	 * Same upload with 120000 as the timeout, the value every overload without a timeout argument
	 * supplies.
	 */
	public static final int transferPutWithPassword(String server, String username, String password, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferPutWithPassword(server, username, password, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * Uploads with a private key file instead of a password; password is passed as null. Codes are
	 * the same as the password upload.
	 */
	public static final int transferPutWithPrivateKey(String server, String username, String filePrivateKey, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("transferPutWithPrivateKey(): server=" + server + ", username=" + username 
								+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		int port = 22;
		String password = null;
		
		// Enviamos el fichero al servidor remoto
		return transfer(true, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	/**
	 * Key-based upload with the shared default timeout of 120000.
	 */
	public static final int transferPutWithPrivateKey(String server, String username, String filePrivateKey, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferPutWithPrivateKey(server, username, filePrivateKey, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * Downloads fileRemote into fileLocal with a password; the remote parent directory is checked
	 * first, and a code of 2 there becomes the result.
	 */
	public static final int transferGetWithPassword(String server, String username, String password, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("transferGetWithPassword(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		int port = 22;
		String filePrivateKey = null;
		
		// Obtenemos el fichero del servidor remoto
		return transfer(false, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * Copies one remote file to another server through this JVM, then deletes the source unless
	 * justCopy is true; both ends use password login on the default port. It returns 0 on full
	 * success and 1 when reading or writing fails. It returns 2 when the copy succeeded but
	 * deleting the source did not, which leaves the file on both servers.
	 */
	public static final int transferMoveWithPassword(String serverSource, String usernameSource, String passwordSource, 
			String fileRemoteSource, String serverTarget, String usernameTarget, String passwordTarget, String fileRemoteTarget, 
			int timeout, boolean justCopy) {
		
		init(SFTPTransfer.class);
		
		logger.info("transferMoveWithPassword(): serverSource=" + serverSource + ", usernameSource=" + usernameSource 
								+ ", fileRemoteSource=" + fileRemoteSource 
								+ ", serverTarget=" + serverTarget + ", usernameTarget=" + usernameTarget 
								+ ", fileRemoteTarget=" + fileRemoteTarget + ", justCopy=" + justCopy);

		// Obtenemos el contenido del fichero del servidor remoto origen
		// Enviamos el contenido del fichero al servidor remoto destino
		// Borramos el fichero del servidor remoto origen (si no es solo copia)
		return move(serverSource, usernameSource, passwordSource, fileRemoteSource, 
				serverTarget, usernameTarget, passwordTarget, fileRemoteTarget, timeout, justCopy);
	}
	
	/**
	 * Reads the whole source into a byte array with getContent, writes it with putContent, and
	 * only then deletes the source, so the source is never removed before the target write has
	 * succeeded. resultat turns 0 as soon as the put succeeds and is raised to 2 only by a failed
	 * delete; a caught exception keeps whatever value resultat held at that moment.
	 */
	private static final int move(String serverSource, String usernameSource, String passwordSource, String fileRemoteSource, 
			String serverTarget, String usernameTarget, String passwordTarget, String fileRemoteTarget, 
			int timeout, boolean justCopy) {

		init(SFTPTransfer.class);
		
		// Starts at 1 so a null content, a failed put or an early exception all report failure
		// without further assignment.
		int resultat = 1;
		// These flags only record how far the sequence got, for the error log at the end;
		// _deleteContent is set when the delete call returned non-zero.
		boolean _getContent = false;
		boolean _putContent = false;
		boolean _deleteContent = false;
		
		try
		{
			// Obtenemos el contenido del fichero del servidor remoto
			byte[] content = getContent(serverSource, usernameSource, passwordSource, fileRemoteSource, timeout);
			// A null array means the source could not be read, so nothing is sent and nothing is
			// deleted.
			if (content != null) {
				_getContent = true;
				// Enviamos el contenido del fichero al servidor remoto
				boolean putContent = putContent(serverTarget, usernameTarget, passwordTarget, fileRemoteTarget, timeout, content);
				if (putContent) {
					_putContent = true;
					resultat = 0;
					if (!justCopy) {
						// Borramos el fichero del servidor remoto 
						int delete = deleteFileWithPassword(serverSource, usernameSource, passwordSource, fileRemoteSource);
						// Any non-zero delete code, 1 or 2 alike, turns into 2 here, and the copy
						// on the target is kept.
						if (delete != 0) {
							_deleteContent = true;
							resultat = 2;
						}
					}
				} else {
					logger.error("move(): putContent ha fallado: serverTarget=" + serverTarget + ", usernameTarget=" + usernameTarget 
							+ ", fileRemoteTarget=" + fileRemoteTarget);
				}
			} else {
				logger.error("move(): getContent ha fallado: serverSource=" + serverSource + ", usernameSource=" + usernameSource 
						+ ", fileRemoteSource=" + fileRemoteSource);
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}

		// One error line per failed call, showing which stages completed; the delete flag is
		// printed only when a delete was requested.
		if (resultat != 0) {
			logger.error("move(): serverSource=" + serverSource + ", usernameSource=" + usernameSource
							+ ", fileRemoteSource=" + fileRemoteSource + ", resultat=" + resultat
							+ ", _getContent=" + _getContent 
							+ ", _putContent=" + _putContent + (!justCopy ? ", _deleteContent=" + _deleteContent : ""));
		}	
		
		return resultat;
	}
	
	/**
	 * Downloads pairs of files over one session. fileRemoteList.get(i) goes to
	 * fileLocalList.get(i), so the local list must be at least as long as the remote list. It
	 * returns 1 if the channel never opened. The first file that fails ends the loop with 1.
	 */
	public static final int getMultipleFilesWithPassword(String server, String username, String password, List<String> fileRemoteList, 
			List<String> fileLocalList) {
		
		init(SFTPTransfer.class);

		logger.info("getMultipleFilesWithPassword(): server=" + server + ", username=" + username);

		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;
		Session session = null;
		ChannelSftp sftp = null;
		// Stays 1 when connect or openChannelSFTP throws or leaves the channel closed.
		int result = 1;

		try {

			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected())
			{
				result = 0;
				// With an open channel and an empty remote list the method returns 0; files
				// fetched before a failure are not removed.
				for (int i = 0; i < fileRemoteList.size() && result == 0; i++) {
					String fileRemote = fileRemoteList.get(i);
					String fileLocal = fileLocalList.get(i);
					// The inner catch turns an exception for this pair into 1, which the loop
					// condition result == 0 then uses to stop.
					try {
						// false selects download, and every pair reuses the one channel, so the
						// connection is made once per call however many files there are.
						result = storeOrRetrieveFile(username, sftp, false, fileRemote, fileLocal);
					} catch (Exception e) {
						printaExcepcioLimitat(e);
						result = 1;
					}
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		return result;
	}
	
	/**
	 * Uploads fileLocalList.get(i) to fileRemoteList.get(i) over one session; here the local list
	 * comes first, the reverse of getMultipleFilesWithPassword. It returns 0 when every upload
	 * succeeds or the remote list is empty, and 1 when the channel does not open or any upload
	 * fails. Uploads completed before a failure are not undone.
	 */
	public static final int putMultipleFilesWithPassword(String server, String username
			, String password, List<String> fileLocalList, List<String> fileRemoteList) {
		
		init(SFTPTransfer.class);

		logger.info("putMultipleFilesWithPassword(): server=" + server + ", username=" + username);

		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;
		Session session = null;
		ChannelSftp sftp = null;
		// Starts at 0, unlike the download variant, so the branch for a closed channel has to set
		// 1 itself.
		int result = 0;

		try {

			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected())
			{
				// The remote list's size drives the loop and the loop stops at the first non-zero
				// result, so fileLocalList must hold at least as many entries.
				for (int i = 0; i < fileRemoteList.size() && result == 0; i++) {
					String fileRemote = fileRemoteList.get(i);
					String fileLocal = fileLocalList.get(i);
					// There is no per-file catch: an SftpException from one upload escapes to the
					// outer catch, which sets 1 and skips the remaining pairs.
					result = storeOrRetrieveFile(username, sftp, true, fileRemote, fileLocal);
				}
			} else {
				result = 1;
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
			result = 1;
		} finally {
			disconnect(session, sftp);
		}

		return result;
	}
	
	/**
	 * Password download with the default timeout of 120000.
	 */
	public static final int transferGetWithPassword(String server, String username, String password, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferGetWithPassword(server, username, password, fileRemote, fileLocal, timeout);
	}

	/**
	 * Lists pathRemote and returns the SFTP mtime, in Unix epoch seconds, of the first entry whose
	 * name equals filenameRemote exactly and case-sensitively. It returns -11 when pathRemote is
	 * null, the channel does not open, the directory check is non-zero, no entry matches, or an
	 * exception is caught.
	 */
	public static final int getLastModificationDateWithPassword(String server, String username, String password
			, String pathRemote, String filenameRemote) {

		init(SFTPTransfer.class);
		
		logger.info("getLastModificationDateWithPassword(): server=" + server + ", username=" + username 
				+ ", pathRemote=" + pathRemote + ", filenameRemote=" + filenameRemote);

		// -11 is the only value returned when no matching entry was read, so callers compare
		// against it rather than against 0 or 1.
		int resultat = -11;
		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;
		Session session = null;
		ChannelSftp sftp = null;
		
		try {

			// A null pathRemote skips connecting entirely and leaves -11.
			if (pathRemote != null) {
				session = connect(server, port, username, password, filePrivateKey, timeout);
				sftp = openChannelSFTP(session);
				if (sftp != null && sftp.isConnected()) {
					int existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
					if (existDirectory == 0) {
						// The listing includes . and .., so a filenameRemote of "." would match
						// the directory itself; a null filenameRemote never matches.
						Vector<LsEntry> files = sftp.ls(pathRemote);
						if (files != null && !files.isEmpty()) {
							for (LsEntry entry : files) {
								if (entry.getFilename().equals(filenameRemote)) {
									resultat = entry.getAttrs().getMTime();
									break;
								}
							}
						}
					}
				}
			}
			
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}
		
		return resultat;
	}
	
	/**
	 * Key-based download on port 22; password is passed as null.
	 */
	public static final int transferGetWithPrivateKey(String server, String username, String filePrivateKey, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("transferGetWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		int port = 22;
		String password = null;
		
		// Obtenemos el fichero del servidor remoto
		return transfer(false, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	/**
	 * Key-based download with the default timeout.
	 */
	public static final int transferGetWithPrivateKey(String server, String username, String filePrivateKey, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferGetWithPrivateKey(server, username, filePrivateKey, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * The port overloads from here on behave like the port-22 versions above, except that the
	 * caller's port goes to transfer.
	 */
	public static final int transferPutWithPassword(String server, int port, String username, String password, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("transferPutWithPassword(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);
		
		String filePrivateKey = null;
		
		// Enviamos el fichero al servidor remoto
		return transfer(true, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	public static final int transferPutWithPassword(String server, int port, String username, String password, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferPutWithPassword(server, port, username, password, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * Key-based upload on the given port with the caller's timeout.
	 */
	public static final int transferPutWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("transferPutWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		String password = null;
		
		// Enviamos el fichero al servidor remoto
		return transfer(true, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	public static final int transferPutWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferPutWithPrivateKey(server, port, username, filePrivateKey, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * Password download on the given port; same codes as transfer.
	 */
	public static final int transferGetWithPassword(String server, int port, String username, String password, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("transferGetWithPassword(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		String filePrivateKey = null;
		
		// Obtenemos el fichero del servidor remoto
		return transfer(false, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	public static final int transferGetWithPassword(String server, int port, String username, String password, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferGetWithPassword(server, port, username, password, fileRemote, fileLocal, timeout);
	}
	
	/**
	 * Key-based download on the given port.
	 */
	public static final int transferGetWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileRemote, 
			String fileLocal, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("transferGetWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal);

		String password = null;
		
		// Obtenemos el fichero del servidor remoto
		return transfer(false, server, port, username, password, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	public static final int transferGetWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileRemote, 
			String fileLocal) {
		
		int timeout = 120000;
		return transferGetWithPrivateKey(server, port, username, filePrivateKey, fileRemote, fileLocal, timeout);
	}

	/**
	 * Deletes one remote file given as a full path, which is split into directory and name. It
	 * returns deleteFile's code: 0 when deleted, 2 when the parent directory check gives 2, and 1
	 * otherwise, including a missing file in an existing directory.
	 */
	public static final int deleteFileWithPassword(String server, String username, String password, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteFileWithPassword(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		int port = 22;
		String filePrivateKey = null;

		return deleteFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	/**
	 * Default-timeout form; move calls this one when it removes the source.
	 */
	public static final int deleteFileWithPassword(String server, String username, String password, String fileName) {
		
		int timeout = 120000;
		return deleteFileWithPassword(server, username, password, fileName, timeout);
	}
	
	/**
	 * Key-based delete on port 22 with password null.
	 */
	public static final int deleteFileWithPrivateKey(String server, String username, String filePrivateKey, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteFileWithPrivateKey(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		int port = 22;
		String password = null;

		return deleteFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	public static final int deleteFileWithPrivateKey(String server, String username, String filePrivateKey, String fileName) {
		
		int timeout = 120000;
		return deleteFileWithPrivateKey(server, username, filePrivateKey, fileName, timeout);
	}

	/**
	 * Password delete on a given port.
	 */
	public static final int deleteFileWithPassword(String server, int port, String username, String password, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteFileWithPassword(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		String filePrivateKey = null;

		return deleteFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	public static final int deleteFileWithPassword(String server, int port, String username, String password, String fileName) {
		
		int timeout = 120000;
		return deleteFileWithPassword(server, port, username, password, fileName, timeout);
	}
	
	/**
	 * Key-based delete on a given port.
	 */
	public static final int deleteFileWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteFileWithPrivateKey(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		String password = null;

		return deleteFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	public static final int deleteFileWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileName) {
		
		int timeout = 120000;
		return deleteFileWithPrivateKey(server, port, username, filePrivateKey, fileName, timeout);
	}
	
	/**
	 * Removes a remote directory. An empty one is always removed, a non-empty one only with force,
	 * and one that contains subdirectories only with both force and recurse. It returns 0 when
	 * removed, 2 when the directory check is non-zero, and 1 otherwise.
	 */
	public static final int deleteDirectoryWithPassword(String server, String username, String password, String directory, 
			boolean force, boolean recurse, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteDirectoryWithPassword(): server=" + server + ", username=" + username
							+ ", directory=" + directory);

		int port = 22;
		String filePrivateKey = null;

		return deleteDirectory(server, port, username, password, filePrivateKey, directory, force, recurse, timeout);
	}

	public static final int deleteDirectoryWithPassword(String server, String username, String password, String directory, 
			boolean force, boolean recurse) {
		
		int timeout = 120000;
		return deleteDirectoryWithPassword(server, username, password, directory, force, recurse, timeout);
	}
	
	/**
	 * Key-based directory removal on port 22; force and recurse have the same meaning as in the
	 * password version.
	 */
	public static final int deleteDirectoryWithPrivateKey(String server, String username, String filePrivateKey, String directory, 
			boolean force, boolean recurse, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteDirectoryWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", directory=" + directory);

		int port = 22;
		String password = null;

		return deleteDirectory(server, port, username, password, filePrivateKey, directory, force, recurse, timeout);
	}

	public static final int deleteDirectoryWithPrivateKey(String server, String username, String filePrivateKey, String directory, 
			boolean force, boolean recurse) {
		
		int timeout = 120000;
		return deleteDirectoryWithPrivateKey(server, username, filePrivateKey, directory, force, recurse, timeout);
	}

	/**
	 * Password directory removal on a given port.
	 */
	public static final int deleteDirectoryWithPassword(String server, int port, String username, String password, String directory, 
			boolean force, boolean recurse, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteDirectoryWithPassword(): server=" + server + ", username=" + username
							+ ", directory=" + directory);

		String filePrivateKey = null;

		return deleteDirectory(server, port, username, password, filePrivateKey, directory, force, recurse, timeout);
	}

	public static final int deleteDirectoryWithPassword(String server, int port, String username, String password, String directory, 
			boolean force, boolean recurse) {
		
		int timeout = 120000;
		return deleteDirectoryWithPassword(server, port, username, password, directory, force, recurse, timeout);
	}
	
	/**
	 * Key-based directory removal on a given port.
	 */
	public static final int deleteDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey, String directory, 
			boolean force, boolean recurse, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("deleteDirectoryWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", directory=" + directory);

		String password = null;

		return deleteDirectory(server, port, username, password, filePrivateKey, directory, force, recurse, timeout);
	}

	public static final int deleteDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey, String directory, 
			boolean force, boolean recurse) {
		
		int timeout = 120000;
		return deleteDirectoryWithPrivateKey(server, port, username, filePrivateKey, directory, force, recurse, timeout);
	}

	/**
	 * Creates one directory with a single mkdir and returns 0, or 1 when mkdir or the connection
	 * throws; this code does not create missing parent directories.
	 */
	public static final int createDirectoryWithPassword(String server, String username, String password, String directory,
			int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("createDirectoryWithPassword(): server=" + server + ", username=" + username
							+ ", directory=" + directory);

		int port = 22;
		String filePrivateKey = null;

		return createDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int createDirectoryWithPassword(String server, String username, String password, String directory) {
		
		int timeout = 120000;
		return createDirectoryWithPassword(server, username, password, directory, timeout);
	}
	
	/**
	 * Key-based directory creation on port 22.
	 */
	public static final int createDirectoryWithPrivateKey(String server, String username, String filePrivateKey, String directory,
			int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("createDirectoryWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", directory=" + directory);

		int port = 22;
		String password = null;

		return createDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int createDirectoryWithPrivateKey(String server, String username, String filePrivateKey, String directory) {
		
		int timeout = 120000;
		return createDirectoryWithPrivateKey(server, username, filePrivateKey, directory, timeout);
	}

	/**
	 * Password directory creation on a given port.
	 */
	public static final int createDirectoryWithPassword(String server, int port, String username, String password, String directory,
			int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("createDirectoryWithPassword(): server=" + server + ", username=" + username
							+ ", directory=" + directory);

		String filePrivateKey = null;

		return createDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int createDirectoryWithPassword(String server, int port, String username, String password, String directory) {
		
		int timeout = 120000;
		return createDirectoryWithPassword(server, port, username, password, directory, timeout);
	}
	
	/**
	 * Key-based directory creation on a given port.
	 */
	public static final int createDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey, String directory,
			int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("createDirectoryWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", directory=" + directory);

		String password = null;

		return createDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int createDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey, String directory) {
		
		int timeout = 120000;
		return createDirectoryWithPrivateKey(server, port, username, filePrivateKey, directory, timeout);
	}
	
	/**
	 * Returns existDirectoryInternal's code for directory. An escaping SftpException reporting no
	 * such file gives 2, and any other exception or a closed channel gives 1.
	 */
	public static final int existDirectoryWithPassword(String server, String username, String password, String directory, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existDirectoryWithPassword(): server=" + server + ", username=" + username
							+ ", directory=" + directory);

		int port = 22;
		String filePrivateKey = null;

		return existDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int existDirectoryWithPassword(String server, String username, String password, String directory) {
		
		int timeout = 120000;
		return existDirectoryWithPassword(server, username, password, directory, timeout);
	}
	
	/**
	 * Key-based directory check on port 22.
	 */
	public static final int existDirectoryWithPrivateKey(String server, String username, String filePrivateKey, String directory, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existDirectoryWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", directory=" + directory);

		int port = 22;
		String password = null;

		return existDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int existDirectoryWithPrivateKey(String server, String username, String filePrivateKey, String directory) {
		
		int timeout = 120000;
		return existDirectoryWithPrivateKey(server, username, filePrivateKey, directory, timeout);
	}

	/**
	 * Password directory check on a given port.
	 */
	public static final int existDirectoryWithPassword(String server, int port, String username, String password, String directory, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existDirectoryWithPassword(): server=" + server + ", username=" + username
							+ ", directory=" + directory);

		String filePrivateKey = null;

		return existDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int existDirectoryWithPassword(String server, int port, String username, String password, String directory) {
		
		int timeout = 120000;
		return existDirectoryWithPassword(server, port, username, password, directory, timeout);
	}
	
	/**
	 * Key-based directory check on a given port.
	 */
	public static final int existDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey, String directory, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existDirectoryWithPrivateKey(): server=" + server + ", username=" + username 
							+ ", directory=" + directory);

		String password = null;

		return existDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int existDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey, String directory) {
		
		int timeout = 120000;
		return existDirectoryWithPrivateKey(server, port, username, filePrivateKey, directory, timeout);
	}
	
	/**
	 * Checks one full remote path, with codes from existFiles. 0 means stat succeeded. 2 means the
	 * path could not be split or the name is absent. 3 means the parent directory check was
	 * non-zero. 1 covers anything else.
	 */
	public static final int existFileWithPassword(String server, String username, String password, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existFileWithPassword(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		int port = 22;
		String filePrivateKey = null;

		return existFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	public static final int existFileWithPassword(String server, String username, String password, String fileName) {
		
		int timeout = 120000;
		return existFileWithPassword(server, username, password, fileName, timeout);
	}
	
	/**
	 * Key-based file check on port 22.
	 */
	public static final int existFileWithPrivateKey(String server, String username, String filePrivateKey, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existFileWithPrivateKey(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		int port = 22;
		String password = null;

		return existFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	public static final int existFileWithPrivateKey(String server, String username, String filePrivateKey, String fileName) {
		
		int timeout = 120000;
		return existFileWithPrivateKey(server, username, filePrivateKey, fileName, timeout);
	}

	/**
	 * Password file check on a given port.
	 */
	public static final int existFileWithPassword(String server, int port, String username, String password, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existFileWithPassword(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		String filePrivateKey = null;

		return existFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	/**
	 * Checks many paths over one session. Each map must hold the path under "fileName", gets its
	 * code written under "resultat", and the same array is handed back.
	 */
	public static final Map[] existFilesWithPassword(String server, int port, String username, String password, Map[] files, int timeout) {

		init(SFTPTransfer.class);

		logger.info("existFilesWithPassword(): server=" + server + ", username=" + username);

		String filePrivateKey = null;

		return existFiles(server, port, username, password, filePrivateKey, files, timeout);
	}

	public static final int existFileWithPassword(String server, int port, String username, String password, String fileName) {
		
		int timeout = 120000;
		return existFileWithPassword(server, port, username, password, fileName, timeout);
	}

	/**
	 * Batch check with the default timeout.
	 */
	public static final Map[] existFilesWithPassword(String server, int port, String username, String password, Map[] files) {

		int timeout = 120000;
		return existFilesWithPassword(server, port, username, password, files, timeout);
	}

	/**
	 * Key-based file check on a given port.
	 */
	public static final int existFileWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileName, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("existFileWithPrivateKey(): server=" + server + ", username=" + username + ", fileName=" + fileName);

		String password = null;

		return existFile(server, port, username, password, filePrivateKey, fileName, timeout);
	}

	public static final int existFileWithPrivateKey(String server, int port, String username, String filePrivateKey, String fileName) {
		
		int timeout = 120000;
		return existFileWithPrivateKey(server, port, username, filePrivateKey, fileName, timeout);
	}
	
	/**
	 * Lists entry names, files and subdirectories but not . or .., including zero-size entries,
	 * with no pattern and no age filter. It returns null when the directory check is non-zero, the
	 * listing is empty, the channel fails, or an exception is caught.
	 */
	public static final List<String> listFilenamesInDirectoryWithPassword(String server, String username, String password, 
			String directory, int timeout) {
		
		init(SFTPTransfer.class);

		logger.info("listFilenamesInDirectoryWithPassword(): server=" + server + ", username=" + username + ", directory=" + directory);

		int port = 22;
		String filePrivateKey = null;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, null, true, null);
	}

	/**
	 * With includeEmpties false, any entry whose reported size is 0 is dropped, directories
	 * included.
	 */
	public static final List<String> listFilenamesInDirectoryWithPassword(String server, String username, String password, 
			String directory, int timeout, boolean includeEmpties) {
		
		init(SFTPTransfer.class);
		
		logger.info("listFilenamesInDirectoryWithPassword(): server=" + server + ", username=" + username + ", directory=" + directory);

		String filePrivateKey = null;
		int port = 22;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, null, includeEmpties, null);
	}
	
	public static final List<String> listFilenamesInDirectoryWithPassword(String server, String username, String password, 
			String directory) {
		
		int timeout = 120000;
		return listFilenamesInDirectoryWithPassword(server, username, password, directory, timeout);
	}
	
	public static final List<String> listFilenamesInDirectoryWithPassword(String server, String username, String password, 
			String directory, String wildcard) {
		
		init(SFTPTransfer.class);

		logger.info("listFilenamesInDirectoryWithPassword(): server=" + server + ", username=" + username 
							+ ", directory=" + directory + ", wildcard=" + wildcard);

		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, wildcard, true, null);
	}
	
	/**
	 * sinceLastModificationDate is a window in seconds counted back from now; null disables the
	 * age filter.
	 */
	public static final List<String> listFilenamesInDirectoryWithPassword(String server, String username, String password, 
			String directory, String wildcard, boolean includeEmpties, Integer sinceLastModificationDate) {
		
		init(SFTPTransfer.class);

		logger.info("listFilenamesInDirectoryWithPassword(): server=" + server + ", username=" + username 
							+ ", directory=" + directory + ", wildcard=" + wildcard
							+ ", sinceLastModificationDate=" + sinceLastModificationDate);

		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, wildcard, includeEmpties, sinceLastModificationDate);
	}

	/**
	 * Searches directoryBase and every subdirectory below it for non-directory entries that match
	 * any of the wildcards, and returns their full paths. A directory whose path contains any
	 * escapingDirs string is skipped together with its subtree. It returns null only when
	 * connecting throws or the channel does not open; otherwise it returns a list, possibly empty.
	 */
	public static final List<String> findFilenameOccurrencesInDirectoryWithPassword(String server, String username, String password, 
			String directoryBase, String[] wildcards, String[] escapingDirs) {
		
		init(SFTPTransfer.class);

		logger.info("findFilenameOccurrencesInDirectoryWithPassword(): server=" + server + ", username=" + username 
							+ ", directoryBase=" + directoryBase);

		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;
		List<String> resultat = null;
		Session session = null;
		ChannelSftp sftp = null;
		
		try {
			
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				resultat = findFilenameInternRecursiu(sftp, directoryBase, wildcards, escapingDirs);
			}
			
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		return resultat;
	}

	/**
	 * Depth-first: it collects matches from every subdirectory before adding those of the
	 * directory itself, so deeper paths come first in the result. Failures are caught per level,
	 * so one unreadable subdirectory contributes nothing but does not stop its siblings.
	 */
	private static final List<String> findFilenameInternRecursiu(ChannelSftp sftp, String directory, String[] wildcards
			, String[] escapingDirs) {

		List<String> resultat = new ArrayList<String>();
		
		// Comprovamos si el directorio actual es un directorio a excluir
		if (escapingDirs != null) {
			for (String escapingDir : escapingDirs) {
				if (directory.contains(escapingDir)) {
					return resultat;
				}
			}
		}

		try {
			
			// If this listing throws, the outer catch returns the still-empty list for this
			// directory.
			Vector<LsEntry> files = sftp.ls(directory);
			if (files != null && !files.isEmpty()) {
				for (LsEntry entry : files) {
					// Skipping . and .. keeps the recursion from revisiting the same directory or
					// climbing to its parent without end.
					if (entry.getAttrs().isDir() && !entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
						// Child paths are built by joining with File.separator.
						List<String> valors = findFilenameInternRecursiu(sftp, directory + File.separator + entry.getFilename(), wildcards, escapingDirs);
						if (valors != null) {
							resultat.addAll(valors);
						}
					}
				}
			}
			
			// Each wildcard gets its own ls, so a file that matches two wildcards is added twice.
			for (String wildcard : wildcards) {
				try {
					files = sftp.ls(directory + File.separator + wildcard);
					if (files != null && !files.isEmpty()) {
						for (LsEntry entry : files) {
							// Directory entries that happen to match a pattern are not reported;
							// only the file names are prefixed with the directory.
							if (!entry.getAttrs().isDir()) {
								resultat.add(directory + File.separator + entry.getFilename());
							}
						}
					}
				} catch (Exception e) {
					// Por si no existiera wildcard en el directorio
					printaExcepcioLimitat(e);
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		
		return resultat;
	}

	/**
	 * Returns only subdirectory names, excluding . and .., over port 22 with the default timeout;
	 * null on the same failures as the filename listing.
	 */
	public static final List<String> listDirectoriesInDirectoryWithPassword(String server, String username, String password, String directory) {
		
		init(SFTPTransfer.class);
		
		logger.info("listDirectoriesInDirectoryWithPassword(): server=" + server + ", username=" + username + ", directory=" + directory);

		int port = 22;
		String filePrivateKey = null;
		int timeout = 120000;

		return listDirectoriesInDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	/**
	 * Key-based listing on port 22, no pattern, zero-size entries kept.
	 */
	public static final List<String> listFilenamesInDirectoryWithPrivateKey(String server, String username, String filePrivateKey,
			String directory, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("listFilenamesInDirectoryWithPrivateKey(): server=" + server + ", username=" + username + ", directory=" + directory);

		int port = 22;
		String password = null;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, null, true, null);
	}
	
	public static final List<String> listFilenamesInDirectoryWithPrivateKey(String server, String username, String filePrivateKey,
			String directory) {

		int timeout = 120000;
		return listFilenamesInDirectoryWithPrivateKey(server, username, filePrivateKey, directory, timeout);
	}

	/**
	 * Password listing on a given port.
	 */
	public static final List<String> listFilenamesInDirectoryWithPassword(String server, int port, String username, String password, 
			String directory, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("listFilenamesInDirectoryWithPassword(): server=" + server + ", username=" + username + ", directory=" + directory);

		String filePrivateKey = null;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, null, true, null);
	}

	public static final List<String> listFilenamesInDirectoryWithPassword(String server, int port, String username, String password, 
			String directory) {
		
		int timeout = 120000;
		return listFilenamesInDirectoryWithPassword(server, port, username, password, directory, timeout);
	}
	
	/**
	 * Key-based listing on a given port.
	 */
	public static final List<String> listFilenamesInDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey,
			String directory, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("listFilenamesInDirectoryWithPrivateKey(): server=" + server + ", username=" + username + ", directory=" + directory);

		String password = null;

		return listFilenamesInDirectory(server, port, username, password, filePrivateKey, directory, timeout, null, true, null);
	}
	
	public static final List<String> listFilenamesInDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey,
			String directory) {

		int timeout = 120000;
		return listFilenamesInDirectoryWithPrivateKey(server, port, username, filePrivateKey, directory, timeout);
	}

	/**
	 * Returns 0 when the directory has no entries besides . and .., 3 when it has at least one (a
	 * zero-byte file counts), 2 when the directory check gives 2, and 1 otherwise.
	 */
	public static final int isEmptyDirectoryWithPassword(String server, String username, String password, String directory,
			int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("isEmptyDirectoryWithPassword(): server=" + server + ", username=" + username + ", directory=" + directory);

		int port = 22;
		String filePrivateKey = null;

		return isEmptyDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int isEmptyDirectoryWithPassword(String server, String username, String password,
			String directory) {

		int timeout = 120000;
		return isEmptyDirectoryWithPassword(server, username, password, directory, timeout);
	}
	
	/**
	 * Key-based emptiness check on port 22.
	 */
	public static final int isEmptyDirectoryWithPrivateKey(String server, String username, String filePrivateKey,
			String directory, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("isEmptyDirectoryWithPrivateKey(): server=" + server + ", username=" + username + ", directory=" + directory);

		int port = 22;
		String password = null;

		return isEmptyDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int isEmptyDirectoryWithPrivateKey(String server, String username, String filePrivateKey,
			String directory) {

		int timeout = 120000;
		return isEmptyDirectoryWithPrivateKey(server, username, filePrivateKey, directory, timeout);
	}
	
	/**
	 * Password emptiness check on a given port.
	 */
	public static final int isEmptyDirectoryWithPassword(String server, int port, String username, String password,
			String directory, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("isEmptyDirectoryWithPassword(): server=" + server + ", username=" + username + ", directory=" + directory);

		String filePrivateKey = null;

		return isEmptyDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int isEmptyDirectoryWithPassword(String server, int port, String username, String password,
			String directory) {

		int timeout = 120000;
		return isEmptyDirectoryWithPassword(server, port, username, password, directory, timeout);
	}
	
	/**
	 * Key-based emptiness check on a given port.
	 */
	public static final int isEmptyDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey,
			String directory, int timeout) {
		
		init(SFTPTransfer.class);
		
		logger.info("isEmptyDirectoryWithPrivateKey(): server=" + server + ", username=" + username + ", directory=" + directory);

		String password = null;

		return isEmptyDirectory(server, port, username, password, filePrivateKey, directory, timeout);
	}

	public static final int isEmptyDirectoryWithPrivateKey(String server, int port, String username, String filePrivateKey,
			String directory) {

		int timeout = 120000;
		return isEmptyDirectoryWithPrivateKey(server, port, username, filePrivateKey, directory, timeout);
	}

	/**
	 * Renames a file inside pathRemote, changing into it first when the path is not empty;
	 * otherwise the names resolve from the session's starting directory. It returns 1 without
	 * connecting when either name is null or empty, 0 on success, 2 when an SftpException reports
	 * no such file, and 1 for other failures.
	 */
	public static final int renameFilenameWithPassword(String server, String username
			, String password, String pathRemote, String originalFilenameRemote, String newFileNameRemote) {
		
		init(SFTPTransfer.class);
		
		logger.info("renameFilenameWithPassword(): server=" + server + ", username=" + username 
				+ ", pathRemote=" + pathRemote 
				+ ", originalFilenameRemote=" + originalFilenameRemote 
				+ ", newFileNameRemote=" + newFileNameRemote);

		if (originalFilenameRemote == null || originalFilenameRemote.length() == 0
				|| newFileNameRemote == null || newFileNameRemote.length() == 0) {
			return 1;
		} else {
			int port = 22;
			String filePrivateKey = null;
			int timeout = 120000;
			int resultat = 1;
			Session session = null;
			ChannelSftp sftp = null;

			try {
				session = connect(server, port, username, password, filePrivateKey, timeout);
				sftp = openChannelSFTP(session);
				if (sftp != null && sftp.isConnected()) {
					// Vamos al directorio remoto
					if (pathRemote != null && pathRemote.length() > 0) {
						// A missing pathRemote makes cd throw, and that also lands in the
						// no-such-file case and returns 2.
						sftp.cd(pathRemote);
					}
					// Relative names resolve against the directory just entered, so a new name
					// that contains a path can move the file elsewhere.
					sftp.rename(originalFilenameRemote, newFileNameRemote);
					resultat = 0;
				}
			} catch (Exception e) {
				printaExcepcioLimitat(e);
				// Only the SFTP no-such-file status yields 2; permission errors or an existing
				// target give 1.
				if (e instanceof SftpException && ((SftpException)e).id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
					resultat = 2;
				} else {
					resultat = 1;
				}
			} finally {
				disconnect(session, sftp);
			}
			
			return resultat;
		}
	}

	/**
	 * Opens its own session and returns isEmptyDirectoryInternal's code, or 1 when the channel
	 * does not open or an exception is caught.
	 */
	private static final int isEmptyDirectory(String server, int port, String username, String password, String filePrivateKey,
			String directory, int timeout) {

		init(SFTPTransfer.class);
		
		int resultat = 1;
		Session session = null;
		ChannelSftp sftp = null;						
		
		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				resultat = isEmptyDirectoryInternal(sftp, directory, timeout);
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}
		
		return resultat;
	}
	
	/**
	 * Requires an open channel and is shared by the emptiness check and deleteDirectoryInternal.
	 * An empty list from the listing helper (only . and .. came back) gives 0, a non-empty one
	 * gives 3, and a null one (ls returned nothing) gives 1.
	 */
	private static final int isEmptyDirectoryInternal(ChannelSftp sftp, String directory, int timeout)
			throws SftpException {

		int resultat = 1;

		// Codes from the directory check other than 0, 1 and 2 fall through and leave resultat at
		// 1.
		int existDirectory = existDirectoryInternal(sftp, directory, timeout);
		if (existDirectory == 0) {
			// includeEmpties is true and no filter is set, so every real entry, even a zero-byte
			// one, makes the directory count as non-empty.
			List<String> filenames = listFilenamesInDirectoryInternal(sftp, directory, timeout, null, true, null);
			if (filenames != null) {
				if (filenames.isEmpty()) {
					resultat = 0;
				} else {
					resultat = 3;
				}
			} else {
				resultat = 1;
			}
		} else if (existDirectory == 2) {
			resultat = 2;
		} else if (existDirectory == 1) {
			resultat = 1;
		}

		return resultat;
	}
	
	/**
	 * Connects, delegates to listFilenamesInDirectoryInternal and closes the session; null when
	 * the channel fails or anything throws.
	 */
	private static final List<String> listFilenamesInDirectory(String server, int port, String username, String password, 
			String filePrivateKey, String directory, int timeout, String wildcard, boolean includeEmpties, Integer sinceLastModificationDate) {
		
		List<String> resultat = null;
		
		init(SFTPTransfer.class);

		Session session = null;
		ChannelSftp sftp = null;						

		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				resultat = listFilenamesInDirectoryInternal(sftp, directory, timeout, wildcard, includeEmpties, sinceLastModificationDate);
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		return resultat;
	}

	/**
	 * Lists names in one directory after confirming it through existDirectoryInternal. It applies,
	 * in order, the . and .. exclusion, the size filter and the age filter. It throws
	 * SftpException to the caller instead of catching it.
	 */
	private static final List<String> listFilenamesInDirectoryInternal(ChannelSftp sftp, String directory, int timeout, String wildcard, boolean includeEmpties
			, Integer sinceLastModificationDate) throws SftpException {
		
		List<String> resultat = null;

		int existDirectory = existDirectoryInternal(sftp, directory, timeout);
		if (existDirectory == 0) {
			// Because the pattern is concatenated directly, the caller decides where the separator
			// goes.
			Vector<LsEntry> files = sftp.ls(wildcard != null ? (directory + wildcard) : directory);
			if (files != null && !files.isEmpty()) {
				// The list exists only when ls returned entries. A directory check that fails or
				// an empty listing yields null, while entries that were all filtered out yield an
				// empty list.
				resultat = new LinkedList<String>();
				for (LsEntry entry : files) {
					// Keeps every non-directory and every directory other than . and ..
					if ((entry.getAttrs().isDir() && !entry.getFilename().equals(".") && !entry.getFilename().equals(".."))
							|| !entry.getAttrs().isDir()) {
						// Entries with size 0 pass only when includeEmpties is true.
						if (entry.getAttrs().getSize() > 0 || includeEmpties) {
							if (sinceLastModificationDate != null) {
								// Now is taken in whole seconds for each entry. An entry is kept
								// when its mtime is strictly later than now minus the window; for
								// example, now 10000 and a window of 600 keep mtime 9401 and drop
								// 9400.
								int currentTime = (int)(new Date().getTime() / 1000);
								int fileTime = entry.getAttrs().getMTime();
								if (fileTime > (currentTime - sinceLastModificationDate)) {
									resultat.add(entry.getFilename());
								}
							} else {
								resultat.add(entry.getFilename());
							}
						}
					}
				}
			}
		}

		return resultat;
	}

	/**
	 * Lists only subdirectory names, without . and ..; null when the channel fails, the directory
	 * check is non-zero, the listing is empty, or an exception is caught.
	 */
	private static final List<String> listDirectoriesInDirectory(String server, int port, String username, String password, 
			String filePrivateKey, String directory, int timeout) {
		
		List<String> resultat = null;

		init(SFTPTransfer.class);
		
		Session session = null;
		ChannelSftp sftp = null;						
		
		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				int existDirectory = existDirectoryInternal(sftp, directory, timeout);
				if (existDirectory == 0) {
					Vector<LsEntry> files = sftp.ls(directory);
					if (files != null && !files.isEmpty()) {
						resultat = new LinkedList<String>();
						for (LsEntry entry : files) {
							if (entry.getAttrs().isDir() && !entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
								resultat.add(entry.getFilename());
							}
						}
					}
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		return resultat;
	}

	/**
	 * Connects and returns existDirectoryInternal's code, mapping an escaping no-such-file
	 * SftpException to 2 and any other exception to 1.
	 */
	private static final int existDirectory(String server, int port, String username, String password, String filePrivateKey, 
			String directory, int timeout) {
		
		int resultat = 1;

		init(SFTPTransfer.class);

		Session session = null;
		ChannelSftp sftp = null;						

		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				resultat = existDirectoryInternal(sftp, directory, timeout);
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
			if (e instanceof SftpException && ((SftpException)e).id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
				resultat = 2;
			} else {
				resultat = 1;
			}
		} finally {
			disconnect(session, sftp);
		}
		
		return resultat;
	}
	
	/**
	 * Wraps a single path in the map shape that existFiles expects, under the key "fileName", and
	 * reads back the "resultat" key as an int. The codes are the same as in existFiles; 1 when the
	 * map got no "resultat" key.
	 */
	private static final int existFile(String server, int port, String username, String password, String filePrivateKey, String fileName, int timeout) {

		String resultat = "1";

		Map<String, String> file = new HashMap<String, String>();
		file.put("fileName", fileName);
		// A one-element array lets the single check reuse the batch path; the raw HashMap array
		// creation is unchecked.
		Map<String, String>[] files = new HashMap[1];
		files[0] = file;

		Map<String, String>[] resultatMap = existFiles(server, port, username, password, filePrivateKey, files, timeout);

		if (resultatMap.length == 1 && resultatMap[0].get("resultat") != null) {
			resultat = resultatMap[0].get("resultat");
		}
		
		// Codes are stored as decimal strings in the map and parsed back to int here.
		return Integer.parseInt(resultat);
	}

	/**
	 * Checks each map's "fileName" over one session and writes a code string under "resultat". 0
	 * means stat succeeded. 2 means the path could not be split or stat reported no such file. 3
	 * means the parent directory check was non-zero or threw, and 1 covers any other stat error.
	 * The input array itself is returned, with its maps changed in place; when the channel never
	 * opens, no map gets a "resultat" key.
	 */
	private static final Map<String, String>[] existFiles(String server, int port, String username, String password, String filePrivateKey
			, Map[] files, int timeout) {
		
		// One variable is reused for every entry and reset to 1 after each write, so one path's
		// outcome never carries into the next.
		int resultat = 1;

		init(SFTPTransfer.class);

		Session session = null;
		ChannelSftp sftp = null;						

		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			
			if (sftp != null && sftp.isConnected()) {

				for (Map<String, String> fileInfo : files) {
					
					String pathRemote = null;
					String fileNameRemote = null;
					// If splitting the path throws, the entry is marked 2 and the directory and
					// stat checks are skipped.
					try {
						pathRemote = getPath(fileInfo.get("fileName"));
						fileNameRemote = getFileName(fileInfo.get("fileName"));
					} catch (Exception e) {
						resultat = 2;
					}
					
					if (resultat != 2) {

						// -1 is the value left when existDirectoryInternal throws, and like any
						// non-zero value it leads to code 3.
						int existDirectory = -1;
						try {
							existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
						} catch (Exception e) {
							printaExcepcioLimitat(e);
						}
						// The cd is outside the inner try, so if it throws, the outer catch ends
						// the whole loop and the remaining maps get no "resultat".
						if (existDirectory == 0) {
							// Vamos al directorio remoto
							sftp.cd(pathRemote);
							
							try {
								// stat resolves the name in the directory just entered; a
								// successful stat counts as found whether the entry is a file or a
								// directory.
								sftp.stat(fileNameRemote);
								resultat = 0;
							} catch (SftpException e) {
								if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE) {
									resultat = 2;
								} else {
									// Other SFTP errors are logged and leave this entry at 1.
									logger.error("Error comprovant si un fitxer existeix", e);
								}
							}
						} else {
							resultat = 3;
						}
					} 
					fileInfo.put("resultat", String.valueOf(resultat));
					resultat = 1;
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}
		
		return files;
	}

	/**
	 * Connects, runs deleteDirectoryInternal and logs an error line for any non-zero result; an
	 * escaping SftpException gives 1.
	 */
	private static final int deleteDirectory(String server, int port, String username, String password, String filePrivateKey, 
			String directory, boolean force, boolean recurse, int timeout) {
		
		int resultat = 1;

		init(SFTPTransfer.class);
		
		Session session = null;
		ChannelSftp sftp = null;						

		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				resultat = deleteDirectoryInternal(sftp, directory, force, recurse, timeout);
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		if (resultat != 0) {
			logger.error("deleteDirectory(): server=" + server + ", username=" + username
					+ ", directory=" + directory);
		}
		
		return resultat;
	}

	/**
	 * Needs an open channel. The directory check gives 2 when non-zero; otherwise the emptiness
	 * check decides how the directory is removed. Codes 1 and 2 from the emptiness check, or 3
	 * without force, leave 1.
	 */
	private static final int deleteDirectoryInternal(ChannelSftp sftp, String directory, boolean force, boolean recurse, int timeout)
			throws SftpException {
		int resultat = 1;

		int existDirectory = existDirectoryInternal(sftp, directory, timeout);
		if (existDirectory == 0) {

			// This repeats the existence check inside isEmptyDirectoryInternal, which costs one
			// more round trip per level.
			int isEmptyDirectory = isEmptyDirectoryInternal(sftp, directory, timeout);
			if (isEmptyDirectory == 0) {
				// si està buit l'esborrem
				sftp.rmdir(directory);
				resultat = 0;
			} else if (isEmptyDirectory == 3 && force) {
				// sino només esborrem si force = true
				Vector<LsEntry> files = sftp.ls(directory);

				// Subdirectories are looked for in the same listing used below for the deletions,
				// so the entries removed are those present at that listing.
				boolean hiHaNomesFitxers = hiHaNomesFitxers(files);
				if (hiHaNomesFitxers) {
					// Esborrem directament els fitxers i el directori
					sftp.cd(directory);
					// rm uses bare names and relies on the cd just before; the following rmdir
					// uses the directory path as given.
					for (LsEntry entry : files) {
						if (!entry.getAttrs().isDir()) {
							sftp.rm(entry.getFilename());
						}
					}
					sftp.rmdir(directory);
					resultat = 0;
				} else if (recurse) {
					// Only recursive calls set this value and it is never reset, so one failing
					// subdirectory breaks the loop and keeps this directory. Anything deleted
					// before the failure stays deleted.
					int resultatDeleteRecursive = 0;
					for (LsEntry entry : files) {
						if (entry.getAttrs().isDir() && !entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
							// A subdirectory is emptied and removed before later entries are
							// handled, and its path is joined with File.separator.
							resultatDeleteRecursive = deleteDirectoryInternal(sftp, directory + File.separator + entry.getFilename()
									, force, recurse, timeout);
						} else if (!entry.getAttrs().isDir()) {
							// The cd is repeated before every rm because a recursive call may have
							// left the channel in another directory.
							sftp.cd(directory);
							sftp.rm(entry.getFilename());
						}
						if (resultatDeleteRecursive != 0) {
							break;
						}
					}
					if (resultatDeleteRecursive == 0) {
						sftp.rmdir(directory);
						resultat = 0;
					}
				}
			}
		} else {
			resultat = 2;
		}
		
		return resultat;
	}

	/**
	 * True only for a non-null, non-empty listing that holds no directory besides . and ..; null
	 * or empty gives false, which sends the caller to the recurse branch.
	 */
	private static boolean hiHaNomesFitxers(Vector<LsEntry> files) {

		boolean resultat = false;
		
		if (files != null && !files.isEmpty()) {
			boolean trobatDirectory = false;
			for (LsEntry entry : files) {
				if (entry.getAttrs().isDir() && !entry.getFilename().equals(".") && !entry.getFilename().equals("..")) {
					trobatDirectory = true;
					break;
				}
			}
			resultat = !trobatDirectory;
		}

		return resultat;
	}
	
	/**
	 * Splits fileRemote into directory and name, checks the directory, changes into it and removes
	 * the name. It logs an error line for any non-zero result.
	 */
	private static final int deleteFile(String server, int port, String username, String password, String filePrivateKey, 
			String fileRemote, int timeout) {

		init(SFTPTransfer.class);

		int resultat = 1;
		Session session = null;
		ChannelSftp sftp = null;

		try {
			// Deducimos el directorio remoto y el nombre del fichero
			String pathRemote = null;
			String fileNameRemote = null;
			// A null fileRemote, or a split that yields a null part, returns 1 without connecting.
			if (fileRemote != null) {
				pathRemote = getPath(fileRemote);
				fileNameRemote = getFileName(fileRemote);
				if (pathRemote != null && fileNameRemote != null) {
					session = connect(server, port, username, password, filePrivateKey, timeout);
					sftp = openChannelSFTP(session);
					if (sftp != null && sftp.isConnected()) {
						int existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
						if (existDirectory == 0) {
							// Vamos al directorio remoto
							sftp.cd(pathRemote);
							// The file's existence is not checked beforehand: a missing file makes
							// rm throw, which ends as 1, not 2.
							sftp.rm(fileNameRemote);
							resultat = 0;
						} else if (existDirectory == 2) {
							resultat = 2;
						}
					}
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		if (resultat != 0) {
			logger.error("deleteFile(): server=" + server + ", username=" + username
					+ ", fileRemote=" + fileRemote);
		}
		
		return resultat;
	}
	
	/**
	 * Issues one mkdir on directory; any exception, from the connection or from mkdir, leaves 1
	 * and logs an error line.
	 */
	private static final int createDirectory(String server, int port, String username, String password, String filePrivateKey, 
			String directory, int timeout) {

		int resultat = 1;

		init(SFTPTransfer.class);
		
		Session session = null;
		ChannelSftp sftp = null;						

		try {
			session = connect(server, port, username, password, filePrivateKey, timeout);
			sftp = openChannelSFTP(session);
			if (sftp != null && sftp.isConnected()) {
				sftp.mkdir(directory);
				resultat = 0;
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		if (resultat != 0) {
			logger.error("createDirectory(): server=" + server + ", username=" + username
					+ ", directory=" + directory);
		}
		
		return resultat;
	}

	/**
	 * Shared by every single-file upload and download. It checks that the parent of fileRemote
	 * exists, then calls storeOrRetrieveFile with storeFile choosing the direction; an upload does
	 * not create a missing parent. It returns 0, 2 when the directory check gives 2, or 1.
	 */
	private static final int transfer(boolean storeFile, String server, int port, String username, String password, 
			String filePrivateKey, String fileRemote, String fileLocal, int timeout) {

		int resultat = 1;

		init(SFTPTransfer.class);
		
		Session session = null;
		ChannelSftp sftp = null;						

		// connected and directoryExists only show in the error log how far the call got before
		// failing.
		boolean connected = false;
		boolean directoryExists = false;
		
		try {
			// Obtenemos el directorio remoto
			String pathRemote = null;
			if (fileRemote != null) {
				// A null fileRemote, or a getPath result of null, returns 1 without opening a
				// connection.
				pathRemote = getPath(fileRemote);
				if (pathRemote != null) {
					session = connect(server, port, username, password, filePrivateKey, timeout);
					sftp = openChannelSFTP(session);
					if (sftp != null && sftp.isConnected()) {

						connected = true;
						
						int existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
						if (existDirectory == 0) {

							directoryExists = true;
							
							resultat = storeOrRetrieveFile(username, sftp, storeFile, fileRemote, fileLocal);
							
						} else if (existDirectory == 2) {
							resultat = 2;
						}
					}
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}

		if (resultat != 0) {
			logger.error("transfer(): storeFile=" + storeFile + ", server=" + server + ", username=" + username
					+ ", fileRemote=" + fileRemote + ", fileLocal=" + fileLocal 
					+ ", connected=" + connected + ", directoryExists=" + directoryExists
					+ ", resultat=" + resultat);
		}
		
		return resultat;
	}
	
	/**
	 * Moves one file over an open channel. When storeFile is true it runs put followed by chmod;
	 * otherwise it runs get. It returns 1 only when the channel is null or closed, and lets every
	 * SftpException reach the caller.
	 */
	private static int storeOrRetrieveFile(String username, ChannelSftp sftp, boolean storeFile, String fileRemote, String fileLocal)
			throws SftpException {

		int resultat = 1;

		init(SFTPTransfer.class);

		if (sftp != null && sftp.isConnected()) {
			// Enviamos o recibimos el fichero
			if (storeFile) {
				// The system property is read on each call, so setting sftp.monitor to "S" at
				// runtime attaches an EJCATMonitor as the transfer's progress monitor from then
				// on.
				if ("S".equals(System.getProperty("sftp.monitor"))) {
					sftp.put(fileLocal, fileRemote, new EJCATMonitor());
				} else {
					sftp.put(fileLocal, fileRemote);
				}
				// Cambiamos los permisos del archivo
				if ("osb_fmo".equals(username)) {
					// Octal modes: 0660 gives owner and group read and write, and 0640 gives owner
					// read and write with group read only; others get no access in either case.
					// Which mode applies depends only on whether username equals "osb_fmo".
					sftp.chmod(0660, fileRemote);
				} else {
					sftp.chmod(0640, fileRemote);
				}
			} else {
				if ("S".equals(System.getProperty("sftp.monitor"))) {
					sftp.get(fileRemote, fileLocal, new EJCATMonitor());
				} else {
					sftp.get(fileRemote, fileLocal);
				}
			}
			// Reached only when the put or get, and the chmod for uploads, did not throw.
			resultat = 0;
		}
		
		return resultat;
	}

	/**
	 * Returns everything after the position getIndex gives; for -1 that is the whole string, and a
	 * trailing separator gives an empty name.
	 */
	private static String getFileName(String fileRemote) {
		int i = getIndex(fileRemote);
		return fileRemote.substring(i + 1 );
	}
}
