package cat.gencat.justicia.otj;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FileSystemView;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;

/**
 * Real test servers, started once per test JVM on 127.0.0.1: Apache FtpServer on port 21 (FTP and
 * explicit FTPS on the same listener) and Apache MINA SSHD with SFTP on port 22.
 */
public final class Servidors {

    public static final String HOST = "127.0.0.1";
    public static final String USUARI = "usuari";
    public static final String OSB = "osb_fmo";
    /** FTP account whose home is "/limitat": it logs in there and can't remove it. */
    public static final String LIMITAT = "limitat";
    public static final String PASSWORD = "secret";

    private static Path ftpHome;
    private static Path sftpHome;
    private static String clauPrivada;

    static {
	System.setProperty("org.slf4j.simpleLogger.log.org.apache.ftpserver", "warn");
	System.setProperty("org.slf4j.simpleLogger.log.org.apache.mina", "warn");
	System.setProperty("org.slf4j.simpleLogger.log.org.apache.sshd", "warn");
    }

    /** The FTP user's home folder: remote "/x" is ftp().resolve("x"). */
    public static synchronized Path ftp() throws Exception {
	if (ftpHome == null) {
	    Path home = Files.createTempDirectory("ftp");
	    File keystore = home.getParent().resolve(home.getFileName() + ".p12").toFile();
	    Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "ftp",
		    "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost", "-validity", "2", "-storetype", "PKCS12",
		    "-keystore", keystore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
	    if (keytool.waitFor() != 0) {
		throw new IllegalStateException("keytool failed");
	    }
	    SslConfigurationFactory ssl = new SslConfigurationFactory();
	    ssl.setKeystoreFile(keystore);
	    ssl.setKeystoreType("PKCS12");
	    ssl.setKeystorePassword(PASSWORD);
	    ListenerFactory listener = new ListenerFactory();
	    listener.setServerAddress(HOST);
	    listener.setPort(21);
	    listener.setSslConfiguration(ssl.createSslConfiguration());
	    listener.setImplicitSsl(false);

	    PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
	    users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
	    UserManager userManager = users.createUserManager();
	    for (String nom : List.of(USUARI, LIMITAT)) {
		BaseUser user = new BaseUser();
		user.setName(nom);
		user.setPassword(PASSWORD);
		user.setHomeDirectory(home.toString());
		user.setAuthorities(List.of(new WritePermission()));
		userManager.save(user);
	    }
	    Files.createDirectory(home.resolve(LIMITAT));

	    FtpServerFactory server = new FtpServerFactory();
	    server.addListener("default", listener.createListener());
	    server.setUserManager(userManager);
	    server.setFtplets(Collections.singletonMap("unix", new DefaultFtplet() {
		// As on a Unix server, an account logs in to its home "/name" when there is one and
		// can't remove it. FtpServer refuses RMD of the session's working folder (450), which
		// Unix servers allow: step to the parent first, as FTPSTransfer's force delete expects.
		@Override
		public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws FtpException {
		    FileSystemView view = session.getFileSystemView();
		    if ("RMD".equals(request.getCommand()) && request.hasArgument()) {
			String path = view.getFile(request.getArgument()).getAbsolutePath();
			if (path.equals("/" + session.getUser().getName())) {
			    session.write(new DefaultFtpReply(550, "Permission denied."));
			    return FtpletResult.SKIP;
			}
			if (path.equals(view.getWorkingDirectory().getAbsolutePath())) {
			    view.changeWorkingDirectory("..");
			}
		    }
		    return FtpletResult.DEFAULT;
		}

		@Override
		public FtpletResult onLogin(FtpSession session, FtpRequest request) throws FtpException {
		    if (session.isLoggedIn()) {
			session.getFileSystemView().changeWorkingDirectory("/" + session.getUser().getName());
		    }
		    return FtpletResult.DEFAULT;
		}
	    }));
	    server.createServer().start();
	    ftpHome = home;
	}
	return ftpHome;
    }

    /** The SFTP root folder of every account: remote "/x" is sftp().resolve("x"). */
    public static synchronized Path sftp() throws Exception {
	if (sftpHome == null) {
	    Path home = Files.createTempDirectory("sftp");
	    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
	    generator.initialize(2048);
	    KeyPair key = generator.generateKeyPair();
	    Path keyFile = home.getParent().resolve(home.getFileName() + ".pem");
	    Files.write(keyFile, ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(key.getPrivate().getEncoded())
		    + "\n-----END PRIVATE KEY-----\n").getBytes(StandardCharsets.US_ASCII));

	    SshServer sshd = SshServer.setUpDefaultServer();
	    sshd.setHost(HOST);
	    sshd.setPort(22);
	    sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
	    sshd.setPasswordAuthenticator((u, p, s) -> PASSWORD.equals(p) && (USUARI.equals(u) || OSB.equals(u)));
	    sshd.setPublickeyAuthenticator((u, k, s) -> USUARI.equals(u) && KeyUtils.compareKeys(k, key.getPublic()));
	    sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
	    sshd.setFileSystemFactory(new VirtualFileSystemFactory(home));
	    sshd.start();
	    clauPrivada = keyFile.toString();
	    sftpHome = home;
	}
	return sftpHome;
    }

    /** The private key file (RSA, PKCS#8 PEM) that the SFTP server accepts for USUARI. */
    public static String clau() throws Exception {
	sftp();
	return clauPrivada;
    }

    /** A new empty folder under root with a unique name, as remote path "/name". */
    public static String carpeta(Path root, String prefix) throws Exception {
	return "/" + Files.createTempDirectory(root, prefix).getFileName();
    }
}
