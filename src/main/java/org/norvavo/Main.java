package org.norvavo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.bind.DatatypeConverter;

/**
 * <p>
 * Main class for starting Gruj modules.
 * </p>
 * 
 * <p>
 * Check main method for usage.
 * </p>
 */
public final class Main {
	/**
	 * <p>
	 * Starts the module via Reflection.
	 * </p>
	 * 
	 * <p>
	 * Usage:
	 * </p>
	 * <blockquote>
	 * <code>java -jar gruj.jar [options] url/file.jar [path/]file2.jar [arguments]</code>
	 * </blockquote>
	 * 
	 * <p>
	 * Options:
	 * </p>
	 * <ul>
	 * <li><code>-q</code> ~ Quiet mode - do not output info messages to stdout
	 * </li>
	 * <li><code>-c[hash]</code> ~ Check the file againts SHA-1 or MD5 checksum
	 * </li>
	 * <li><code>-d</code> ~ Delete the cached file on checksum mismatch</li>
	 * <li><code>-m[class]</code> ~ Override main class or pass empty to skip
	 * run</li>
	 * </ul>
	 * 
	 * <p>
	 * Both URL and file must be defined; the first non-option parameter is the
	 * URL and the second one is the file.
	 * </p>
	 * 
	 * <p>
	 * All additional parameters are passed through to invoked module.
	 * </p>
	 * 
	 * @param args
	 *            Arguments.
	 * 
	 * @throws IOException
	 *             Could not download modules.
	 * @throws IllegalAccessException
	 *             Could not run the Java main method.
	 * @throws InvocationTargetException
	 *             Invoked main method has thrown an exception.
	 * @throws NoSuchAlgorithmException
	 *             MD5 and SHA-1 hashing algorithms are not present in
	 *             installation.
	 */
	public static void main(String[] args) throws IOException, IllegalAccessException, InvocationTargetException, NoSuchAlgorithmException {
		if (0 == args.length) {
			System.out.println("[info] Usage:");
			System.out.println("[info]   java -jar gruj.jar [options] url/file.jar [path/]file2.jar [arguments]");
			System.out.println("[info] Options:");
			System.out.println("[info]   -q        ~ Quiet mode - do not output info messages to stdout");
			System.out.println("[info]   -c[hash]  ~ Check the file againts SHA-1 or MD5 checksum");
			System.out.println("[info]   -d        ~ Delete the cached file on checksum mismatch");
			System.out.println("[info]   -m[class] ~ Override main class or pass empty to skip run");
			return;
		}

		boolean quiet = false;
		boolean delete = false;
		String sum = null;
		String mainClass = null;
		String sfil = null;
		String surl = null;
		// Process command line parameters
		String s;
		// The index outlives the loop. After the file argument it points just past it, so every
		// later argument is passed through untouched, even one that looks like an option. With no
		// file argument it ends at args.length and nothing is passed through.
		int i = 0;
		while (i < args.length) {
			s = args[i++];
			if (s.equals("-q")) {
				// quiet
				quiet = true;
			} else if (s.equals("-d")) {
				// delete cached file on invalid hash
				delete = true;
			} else if (s.startsWith("-c")) {
				// checksum
				sum = s.substring(2);
			} else if (s.startsWith("-m")) {
				// main class
				mainClass = s.substring(2);
			} else if (null != surl) {
				// url is filled, s must be file
				sfil = s;
				// this is the last meaningful parameter
				break;
			} else {
				// first non-option parameter is the url
				surl = s;
			}
		}

		// get pass-through args
		String[] runArgs = new String[args.length - i];
		System.arraycopy(args, i, runArgs, 0, runArgs.length);

		// print parameters
		if (!quiet) {
			System.out.println("[info] Starting gruj v3549 with parameters: ");
			if (null != sum) {
				System.out.println("[info]   Checksum: " + sum + (delete ? " [delete on mismatch]" : ""));
			}
			System.out.println("[info]   URL: " + surl);
			System.out.println("[info]   File: " + sfil);
			if (null != mainClass) {
				if (mainClass.isEmpty()) {
					System.out.println("[info]   Main class: Do not run");
				} else {
					System.out.println("[info]   Main class: " + mainClass);
				}
			}
			if (0 < runArgs.length) {
				StringBuilder sb = new StringBuilder("[info]   Pass-through parameters:");
				for (int k = 0; k < runArgs.length; k++) {
					// Backslashes and double quotes get a backslash in front, e.g. say "hi" is
					// shown as "say \"hi\"".
					sb.append(" \"").append(runArgs[k].replaceAll("[\\\\\\\"]", "\\\\$0")).append("\"");
				}
				System.out.println(sb);
			}
		}

		// checksum processing
		String sumFormat = null;
		if (null != sum) {
			// is this sum valid?
			final int len = sum.length();
			// The pattern also matches an empty string, so a bare -c falls through to the length
			// checks and gets the len == 0 message.
			if (!sum.matches("[0-9a-fA-F]*")) {
				System.out.println("[error] Checksum can only contain hexadecimal characters!");
				System.exit(-100);
			} else if (32 == len) {
				sumFormat = "MD5";
			} else if (40 == len) {
				sumFormat = "SHA-1";
			} else {
				System.out.println(len == 0 ? "[error] No checksum specified! (checksum must immediately follow the -c flag)"
						: "[error] Invalid checksum length - it must either be 32 (MD5) or 40 (SHA-1) characters in length!");
				System.exit(-100);
			}
		}

		// MUST be defined
		if (null == surl) {
			System.out.println("[error] URL was not defined!");
			System.exit(-101);
		}

		// verify URL
		URL url = null;
		// The URL is validated even when a cached file exists and may never be fetched.
		try {
			url = new URL(surl);
		} catch (final Exception e) {
			System.out.println("[error] URL could not be initialized (" + e.getMessage() + ")!");
			System.exit(-102);
		}

		// MUST be defined
		if (null == sfil) {
			System.out.println("[error] File was not defined!");
			System.exit(-103);
		}

		// verify file
		File file = null;
		try {
			// The canonical form is absolute, so a relative name still has a parent. Only a root
			// path has none, and the resulting exception ends with code -105.
			file = new File(sfil).getCanonicalFile();
			// parent must exist
			final File parent = file.getParentFile();
			if (!parent.exists()) {
				if (parent.mkdirs()) {
					System.out.println("[info] Created parent folder ...");
				} else {
					System.out.println("[error] Could not create parent folder!");
					System.exit(-104);
				}
			}
		} catch (final Exception e) {
			System.out.println("[error] File could not be initialized (" + e.getMessage() + ")!");
			System.exit(-105);
		}

		byte[] bytes = null;

		// download process - can be skipped on cache hit
		if (file.exists()) {
			// check cache
			final FileInputStream fis = new FileInputStream(file);
			try {
				bytes = new byte[(int) file.length()];
				fis.read(bytes);
			} finally {
				fis.close();
			}

			// Without a checksum an existing file is used as it is, and nothing is downloaded.
			if (null != sum) {
				String sumCheck;
				// check it!
				final boolean ok = (sumCheck = DatatypeConverter.printHexBinary(MessageDigest.getInstance(sumFormat).digest(bytes)))
						.equalsIgnoreCase(sum);
				if (!quiet) {
					System.out.println("[info] Cached file exists, calculated checksum: " + sumCheck + " [" + (ok ? "ok]" : "MISMATCH!]"));
				}
				if (!ok) {
					// must delete!
					bytes = null;
					if (delete) {
						if (file.delete()) {
							if (!quiet) {
								System.out.println("[warn] Deleted invalidated file (" + file + ") ...");
							}
						} else {
							System.out.println("[error] Could not delete invalidated file!");
							System.exit(-201);
						}
					} else {
						System.out.println("[error] Cached file checksum could not be matched, will not delete!");
						System.exit(-200);
					}
				}
			}
		}

		if (null == bytes) {
			// must download
			if (!quiet) {
				System.out.println("[info] Downloading file (" + url + ") ...");
			}

			// download
			final InputStream is = new BufferedInputStream(url.openStream());
			try {
				final ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int abyte;
				while (-1 != (abyte = is.read())) {
					baos.write(abyte);
				}
				bytes = baos.toByteArray();
			} finally {
				is.close();
			}

			// The download is checked before it is written, so content with the wrong checksum
			// never replaces the file on disk.
			if (null != sum) {
				String sumCheck;
				// check it!
				final boolean ok = (sumCheck = DatatypeConverter.printHexBinary(MessageDigest.getInstance(sumFormat).digest(bytes)))
						.equalsIgnoreCase(sum);
				if (!quiet) {
					System.out.println("[info] Calculated checksum: " + sumCheck + " [" + (ok ? "ok]" : "MISMATCH!]"));
				}
				if (!ok) {
					// checksum required and mismatch - just exit
					System.out.println("[error] Downloaded file does not match provided checksum, exiting!");
					System.exit(-300);
				}
			}

			// save
			if (!quiet) {
				System.out.println("[info] Writing file (" + file + ") ...");
			}
			final FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(bytes);
			} finally {
				fos.close();
			}
		}

		// if main class is specifically cleared, just quit
		if (null != mainClass && mainClass.isEmpty()) {
			System.out.println("[info] Will not run main class, exiting!");
			return;
		}

		// locate main class
		if (null == mainClass) {
			// read JAR MANIFEST.MF
			final ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(bytes));
			try {
				ZipEntry entry;
				while (null != (entry = zis.getNextEntry())) {
					if ("META-INF/MANIFEST.MF".equals(entry.getName())) {
						final Manifest manifest = new Manifest();
						manifest.read(zis);
						mainClass = manifest.getMainAttributes().getValue(Attributes.Name.MAIN_CLASS);
					}
				}
			} finally {
				zis.close();
			}
		}

		if (null == mainClass) {
			System.out.println("[error] Could not locate main class, exiting!");
			System.exit(-400);
		}

		// get main class
		Method mth = null;
		try {
			// The class is loaded from the file on disk, not from the bytes in memory, so this
			// relies on the cached or just-written file. The loader asks Main's loader first, and
			// forName with true runs the target's static initializers here.
			mth = Class.forName(mainClass, true, new URLClassLoader(new URL[] { file.toURI().toURL() }, Main.class.getClassLoader())).getDeclaredMethod("main", String[].class);
		} catch (final Exception e) {
			System.out.println("[error] Could not load main class (" + mainClass + "), exiting!");
			System.exit(-400);
		}

		// run
		if (!quiet) {
			System.out.println("[info] Running main class: " + mainClass + " ...");
		}
		// The argument array is wrapped in an Object[] so it reaches the target as its single
		// String[] parameter and is not spread as varargs. An exception thrown by the invoked main
		// arrives wrapped in InvocationTargetException and leaves this method.
		mth.invoke(null, new Object[] { runArgs });
	}
}
