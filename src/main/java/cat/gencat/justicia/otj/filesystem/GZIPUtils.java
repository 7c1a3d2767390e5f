package cat.gencat.justicia.otj.filesystem;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * Compressió GZIP.
 */
public final class GZIPUtils {

    /**
     * Comprimeix un contingut en format GZIP.
     * 
     * @param contingut
     *            bytes a comprimir.
     * @return bytes comprimits.
     * @throws IOException
     *             excepció.
     */
    public static byte[] compress(final byte[] contingut) throws IOException {
	final ByteArrayOutputStream bos = new ByteArrayOutputStream();
	final GZIPOutputStream out = new GZIPOutputStream(bos);
	try {
	    out.write(contingut);
	} finally {
	    out.close();
	}
	return bos.toByteArray();
    }
}
