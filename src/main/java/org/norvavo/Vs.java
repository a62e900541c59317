package org.norvavo;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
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
 * This class is used for running the GRUJ utility. Generally, this should be
 * run using the {@code java -jar gruj.jar} notation.
 */
public class Vs {
    
    /**
     * Prints the provided message to stdout (if not in 'quiet' mode).
     *
     * @param message the message to output.
     * @param quiet true if 'quiet' mode is enabled (nothing will be outputted
     * to stdout), otherwise false.
     */
    private static void logInfo(String message, boolean quiet) {
        // If not in quiet mode ...
        if (!quiet) {
            // Print the provided message to stdout, with the prefix of
            // '[info] '
            System.out.println(concatWithValue("[info] ", message));
            
        }
    }
    
    /**
     * Appends the provided object's representation to the provided string.
     *
     * @param prefix is the string you wish to append the object to.
     * @param value is the object used to extract its
     * String-representation.
     * @return a concatenation of the string and the object's
     * String-representation, or "[N/A]" if the object is not set.
     */
    private static String concatWithValue(String prefix, Object value) {
        // Placeholder used when the object is not set
        String text = "[N/A]";
        // If the object is set ...
        if (value != null) {
            // Set the string to be the objects "toString" value
            text = value.toString();
            
        }
        // Return the string with the objects "toString" value appended to it
        return prefix.concat(text);
    }
    
    /**
     * Reads all bytes from the provided URL.
     *
     * @param url is the URL to read.
     * @param label is the prefix label used to output what is being read, if
     * any.
     * @param quiet true if 'quiet' mode is enabled (nothing will be outputted
     * to stdout), otherwise false.
     * @return all bytes read from the URL.
     */
    private static byte[] readUrlBytes(URL url, String label, boolean quiet) {
        // The "readUrlBytes" method can throw exceptions, as it performs IO
        // operations - push the error to the main launcher to exit the program.
        try {
            // The input stream used to read bytes from the provided URL
            InputStream input;
            // Initialize a new byte array output stream
            ByteArrayOutputStream buffer;
            // Used for temporarily storing read bytes
            int b;
            // If the provided label is not set ...
            if (label == null) {
                // Set the used label to be "Reading"
                label = "Reading";
                
            }
            // Print that we are about to read to the provided URL
            logInfo(concatWithValue(concatWithValue(concatWithValue(label,
                    " file ("), url), ") ..."), quiet);
            // Open an input stream to the provided URL
            input = new BufferedInputStream(url.openStream());
            // Begin reading bytes ...
            try {
                // Initialize the new byte array output stream
                buffer = new ByteArrayOutputStream();
                // For as long as we can read new bytes ...
                while ((b = input.read()) != -1) {
                    // Temporarily write the read byte to the byte array output
                    // stream
                    buffer.write(b);
                    
                }
                // Close the input stream
                input.close();
                // Return the byte buffer from the byte array output stream
                return buffer.toByteArray();
                
            } catch (Throwable ex) {
                // Close the input stream
                input.close();
                // The stream is closed on this path too before the error reaches the outer catch.
                throw ex;
                
            }
        } catch (Throwable ex) {
            // sneakyThrow never returns. Declaring a RuntimeException result lets this throw end
            // the method for the compiler, so checked exceptions leave without a throws clause.
            throw sneakyThrow(ex);
        }
        
    }
    
    /**
     * Rethrows the provided throwable without having to declare it.
     *
     * @param thrown the throwable to rethrow.
     * @return never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown) throws T {
        // The cast is unchecked and erased, so any Throwable is thrown as it is while T is
        // inferred as RuntimeException at the call site.
        throw (T) thrown;
    }
    
    /**
     * Used for launching GRUJ utility code.
     *
     * @param args Pre-defined, or provided arguments used for running the GRUJ
     * utility.
     */
    public static void main(String[] args) throws IOException,
            ClassNotFoundException, IllegalAccessException,
            InvocationTargetException, NoSuchAlgorithmException {
        // The "main" method can throw exceptions, as it performs IO operations
        // - push the error to the JVM to exit the program.
        // Quiet mode means that output to stdout is disabled
        boolean quiet = false;
        // The amount of values in the "args" array
        int argsCount = args.length;
        // Whether or not to delete a cached file on checksum mismatch
        boolean deleteOnMismatch = false;
        // The checksum to check against
        String checksum = null;
        // The main class of the downloaded JAR's manifest file
        String mainClassName = null;
        // The file to get pre-defined arguments from
        URL defaultArgsUrl;
        // The default argument file
        defaultArgsUrl = Vs.class
                .getClassLoader().getResource("gruj.default");
        // If the default arguments URL was able to be located ...
        if (defaultArgsUrl != null) {
            // Read all bytes from the default arguments file and split the
            // lines into separate arguments
            String[] defaultArgs = new String(readUrlBytes(defaultArgsUrl,
                    null, true), "UTF-8").split("\r\n|[\n\r]");
            // The pre-defined arguments come first, followed by the provided
            // arguments
            String[] combinedArgs = new String[defaultArgs.length + argsCount];
            // Default arguments come first, so a -c or -m on the command line overwrites the one
            // from gruj.default. A URL and file given there turn every command-line non-option
            // into a pass-through argument. split drops trailing empty strings, so a final newline
            // adds no argument.
            System.arraycopy(defaultArgs, 0, combinedArgs, 0,
                    defaultArgs.length);
            System.arraycopy(args, 0, combinedArgs, defaultArgs.length,
                    argsCount);
            args = combinedArgs;
            // A present gruj.default makes the count non-zero, so an empty command line then skips
            // the usage text.
            argsCount = combinedArgs.length;
            
        }
        // The URL to download
        String url = null;
        // The destination file where the URL is downloaded to
        String file = null;
        // The type of checksum algorithm to use
        String checksumType = null;
        // The bytes of the cached or downloaded file
        byte[] readBuffer = null;
        // The last info message printed before exiting normally
        String finalMessage;
        // If any arguments at all were provided ...
        if (argsCount != 0) {
            // The index of where the pass-through arguments start
            int argIndex = 0;
            // For as long as there are still more arguments to be read ...
            while (argIndex < argsCount) {
                // Get the current argument and raise the index for reading the
                // next one
                String launchArg = args[argIndex++];
                // If the read launch argument has at least two characters ...
                if (launchArg.length() >= 2) {
                    // Switch on an integer created by combining the first two
                    // characters of the argument
                    switch ((launchArg.charAt(0) << 16) + launchArg.charAt(1)) {
                        // Checksum argument ...
                        case ('-' << 16) + 'c':
                            // Set the checksum to be the launch argument with
                            // the first two characters removed
                            checksum = launchArg.substring(2);
                            // A char is 16 bits, so (first << 16) + second is unique for each
                            // pair; "-c" becomes 0x2D0063. Like -m, -c takes everything after the
                            // flag as its value, and a repeat overwrites the earlier one.
                            continue;
                            
                        // Delete cached file on checksum mismatch
                        case ('-' << 16) + 'd':
                            // If there are no more characters for this
                            // argument ...
                            if (launchArg.length() <= 2) {
                                // -d and -q count only when written exactly; a longer argument
                                // such as -dx leaves the switch and is taken as the URL or file.
                                deleteOnMismatch = true;
                                continue;
                                
                            }
                            // This break leaves the switch, not the loop, so the argument falls
                            // through to the URL or file handling.
                            break;
                            
                        // Main class
                        case ('-' << 16) + 'm':
                            // Set the main class to be the launch argument
                            // with the first two characters removed
                            mainClassName = launchArg.substring(2);
                            continue;
                            
                        // Quiet mode - disable printing of info messages
                        case ('-' << 16) + 'q':
                            // If there are no more characters for this
                            // argument ...
                            if (launchArg.length() <= 2) {
                                // Enables quiet mode
                                quiet = true;
                                continue;
                                
                            }
                            break;
                            
                        // Anything else, including one-character arguments, becomes the URL and
                        // then the file. After the file, argIndex points at the first pass-through
                        // argument.
                        default:
                            break;
                            
                    }
                    
                }
                // If a URL has already been set from an argument ...
                if (url != null) {
                    // Set the current argument as file
                    file = launchArg;
                    // Stop reading additional arguments
                    break;
                    
                }
                // Set the current argument as url
                url = launchArg;
                
            }
            // The amount of arguments passed on to the downloaded JAR
            int launchArgsCount = argsCount - argIndex;
            // Initialize the program argument array that will be used to invoke
            // the main method of a downloaded JAR
            String[] launchArgs = new String[launchArgsCount];
            // Apply the remaining arguments as program arguments
            System.arraycopy(args, argIndex, launchArgs, 0, launchArgsCount);
            // Print GRUJ version
            logInfo("Starting GRUJ v0.2.0 with parameters:", quiet);
            // If a checksum was defined ...
            if (checksum != null) {
                // Print the checksum
                String message = concatWithValue("  Checksum: ", checksum);
                // If cached files should be deleted on mismatch ...
                if (deleteOnMismatch) {
                    // Add a string to this effect
                    message = concatWithValue(message,
                            " [delete on mismatch]");
                    
                }
                // Print the constructed message
                logInfo(message, quiet);
                
            }
            // Print the defined URL
            logInfo(concatWithValue("  URL: ", url), quiet);
            // Print the defined destination file
            logInfo(concatWithValue("  File: ", file), quiet);
            // If a main class was defined ...
            if (mainClassName != null) {
                // An empty main class means no run and is shown as "[N/A]", the same text
                // concatWithValue prints for an unset URL or file.
                String shownMainClass = mainClassName;
                // If the defined main class does not contain any characters ...
                if (shownMainClass.length() == 0) {
                    // Print the main class as N/A
                    shownMainClass = "[N/A]";
                    
                }
                logInfo(concatWithValue("  Main class: ", shownMainClass),
                        quiet);
                
            }
            // If any program arguments are supplied ...
            if (launchArgsCount != 0) {
                // Backslashes and quotes get a backslash in front, e.g. a"b is shown as "a\"b".
                String message = "  Pass-through parameters:";
                // For every supplied argument ...
                for (int i = 0; i < launchArgsCount; i++) {
                    // Append the quoted argument, escaping backslashes and
                    // quotes
                    message = concatWithValue(concatWithValue(
                            concatWithValue(message, " \""),
                            launchArgs[i].replaceAll("[\\\\\\\"]", "\\\\$0")),
                            "\"");
                    
                }
                logInfo(message, quiet);
                
            }
            // Labeled blocks stand in for early exits. "break failed" jumps to the error print and
            // exit code -1, and "break launch" skips to the final info message and exit code 0.
            // Every error exits with -1 here.
            launch:
            {
                // The error message to print when something fails
                String errorMessage;
                // Validation runs only after the parameters were printed, so rejected values still
                // appear above the error.
                failed:
                {
                    // If a checksum was defined ...
                    if (checksum != null) {
                        // If the defined checksum does not contain only 0-9,
                        // a-f and A-F characters ...
                        if (!checksum.matches("[0-9a-fA-F]*")) {
                            // The pattern accepts an empty string, so a bare -c reaches the length
                            // check and gets its own message.
                            errorMessage = "Checksum can only contain "
                                    + "hexadecimal characters!";
                            // Each "break failed" must follow an assignment to errorMessage,
                            // because the message is read after the block and the compiler
                            // requires it to be definitely assigned.
                            break failed;
                            
                        }
                        // If an MD5 checksum hash was defined ...
                        if (checksum.length() == 32) {
                            // 32 hex digits encode a 128-bit MD5 digest and 40 a 160-bit SHA-1
                            // digest; the length alone chooses the algorithm.
                            checksumType = "MD5";
                            
                            // If a SHA-1 checksum hash was defined ...
                        } else if (checksum.length() == 40) {
                            checksumType = "SHA-1";
                            
                            // If a checksum was defined, yet empty ...
                        } else if (checksum.length() == 0) {
                            errorMessage = "No checksum specified! (checksum "
                                    + "must immediately follow the -c flag)";
                            break failed;
                            
                        } else {
                            errorMessage = "Invalid checksum length - it must "
                                    + "either be 32 (MD5) or 40 (SHA-1) "
                                    + "characters in length!";
                            break failed;
                            
                        }
                    }
                    // If no URL has been defined ...
                    if (url == null) {
                        errorMessage = "URL was not defined!";
                        break failed;
                        
                    }
                    // The URL that will point to the defined URL arg value
                    URL dURL;
                    // Catch any invalid URLs at this early point ...
                    try {
                        // Parsed even when a cached file exists and may never be fetched, so a
                        // malformed URL always ends the run.
                        dURL = new URL(url);
                        
                    } catch (Throwable ex) {
                        errorMessage = concatWithValue(concatWithValue(
                                concatWithValue("URL could not be initialized",
                                        " ("), ex.getMessage()), ")!");
                        break failed;
                        
                    }
                    // If no destination file has been defined ...
                    if (file == null) {
                        errorMessage = "File was not defined!";
                        break failed;
                        
                    }
                    // The file that will point to the defined file arg value
                    File dFile;
                    // The canonical file is absolute, so only a root path lacks a parent; the
                    // resulting exception is reported as "File could not be initialized".
                    try {
                        // Initialize a File with the canonical path of the
                        // defined destination file
                        dFile = new File(file).getCanonicalFile();
                        // Get the destination file parent
                        File fileParent = dFile.getParentFile();
                        // If the file parent does not exist as a folder ...
                        if (!fileParent.isDirectory()) {
                            // Create the folder and if it fails ...
                            if (!fileParent.mkdirs()) {
                                // A regular file sitting where the parent folder should be also
                                // ends here, since mkdirs cannot create over it.
                                errorMessage = "Could not create parent folder!";
                                break failed;
                                
                            }
                            // Print that parent folder was created
                            logInfo("Created parent folder ...", quiet);
                            
                        }
                    } catch (Throwable ex) {
                        errorMessage = concatWithValue(concatWithValue(
                                concatWithValue("File could not be initialized",
                                        " ("), ex.getMessage()), ")!");
                        break failed;
                        
                    }
                    // States whether the buffer was freshly downloaded (as
                    // opposed to read from the cached file)
                    boolean downloaded = false;
                    // The label to use for printing information about
                    // calculated checksums
                    String calculatedLabel = null;
                    // States whether the buffer's checksum is to be verified
                    // next, otherwise the file is downloaded if needed
                    boolean verifyChecksum = false;
                    // If a destination file exists ...
                    if (dFile.exists()) {
                        // The cached file is read through its file: URL with the same helper,
                        // which logs a "Reading file" line unless quiet.
                        try {
                            // Read the contents of the destination file to the
                            // byte array buffer
                            readBuffer = readUrlBytes(dFile.toURI().toURL(),
                                    null, quiet);
                            
                        } catch (Throwable ex) {
                            errorMessage = concatWithValue(concatWithValue(
                                    concatWithValue("File could not be read",
                                            " ("), ex.getMessage()), ")!");
                            break failed;
                            
                        }
                        // If a checksum was defined, verify the cached file
                        if (checksumType != null) {
                            // Set explicitly because the verify branch uses this flag to tell a
                            // cached buffer, which may be deleted and refetched, from a download,
                            // which may only fail.
                            downloaded = false;
                            calculatedLabel = "Cached file exists, "
                                    + "calculated checksum: ";
                            verifyChecksum = true;
                            
                        }
                    }
                    
                    // For as long as a destination file first has to be
                    // downloaded or invalidated and re-downloaded ...
                    while (true) {
                        // Each pass of the enclosing loop handles one state. With verification off
                        // and no buffer, it downloads. A checksum then turns verification on for
                        // the next pass. A buffer that is already cached or matched skips the
                        // write, and breaking out of writeDone skips only that write, not the
                        // manifest lookup or launch.
                        writeDone:
                        {
                            // If no checksum is to be verified ...
                            if (!verifyChecksum) {
                                // A cached file that is already present is
                                // not written again
                                if (readBuffer != null) {
                                    // A cached file with no checksum, or one that matched, is used
                                    // as read and not written again.
                                    break writeDone;
                                    
                                }
                                // Reached only when there was no cached file or it was deleted
                                // after a mismatch.
                                try {
                                    // Read all the bytes of the provided URL
                                    readBuffer = readUrlBytes(dURL,
                                            "Downloading", quiet);
                                    
                                } catch (Throwable ex) {
                                    errorMessage = concatWithValue(
                                            concatWithValue(concatWithValue(
                                                    "File could not be downloaded",
                                                    " ("), ex.getMessage()), ")!");
                                    break failed;
                                    
                                }
                                // If a checksum was defined, verify the
                                // download before writing it
                                if (checksumType != null) {
                                    downloaded = true;
                                    calculatedLabel = "File downloaded, "
                                            + "calculated checksum: ";
                                    verifyChecksum = true;
                                    // The continue makes the next pass verify the download before
                                    // anything is written. Setting downloaded makes a mismatch
                                    // exit instead of deleting.
                                    continue;
                                    
                                }
                                
                                // If a checksum calculation should occur ...
                            } else {
                                // Digests the buffer using the determined
                                // algorithm
                                String digestedChecksum = DatatypeConverter
                                        .printHexBinary(MessageDigest
                                                .getInstance(checksumType)
                                                .digest(readBuffer));
                                // printHexBinary yields upper-case digits, so the comparison
                                // ignores case to accept a lower-case checksum.
                                boolean matches = digestedChecksum
                                        .equalsIgnoreCase(checksum);
                                String result = " [ok]";
                                if (!matches) {
                                    result = " [MISMATCH!]";
                                    
                                }
                                // Print the checksum result to stdout
                                logInfo(concatWithValue(concatWithValue(
                                        calculatedLabel, digestedChecksum),
                                        result), quiet);
                                // If the buffer was read from the cached
                                // file ...
                                if (!downloaded) {
                                    // If the cached file does not match ...
                                    if (!matches) {
                                        // Explicitly sets buffer to be
                                        // invalidated
                                        readBuffer = null;
                                        // If invalidated cached files should
                                        // not be deleted ...
                                        if (!deleteOnMismatch) {
                                            // Without -d a mismatched cache is fatal rather than
                                            // refetched.
                                            errorMessage = "Cached file "
                                                    + "checksum could not be "
                                                    + "matched, will "
                                                    + "not delete!";
                                            break failed;
                                            
                                        }
                                        // Remove the cached file and if it
                                        // failed ...
                                        if (!dFile.delete()) {
                                            errorMessage = "Could not delete "
                                                    + "invalidated cached file!";
                                            break failed;
                                            
                                        }
                                        logInfo("Deleted invalidated cached file!",
                                                quiet);
                                        
                                    }
                                    // Both cached outcomes restart with verification off. A
                                    // matching buffer is still set and skips the write. A deleted
                                    // file left the buffer null, which triggers a fresh download
                                    // that the following pass checks again.
                                    verifyChecksum = false;
                                    continue;
                                    
                                }
                                // The downloaded file does not match the
                                // provided checksum
                                if (!matches) {
                                    // A mismatched download exits before the write, so the file on
                                    // disk is never replaced by it.
                                    errorMessage = "Downloaded file does "
                                            + "not match provided checksum, "
                                            + "exiting!";
                                    break failed;
                                    
                                }
                            }
                            // Write the newly downloaded destination file
                            logInfo(concatWithValue(
                                    concatWithValue("Writing file (", dFile),
                                    ") ..."), quiet);
                            // The output stream used for writing bytes to the
                            // destination file
                            FileOutputStream fileOut = null;
                            // Opening the stream truncates an existing file; this point is only
                            // reached with freshly downloaded bytes.
                            try {
                                fileOut = new FileOutputStream(dFile);
                                // Write the entire buffer
                                fileOut.write(readBuffer);
                                // Close the output-stream
                                fileOut.close();
                                
                            } catch (Throwable ex) {
                                // If the output-stream was initialized ...
                                if (fileOut != null) {
                                    fileOut.close();
                                    
                                }
                                errorMessage = concatWithValue(concatWithValue(
                                        concatWithValue("File could not be written",
                                                " ("), ex.getMessage()), ")!");
                                break failed;
                                
                            }
                        }
                        // There was no main class name provided ...
                        if (mainClassName == null) {
                            // Initialize the input-stream used for reading from
                            // the downloaded JAR
                            ZipInputStream manifestIs = new ZipInputStream(
                                    new ByteArrayInputStream(readBuffer));
                            try {
                                // Will point to the manifest archive entry, if
                                // found
                                ZipEntry manifestEntry;
                                // For as long as there are archive-entries ...
                                while ((manifestEntry = manifestIs.getNextEntry()) != null) {
                                    // If the archive-entry is the JAR's
                                    // manifest file ...
                                    if (manifestEntry.getName().equals("META-INF/MANIFEST.MF")) {
                                        Manifest manifest = new Manifest();
                                        manifest.read(manifestIs);
                                        // Set the main class name to be the
                                        // manifest main class
                                        mainClassName = manifest.getMainAttributes()
                                                .getValue(Attributes.Name.MAIN_CLASS);
                                        // Only the first manifest entry is read. Without a
                                        // Main-Class attribute, getValue yields null and the check
                                        // below fails.
                                        break;
                                        
                                    }
                                }
                            } catch (Throwable ex) {
                                // Errors while reading the archive from memory reuse the "Could
                                // not load main class" message.
                                errorMessage = concatWithValue(concatWithValue(
                                        concatWithValue("Could not load main class",
                                                " ("), ex.getMessage()), ")!");
                                break failed;
                                
                            }
                            // If no main class was found ...
                            if (mainClassName == null) {
                                errorMessage = "Could not locate main class, exiting!";
                                break failed;
                                
                            }
                            
                        }
                        // If main class invocation was disabled ...
                        if (mainClassName.length() == 0) {
                            finalMessage = "Will not run main class, exiting!";
                            break launch;
                            
                        }
                        // Will point to the main class' main method
                        Method mainMethod;
                        // The class comes from the file on disk, through a loader that asks this
                        // class's loader first, so the file must be cached or written by now.
                        // forName with true runs the static initializers.
                        try {
                            // Load the main method of the destination JAR's
                            // main class through a class-loader for that JAR
                            mainMethod = Class.forName(mainClassName,
                                    true, new URLClassLoader(
                                            new URL[]{dFile.toURI().toURL()},
                                            Vs.class.getClassLoader()
                                    )
                            ).getDeclaredMethod("main",
                                    String[].class);
                            
                        } catch (Throwable ex) {
                            errorMessage = concatWithValue(concatWithValue(
                                    concatWithValue("Could not load main class",
                                            " ("), ex.getMessage()), ")!");
                            break failed;
                            
                        }
                        // The argument array is wrapped in an Object[] so it arrives as the single
                        // String[] parameter. An exception from that main propagates as
                        // InvocationTargetException out of this method, with no error print.
                        logInfo(concatWithValue(concatWithValue(
                                "Running main class: ", mainClassName), " ..."),
                                quiet);
                        // Invoke the main method on behalf of the downloaded
                        // JAR
                        mainMethod.invoke(null, new Object[]{launchArgs});
                        // Exiting explicitly ends the JVM once the invoked main returns, even if
                        // the launched program left non-daemon threads running.
                        System.exit(0);
                        // Only reached if exit returns; without it control would start another
                        // pass of the loop.
                        return;
                        
                    }
                }
                // Print the error and exit with code -1
                System.out.println("[error] ".concat(errorMessage));
                // Errors go to stdout with the "[error] " prefix whatever the quiet setting.
                System.exit(-1);
                return;
                
            }
            
            // If the provided arguments were empty ...
        } else {
            // Print expected parameters
            logInfo("Usage:", false);
            // Usage ignores quiet, which cannot be set yet because no arguments were parsed.
            logInfo("  java -jar gruj.jar [options] url/src.jar "
                    + "[path/]target.jar [arguments]", false);
            logInfo("Options:", false);
            logInfo("  -q        ~ Quiet mode - do not output info messages to "
                    + "stdout", false);
            logInfo("  -c[hash]  ~ Check the file against SHA-1 or MD5 "
                    + "checksum", false);
            logInfo("  -d        ~ Delete the cached file on checksum "
                    + "mismatch", false);
            // The last usage line is printed by the shared logInfo call after the branches.
            finalMessage = "  -m[class] ~ Override main class or pass empty to "
                    + "skip run";
            
        }
        // After "break launch", quiet decides whether this final message shows.
        logInfo(finalMessage, quiet);
        // Exit the JVM
        System.exit(0);
        
    }
    
}
