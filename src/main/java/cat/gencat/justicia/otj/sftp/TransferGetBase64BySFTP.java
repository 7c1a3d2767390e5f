/*
 * Downloads one remote file over SFTP on port 22 and returns its contents as a Base64 string, or
 * null whenever any step fails. The directory part of the path is checked first. The whole file is
 * then read into memory and encoded, and the session is disconnected in a finally block.
 */
package cat.gencat.justicia.otj.sftp;

import cat.gencat.justicia.otj.filesystem.Base64;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * <p>
 * SFTP transfer from client &lt;-- server.
 * </p>
 */
public class TransferGetBase64BySFTP extends CommonSFTPTransfer {
	/**
	 * <p>
	 * Bringing access to files in a client.
	 * </p>
	 * 
	 * @param server server
	 * @param username username
	 * @param password password
	 * @param fileRemote remote file
	 * @param timeout timeout
	 * @return remote file base 64 coding
	 */
	public static final String transferGetWithPassword(String server, String username, String password, String fileRemote, int timeout) {
		init(TransferGetBase64BySFTP.class);
		logger.info("transferGetWithPassword(): server=" + server + ", fileRemote=" + fileRemote);
		Session session = null;
		ChannelSftp sftp = null;
		try {
			if (fileRemote == null) {
				return null;
			}
			// getPath supplies the directory that is checked; a null result ends the call before
			// connecting.
			String pathRemote = getPath(fileRemote);
			if (pathRemote == null) {
				return null;
			}
			session = connect(server, 22, username, password, null, timeout);
			sftp = openChannelSFTP(session);
			if (sftp == null || !sftp.isConnected()) {
				return null;
			}
			int existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
			if (existDirectory == 0) {
				InputStream is = null;
				ByteArrayOutputStream bos = null;
				try {
					is = sftp.get(fileRemote);
					bos = new ByteArrayOutputStream();
					// Reads in chunks of 16384 bytes until read returns -1, so the whole file is
					// buffered before it is encoded.
					byte[] data = new byte[16384];
					int nRead;
					while ((nRead = is.read(data, 0, data.length)) != -1) {
						bos.write(data, 0, nRead);
					}
					bos.flush();
					return Base64.encodeDataToString(bos.toByteArray());
				} finally {
					if (bos != null) {
						bos.close();
					}
					if (is != null) {
						is.close();
					}
				}
			} else {
				return null;
			}
		} catch (Exception e) {
			// Every failure ends as null, the same value as the other early exits, so callers
			// cannot tell the causes apart.
			printaExcepcioLimitat(e);
			return null;
		} finally {
			disconnect(session, sftp);
		}
	}
}
