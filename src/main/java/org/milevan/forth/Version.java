package org.milevan.forth;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Provides access to the version information for JForth.
 * 
 */
public class Version {

    private static final int version = 0;
    private static final int revision = 5;
    /**
     * Filled on the first lookup by either getProperty overload and reused afterwards. It stays
     * null if no classpath entry holds the file.
     */
    private static Properties props = null;

    /**
     * Fetches the version number of this release.
     * 
     * @return The version number major version.
     */
    public static int getVersion() {
        return version;
    }

    /**
     * Fetches the revision number of this release.
     * 
     * @return The version number minor version.
     */
    public static int getRevision() {
        return revision;
    }

    /**
     * Fetches the release number of this release.
     * 
     * @return The build number.
     */
    public static int getRelease() {
        // A missing or non-numeric "build" entry makes parseInt throw NumberFormatException.
        return Integer.parseInt(getProperty("build"));
    }

    /**
     * Fetches the time at which this build was created.
     * 
     * @return The time the build was created.
     */
    public static String getBuildDate() {
        return getProperty("date");
    }

    /**
     * Fetches a property from the JForth.properties file.
     * 
     * @param property A token name for the required property.
     * @return The property assigned to the token, or null if no such token
     *         exists.
     * @see java.util.Properties#getProperty(String)
     */
    public static String getProperty(String property) {
        if (props == null) {
            props = loadProperties();
        }

        return (props == null) ? null : props.getProperty(property);
    }

    /**
     * Fetches a property from the JForth.properties file. If no token exists
     * for the requested property, the default value is returned.
     * 
     * @param property     A token name for the required property.
     * @param defaultValue The value returned if no token exists.
     * @return The property assigned to the token, or defaultValue if no such
     *         token exists.
     * @see java.util.Properties#getProperty(String, String)
     */
    public static String getProperty(String property, String defaultValue) {
        if (props == null) {
            props = loadProperties();
        }

        return (props == null) ? defaultValue : props.getProperty(property, defaultValue);
    }

    /**
     * Loads the token properties from the JForth.properties file using the
     * java.class.path property to search jar files and directories in the order
     * of definition.
     * 
     * @return The properties defined, or null if the file can not be found.
     */
    private static Properties loadProperties() {
        String prop = "JForth.properties";
        InputStream in = null;
        // Entries are split on the platform path separator, for example ':' on Unix and ';' on
        // Windows. They are searched in classpath order.
        String classpath = System.getProperty("java.class.path");
        String[] paths = classpath.split(File.pathSeparator);

        for (String path : paths) {
            // The suffix test ignores case, so "LIB.JAR" is opened as a zip. Any other entry is
            // treated as a directory.
            if (path.toLowerCase().endsWith(".jar")) {
                in = loadJar(path, prop);
            } else {
                in = loadFile(path, prop);
            }
            if (in != null) {
                props = new Properties();
                try (InputStream stream = in) {
                    props.load(stream);
                } catch (IOException e) {
                    // A read failure leaves props null, and the loop still stops here, so later
                    // entries are not tried.
                    props = null;
                }
                // The first entry that holds the file wins, so earlier classpath entries shadow
                // later ones.
                break;
            }
        }

        return props;
    }

    /**
     * Returns null when the jar cannot be opened or has no entry with that name.
     */
    private static InputStream loadJar(String path, String filename) {
        InputStream in = null;
        File file = new File(path);
        ZipFile zip;
        try {
            zip = new ZipFile(file);
        } catch (IOException t) {
            return null;
        }
        ZipEntry entry = zip.getEntry(filename);
        // The entry is read whole, so the jar is closed whether or not it holds the file.
        try (zip) {
            if (entry == null) {
                return null;
            }
            in = new ByteArrayInputStream(zip.getInputStream(entry).readAllBytes());
        } catch (IOException t) {
            return null;
        }
        return in;
    }

    /**
     * Treats path as a directory and returns null when the file is absent there.
     */
    protected static InputStream loadFile(String path, String filename) {
        InputStream in = null;
        File file = new File(path, filename);

        if (file.exists()) {
            try {
                in = new FileInputStream(file);
            } catch (FileNotFoundException ex) {
                return null;
            }
        }

        return in;
    }

}
