package cat.gencat.justicia.otj.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Funcionalitat comuna a totes les classes de transferència: el logger i el registre d'excepcions.
 */
public class BaseFTPTransfer {

    /**
     * Nombre de línies de la traça que es registren per a cada excepció.
     */
    private static final int LINIES_TRACA = 5;

    protected static Logger logger = LoggerFactory.getLogger(BaseFTPTransfer.class);

    /**
     * Apunta el logger a la classe que fa la crida. Es crida al començament de cada punt d'entrada.
     * 
     * @param classe
     *            classe que registra els missatges.
     */
    protected static void init(final Class<?> classe) {
	logger = LoggerFactory.getLogger(classe);
    }

    /**
     * Registra una excepció amb la traça limitada a les primeres línies.
     * 
     * @param e
     *            excepció.
     */
    protected static void printaExcepcioLimitat(final Exception e) {
	final StringBuilder traca = new StringBuilder(String.valueOf(e));
	final StackTraceElement[] elements = e.getStackTrace();
	for (int i = 0; i < elements.length && i < LINIES_TRACA; i++) {
	    traca.append("\n\tat ").append(elements[i]);
	}
	logger.error(traca.toString());
    }
}
