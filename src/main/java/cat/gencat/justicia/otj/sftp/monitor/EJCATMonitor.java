package cat.gencat.justicia.otj.sftp.monitor;

import com.jcraft.jsch.SftpProgressMonitor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Monitor de progrés de les transferències SFTP: registra l'inici, els bytes transferits i el final.
 */
public class EJCATMonitor implements SftpProgressMonitor {

    private static final Logger logger = LoggerFactory.getLogger(EJCATMonitor.class);

    private long transferits = 0;

    public void init(int op, String src, String dest, long max) {
	transferits = 0;
	logger.info("init(): " + (op == SftpProgressMonitor.PUT ? "PUT" : "GET") + ", src=" + src + ", dest=" + dest + ", max=" + max);
    }

    public boolean count(long count) {
	transferits += count;
	logger.debug("count(): transferits=" + transferits);
	return true;
    }

    public void end() {
	logger.info("end(): transferits=" + transferits);
    }
}
