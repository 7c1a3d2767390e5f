package cat.gencat.justicia.otj.sftp;

import cat.gencat.justicia.otj.filesystem.Base64;
import cat.gencat.justicia.otj.filesystem.GZIPUtils;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.Session;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.apache.xmlbeans.XmlObject;

/**
 * Classe que ofereix m&egrave;todes per a la transfer&egrave;ncia de fitxers entre OSB i WLS
 *
 */
public class OsbToWlsSFTPTransfer extends CommonSFTPTransfer {
	
	
    /**
     * Comprova si existeix el fitxer de dest&iacute; i retorna un codi segons el resultat de la comprovaci&oacute;.
     * Si el fitxer de dest&iacute; existeix, retorna zero.
     * Si el fitxer de dest&iacute; no existeix, mou el fitxer d'origen al dest&iacute; i retorna el resultat del moviment.
     * En qualsevol altre cas, retorna -1 i no fa res.
     * @param serverSource
     * @param usernameSource
     * @param passwordSource
     * @param fileRemoteSource
     * @param serverTarget
     * @param usernameTarget
     * @param passwordTarget
     * @param fileRemoteTarget
     * @param timeout
     * @return
     */
    public static final int resoldreUbicacioSPICACOM(String serverSource, String usernameSource, String passwordSource, 
    								String fileRemoteSource, 
    								String serverTarget, String usernameTarget, String passwordTarget, 
    								String fileRemoteTarget, int timeout) {
        
    	init(OsbToWlsSFTPTransfer.class);
        logger.info("resoldreUbicacioSPICACOM(): serverSource="+serverSource+
        			", fileRemoteSource="+fileRemoteSource+
        			", serverTarget="+serverTarget+
        			", fileRemoteTarget="+fileRemoteTarget);
        
        int existeix = SFTPTransfer.existFileWithPassword(serverTarget, usernameTarget, passwordTarget, fileRemoteTarget);
        if(existeix == 0) return 0;
        // Destí no existeix
        if(existeix == 2) return SFTPTransfer.transferMoveWithPassword(serverSource, usernameSource, passwordSource, fileRemoteSource, 
        													serverTarget, usernameTarget, passwordTarget, fileRemoteTarget, timeout, false);
        // Altres casos
        return -1;
    }
    
    
    
    /**
     * Descodifica el contingut base64 i l'escriu al fitxer remot fileRemote.
     * 
     * 
     * @return 0 si tot ha anat bé
     */
    public static final int decodeAndWrite(String server, String username, String password, 
    				String fileRemote, String base64,
    				int timeout) {
        
    	init(OsbToWlsSFTPTransfer.class);
        logger.info("decodeAndWrite(): server="+server+", fileRemote="+fileRemote);
        int resultat = 1;
		try {
			// Descodifico el fitxer
			byte[] content = Base64.decodeData(base64);
			resultat = putContent(server, username, password, fileRemote, timeout, content) ? 0 : 1;
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
        return resultat;
    }
    
	

    public static final String exportarDocumentsAnnexos(String server, String username, String password, 
														String fileRemote, String base64, int timeout) {
    
		init(OsbToWlsSFTPTransfer.class);
		logger.info("exportarDocumentsAnnexos(): server="+server+", username="+username+", fileRemote="+fileRemote);
		
		String hashString = "";
		MessageDigest sha1 = null;
		try {
			// Descodifico el fitxer
			byte[] content = Base64.decodeData(base64);
			
			// Calculo el hash sha1 i el codifico en base64
			sha1 = MessageDigest.getInstance("SHA1");
			byte[] hash = Base64.encodeData(sha1.digest(content));
			
			// Creem l'estructura de directoris del fitxer
			forceDirectory(server, username, password, fileRemote.substring(0, fileRemote.lastIndexOf("/")), timeout);
			if (putContent(server, username, password, fileRemote, timeout, content)) {
				hashString = new String(hash);
			}
			
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		return hashString;
	}
    
    

	/**
	 * Force a list of directories.
	 */
	private static void forceDirectory(String server, String username, String password, String directory, int timeout) throws Exception {
		
		init(OsbToWlsSFTPTransfer.class);
		
		String[] subdirectories = directory.split("/");
		StringBuilder current = new StringBuilder();		
		Session session = null;
		ChannelSftp sftp = null;		
		try {   
			session = connect(server, 22, username, password, null, timeout);           
			sftp = openChannelSFTP(session);
			for (String sub : subdirectories) {
				current.append("/");
				current.append(sub);
				try {
	        		sftp.lstat(String.valueOf(current));
				} catch (Exception e) {
					sftp.mkdir(String.valueOf(current));
				}
			}
			
		} finally {
			disconnect(session, sftp);	
		}
	}



    /**
     * Desa un fitxer XML des d'un Object
     * @param object
     * @param fileRemote
     * @return
     */
    public static final int desarFitxerXMLObject(String server, String username, String password, String fileRemote, XmlObject object, int timeout) {

        init(OsbToWlsSFTPTransfer.class);
        logger.info("desarFitxerXMLObject(): server="+server+", fileRemote="+fileRemote);
        int resultat = 1;        
        ByteArrayOutputStream bos = new ByteArrayOutputStream(); 
        try {
        	object.save(bos);
        	resultat = putContent(server, username, password, fileRemote, timeout, bos.toByteArray()) ? 0 : 1;
        } catch (Exception e) {        	          	
        	printaExcepcioLimitat(e);
        } finally {
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException ex) {
                }
            }
        }                                
        return resultat;
    }
    
    
    
    /**
     * Retorna 0 si tot ha anat be. El fitxer queda comprimit al directori destí
     * @param directoriRemoteOrigen
     * @param directoriRemoteDesti
     * @param nomFitxer
     * @return
     */
    public static final int compress(String server, String username, String password, 
    		String directoriRemoteOrigen, String directoriRemoteDesti, String nomFitxer,
    		int timeout) {
    	
    	init(OsbToWlsSFTPTransfer.class);
    	logger.info("compress(): server="+server+", directoriRemoteOrigen="+directoriRemoteOrigen+", directoriRemoteDesti="+directoriRemoteDesti+", nomFitxer="+nomFitxer);
    	int resultat = 1;
    	try {
			byte[] contingutOriginal = getContent(server, username, password, directoriRemoteOrigen+"/"+nomFitxer, 0);
			byte[] contingutComprimit = GZIPUtils.compress(contingutOriginal);
			if (putContent(server, username, password, directoriRemoteDesti+"/"+nomFitxer+".gz", timeout, contingutComprimit)) {
				SFTPTransfer.deleteFileWithPassword(server, username, password, directoriRemoteOrigen+"/"+nomFitxer);				
				resultat = 0;
			}
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		  
    	return resultat;
    }
    
    
    
    /**
     * Retorna 0 si tot ha anat be. El fitxer queda comprimit al directori destí
     * Es deixa que s'imposin els permisos per defecte
     * @param directoriRemoteOrigen
     * @param directoriLocalDesti
     * @param nomFitxer
     * @return
     */
    public static final int compressRemoteToLocal(String server, String username, String password, 
    		String directoriRemoteOrigen, String directoriLocalDesti, String nomFitxer,
    		int timeout) {
    	
    	init(OsbToWlsSFTPTransfer.class);
    	logger.info("compressRemoteToLocal(): server="+server+", directoriRemoteOrigen="+directoriRemoteOrigen+", directoriLocalDesti="+directoriLocalDesti+", nomFitxer="+nomFitxer);
    	int resultat = 1;
    	FileOutputStream fos = null;
		try {
			byte[] contingutOriginal = getContent(server, username, password, directoriRemoteOrigen+"/"+nomFitxer, 0);
			byte[] contingutComprimit = GZIPUtils.compress(contingutOriginal);
			File f = new File (directoriLocalDesti+"/"+nomFitxer+".gz");
			if(f.exists()){
				f.delete();
			}
			fos = new FileOutputStream(f);
			fos.write(contingutComprimit);
			fos.flush();			
			SFTPTransfer.deleteFileWithPassword(server, username, password, directoriRemoteOrigen+"/"+nomFitxer);				
			resultat = 0;
		} catch (Exception e) {
			e.printStackTrace();
			printaExcepcioLimitat(e);
		} finally{
			if(fos!=null){
				try {
					fos.close();
				} catch (IOException e) {
					printaExcepcioLimitat(e);
				}
			}
		}
		  
    	return resultat;
    }
    
    
    
    public static byte[] getFitxerBytes(String server, String username, String password, String directoriRemote, String fitxerRemote, int timeout){
    	init(OsbToWlsSFTPTransfer.class);
    	logger.info("getFitxerBytes(): server="+server+", directoriRemote="+directoriRemote+", fitxerRemote="+fitxerRemote);
    	byte[] contingutRetorn = null;
    	try {
    		contingutRetorn = getContent(server, username, password, directoriRemote+"/"+fitxerRemote, timeout);
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
    	return contingutRetorn;
    }
    
    
    public static int escriureFitxer(String server, String username, String password, byte[] contingut, String directoriRemote, String fitxerRemote, int timeout){
		init(OsbToWlsSFTPTransfer.class);
		logger.info("escriureFitxer(): server="+server+", directoriRemote="+directoriRemote+", fitxerRemote="+fitxerRemote);
		int resultat = 1;
		try {
			resultat = putContent(server, username, password, directoriRemote+"/"+fitxerRemote, timeout, contingut) ? 0 : 1;
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}
		return resultat;
	}
    
    

}
