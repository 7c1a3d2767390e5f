/*
 * Works on a shared SFTP folder. One method builds a directory path on the server segment by
 * segment, creating missing folders. The other uploads a local file by delegating to SFTPTransfer
 * with password login. createCarpetaRecursivament returns 0 or 1, while createFitxer passes on
 * SFTPTransfer's code.
 */
package cat.gencat.justicia.otj.sftp;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

public class GDOSharedFolderSFTPTransfer extends CommonSFTPTransfer {
	
    /**
     * Connects on port 22 with a 120-second timeout and walks path from the root, so "a/b" and
     * "/a/b/" both end at /a/b. Empty segments from doubled or trailing slashes are skipped. Any
     * exception, including from mkdir or chmod, is logged and gives 1; otherwise the result is 0.
     */
    public static final int createCarpetaRecursivament(String server, String username, String password, String path) {
    	      
        init(GDOSharedFolderSFTPTransfer.class);
        logger.info("createCarpetaRecursivament(): server="+server+", username="+username+", path="+path);
        Session session = null;
        ChannelSftp sftp = null;
        try {
        	
        	session = CommonSFTPTransfer.connect(server, 22, username, password, null, 120000);
        	sftp = openChannelSFTP(session);
        	
            if (sftp != null && sftp.isConnected()) {
            	// Els subdirectoris es separen amb /
            	sftp.cd("/");
				String[] carpetes = path.split("/");
				for (String carpeta : carpetes) {
	        			if(carpeta.length()>0){
		        			try {
			        			sftp.cd(carpeta);
			        			logger.info(sftp.pwd());
		        			} catch (SftpException e) {
		        				// La carpeta no existeix: es crea
		        				sftp.mkdir(carpeta);
		        				// New folders get full access for owner and group and none for
		        				// others, and the walk then enters them.
		        				sftp.chmod(0770, carpeta);
		        				sftp.cd(carpeta);
		        			}
	        			}
				}
        	}            
       } catch (Exception e) {
    	   
            printaExcepcioLimitat(e);
            return 1;
        }  finally {
            CommonSFTPTransfer.disconnect(session, sftp);
        }  
        return 0;
    }
    
    
    public static final int createFitxer(String server, String username, String password, String fileRemote, String fileLocal) {
        
    	init(GDOSharedFolderSFTPTransfer.class);
        logger.info("createFitxer(): server="+server+", username="+username+", fileRemote="+fileRemote+", fileLocal="+fileLocal);
        return SFTPTransfer.transferPutWithPassword(server, username, password, fileRemote, fileLocal);
    }
    

}
