// Stand-in for the storage device's services (part of the device stand-in): one connection's
// login and the capabilities it serves over the device's folder. The folder is the device's one
// volume, at the URI "/" + device name, and each folder in it is a share; the URIs under it are
// its paths.
package standin.device;

import app.codec2.Formats;

import com.lanladex.roof.authentication.exceptions.NotAllowedException;
import com.lanladex.roof.client.rpc.template.PasswordTemplate;
import com.lanladex.roof.exception.InterfaceUnavailableException;
import com.lanladex.roof.fileio.FileAttributes;
import com.lanladex.roof.fileio.FileType;
import com.lanladex.roof.fileio.IFileIO;
import com.lanladex.roof.fileio.ModeOpen;
import com.lanladex.roof.fileio.exceptions.AccessDeniedException;
import com.lanladex.roof.fileio.exceptions.DoesNotExistException;
import com.lanladex.roof.fileio.exceptions.EndOfFileException;
import com.lanladex.roof.fileio.exceptions.InvalidHandleException;
import com.lanladex.roof.fileio.exceptions.InvalidPathException;
import com.lanladex.roof.fileio.exceptions.NoNextException;
import com.lanladex.roof.infos.GeneralInfo;
import com.lanladex.roof.infos.IInfosInterface;
import com.lanladex.roof.infos.IVolumesFileIOInterface;
import com.lanladex.roof.infos.OS;
import com.lanladex.roof.infos.ProductType;
import com.lanladex.roof.infos.ProtocolFileIO;
import com.lanladex.roof.infos.VolumesFileIO;
import com.lanladex.roof.nas_authentication.INasAuthInterface;
import com.lanladex.roof.nas_config.Access;
import com.lanladex.roof.nas_config.ISimpleSharingInterface;
import com.lanladex.roof.nas_config.ListInfo;
import com.lanladex.roof.nas_config.Share;
import com.lanladex.roof.nas_config.ShareAccessThrough;
import com.lanladex.roof.nas_config.SimpleUser;
import com.lanladex.roof.nas_config.Through;
import com.lanladex.roof.nas_network.INasNetworkInterface;
import com.lanladex.roof.welcomexp.IWelcomeXpInterface;

import digest.Digest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class DeviceFolder {

	static final List<Class<?>> SERVED = Arrays.<Class<?>> asList(IInfosInterface.class, IWelcomeXpInterface.class,
			IVolumesFileIOInterface.class, IFileIO.class, ISimpleSharingInterface.class, INasAuthInterface.class,
			INasNetworkInterface.class);
	/** Served before login. */
	static final List<Class<?>> OPEN = Arrays.<Class<?>> asList(IInfosInterface.class, IWelcomeXpInterface.class);

	private final DeviceStandIn device;
	private String user;
	private byte[] token;
	private int nextHandle = 1;
	private final Map<Integer, RandomAccessFile> files = new HashMap<Integer, RandomAccessFile>();
	private final Map<Integer, Iterator<File>> listings = new HashMap<Integer, Iterator<File>>();
	final Volumes volumes = new Volumes();

	DeviceFolder(DeviceStandIn device) {
		this.device = device;
	}

	synchronized Class<?> capability(String name) {
		for (Class<?> c : SERVED) {
			if (DeviceRpcServer.capabilityOf(c).equals(name)) {
				if (user == null && !OPEN.contains(c)) {
					throw new NotAllowedException();
				}
				return c;
			}
		}
		throw new InterfaceUnavailableException(name);
	}

	Object target(Class<?> iface) {
		return iface == IVolumesFileIOInterface.class ? volumes : this;
	}

	synchronized void closeAll() {
		for (RandomAccessFile f : files.values()) {
			try {
				f.close();
			} catch (IOException ignored) {
			}
		}
		files.clear();
	}

	// the connection (IRpcClient)

	List<String> capabilities() {
		List<String> names = new ArrayList<String>();
		// each capability and its implementation (the app asks for one below the name)
		for (Class<?> c : SERVED) {
			names.add(DeviceRpcServer.capabilityOf(c));
			names.add(DeviceRpcServer.capabilityOf(c) + ".impl.v1");
		}
		return names;
	}

	synchronized boolean authenticate(String login, ByteBuffer obfuscated) throws Exception {
		byte[] hash = new byte[20];
		Digest digest = new Digest();
		byte[] password = device.password.getBytes(StandardCharsets.UTF_8);
		digest.update(password, 0, password.length);
		digest.digest(hash);
		byte[] expected = PasswordTemplate.obfuscate(device.login, Formats.bytesToHex(hash));
		if (login.equals(device.login) && ByteBuffer.wrap(expected).equals(obfuscated)) {
			user = login;
		}
		return user != null;
	}

	synchronized ByteBuffer getToken() {
		token = new byte[32];
		new SecureRandom().nextBytes(token);
		return ByteBuffer.wrap(token);
	}

	/**
	 * The certificate must be signed by the storage service's key and the signature made over the
	 * last token with the certificate's key; its subject's common name is then the user.
	 */
	synchronized boolean verifySignature(ByteBuffer certificate, ByteBuffer signature) {
		byte[] der = new byte[certificate.remaining()];
		certificate.get(der);
		byte[] sig = new byte[signature.remaining()];
		signature.get(sig);
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der));
			cert.checkValidity();
			cert.verify(device.issuerKey);
			Signature check = Signature.getInstance(new Digest().getAlgorithm().replace("-", "") + "withRSA");
			check.initVerify(cert.getPublicKey());
			check.update(token);
			if (!check.verify(sig)) {
				return false;
			}
			user = cert.getSubjectX500Principal().getName().replaceFirst("^CN=([^,]*).*$", "$1");
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// infos, welcome, account, network, sharing

	GeneralInfo get_infos() {
		GeneralInfo info = new GeneralInfo();
		info.friendly_name = device.name;
		info.product_id = "standin";
		info.registration_id = device.deviceId.toString();
		info.product_type = ProductType.NAS;
		info.os = OS.UNKNOWN;
		return info;
	}

	boolean get_welcome_done() {
		return true;
	}

	synchronized SimpleUser mySelf() {
		SimpleUser me = new SimpleUser();
		me.id = 1;
		me.login = user;
		return me;
	}

	boolean get_remote_access_status() {
		return true;
	}

	List<ShareAccessThrough> myShares(ListInfo query) {
		List<ShareAccessThrough> shares = new ArrayList<ShareAccessThrough>();
		for (File folder : children("/" + device.name)) {
			if (folder.isDirectory()) {
				ShareAccessThrough s = new ShareAccessThrough();
				s.share = new Share();
				s.share.id = shares.size() + 1;
				s.share.name = folder.getName();
				s.share.description = "";
				s.access = Access.FULL;
				s.through = Through.DIRECT;
				s.totalSize = device.folder.getTotalSpace();
				s.usedSize = s.totalSize - device.folder.getUsableSpace();
				shares.add(s);
			}
		}
		return shares;
	}

	final class Volumes {
		List<VolumesFileIO> get_infos() {
			VolumesFileIO v = new VolumesFileIO();
			v.name = device.name;
			v.uri = "/" + device.name;
			v.protocol = ProtocolFileIO.NATIVE;
			v.total_size = device.folder.getTotalSpace();
			v.used_size = v.total_size - device.folder.getUsableSpace();
			return Arrays.asList(v);
		}

		int get_number_of_volumes() {
			return 1;
		}
	}

	// fileio

	private File file(String uri) {
		String root = "/" + device.name;
		if (!(uri.equals(root) || uri.startsWith(root + "/")) || Arrays.asList(uri.split("/")).contains("..")) {
			throw new InvalidPathException();
		}
		return new File(device.folder, uri.substring(root.length()));
	}

	private File existing(String uri) {
		File f = file(uri);
		if (!f.exists()) {
			throw new DoesNotExistException();
		}
		return f;
	}

	private String uri(File f) {
		String path = f.getAbsolutePath().substring(device.folder.getAbsolutePath().length());
		return "/" + device.name + path.replace(File.separatorChar, '/');
	}

	String resolveURI(String uri) {
		return uri(existing(uri.replaceAll("/+$", "")));
	}

	String getURI(String path) {
		return resolveURI(path);
	}

	String getName(String uri) {
		return existing(uri).getName();
	}

	FileAttributes getAttributes(String uri) {
		return attributes(existing(uri));
	}

	private FileAttributes attributes(File f) {
		FileAttributes a = new FileAttributes();
		a.id = uri(f);
		a.name = f.equals(device.folder) ? device.name : f.getName();
		a.type = f.isDirectory() ? FileType.FOLDER : FileType.FILE;
		a.fileSize = f.isDirectory() ? 0 : f.length();
		a.creationDate = f.lastModified() / 1000;
		a.modificationDate = f.lastModified() / 1000;
		return a;
	}

	boolean exists(String uri) {
		return file(uri).exists();
	}

	int getChildrenCount(String uri) {
		return children(uri).length;
	}

	private File[] children(String uri) {
		File[] list = existing(uri).listFiles();
		if (list == null) {
			throw new com.lanladex.roof.fileio.exceptions.InvalidTypeException();
		}
		Arrays.sort(list);
		return list;
	}

	synchronized int enumerateChildren(String uri) {
		listings.put(nextHandle, Arrays.asList(children(uri)).iterator());
		return nextHandle++;
	}

	synchronized List<FileAttributes> getNextChildrenWithAttributes(int iterator, int count) {
		Iterator<File> it = listings.get(iterator);
		if (it == null) {
			throw new InvalidHandleException();
		}
		if (!it.hasNext()) {
			throw new NoNextException();
		}
		List<FileAttributes> next = new ArrayList<FileAttributes>();
		while (it.hasNext() && next.size() < count) {
			next.add(attributes(it.next()));
		}
		return next;
	}

	synchronized List<String> getNextChildren(int iterator, int count) {
		List<String> next = new ArrayList<String>();
		for (FileAttributes a : getNextChildrenWithAttributes(iterator, count)) {
			next.add(a.id);
		}
		return next;
	}

	synchronized void closeEnumeration(int iterator) {
		listings.remove(iterator);
	}

	String getParent(String uri) {
		File f = existing(uri);
		if (f.equals(device.folder)) {
			throw new com.lanladex.roof.fileio.exceptions.RootReachedException();
		}
		return uri(f.getParentFile());
	}

	String findChild(String uri, String name) {
		return uri(existing(uri + "/" + name));
	}

	List<String> getPath(String uri) {
		return Arrays.asList(uri(existing(uri)).split("/"));
	}

	String createFolder(String parentUri, String name) {
		File f = new File(existing(parentUri), name);
		if (!f.mkdir() && !f.isDirectory()) {
			throw new AccessDeniedException();
		}
		return uri(f);
	}

	String createFile(String parentUri, String name) throws IOException {
		File f = new File(existing(parentUri), name);
		f.createNewFile();
		return uri(f);
	}

	/**
	 * An empty destination keeps the item in its folder, under the new name.
	 */
	String move(String sourceUri, String destUri, String newName) {
		File from = existing(sourceUri);
		File to = new File(destUri.isEmpty() ? from.getParentFile() : existing(destUri), newName);
		if (!from.renameTo(to)) {
			throw new AccessDeniedException();
		}
		return uri(to);
	}

	void deleteItem(String uri) {
		if (!existing(uri).delete()) {
			throw new AccessDeniedException();
		}
	}

	void deleteAll(String uri) {
		delete(existing(uri));
	}

	private void delete(File f) {
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		f.delete();
	}

	synchronized int open(String uri, ModeOpen mode) throws IOException {
		boolean write = mode == ModeOpen.WRITE || mode == ModeOpen.BINARY_WRITE;
		files.put(nextHandle, new RandomAccessFile(existing(uri), write ? "rw" : "r"));
		return nextHandle++;
	}

	private synchronized RandomAccessFile handle(int handle) {
		RandomAccessFile f = files.get(handle);
		if (f == null) {
			throw new InvalidHandleException();
		}
		return f;
	}

	long getContentSize(int handle) throws IOException {
		return handle(handle).length();
	}

	ByteBuffer read(int handle, long offset, int size, int mode) throws IOException {
		RandomAccessFile f = handle(handle);
		synchronized (f) {
			if (offset >= f.length()) {
				throw new EndOfFileException();
			}
			byte[] data = new byte[(int) Math.min(size, f.length() - offset)];
			f.seek(offset);
			f.readFully(data);
			return ByteBuffer.wrap(data);
		}
	}

	void write(int handle, long offset, ByteBuffer buffer) throws IOException {
		RandomAccessFile f = handle(handle);
		synchronized (f) {
			f.seek(offset);
			f.getChannel().write(buffer);
		}
	}

	void truncate(int handle, long newSize) throws IOException {
		handle(handle).setLength(newSize);
	}

	void flush(int handle) throws IOException {
		handle(handle).getFD().sync();
	}

	synchronized void close(int handle) throws IOException {
		RandomAccessFile f = files.remove(handle);
		if (f != null) {
			f.close();
		}
	}

	void waitForSynchronized(int handle, int msWaitingLimit) {
	}

	/**
	 * A handle is released by close; nothing further is held for it.
	 */
	boolean destroy(int destroyMask, int deferredTimeLimit) {
		return true;
	}

	void setLastMofificationDate(String uri, long seconds) {
		existing(uri).setLastModified(seconds * 1000);
	}
}
