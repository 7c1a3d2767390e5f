package org.apache.commons.net.ftp;

/**
 * Client FTPS de FTPSTransfer.
 */
public class FTPSClientEJCAT extends FTPSClient {

    /**
     * @param protocol
     *            protocol de seguretat (TLS, SSL).
     * @param isImplicit
     *            true per a FTPS implícit, false per a explícit (AUTH).
     */
    public FTPSClientEJCAT(final String protocol, final boolean isImplicit) {
	super(protocol, isImplicit);
    }
}
