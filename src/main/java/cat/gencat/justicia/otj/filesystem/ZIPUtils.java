package cat.gencat.justicia.otj.filesystem;

import cat.gencat.justicia.otj.base.BaseFTPTransfer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZIPUtils extends BaseFTPTransfer {

    /**
     * Comprimeix una llista de fitxers en un fitxer zip.
     * 
     * Compress the list of files specified in "pathFitxersEntrada" and "nomFitxersEntrada" into the "nomFitxerSortida" file.
     * 
     * @param pathFitxersEntrada
     *            path on son els fitxers a comprimir. coincidèix amb la posició de "nomFitxersEntrada".
     * @param nomFitxersEntrada
     *            nom del fitxers a comprimir. coincidèix amb la posició de "pathFitxersEntrada".
     * @param pathFitxerSortida
     *            path del fitxer ZIP de sortida.
     * @param nomFitxerSortida
     *            nom del fitxer ZIP de sortida.
     * @return 0=èxit, 1=error intern, 2=error fitxer origen no trobat.
     */
    public static int compress(final String[] pathFitxersEntrada, final String[] nomFitxersEntrada, final String pathFitxerSortida, final String nomFitxerSortida) {
    	int retorn=1;
    	init(ZIPUtils.class);
    	if (pathFitxersEntrada==null || nomFitxersEntrada==null ||	pathFitxersEntrada.length!=nomFitxersEntrada.length ||
    		pathFitxerSortida==null || pathFitxerSortida.trim().equals("") || nomFitxerSortida==null || nomFitxerSortida.trim().equals("")) 
    		return retorn;
    	
        ZipOutputStream out=null;
        try {
        	boolean noExisteix=false;
        	
        	//comprova que existeixen tots el fitxers a comprimir 
        	for (int i=0; i<pathFitxersEntrada.length && !noExisteix; i++) {
        		final String pathFitxerEntrada=pathFitxersEntrada[i];
        		final String nomFitxerEntrada=nomFitxersEntrada[i];
        		final File fitxerEntrada=new File(pathFitxerEntrada + nomFitxerEntrada);
        		
        		if (!fitxerEntrada.exists()) {
        			noExisteix=true;
            		retorn=2;
            		logger.error("ERROR el fitxer " + pathFitxerEntrada + nomFitxerEntrada + " no existeix");
            		break;
        		}
        	}
        	
        	if (!noExisteix) {
	            out=new ZipOutputStream(new FileOutputStream(pathFitxerSortida + nomFitxerSortida));

	            for (int i=0; i<pathFitxersEntrada.length; i++) {
	        		final String pathFitxerEntrada=pathFitxersEntrada[i];
	        		final String nomFitxerEntrada=nomFitxersEntrada[i];
	            	
	            	FileInputStream in=null;
	                try {
	    	            in=new FileInputStream(pathFitxerEntrada + nomFitxerEntrada);
	    	            out.putNextEntry(new ZipEntry(nomFitxerEntrada));
	    	            final byte[] buf=new byte[1024];
	    	            int len;
	    	            while ((len=in.read(buf))>0) {
	    	                out.write(buf, 0, len);
	    	            }
	    	            out.closeEntry();
	                } finally {
	                	if (in!=null) 
	                		try {in.close();} 
	                	catch (IOException e) { }
	                }
	            }
	            
	            retorn = 0;
        	}
    	} catch (IOException e) {
    		printaExcepcioLimitat(e);
    	} finally {
        	if (out!=null) try {out.close();} 
    		catch (IOException e) { retorn=1; }
        }

        return retorn;
    }
    
    /**
     * Comprova el contingut de un fitxer Zip.
     * 
     * Inspect the content of the selected Zip file.
     * 
     * @param pathFitxerEntrada
     *            path del fitxer a llistar el contingut
     * @param nomFitxerEntrada
     *            nom del fitxers a llistar el contingut
     * @return null=fitxer inexistent, llista amb el nom dels fitxer que forma la zip.
     */
    public static List<String> listContents(final String pathFitxerEntrada, final String nomFitxerEntrada) {
        List<String> resultat=null;
    	init(ZIPUtils.class);
        ZipFile zf=null;
        try {
            zf=new ZipFile(pathFitxerEntrada + nomFitxerEntrada);
            resultat=new LinkedList<String>();
            
            for (Enumeration entries=zf.entries(); entries.hasMoreElements();) {
                final String zipEntryName=((ZipEntry) entries.nextElement()).getName();
                resultat.add(zipEntryName);
            }
        } catch (IOException e) {
    		logger.error("ERROR llistant el contingut del fitxer " + pathFitxerEntrada + nomFitxerEntrada);
        } finally {
            if (zf!=null) try {zf.close();} 
            catch (IOException e) { }
        }
        
        return resultat;
    }
    
    /**
     * Descomprimeix un fitxer Zip, dins del path especificat.
     * 
     * Decompress the selected zip file into the path specified.
     * 
     * @param pathFitxerEntrada
     *            path del fitxer ZIP de entrada.
     * @param nomFitxerEntrada
     *            nom del fitxer ZIP de entrada.
     * @param pathFitxerSortida
     *            path del de sortida per descomprimir els fitxers del ZIP. Els fitxers es descomprimeixen amb el mateix nom.
     * @return 0=èxit, 1=error intern, 2=error fitxer origen no trobat.
     */
    public static int decompress(final String pathFitxerEntrada, final String nomFitxerEntrada, final String pathFitxerSortida) {
    	int retorn=1;
    	init(ZIPUtils.class);
    	
    	if (pathFitxerEntrada==null || pathFitxerEntrada.trim().equals("") || nomFitxerEntrada==null || nomFitxerEntrada.trim().equals("") || 
    		pathFitxerSortida==null ||  pathFitxerSortida.trim().equals("")) 
    		return retorn;	
    
    	final byte[] buffer=new byte[1024];
    	ZipInputStream in=null;
    	try {
    		final File fitxerEntrada=new File(pathFitxerEntrada + nomFitxerEntrada);
    		if (fitxerEntrada.exists()) {
    			in=new ZipInputStream(new FileInputStream(fitxerEntrada));
    			ZipEntry entry=null;
				while ((entry=in.getNextEntry())!=null) {
					// les entrades amb ".." escriurien fora del path de sortida
					if (entry.getName().matches("(.*[/\\\\])?\\.\\.([/\\\\].*)?")) {
						logger.error("ERROR entrada no permesa " + entry.getName() + " al fitxer " + pathFitxerEntrada + nomFitxerEntrada);
						continue;
					}
					// les carpetes de les entrades es creen dins del path de sortida
					final File fitxerSortida=new File(pathFitxerSortida + entry.getName()).getAbsoluteFile();
					if (entry.isDirectory()) {
						fitxerSortida.mkdirs();
						continue;
					}
					fitxerSortida.getParentFile().mkdirs();
                	
                	FileOutputStream out=null;
                	try {
	                	out=new FileOutputStream(pathFitxerSortida + entry.getName());
	                    int len;
	                    while ((len=in.read(buffer))>0) {
	                        out.write(buffer, 0, len);
	                    }
                	} finally {
	                	if (out!=null) out.close();
                	}
                }
				retorn = 0;
    		} else {
    			retorn = 2;
        		logger.error("ERROR el fitxer " + pathFitxerEntrada + nomFitxerEntrada + " no existeix");
    		}
    	} catch (FileNotFoundException e) {
    		printaExcepcioLimitat(e);
    	} catch (IOException e) {
    		printaExcepcioLimitat(e);
    	} finally {
        	if (in!=null) try {in.close();} 
    		catch (IOException e) { }
        }
    	
    	return retorn;
    }

}
