/*
 * Shared SFTP helpers built on JSch for subclasses. connect opens a session by password or, when
 * the password is null, by private key file, making up to three attempts. openChannelSFTP opens an
 * sftp channel on that session. putContent and getContent each connect, confirm that the parent
 * directory exists, write or read the whole file in memory, and close channel and session in a
 * finally block through disconnect. A static file-name charset is shared by all callers and
 * consumed by the next channel opened.
 */
package cat.gencat.justicia.otj.sftp;

import cat.gencat.justicia.otj.base.BaseFTPTransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Funcionalitat comuna a SFTP.
 */
public class CommonSFTPTransfer extends BaseFTPTransfer {
	
	/**
	 * Treats as transient only JSch errors whose message contains both "verify" and "false", so
	 * connect retries them; any other failure ends the retry loop at once.
	 */
	private static boolean esPotReintentar(Exception e){
		if( (e instanceof JSchException) && e.getMessage().contains("verify") && e.getMessage().contains("false")){
			return true;
		}
		return false;
	}
	
	/**
	 * Pauses 250 ms between connection attempts; if the thread is interrupted, the pause simply
	 * ends early.
	 */
	private static void espera(){
		try {
			Thread.sleep(250);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Shifts every character up by one code unit, so "abc" becomes "bcd"; getDecrementStr reverses
	 * it.
	 */
	public static String getIncrementStr(String s){
		StringBuilder s2 = new StringBuilder();
		for(char c: s.toCharArray()){
			try {
				c++;
				s2.append(c);
			} catch (Exception e) {
				s2.append("-");
			}
		}
		return s2.toString();
	}
	
	/**
	 * Shifts every character down by one code unit, turning "bcd" back into "abc".
	 */
	public static String getDecrementStr(String s){
		StringBuilder s2 = new StringBuilder();
		for(char c: s.toCharArray()){
			try {
				c--;
				s2.append(c);
			} catch (Exception e) {
				s2.append("-");
			}
		}
		return s2.toString();
	}

    /**
     * Returns a connected session, or null when both password and key file are null or no attempt
     * succeeds. A non-null password takes precedence and the key file is then ignored. Each branch
     * makes up to three attempts. A success breaks out; a retryable error or an unconnected
     * session waits 250 ms and tries again. Any other error is logged and ends the loop with
     * whatever session was last assigned.
     */
    protected static Session connect(String server, int port, String username, String password, String filePrivateKey, int timeout) throws IOException {
    	
    	Session session = null;    	
        init(CommonSFTPTransfer.class);
        if (password != null || filePrivateKey != null) {   
        	if (password != null) {
        		for(int i=0; i<3; i++){
	        		try {        		
		                session = connectWithPasswordAuthentication(server, port, username,password, timeout);
		                if(session != null && session.isConnected()){
		                	logger.debug("connectWithPasswordAuthentication() ok: RETRY="+i+", server="+server+", username="+username);	                	
		                	break;
		                }
		        	} catch (Exception e) {
		        		if(esPotReintentar(e)){
		        			logger.warn("connectWithPasswordAuthentication() failed with retry: "+e.getMessage()+", RETRY="+i+", server="+server+", username="+username);
		        		}else{
		        			logger.warn("connectWithPasswordAuthentication() failed without retry: "+e.getMessage()+", RETRY="+i+", server="+server+", username="+username);
		        			printaExcepcioLimitat(e);
		        			break;
		        		}
		        	}
	        		// Reached after every unsuccessful attempt that may be retried, including the
	        		// third, so a fully failed sequence spends about three pauses.
	        		espera();
        		}	            
	        } else {
	        	for(int i=0; i<3; i++){
	        		try {        		
		                session =  connectWithPrivateKeyAuthentication(server, port, username,filePrivateKey, timeout);
		                if(session != null && session.isConnected()){
		                	logger.debug("connectWithPrivateKeyAuthentication() ok: RETRY="+i+", server="+server+", username="+username);	                	
		                	break;
		                }
		        	} catch (Exception e) {
		        		if(esPotReintentar(e)){
		        			logger.warn("connectWithPrivateKeyAuthentication() failed with retry: "+e.getMessage()+", RETRY="+i+", server="+server+", username="+username);
		        		}else{
		        			logger.warn("connectWithPrivateKeyAuthentication() failed without retry: "+e.getMessage()+", RETRY="+i+", server="+server+", username="+username);
		        			printaExcepcioLimitat(e);
		        			break;
		        		}
		        	}
	        		espera();
	        	}	            
	        }            
        }
        return session;
    }
    
    /**
     * Loads the key file into memory, so a missing file throws IOException before any connection
     * is tried. The key is registered under the user name with no public key or passphrase, and
     * only public-key authentication is offered. The timeout is set before connecting.
     */
    protected static Session connectWithPrivateKeyAuthentication(String server, int port, String username, String filePrivateKey, int timeout) throws IOException, JSchException {
    	    	       
        Session session = null;
        JSch jsch = new JSch();
        byte[] privateKey = getBytesFromFile(filePrivateKey);
        jsch.addIdentity(username, privateKey, null, null);
        session = jsch.getSession(username, server, port);
        //Establecer propiedades
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        config.put("PreferredAuthentications", "publickey");
        session.setConfig(config);
        session.setTimeout(timeout);
        //realizar la conexion                                
        session.connect();
        return session;
    }
    
    /**
     * Retorna 0 si el directori existeix al servidor remot; si no existeix, llança una SftpException.
     * @param sftp
     * @param directoryRemote
     * @param timeout
     * @return
     * @throws SftpException 
     */
    protected static final int existDirectoryInternal(ChannelSftp sftp, String directoryRemote, int timeout) throws SftpException {
    	
        // stat throws SftpException for a missing path, so 0 is the only value returned and the
        // callers' == 0 checks pass whenever this line succeeds.
        sftp.stat(directoryRemote);
 
        return 0;
    }
    
    
    /**
     * Uploads content to the path in file on port 22 with password login. Returns true only after
     * both put and chmod succeed. Returns false without connecting when file is null or has no
     * parent ("/a.txt" gives a null path). Returns false when the channel is not connected. A
     * missing parent directory throws from existDirectoryInternal, and every exception propagates
     * after the connection is closed.
     */
    protected static boolean putContent(String server, String username, String password, String file, int timeout, byte[] content) throws Exception {
        Session session = null;
        ChannelSftp sftp = null;
        
		boolean retorn = false;
 
        try {
                if (file != null) {
                	String pathRemote = getPath(file);
                    if (pathRemote != null) {
 
                        // A null key path makes connect rely on the password; if that is null too,
                        // session is null, openChannelSFTP returns null and the upload is skipped.
                        session = connect(server, 22, username, password, null, timeout);
                        sftp = openChannelSFTP(session);
 
                        if (sftp != null && sftp.isConnected()) {
                            int existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
                            if (existDirectory == 0) {
                            	ByteArrayInputStream bis = null;
                            	try {
                            		bis = new ByteArrayInputStream(content);
                            		sftp.put(bis, file);
                                	
                            		if("osb_fmo".equals(username)){
                            			// Per a aquest usuari, el grup també té permís d'escriptura
                            			sftp.chmod(0660, file);
                            		}else{
                            			// Other users get owner read-write and group read-only;
                            			// chmod runs after put so it sets the final mode of the
                            			// uploaded file.
                            			sftp.chmod(0640, file);
                            		}
                                    retorn = true;
                            	} finally {
                                	if(bis!=null){
                                		bis.close();
                                	}
                                }
                            }
                        }
                    }
                }
        } finally {
            // Runs even when put, chmod or the directory check throws, closing the channel before
            // the session.
            disconnect(session, sftp);
        }
 
        return retorn;
}
    
    
    /**
     * Retorna el contingut d'un fitxer remot.
     * @param server
     * @param username
     * @param password
     * @param file
     * @param timeout
     * @return byte[]
     * @throws Exception
     */
    protected static byte[] getContent(String server, String username, String password, String file, int timeout) throws Exception {
        init(CommonSFTPTransfer.class);
        logger.info("getContent(): file="+file);
        Session session = null;
        ChannelSftp sftp = null;
 
        // Stays null when file is null, has no parent directory or the channel is not connected,
        // so those cases return null rather than throwing.
        byte[] transferredFile = null;
 
        try {
                if (file != null) {
                	String pathRemote = getPath(file);
                    if (pathRemote != null) {
 
                        session = connect(server, 22, username, password, null, timeout);
                        sftp = openChannelSFTP(session);
 
                        if (sftp != null && sftp.isConnected()) {
                            int existDirectory = existDirectoryInternal(sftp, pathRemote, timeout);
                            if (existDirectory == 0) {
                            	InputStream is = null;
                            	ByteArrayOutputStream bos = null;
                            	try {
                            		is = sftp.get(file);
                            		bos = new ByteArrayOutputStream();
                            		// Reads in 16 KB chunks until read returns -1 and keeps the
                            		// whole file in memory; a 40000-byte file could arrive as
                            		// 16384, 16384 and 7232 bytes.
                            		byte[] data = new byte[16384]; // 16K
                            		int nRead;
                            		while ((nRead = is.read(data, 0, data.length)) != -1)
                            		    bos.write(data, 0, nRead);
                            		bos.flush();
                            		transferredFile = bos.toByteArray();
                            	} finally {
                            		if(bos!=null){
                                		bos.close();
                                	}
                            		if(is!=null){
                                		is.close();
                                	}
                                }
                            }
                        }
                    }
                }
        } finally {
            disconnect(session, sftp);
        }
        return transferredFile;
    }

 
    /**
     * Retorna un array de bytes amb el contingut del fitxer especificat.
     * 
     * @param filename
     * @return
     * @throws IOException
     */
    protected static byte[] getBytesFromFile(String filename) throws IOException {
            // Sizes the buffer from file.length() and loops because one read may return fewer
            // bytes than requested. An empty file yields a zero-length array without reading. A
            // file that ends early stops the loop at EOF and makes the check below throw. A
            // missing file throws from the FileInputStream constructor.
            File file = new File(filename);
            InputStream is = new FileInputStream(file);

            byte[] bytes;
            try {
                    // Get the size of the file
                    long length = file.length();

                    // Create the byte array to hold the data
                    bytes = new byte[(int) length];

                    // Read in the bytes
                    int offset = 0;
                    int numRead = 0;
                    while (offset < bytes.length && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
                            offset += numRead;
                    }

                    // Ensure all the bytes have been read in
                    if (offset < bytes.length) {
                            throw new IOException("Could not completely read file " + file.getName());
                    }
            } finally {
                    is.close();
            }
            return bytes;
    }

 
    /**
     * Same settings as the key-based variant, but only password authentication is offered; errors,
     * including wrong credentials, propagate to connect, which decides whether to retry.
     */
    protected static Session connectWithPasswordAuthentication(String server, int port, String username, String password, int timeout) throws IOException, JSchException {

        Session session = null;
        JSch jsch = new JSch();
        session = jsch.getSession(username, server, port);
        session.setPassword(password);
        //Establecer propiedades
        Properties config = new Properties();
        config.put("StrictHostKeyChecking", "no");
        config.put("PreferredAuthentications", "password");
        session.setConfig(config);
        session.setTimeout(timeout);
        //realizar la conexion                                
        session.connect();
        return session;
 
    }
 
    /**
     * Returns everything before the last slash, or null when there is no slash or it is the first
     * character: "/data/in/a.xml" gives "/data/in", while "a.xml" and "/a.xml" give null.
     */
    protected static String getPath(String fileRemote) {
        String path = null;
        int i = getIndex(fileRemote);
        if (i > 0) {
                path = fileRemote.substring(0, i);
        }
        return path;
    }
    
    
    
    /**
     * Permet definir la codificació dels noms de fitxer en obrir el següent canal. Per exemple:
     * 
     * CommonSFTPTransfer.setCharset("ISO-8859-1");
     * 
     */
    private static String encCharset = null;
    
    public static String getCharset(){
    	return encCharset;
    }
    
    /**
     * The value stays set until a channel is successfully opened by openChannelSFTP, which clears
     * it; being static, it is shared by every caller of the class.
     */
    public static void setCharset(String newCharset){
    	encCharset = newCharset;
    }
 
    /**
     * Returns null when the session is null or unconnected. If opening or connecting the channel
     * fails, the error is logged and whatever was assigned is returned, so callers check
     * isConnected. A pending charset is applied to file names and then cleared, so it affects one
     * channel only. A failed encoding change is printed and the channel is still returned.
     */
    protected static ChannelSftp openChannelSFTP(Session session) {
        ChannelSftp sftp = null;
        if (session != null && session.isConnected()) {
            try {
                sftp = (ChannelSftp) session.openChannel("sftp");
                sftp.connect();
                // Si s'ha definit un charset, s'aplica a la codificació dels noms de fitxer
                if (encCharset != null) {
                    try {
                    	sftp.setFilenameEncoding(encCharset);
					} catch (SftpException e) {
						e.printStackTrace();
					}
                }
                // Es torna a la codificació per defecte
                encCharset=null;
            } catch (JSchException e) {
               printaExcepcioLimitat(e);
            }
 
        }
        return sftp;
    }
 
    /**
     * Gives -1 when there is no slash and 0 for a leading one; getPath treats both as having no
     * parent directory.
     */
    protected static int getIndex(String fileRemote) {
            return (fileRemote.lastIndexOf("/"));
    }

    /**
     * Tanca el canal i després la sessió, cadascun si no és null.
     * @param session
     * @param sftp
     */
    protected static void disconnect(Session session, ChannelSftp sftp) {
        if (sftp != null) {
            sftp.disconnect();
        }
        if (session != null) {
            session.disconnect();
        }
    }
}
