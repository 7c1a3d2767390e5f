package cat.gencat.justicia.otj.filesystem;

import java.io.File;

/**
 * Permisos de fitxers i directoris locals.
 */
public final class UtilsFile {

    /**
     * Assigna permisos de lectura, escriptura i accés a un directori local.
     * 
     * @param path
     *            path del directori.
     * @param permet
     *            true dona els permisos, false els treu.
     * @param nomesPropietari
     *            true només per al propietari, false per a tothom.
     */
    public static void assignarPermisosDirectori(final String path, final boolean permet, final boolean nomesPropietari) {
	final File directori = new File(path);
	assignarPermisosFitxer(path, permet, nomesPropietari);
	directori.setExecutable(permet, nomesPropietari);
    }

    /**
     * Assigna permisos de lectura i escriptura a un fitxer local.
     * 
     * @param path
     *            path del fitxer.
     * @param permet
     *            true dona els permisos, false els treu.
     * @param nomesPropietari
     *            true només per al propietari, false per a tothom.
     */
    public static void assignarPermisosFitxer(final String path, final boolean permet, final boolean nomesPropietari) {
	final File fitxer = new File(path);
	fitxer.setReadable(permet, nomesPropietari);
	fitxer.setWritable(permet, nomesPropietari);
    }
}
