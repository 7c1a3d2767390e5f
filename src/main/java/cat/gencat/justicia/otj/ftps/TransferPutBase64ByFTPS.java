/*
 * Uploads Base64 text over FTPS. Each overload decodes the text into a temporary local file with
 * Base64.decodeAndTmpWrite. It then passes that file's name to the matching
 * FTPSTransfer.transferPut overload, so the transfer layer only ever sees a local path. Any
 * exception is logged and gives 1; otherwise the FTPSTransfer result is returned unchanged.
 */
package cat.gencat.justicia.otj.ftps;

import cat.gencat.justicia.otj.base.BaseFTPTransfer;
import cat.gencat.justicia.otj.filesystem.Base64;

/**
 * Classe que ofereix mètodes per transferir fitxers via FTPS.
 *
 */
public class TransferPutBase64ByFTPS extends BaseFTPTransfer {

    public static final int transferPut(String server, String username, String password, String fileRemote, String base64){       
        // Starts at 1 so that a failure while decoding or transferring, which skips the assignment
        // below, is reported as an error code.
        int resultat = 1;      
        init(TransferPutBase64ByFTPS.class);
        try {
        	// getBytes() uses the platform default charset; a null base64 throws here and ends in
        	// the catch with result 1.
        	String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
			resultat = FTPSTransfer.transferPut(server, username, password, fileRemote, filenameOut);
		} catch (Exception e) {
			printaExcepcioLimitat(e);
		}        
 
        return resultat;
    }
    
    
    
    public static int transferPut(String server, int port, String protocol, String username, String password, String fileRemote, String base64, boolean binaryTransfer, int timeout) {
        int resultat = 1;
        init(TransferPutBase64ByFTPS.class);
        try {
        	String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
        	resultat = FTPSTransfer.transferPut(server, port, protocol, username,password, fileRemote, filenameOut, binaryTransfer, timeout);
        } catch (Exception e) {
        	printaExcepcioLimitat(e);
        }
        return resultat;
    }
    
    
    
    /**
     * Same flow as the other overloads, adding passive-mode, EPSV and implicit-TLS switches that
     * are forwarded as given.
     */
    public static int transferPut(String server, int port, String protocol, String username, String password, String fileRemote, String base64, boolean binaryTransfer, boolean isPassive, boolean useEPSV, boolean isImplicit, int timeout) {
        int resultat = 1;
        init(TransferPutBase64ByFTPS.class);
        try {
        	String filenameOut = Base64.decodeAndTmpWrite(base64.getBytes());
        	resultat =  FTPSTransfer.transferPut(server, port, protocol, username, password, fileRemote, filenameOut, binaryTransfer, isPassive, useEPSV, isImplicit, timeout);
        } catch (Exception e) {
           printaExcepcioLimitat(e);
        }
        return resultat;
    }


}
