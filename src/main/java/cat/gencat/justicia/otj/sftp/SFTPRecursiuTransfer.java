/*
 * Copies a remote directory tree to the local disk, uploads a local tree into an existing remote
 * directory, or deletes a remote tree, using one SFTP session per call. Each public entry point
 * fixes port 22 and hands off to a private variant. That variant connects through the inherited
 * connect and openChannelSFTP, checks with existDirectoryInternal that the remote root exists,
 * runs one recursive walker and disconnects in a finally block. The walkers share the open
 * ChannelSftp and build child paths by joining names with "/". All three return 0 on success, 2
 * when the remote root is missing and 1 otherwise.
 */
package cat.gencat.justicia.otj.sftp;

import cat.gencat.justicia.otj.filesystem.UtilsFile;
import cat.gencat.justicia.otj.sftp.monitor.EJCATMonitor;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.util.Iterator;
import java.util.Vector;

/**
 * <p>
 * Recursive transfers of directories by SFTP.
 * </p>
 */
public class SFTPRecursiuTransfer extends CommonSFTPTransfer {
	/**
	 * <p>
	 * Bringing access to all the files contained in the directory.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param password password
	 * @param folderRemote remote file
	 * @param folderLocal file on the local filesystem
	 * @return operation result
	 *         <ul>
	 *         <li><code>0</code> when the transfer was successful</li>
	 *         <li><code>1</code> when the transfer not work</li>
	 *         <li><code>2</code> when the directory you want to transfer, does not exist</li>
	 *         </ul>
	 */
	public static final int transferGetRecursiu(String server, String username, String password, String folderRemote, String folderLocal) {
		// init is called first on every entry point, ahead of any use of logger.
		init(SFTPRecursiuTransfer.class);
		logger.info("transferGetRecursiu(): server=" + server + ", username=" + username + ", folderRemote=" + folderRemote + ", folderLocal="
				+ folderLocal);
		// Fixes port 22, the standard SSH port, so callers of this class cannot choose another
		// port.
		return transferGetRecursiu(server, 22, username, password, folderRemote, folderLocal);
	}

	/**
	 * <p>
	 * Put all the files contained in the directory.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param password password
	 * @param folderRemote remote file
	 * @param folderLocal file on the local filesystem
	 * @return operation result
	 *         <ul>
	 *         <li><code>0</code> when the transfer was successful</li>
	 *         <li><code>1</code> when the transfer not work</li>
	 *         <li><code>2</code> when the directory you want to transfer, does not exist</li>
	 *         </ul>
	 */
	public static final int transferPutRecursiu(String server, String username, String password, String folderRemote, String folderLocal) {
		init(SFTPRecursiuTransfer.class);
		logger.info("transferPutRecursiu(): server=" + server + ", username=" + username + ", folderRemote=" + folderRemote + ", folderLocal="
				+ folderLocal);
		// Same delegation as the get: the port is fixed at 22 and all work happens in the private
		// overload.
		return transferPutRecursiu(server, 22, username, password, folderRemote, folderLocal);
	}

	/**
	 * <p>
	 * Removes the remote directory.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param password password
	 * @param folderRemote remote file
	 * @return operation result
	 *         <ul>
	 *         <li><code>0</code> when the transfer was successful</li>
	 *         <li><code>1</code> when the remove failed</li>
	 *         <li><code>2</code> when the remote directory does not exist</li>
	 *         </ul>
	 */
	public static final int transferRemoveRecursiu(String server, String username, String password, String folderRemote) {
		init(SFTPRecursiuTransfer.class);
		logger.info("transferRemoveRecursiu(): server=" + server + ", username=" + username + ", folderRemote=" + folderRemote);
		// The whole remote tree is deleted, including folderRemote itself.
		return transferRemoveRecursiu(server, 22, username, password, folderRemote);
	}

	/**
	 * <p>
	 * Bringing access to all the files contained in the directory.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param password password
	 * @param folderRemote remote file
	 * @param folderLocal file on the local filesystem
	 * @return operation result
	 *         <ul>
	 *         <li><code>0</code> when the transfer was successful</li>
	 *         <li><code>1</code> when the transfer not work</li>
	 *         <li><code>2</code> when the directory you want to transfer, does not exist</li>
	 *         </ul>
	 */
	private static final int transferGetRecursiu(String server, int port, String username, String password, String folderRemote, String folderLocal) {
		// Starts at 1 so that any path that does not finish the transfer reports failure, such as
		// a null folder, a missing channel or an exception.
		int resultat = 1;
		init(SFTPRecursiuTransfer.class);
		Session session = null;
		ChannelSftp sftp = null;
		// connected and directoryExists only feed the error log below, where they show whether the
		// connection or the directory check was the cause.
		boolean connected = false;
		boolean directoryExists = false;

		try {
			if (folderLocal != null) {
				try {
					// The local root is created before connecting. If creating it fails, the error
					// is only logged and the transfer still goes ahead, so the later writes into
					// it decide the outcome.
					if (!(new File(folderLocal).exists())) {
						(new File(folderLocal)).mkdirs();
						UtilsFile.assignarPermisosDirectori(folderLocal, true, false);
					}
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}

				if (folderRemote != null) {
					// Opens a session with null in the key-file slot and the timeout value 120000,
					// then an SFTP channel on it. A null or unconnected channel leaves resultat at
					// 1.
					session = connect(server, port, username, password, null, 120000);
					sftp = openChannelSFTP(session);
					if (sftp != null && sftp.isConnected()) {
						connected = true;
						// A result of 0 from existDirectoryInternal starts the transfer and 2 is
						// passed through. Any other value skips the transfer and keeps 1.
						int existDirectory = existDirectoryInternal(sftp, folderRemote, 120000);
						if (existDirectory == 0) {
							directoryExists = true;
							recursiveFolderGet(sftp, folderRemote, folderLocal);
							// This is set only after the whole recursion returns. A failure part
							// way leaves the files already copied in place and the call still
							// reports 1.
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
			// This is called whatever happened above, including after an exception thrown by the
			// walker.
			disconnect(session, sftp);
		}
		// Only failures are logged at error level, with the flags showing how far the call got.
		if (resultat != 0) {
			logger.error("transferGetRecursiu(): server=" + server + ", username=" + username + ", folderRemote=" + folderRemote + ", folderLocal="
					+ folderLocal + ", connected=" + connected + ", directoryExists=" + directoryExists + ", resultat=" + resultat);
		}
		return resultat;
	}

	/**
	 * <p>
	 * Put all the files contained in the directory.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param password password
	 * @param folderRemote remote file
	 * @param folderLocal file on the local filesystem
	 * @return operation result
	 *         <ul>
	 *         <li><code>0</code> when the transfer was successful</li>
	 *         <li><code>1</code> when the transfer not work, or the directory does not exist in local filesystem</li>
	 *         <li><code>2</code> when the remote directory does not exist</li>
	 *         </ul>
	 */
	private static final int transferPutRecursiu(String server, int port, String username, String password, String folderRemote, String folderLocal) {
		int resultat = 1;
		init(SFTPRecursiuTransfer.class);
		Session session = null;
		ChannelSftp sftp = null;
		boolean connected = false;
		boolean directoryExists = false;

		try {
			// Unlike the get, the local root must already exist and nothing is created locally. A
			// null or missing folder gives 1 without connecting.
			if (folderLocal != null && new File(folderLocal).exists() && folderRemote != null) {
				session = connect(server, port, username, password, null, 120000);
				sftp = openChannelSFTP(session);
				if (sftp != null && sftp.isConnected()) {
					connected = true;
					int existDirectory = existDirectoryInternal(sftp, folderRemote, 120000);
					if (existDirectory == 0) {
						directoryExists = true;
						// The remote root itself must already exist (code 0); the walker only
						// creates subdirectories beneath it.
						recursiveFolderPut(sftp, folderLocal, folderRemote);
						resultat = 0;
					} else if (existDirectory == 2) {
						resultat = 2;
					}
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}
		if (resultat != 0) {
			logger.error("transferPutRecursiu(): server=" + server + ", username=" + username + ", folderRemote=" + folderRemote + ", folderLocal="
					+ folderLocal + ", connected=" + connected + ", directoryExists=" + directoryExists + ", resultat=" + resultat);
		}
		return resultat;
	}

	/**
	 * <p>
	 * Removes the remote directory.
	 * </p>
	 * 
	 * @param server server
	 * @param port port
	 * @param username username
	 * @param password password
	 * @param folderRemote remote file
	 * @return operation result
	 *         <ul>
	 *         <li><code>0</code> when the transfer was successful</li>
	 *         <li><code>1</code> when the remove failed</li>
	 *         <li><code>2</code> when the remote directory does not exist</li>
	 *         </ul>
	 */
	private static final int transferRemoveRecursiu(String server, int port, String username, String password, String folderRemote) {
		int resultat = 1;
		init(SFTPRecursiuTransfer.class);
		Session session = null;
		ChannelSftp sftp = null;
		boolean connected = false;
		boolean directoryExists = false;

		try {
			if (folderRemote != null) {
				session = connect(server, port, username, password, null, 120000);
				sftp = openChannelSFTP(session);
				if (sftp != null && sftp.isConnected()) {
					connected = true;
					int existDirectory = existDirectoryInternal(sftp, folderRemote, 120000);
					if (existDirectory == 0) {
						directoryExists = true;
						// Contents are deleted depth first, and folderRemote itself is removed
						// last.
						recursiveFolderRemove(sftp, folderRemote);
						resultat = 0;
					} else if (existDirectory == 2) {
						resultat = 2;
					}
				}
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		} finally {
			disconnect(session, sftp);
		}
		if (resultat != 0) {
			logger.error("transferRemoveRecursiu(): server=" + server + ", username=" + username + ", folderRemote=" + folderRemote + ", connected="
					+ connected + ", directoryExists=" + directoryExists + ", resultat=" + resultat);
		}
		return resultat;
	}

	/**
	 * Mirrors sourcePath into destPath: files are downloaded, and directories are created locally
	 * and walked in turn. Example: sourcePath /in with entries a.txt and sub first gets /in/a.txt
	 * into destPath/a.txt. It then runs mkdirs on destPath/sub and recurses with /in/sub and
	 * destPath/sub. Any SftpException stops the walk and reaches the caller.
	 */
	@SuppressWarnings("unchecked")
	private static void recursiveFolderGet(ChannelSftp sftpChannel, String sourcePath, String destPath) throws SftpException {
		logger.info("recursiveFolderGet(): sourcePath=" + sourcePath + ", destPath=" + destPath);
		ChannelSftp.LsEntry oListItem = null;
		// The listing can include the . and .. entries, which the directory branch below must skip
		// so it does not walk the same directory or its parent again.
		Vector<ChannelSftp.LsEntry> list = sftpChannel.ls(sourcePath);
		for (Iterator<ChannelSftp.LsEntry> iterator = list.iterator(); iterator.hasNext();) {
			oListItem = iterator.next();
			logger.info("filename=" + oListItem.getFilename());
			if (!oListItem.getAttrs().isDir()) {
				// When the system property sftp.monitor equals S, an EJCATMonitor is passed to the
				// monitored overload of get. Any other value, or no value, uses the plain copy.
				if ("S".equals(System.getProperty("sftp.monitor"))) {
					sftpChannel.get(sourcePath + "/" + oListItem.getFilename(), destPath + "/" + oListItem.getFilename(), new EJCATMonitor());
				} else {
					sftpChannel.get(sourcePath + "/" + oListItem.getFilename(), destPath + "/" + oListItem.getFilename());
				}
				// Permissions are applied to each downloaded file right after it is written.
				UtilsFile.assignarPermisosFitxer(destPath + "/" + oListItem.getFilename(), true, false);
			} else {
				if (!(".".equals(oListItem.getFilename()) || "..".equals(oListItem.getFilename()))) {
					try {
						(new File(destPath + "/" + oListItem.getFilename())).mkdirs();
						UtilsFile.assignarPermisosDirectori(destPath + "/" + oListItem.getFilename(), true, false);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
					recursiveFolderGet(sftpChannel, sourcePath + "/" + oListItem.getFilename(), destPath + "/" + oListItem.getFilename());
				} else {
					logger.info("No faig res");
				}
			}
		}
	}

	/**
	 * Uploads the contents of localFolder into remoteFolder, creating each remote subdirectory
	 * with mkdir before recursing into it. listFiles returns null for a path that is not a
	 * readable directory, which makes the loop throw. An SftpException from put, mkdir or chmod
	 * ends the walk and reaches the caller.
	 */
	private static void recursiveFolderPut(ChannelSftp sftpChannel, String localFolder, String remoteFolder) throws SftpException {
		logger.info("recursiveFolderPut(): localFolder=" + localFolder + ", remoteFolder=" + remoteFolder);
		for (File localFile : new File(localFolder).listFiles()) {
			logger.info("localFile=" + localFile.getAbsolutePath());
			if (!localFile.isDirectory()) {
				// The same sftp.monitor switch as the download picks between the monitored and
				// plain put.
				if ("S".equals(System.getProperty("sftp.monitor"))) {
					sftpChannel.put(localFile.getAbsolutePath(), remoteFolder + "/" + localFile.getName(), new EJCATMonitor());
				} else {
					sftpChannel.put(localFile.getAbsolutePath(), remoteFolder + "/" + localFile.getName());
				}
				// 0770 is octal: read, write and execute for owner and group, and nothing for
				// others. It is set on every uploaded file and created directory.
				sftpChannel.chmod(0770, remoteFolder + "/" + localFile.getName());
			} else {
				if (!(".".equals(localFile.getName()) || "..".equals(localFile.getName()))) {
					sftpChannel.mkdir(remoteFolder + "/" + localFile.getName());
					sftpChannel.chmod(0770, remoteFolder + "/" + localFile.getName());

					recursiveFolderPut(sftpChannel, localFile.getAbsolutePath(), remoteFolder + "/" + localFile.getName());
				} else {
					logger.info("No faig res");
				}
			}
		}
	}

	/**
	 * Depth-first delete: files are removed with rm and subdirectories are emptied by the
	 * recursive call. Only then is destPath removed with rmdir, which needs the directory to be
	 * empty.
	 */
	@SuppressWarnings("unchecked")
	private static void recursiveFolderRemove(ChannelSftp sftpChannel, String destPath) throws SftpException {
		logger.info("recursiveFolderRemove(): destPath=" + destPath);
		ChannelSftp.LsEntry oListItem = null;
		Vector<ChannelSftp.LsEntry> list = sftpChannel.ls(destPath);
		for (Iterator<ChannelSftp.LsEntry> iterator = list.iterator(); iterator.hasNext();) {
			oListItem = iterator.next();
			logger.info("filename=" + oListItem.getFilename());
			if (!oListItem.getAttrs().isDir()) {
				sftpChannel.rm(destPath + "/" + oListItem.getFilename());
			} else {
				if (!(".".equals(oListItem.getFilename()) || "..".equals(oListItem.getFilename()))) {
					recursiveFolderRemove(sftpChannel, destPath + "/" + oListItem.getFilename());
				} else {
					logger.info("No faig res");
				}
			}
		}
		sftpChannel.rmdir(destPath);
	}
}
