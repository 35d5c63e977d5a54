/*
 * Keeps named byte records in a static map filled lazily from files, plus a set of the records
 * commit must rewrite. open, openInput and overlay all get a record through image, which loads it
 * from disk on first use. Bytes written through openOutput stay in a private buffer until close,
 * then land in memory through overlay. commit writes each changed record to a temporary file,
 * syncs it and renames it over the real one. openStream and readAll serve the bundled resources,
 * which are found by name through PngResourceIds.
 */
package jp.ralrerel.majan17;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The phone's scratchpad: named byte records, kept in memory and saved as files sp_NAME.bin in
 * the app's files directory, and read access to the bundled data files. A write overlays the
 * bytes it covers and never truncates a record.
 */
final class ConfigStore {
	// Keyed by file, so a new files directory (for example in the next test) starts empty.
	private static final Map<File, byte[]> records = new HashMap<>();
	/**
	 * A file leaves this set only after its rename succeeds, so a failed commit keeps it, and
	 * every file not yet reached, for the next commit.
	 */
	private static final Set<File> dirty = new HashSet<>();

	private ConfigStore() {
	}

	/**
	 * Makes the record exist with at least size bytes; bytes never stored read as zero.
	 */
	static synchronized void open(String name, int size) {
		File file = file(name);
		byte[] data = image(file);
		// Example: a stored record of 8 bytes opened with size 16 becomes 16 bytes, the last 8
		// zero; opened with size 4 it stays at 8, since open never shrinks. open does not mark the
		// record dirty, so the padding reaches disk only with a later write.
		if (data == null || data.length < size) {
			records.put(file, data == null ? new byte[size] : Arrays.copyOf(data, size));
		}
	}

	/**
	 * Reads the record from offset on, as it stands after the last closed write, committed or
	 * not. Reading past its end gives EOFException.
	 */
	static synchronized DataInputStream openInput(String name, int offset) throws IOException {
		byte[] data = image(file(name));
		if (data == null) {
			throw new FileNotFoundException(name);
		}
		// The clone makes the stream a snapshot: writes closed after this call do not change what
		// it reads.
		return new DataInputStream(new ByteArrayInputStream(data.clone(), offset, data.length - offset));
	}

	/**
	 * Writes at offset; the bytes reach the record when the stream is closed, and the disk at the
	 * next commit. The record is created if absent and grows if the write passes its end.
	 */
	static DataOutputStream openOutput(final String name, final int offset) {
		// Not synchronized: the caller fills the buffer without the lock, and only close takes it,
		// through overlay.
		return new DataOutputStream(new ByteArrayOutputStream() {
			@Override
			public void close() {
				overlay(name, offset, toByteArray());
			}
		});
	}

	/**
	 * Saves every record changed since the last commit, each through a temporary file.
	 */
	static synchronized void commit() throws IOException {
		for (Iterator<File> it = dirty.iterator(); it.hasNext();) {
			File file = it.next();
			File temp = new File(file.getPath() + ".tmp");
			try (FileOutputStream out = new FileOutputStream(temp)) {
				out.write(records.get(file));
				out.getFD().sync();
			}
			// A failed rename leaves the temporary file beside the record and throws before
			// it.remove, so this record stays dirty.
			if (!temp.renameTo(file)) {
				throw new IOException("cannot replace " + file);
			}
			it.remove();
		}
	}

	/**
	 * Returns the whole bundled file (a GIF, or Main.mld) as one stream, so that a single read
	 * gets all of it. An unknown name gives FileNotFoundException.
	 */
	static InputStream openStream(String fileName) throws IOException {
		int id = PngResourceIds.getPngResourceId(fileName);
		if (id == -1) {
			throw new FileNotFoundException(fileName);
		}
		// AppContext.appContext must be set; the resource is read in full and closed before the
		// copy is returned.
		try (InputStream in = AppContext.appContext.getResources().openRawResource(id)) {
			return new ByteArrayInputStream(readAll(in));
		}
	}

	private static synchronized void overlay(String name, int offset, byte[] bytes) {
		File file = file(name);
		byte[] data = image(file);
		// Example: an 8-byte record with 4 bytes written at offset 6 gives end 10. The record
		// grows to 10 bytes, bytes 6 to 9 are replaced and bytes 0 to 5 are kept.
		int end = offset + bytes.length;
		if (data == null || data.length < end) {
			data = data == null ? new byte[end] : Arrays.copyOf(data, end);
		}
		System.arraycopy(bytes, 0, data, offset, bytes.length);
		records.put(file, data);
		dirty.add(file);
	}

	/**
	 * The record's bytes, read from its file at first use; null when it was never stored or the
	 * file cannot be read.
	 */
	private static byte[] image(File file) {
		byte[] data = records.get(file);
		// A failed read is not cached, so every later call tries the file again.
		if (data == null) {
			try (InputStream in = new FileInputStream(file)) {
				data = readAll(in);
				records.put(file, data);
			} catch (IOException e) {
				// no record
			}
		}
		return data;
	}

	private static File file(String name) {
		// Example: the name "config" maps to sp_config.bin.
		return new File(AppContext.appContext.getFilesDir(), "sp_" + name + ".bin");
	}

	// The whole stream; MahjongView reads its HTTP replies with it too.
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
