package cat.gencat.justicia.otj.filesystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Codificació i descodificació Base64.
 */
public final class Base64 {

    /**
     * Descodifica un text Base64.
     * 
     * @param base64
     *            text codificat.
     * @return bytes descodificats.
     */
    public static byte[] decodeData(final String base64) {
	return java.util.Base64.getMimeDecoder().decode(base64);
    }

    /**
     * Codifica uns bytes en Base64.
     * 
     * @param data
     *            bytes a codificar.
     * @return bytes del text codificat.
     */
    public static byte[] encodeData(final byte[] data) {
	return java.util.Base64.getEncoder().encode(data);
    }

    /**
     * Codifica uns bytes en Base64.
     * 
     * @param data
     *            bytes a codificar.
     * @return text codificat.
     */
    public static String encodeDataToString(final byte[] data) {
	return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * Descodifica uns bytes Base64 i els escriu en un fitxer temporal nou.
     * 
     * @param base64
     *            bytes del text codificat.
     * @return nom del fitxer temporal amb el path.
     * @throws IOException
     *             excepció.
     */
    public static String decodeAndTmpWrite(final byte[] base64) throws IOException {
	final File fitxer = File.createTempFile("otj", ".tmp");
	final FileOutputStream out = new FileOutputStream(fitxer);
	try {
	    out.write(java.util.Base64.getMimeDecoder().decode(base64));
	} finally {
	    out.close();
	}
	return fitxer.getAbsolutePath();
    }
}
