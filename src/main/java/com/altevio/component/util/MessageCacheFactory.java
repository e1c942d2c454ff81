package com.altevio.component.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import com.altevio.component.data.CacheableObject;
import com.altevio.component.exception.CacheException;

/**
 * Hands out the process's message caches by type: "Memory" and "File".
 */
public class MessageCacheFactory {
	private static final MessageCacheFactory factory = new MessageCacheFactory();

	private final MessageCache memoryCache = new MemoryCache();
	private MessageCache fileCache;

	private MessageCacheFactory() {
	}

	public static MessageCacheFactory getInstance() {
		return factory;
	}

	/**
	 * @param type "Memory" or "File"
	 * @return the one cache of that type
	 * @throws CacheException for any other type
	 */
	public synchronized MessageCache getMessageCache(String type) throws CacheException {
		if ("Memory".equalsIgnoreCase(type)) {
			return memoryCache;
		}
		if ("File".equalsIgnoreCase(type)) {
			if (fileCache == null) {
				// The folder comes from the hl7.cache.dir system property, or "hl7cache" under the
				// working directory. It is read once, at the first request.
				fileCache = new FileCache(new File(System.getProperty("hl7.cache.dir", "hl7cache")));
			}
			return fileCache;
		}
		throw new CacheException("Unknown cache type: " + type);
	}

	/**
	 * Keeps the very objects put, in memory.
	 */
	static class MemoryCache implements MessageCache {
		protected final HashMap entries = new HashMap();

		public synchronized CacheableObject get(Object key) {
			return (CacheableObject) entries.get(key);
		}

		public synchronized void put(Object key, CacheableObject value) {
			entries.put(key, value);
		}

		public synchronized void update(Object key, CacheableObject value) {
			// This calls the overridable put, so in a FileCache update also rewrites the entry's
			// file.
			put(key, value);
		}

		public synchronized void remove(Object key) {
			entries.remove(key);
		}

		public synchronized boolean containsKey(Object key) {
			return entries.containsKey(key);
		}

		public synchronized Set keySet() {
			return new HashSet(entries.keySet());
		}
	}

	/**
	 * Keeps the live objects as MemoryCache does, and also writes each entry that can be
	 * serialized to a file of the folder (key and entry), so that a later process reads it back
	 * when it makes this cache. An entry that cannot be serialized lives in memory only.
	 */
	static class FileCache extends MemoryCache {
		private final File folder;

		FileCache(File folder) {
			this.folder = folder;
			// listFiles returns null when the folder could not be made or read, and then the cache
			// starts empty.
			folder.mkdirs();
			File[] files = folder.listFiles();
			if (files == null) {
				return;
			}
			for (File file : files) {
				if (!file.getName().endsWith(".ser")) {
					continue;
				}
				try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
					// Java evaluates arguments left to right, so the key is read before the entry,
					// in the order put writes them.
					entries.put(in.readObject(), in.readObject());
				} catch (IOException | ClassNotFoundException e) {
					// A file that cannot be read back (cut short, or of a changed class) holds no entry.
				}
			}
		}

		public synchronized void put(Object key, CacheableObject value) {
			// Memory is updated first, so the entry stays live even when the file write below
			// throws.
			super.put(key, value);
			File file = fileOf(key);
			// Serialized in memory first, so that an object that cannot be serialized leaves no
			// partial file.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(key);
				out.writeObject(value);
			} catch (IOException e) {
				// Not serializable: memory only, and no older file may bring back an older entry.
				file.delete();
				return;
			}
			try {
				Files.write(file.toPath(), bytes.toByteArray());
			} catch (IOException e) {
				// The interface declares no checked exception, so a failed write is rethrown
				// unchecked.
				throw new UncheckedIOException(e);
			}
		}

		public synchronized void remove(Object key) {
			super.remove(key);
			// A key with no file is handled the same way; the delete result is not checked.
			fileOf(key).delete();
		}

		/** The file of a key: the hex of its text, so any key gives a distinct, valid name. */
		private File fileOf(Object key) {
			StringBuilder name = new StringBuilder();
			// Key "A1" gives the UTF-8 bytes 0x41 0x31 and the file "4131.ser".
			for (byte b : String.valueOf(key).getBytes(StandardCharsets.UTF_8)) {
				name.append(String.format("%02x", b));
			}
			return new File(folder, name.append(".ser").toString());
		}
	}
}
