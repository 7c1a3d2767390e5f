/*
 * Provides static FTPS operations: uploading and downloading a file, checking that a file or
 * directory exists, creating, listing and deleting directories, and deleting files. Each public
 * operation has three overloads that fill in class defaults and delegate to a private worker.
 * Every worker that connects opens its own session through connect, logs out, and disconnects in a
 * finally block. Many workers first call existeixDirectori, which opens a separate session of its
 * own, so one public call can open several sessions, and a recursive delete opens more for each
 * subdirectory. Results are int codes: 0 for success, 1 for general failure, and usually 2 for a
 * missing directory. Checked connection and I/O errors are logged and turned into codes instead of
 * being thrown.
 */
package cat.gencat.justicia.otj.ftps;

import cat.gencat.justicia.otj.base.BaseFTPTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClientEJCAT;

public final class FTPSTransfer extends BaseFTPTransfer {
    
    /**
     * The shortest overloads pass this to the FTPSClientEJCAT constructor as the security protocol
     * name.
     */
    private static final String PROTOCOL_TLS="TLS";
    
    /**
     * Standard FTP control port. It is used together with IMPLICIT false by the shortest
     * overloads.
     */
    private static final int PORT=21;
    
    /**
     * Default for the shortest overloads: the session is switched to binary type, so bytes are
     * copied unchanged.
     */
    private static final boolean  BINARY_TRANSFER = true;
    
    /**
     * Passive mode by default, so connect calls enterLocalPassiveMode after login.
     */
    private static final boolean   PASSIVE = true;
    
    /**
     * False means passive mode on IPv4 does not use EPSV.
     */
    private static final boolean   EPSV = false;
    
    /**
     * Passed to the client constructor as its implicit-mode flag.
     */
    private static final boolean   IMPLICIT = false;
    
    /**
     * 2*60*1000 = 120000 ms, two minutes. connect uses it as both the default socket timeout and
     * the connect timeout.
     */
    private static final int DEFAULT_TIMEOUT=2*60*1000;
    
    /**
     * Downloads fileRemote into fileLocal using every class default. It returns transfer's code: 0
     * when done, 2 when the remote parent directory is missing, and 1 otherwise.
     */
    public static int transferGet(final String server,final String username,final String password,final String fileRemote,final String fileLocal) {
        return transfer(false,server,PORT,PROTOCOL_TLS,username,password,fileRemote,fileLocal,BINARY_TRANSFER,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);
    }    
    
    /**
     * The caller chooses port, protocol, file type and timeout. Passive mode, EPSV and implicit
     * mode keep the class defaults.
     */
    public static int transferGet(final String server,final int port,final String protocol,final String username,final String password,final String fileRemote,final String fileLocal,final boolean binaryTransfer,final int timeout) {
        return transfer(false,server,port,protocol,username,password,fileRemote,fileLocal,binaryTransfer,PASSIVE,EPSV,IMPLICIT,timeout);
    }            

    /**
     * Full download form, where every connection setting comes from the caller.
     */
    public static int transferGet(final String server,final int port,final String protocol,final String username,final String password,final String fileRemote,final String fileLocal,final boolean binaryTransfer,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        return transfer(false,server,port,protocol,username,password,fileRemote,fileLocal,binaryTransfer,isPassive,useEPSV,isImplicit,timeout);
    }        
    
    /**
     * Uploads fileLocal to fileRemote with all defaults. The codes match transferGet, and a
     * missing remote parent directory gives 2 before any upload is tried.
     */
    public static int transferPut(final String server,final String username,final String password,final String fileRemote,final String fileLocal) {
        return transfer(true,server,PORT,PROTOCOL_TLS,username,password,fileRemote,fileLocal,BINARY_TRANSFER,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);
    }
    
    /**
     * Upload with caller-chosen port, protocol, file type and timeout, and default passive, EPSV
     * and implicit settings.
     */
    public static int transferPut(final String server,final int port,final String protocol,final String username,final String password,final String fileRemote,final String fileLocal,final boolean binaryTransfer,final int timeout) {
        return transfer(true,server,port,protocol,username,password,fileRemote,fileLocal,binaryTransfer,PASSIVE,EPSV,IMPLICIT,timeout);
    }           
    
    /**
     * Full upload form, where every connection setting comes from the caller.
     */
    public static int transferPut(final String server,final int port,final String protocol,final String username,final String password,final String fileRemote,final String fileLocal,final boolean binaryTransfer,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        return transfer(true,server,port,protocol,username,password,fileRemote,fileLocal,binaryTransfer,isPassive,useEPSV,isImplicit,timeout);
    }            
    
    /**
     * Deletes one remote file. Returns 0 when deleted, 2 when its parent directory is missing, and
     * 1 for anything else, including a file that is not there.
     */
    public static int deleteFile(final String server,final String username,final String password,final String fileName){
        return esborrarFitxer(server,PORT,PROTOCOL_TLS,username,password,fileName,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);     
    }
    
    public static int deleteFile(final String server,final int port,final String protocol,final String username,final String password,final String fileName,final int timeout){
        return esborrarFitxer(server,port,protocol,username,password,fileName,PASSIVE,EPSV,IMPLICIT,timeout);     
    }
    
    public static int deleteFile(final String server,final int port,final String protocol,final String username,final String password,final String fileName,final boolean  isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout){
        return esborrarFitxer(server,port,protocol,username,password,fileName,isPassive,useEPSV,isImplicit,timeout);     
    }

    /**
     * Returns 0 when fileName is a regular file, 2 when its directory exists but holds no such
     * file, 3 when the directory is missing, and 1 on connection failure. Note the 3, where the
     * other operations use 2 for a missing directory.
     */
    public static int existFile(final String server,final String username,final String password,final String fileName){
        return existeixFitxer(server,PORT,PROTOCOL_TLS,username,password,fileName,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);     
     }    
    
    public static int existFile(final String server,final int port,final String protocol,final String username,final String password,final String fileName,final int timeout){
        return existeixFitxer(server,port,protocol,username,password,fileName,PASSIVE,EPSV,IMPLICIT,timeout);     
    }    
    
    public static int existFile(final String server,final int port,final String protocol,final String username,final String password,final String fileName,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout){
        return existeixFitxer(server,port,protocol,username,password,fileName,isPassive,useEPSV,isImplicit,timeout);     
    }
    
    /**
     * Returns 0 when the directory exists, 2 when it does not, and 1 when the session fails. The
     * paths "" and "/" always count as existing once connected.
     */
    public static int existDirectory(final String server,final String username,final String password,final String directory){
        return existeixDirectori(server,PORT,PROTOCOL_TLS,username,password,directory,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);     
    }
    
    public static int existDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final int timeout){
        return existeixDirectori(server,port,protocol,username,password,directory,PASSIVE,EPSV,IMPLICIT,timeout);     
    }
    
    public static int existDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout){
        return existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);     
    }    
    
    /**
     * Returns 0 when the server accepts MKD and 1 otherwise. Parent directories are neither
     * checked nor created.
     */
    public static int createDirectory(final String server,final String username,final String password,final String directory){
        return crearDirectori(server,PORT,PROTOCOL_TLS,username,password,directory,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);     
    }
    
    public static int createDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final int timeout){
        return crearDirectori(server,port,protocol,username,password,directory,PASSIVE,EPSV,IMPLICIT,timeout);     
    }
    
    public static int createDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout){
        return crearDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);     
    }    
    
    /**
     * force allows deleting a non-empty directory. recurse also allows descending into
     * subdirectories. Without force, a non-empty directory gives 1 and nothing is deleted.
     */
    public static int deleteDirectory(final String server,final String username,final String password,final String directory,final boolean force,final boolean recurse){
        return esborrarDirectori(server,PORT,PROTOCOL_TLS,username,password,directory,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT,force,recurse);     
    }
    
    public static int deleteDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final int timeout,final boolean force,final boolean recurse){
        return esborrarDirectori(server,port,protocol,username,password,directory,PASSIVE,EPSV,IMPLICIT,timeout,force,recurse);     
    }  
    
    public static int deleteDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout,final boolean force,final boolean recurse){
        return esborrarDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout,force,recurse);     
    }  
    
    /**
     * Returns 0 when empty, 3 when it has entries, 2 when missing, and 1 when the existence check
     * fails.
     */
    public static int isEmptyDirectory(final String server,final String username,final String password,final String directory){
        return esDirectoriBuit(server,PORT,PROTOCOL_TLS,username,password,directory,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);     
    }    
    
    public static int isEmptyDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final int timeout){
        return esDirectoriBuit(server,port,protocol,username,password,directory,PASSIVE,EPSV,IMPLICIT,timeout);     
    }  
    
    public static int isEmptyDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout){
        return esDirectoriBuit(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);     
    } 
    
    /**
     * Returns the entry names, or null when the directory is missing or the session fails. An
     * empty list means an existing directory with no entries.
     */
    public static List<String> listFilenamesInDirectory(final String server,final String username,final String password,final String directory) {
        return llistarFitxersEnDirectori(server,PORT,PROTOCOL_TLS,username,password,directory,PASSIVE,EPSV,IMPLICIT,DEFAULT_TIMEOUT);             
    }            
    
    public static List<String> listFilenamesInDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final int timeout) {
        return llistarFitxersEnDirectori(server,port,protocol,username,password,directory,PASSIVE,EPSV,IMPLICIT,timeout);             
    }                
    
    public static List<String> listFilenamesInDirectory(final String server,final int port,final String protocol,final String username,final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        return llistarFitxersEnDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);             
    }    
    
    /**
     * Runs two separate checks, existence and then listing, and each opens its own sessions. The
     * default of 1 stays only when the existence check itself returned 1.
     */
    private static int esDirectoriBuit(final String server,final int port,final String protocol,final String username, final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        init(FTPSTransfer.class);
        int resultat=1;
        int existDirectory=existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
        if(existDirectory==0) {
            // The listing repeats the existence check inside llistarFitxersEnDirectori, so this
            // path opens several sessions in total.
            final List<String>  filenames=llistarFitxersEnDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
            if((filenames!=null) && (!filenames.isEmpty())) {
                resultat=3;
            }else {
                resultat=0;
            }
        }else if(existDirectory==2) {
           resultat=2;
        }
        return resultat;
    }
    
    /**
     * Lists the directory in one session while a second session, inside existeixDirectori,
     * confirms that the directory exists. Returns null on a failed connect, a missing directory or
     * any exception, so callers can tell a failure from an empty directory.
     */
    private static List<String> llistarFitxersEnDirectori(final String server,final int port,final String protocol,final String username, final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        List<String> resultat=null;
        FTPSClientEJCAT ftps=null;
        init(FTPSTransfer.class);
        try {
            ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
            if(ftps!=null) {
                // Checking existence first makes a missing directory yield null instead of an
                // empty list, which callers could not tell apart from an empty directory.
                int existDirectory=existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
                if(existDirectory==0) {
                    final FTPFile[] files=ftps.listFiles(directory);
                    resultat=new LinkedList<String>();
                    for(int index=0;index<files.length;index++) {
                        final FTPFile file=files[index];
                        // Keeps every entry except directories named "." or "..". For example,
                        // entries ".", "..", "a.txt" and "sub" give ["a.txt", "sub"].
                        if(((file.isDirectory()) && 
                            (!file.getName().equals(".")) && 
                            (!file.getName().equals(".."))) || (!file.isDirectory())){
                            resultat.add(file.getName());
                        }
                    }                    
                }
                // Logout runs before the disconnect in finally. If it throws, the exception is
                // caught below and the list built so far is still returned.
                ftps.logout();
            }
        }catch(final Exception e) {
            // Unlike the other workers, this catches every Exception, so callers only ever see
            // null.
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }
        return resultat;
    }    
    
    /**
     * Returns 2 when the directory is missing. Returns 0 when it was empty and RMD succeeded, or
     * when it was non-empty, force was set and forceEsborrat succeeded. Returns 1 otherwise.
     * recurseEsborrat also calls this for each subdirectory with force and recurse set, so every
     * level of the tree opens fresh sessions.
     */
    private static int esborrarDirectori(final String server,final int port,final String protocol,final String username, final String password,final String directory,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout,final boolean force,final boolean recurse) { 
        int resultat=1;
        FTPSClientEJCAT ftps=null;
        init(FTPSTransfer.class);
        try {
            // Existence is checked in its own session before this method connects.
            final int existDir=existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
            if(existDir==0) {
                ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
                if(ftps!=null) {
                    // Only codes 0 and 3 lead anywhere below. A failed emptiness check (1) leaves
                    // the result at 1 without deleting anything.
                    final int isEmptyDir=esDirectoriBuit(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
                    // The && short-circuits, so RMD is sent only for an empty directory, and a
                    // refused RMD leaves the result at 1.
                    if ((isEmptyDir==0) && (ftps.removeDirectory(directory))){
                        resultat=0;
                    } else if((isEmptyDir==3) && (force)) {
                       // Reuses this open session for deleting files and removing the directory.
                       resultat=forceEsborrat(ftps,directory,recurse,server,port,protocol,username,password,isPassive,useEPSV,isImplicit,timeout);
                    }
                    ftps.logout();
                }
            }else if(existDir==2) {
                resultat=2;
            }
        }catch(final NoSuchAlgorithmException e) {
            printaExcepcioLimitat(e);
        }catch(final IOException e) {
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }
        return resultat;
    }    
    
    /**
     * Empties and removes a non-empty directory in the given session. If it holds only files, each
     * is deleted and the directory is removed. If it has subdirectories, the work goes to
     * recurseEsborrat only when recurse is set; otherwise the result is 1 and nothing is touched.
     */
    private static int forceEsborrat(final FTPSClientEJCAT ftps,final String directory,final boolean recurse,final String server,final int port,final String protocol,final String username, final String password,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) throws IOException {
        int resultat=1;
        final FTPFile[] files=ftps.listFiles(directory);
        // True only when the listing is non-empty and has no subdirectory other than "." and "..".
        boolean hiHaNomesFitxers=hiHaNomesFitxers(files);
        if(hiHaNomesFitxers) {
            // Names from the listing are used bare, so the session moves into the directory first
            // and each delete resolves relative to it.
            ftps.changeWorkingDirectory(directory);
            int resEsborrat=0;
            for(int index=0;index<files.length;index++) {
                FTPFile file=files[index];
                if(!file.isDirectory()) {
                    // A failed delete is recorded but the loop continues, so every file is tried
                    // before the directory removal is skipped.
                    if(!ftps.deleteFile(file.getName())) {
                        resEsborrat=1;
                    }
                }
            }
            // RMD is sent only when every delete succeeded. Otherwise the result is 1 and the
            // directory may be left partly emptied.
            if((resEsborrat==0) && (ftps.removeDirectory(directory))){
                resultat=0;
            }            
        }else if(recurse) {
           resultat=recurseEsborrat(ftps,files,directory,server,port,protocol,username,password,isPassive,useEPSV,isImplicit,timeout);
        }    
        return resultat;
    }
    
    /**
     * Walks the entries in listing order and stops at the first failure. Example: "/d" holding
     * subdirectory "s" and file "a.txt" (in that order). First esborrarDirectori("/d/s", force,
     * recurse) runs in new sessions. Then a.txt is deleted inside /d in this session, and finally
     * "/d" is removed.
     */
    private static int recurseEsborrat(final FTPSClientEJCAT ftps,final FTPFile[] files,final String directory,final String server,final int port,final String protocol,final String username, final String password,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) throws IOException {
        int resultat=1;
        int resDelete=0;
        // The loop ends as soon as resDelete is nonzero, so the entries after a failure are left
        // in place.
        for(int index=0;(index<files.length) && (resDelete==0);index++) {
            final FTPFile file=files[index];
            if((file.isDirectory()) && 
               (!file.getName().equals(".")) && 
               (!file.getName().equals(".."))){
                // Any nonzero code from the nested delete, including 2 for a missing subdirectory,
                // stops the walk. For "/d" and "s" the path is "/d/s".
                resDelete=esborrarDirectori(server,port,protocol,username,password,directory+"/"+file.getName(),isPassive,useEPSV,isImplicit,timeout,true,true);
            }else if(!file.isDirectory()){
                // The working directory is set before each file delete, so the bare entry name
                // resolves inside directory.
                ftps.changeWorkingDirectory(directory);
                if(!ftps.deleteFile(file.getName())) {
                   resDelete=1;
                }                
            }
        }
        // The directory is removed only after every entry was handled without failure; otherwise
        // the result is 1.
        if((resDelete==0) && (ftps.removeDirectory(directory))){
            resultat=0;
        }     
        return resultat;
    }            
    
    /**
     * Returns true when the listing has at least one entry and no real subdirectory. ".", ".." and
     * "f" give true; a listing holding directory "sub" gives false; an empty or null array gives
     * false.
     */
    private static boolean hiHaNomesFitxers(final FTPFile[] files) {
        boolean resultat=false;
        if((files!=null)&& (files.length>0)) {
            boolean trobatDirectory=false;
            // Stops at the first real subdirectory, because one is enough to decide.
            for(int index=0;(index<files.length) && (!trobatDirectory);index++) {
                final FTPFile file=files[index];
                if((file.isDirectory()) && 
                   (!file.getName().equals(".")) && 
                   (!file.getName().equals(".."))) {
                   trobatDirectory=true;
                }
             }
            resultat=!trobatDirectory;
        }
        return resultat;
    }
    /**
     * Sends a single MKD in one session without any existence check. Returns 0 when the server
     * accepts it, and 1 when it refuses or the session fails.
     */
    private static int crearDirectori(final String server,final int port,final String protocol,final String username, final String password,final String directory,final boolean  isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        int resultat=1;
        FTPSClientEJCAT ftps=null;
        init(FTPSTransfer.class);
        try {
            ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
            if(ftps!=null) {
                if(ftps.makeDirectory(directory)) {
                    resultat=0;
                }
                 ftps.logout();
            }
        }catch(final NoSuchAlgorithmException e) {
            printaExcepcioLimitat(e);
        }catch(final IOException e) {
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }
        return resultat;
    }        
    
    /**
     * Finds the file by listing its parent directory and comparing names, after first confirming
     * in a separate session that the parent exists.
     */
    private static int existeixFitxer(final String server,final int port,final String protocol,final String username, final String password,final String fileName,final boolean  isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) { 
        int resultat=1;
        FTPSClientEJCAT ftps=null;
        init(FTPSTransfer.class);
        try {
            // For "/in/a.txt" the parent is "/in". For "a.txt" it is "", which existeixDirectori
            // accepts without listing.
            final String directory=getPath(fileName);
            if(directory!=null) {
                final int existDir=existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
                if(existDir==0) {
                    ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
                    if(ftps!=null) {
                        // For "/in/a.txt" these give "a.txt" and "/in".
                        String nomFitxer=getName(fileName);
                        String nomDirectori=getPath(fileName);
                        final FTPFile[] files=ftps.listFiles(nomDirectori);
                        for(int index=0;index<files.length;index++) {
                            final FTPFile file=files[index];
                            // A match needs both the name and isFile, so a subdirectory with that
                            // name counts as absent.
                            if((file.getName().equals(nomFitxer)) &&
                                 (file.isFile())) {
                                resultat=0;
                                break;
                            }
                        }
                        // No match in an existing directory gives 2, which keeps 1 for connection
                        // or I/O failures.
                        if(resultat==1) {
                            resultat=2;
                        }
                        ftps.logout();
                    }
                }else if(existDir==2) {
                    // A missing parent directory maps to 3 here, while the other workers use 2.
                    resultat=3;
                }
            }
        }catch(final NoSuchAlgorithmException e) {
            printaExcepcioLimitat(e);
        }catch(final IOException e) {
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }
        return resultat;
    }     
   
    /**
     * Opens its own session on every call. Most other workers call it before connecting, so it
     * decides their "directory missing" outcome. The log line leaves out the password.
     */
    private static int existeixDirectori(final String server,final int port,final String protocol,final String username, final String password,final String directory,final boolean  isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        init(FTPSTransfer.class);
        logger.info("existeixDirectori(): server="+server+", port="+port+", protocol="+protocol+", username="+username+", directory="+directory+", isPassive="+isPassive+", useEPSV="+useEPSV+", isImplicit="+isImplicit);
        int resultat=1;
        FTPSClientEJCAT ftps=null;
        try {
            ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
            if(ftps!=null) {
                // The root "/" and the working directory "" are taken to exist without listing
                // them, because existDir cannot split them into a parent and a name.
                if(("".equals(directory)) || ("/".equals(directory))) {
                    resultat=0;
                }else {
                    // 0 when found, 2 when not. An I/O error while listing is caught below and
                    // leaves 1.
                    resultat=existDir(ftps,directory);
                }
                 ftps.logout();
            }
        }catch(final NoSuchAlgorithmException e) {
            printaExcepcioLimitat(e);
        }catch(final IOException e) {
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }        
        return resultat;
    }
    
    /**
     * Splits the path into a parent and a last name, lists the parent, and looks for a directory
     * entry with that name. One trailing "/" is dropped first, so "/a/b/" becomes "/a/b", which
     * gives parent "/a" and name "b". "/a" lists "/" looking for "a". A file with the matching
     * name gives 2, not 0.
     */
    private static int existDir(final FTPSClientEJCAT ftps,final String directory) throws IOException{
        int resultat=2;
        String nomDirectori;
        String rutaDirectori;
        if(directory.endsWith("/")) {
            nomDirectori=getName(directory.substring(0,directory.length()-1));
            rutaDirectori=getPath(directory.substring(0,directory.length()-1));            
        }else {
            nomDirectori=getName(directory);
            rutaDirectori=getPath(directory);
        }
        // Only the parent listing is read. The directory itself is never entered or listed here.
        final FTPFile[] files=ftps.listFiles(rutaDirectori);
        for(int index=0;index<files.length;index++) {
            final FTPFile file=files[index];
            if((file.getName().equals(nomDirectori)) &&
                 (file.isDirectory())) {
                resultat=0;
                break;
            }
        }           
        return resultat;
    }    
    
    /**
     * Deletes the file with one DELE on the full path given. Returns 0 when accepted, 2 when the
     * parent directory is missing, and 1 otherwise, including a missing file in an existing
     * directory.
     */
    private static int esborrarFitxer(final String server,final int port,final String protocol,final String username, final String password,final String fileName,final boolean  isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) { 
        int resultat=1;
        FTPSClientEJCAT ftps=null;
        init(FTPSTransfer.class);
        try {
            final String directory=getPath(fileName);
            if(directory!=null) {
                // The parent is checked in its own session so that a missing directory can be
                // reported as 2.
                final int existDir=existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
                if(existDir==0) {
                    ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
                    if(ftps!=null) {
                        if(ftps.deleteFile(fileName)) {
                            resultat=0;
                        }
                        ftps.logout();
                    }
                }else if(existDir==2) {
                    resultat=2;
                }
            }
        }catch(final NoSuchAlgorithmException e) {
            printaExcepcioLimitat(e);
        }catch(final IOException e) {
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }
        return resultat;
    }      
    
    
    
    /**
     * storeFile true uploads fileLocal to fileRemote; false downloads fileRemote into fileLocal.
     * The remote parent directory is confirmed in a separate session first, and a missing one
     * gives 2 without touching the local file.
     */
    private static int transfer(final boolean storeFile,final String server,final int port,final String protocol,final String username, final String password,final String fileRemote,final String fileLocal,final boolean binaryTransfer,final boolean isPassive,final boolean useEPSV,final boolean isImplicit,final int timeout) {
        init(FTPSTransfer.class);
        logger.info("transfer(): storeFile="+storeFile+", server="+server+", port="+port+", protocol="+protocol+", username="+username+", fileRemote="+fileRemote+", fileLocal="+fileLocal+", binaryTransfer="+binaryTransfer+", isPassive="+isPassive+", useEPSV="+useEPSV+", isImplicit="+isImplicit);
        int resultat=1;
        FTPSClientEJCAT ftps=null;
        try {
            final String directory=getPath(fileRemote);
            if(directory!=null) {
                final int existDir=existeixDirectori(server,port,protocol,username,password,directory,isPassive,useEPSV,isImplicit,timeout);
                if(existDir==0) {
                    ftps=connect(server,protocol,port,isImplicit,username,password,isPassive,useEPSV,timeout);
                    if(ftps!=null) {
                        // When binaryTransfer is false the type is left unset, so the session
                        // keeps the client's default type, which is ASCII in Commons Net and may
                        // change line endings.
                        if(binaryTransfer) {
                            ftps.setFileType(FTP.BINARY_FILE_TYPE);
                        }
                        if(storeFile) {
                            InputStream input=null;
                            try {
                                // A missing local file throws FileNotFoundException, an
                                // IOException, and the result stays 1.
                                input = new FileInputStream(new File(fileLocal));
                                if(ftps.storeFile(fileRemote,input)){
                                    resultat=0;
                                }
                            }finally {
                                // The local stream is closed before logout, whether storeFile
                                // succeeded or threw.
                                if(input!=null) {
                                    input.close();
                                }
                            }
                        }else {
                            OutputStream output=null;
                            try {
                                // FileOutputStream creates or truncates the local file before
                                // retrieval starts, so a failed download can leave an empty or
                                // partial file.
                                output = new FileOutputStream(new File(fileLocal));
                                if (ftps.retrieveFile(fileRemote,output)) {
                                    resultat=0;
                                }else {
                                    logger.error("Not retrieve "+fileRemote);
                                }
                            }finally {
                                if(output!=null) {
                                    output.close();
                                }
                            }
                        }
                        // Logout comes after the local stream is closed. The finally block below
                        // then disconnects.
                        ftps.logout();
                    }
                }else if(existDir==2) {
                    resultat=2;
                }
            }
        }catch(final NoSuchAlgorithmException e) {
            printaExcepcioLimitat(e);
        }catch(final IOException e) {
            printaExcepcioLimitat(e);
        }finally {
            disconnect(ftps);
        }
        return resultat;
    }
    
    /**
     * Returns the text after the last "/": "/a/b.txt" gives "b.txt". With no "/", the index is -1,
     * so the whole string is returned.
     */
    private static String getName(final String fileRemote) {
       return fileRemote.substring(getIndex(fileRemote)+1);
    }
    
    /**
     * Returns the text before the last '/', "/" when the only '/' is at index 0, or "" when there
     * is none. For "/a/b.txt" the index is 2 and the result is "/a". For "/b.txt" the result is
     * the root "/", and for "b.txt" it is "", the working directory. This method never returns
     * null.
     */
    private static String getPath(final String fileRemote) {
        String path="";
        final int index=getIndex(fileRemote);
        if(index>0) {
            path=fileRemote.substring(0,index);
        }else if(index==0) {
            path="/";
        }
       return path;
    }
    
    /**
     * Returns -1 when there is no "/", which getName and getPath both rely on.
     */
    private static int getIndex(final String fileRemote) {
        return fileRemote.lastIndexOf('/');
    }
    
    /**
     * Skips null clients, such as after a refused login, and clients no longer connected. An
     * IOException is logged and not rethrown, so the finally blocks that call this do not throw
     * from here.
     */
    private static void disconnect(final FTPSClientEJCAT ftps) {
        init(FTPSTransfer.class);
        if((ftps!=null)&&(ftps.isConnected())) {
            try {
                ftps.disconnect();
            }catch(final IOException e) {
                printaExcepcioLimitat(e);
            }
        }
    }
    
    /**
     * Connects, checks the greeting reply, logs in, and only then switches to passive mode. The
     * EPSV flag is set before enterLocalPassiveMode so that it applies to passive data
     * connections. A negative greeting causes a disconnect, and that client is returned, so
     * callers then fail on the first command. A refused login causes a disconnect and null.
     */
    private static FTPSClientEJCAT connect(final String server,final String protocol,final int port,final boolean isImplicit,final String username, final String password,final boolean  isPassive,final boolean useEPSV,final int timeout) throws SocketException, IOException,NoSuchAlgorithmException {
        init(FTPSTransfer.class);
        logger.info("connect(): server="+server+", protocol="+protocol+", port="+port+", username="+username+", isPassive="+isPassive+", useEPSV="+useEPSV);
        FTPSClientEJCAT ftps=new FTPSClientEJCAT(protocol,isImplicit);
        // A timeout of 0 or below leaves the client's own timeout settings unchanged.
        if(timeout>0) {
            ftps.setDefaultTimeout(timeout);
            ftps.setConnectTimeout(timeout);
        }
        ftps.connect(server,port);
        if(FTPReply.isPositiveCompletion(ftps.getReplyCode())) {
            if(ftps.login(username,password)){
                if(isPassive) {
                    ftps.setUseEPSVwithIPv4(useEPSV);
                    ftps.enterLocalPassiveMode();
                }
            }else {
                ftps.disconnect();
                ftps=null;
            }
        }else {
            ftps.disconnect();
        }
        return ftps;
    }
}
