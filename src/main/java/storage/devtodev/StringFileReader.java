/*
 * Loads one Java-serialized String from a file. Every read failure is turned into a log message
 * and a null result, so callers only need a null check. The method is static synchronized, so all
 * reads through it take turns on the class lock.
 */
package storage.devtodev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;

import app.logging.DevToDevLogger;

public class StringFileReader {
    private static final String[] HEX_DIGITS = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "a", "b", "c", "d", "e", "f"};

    public StringFileReader() {
    }

    /**
     * Reads a serialized String from the file; returns null if it can't be read
     * or holds another type.
     */
    public static synchronized String readString(File file) {
        InputStream inputStream = null;
        // Declared outside the try so the finally block can close whichever streams were opened;
        // either may still be null if its construction threw.
        ObjectInputStream ois = null;
        try {
            inputStream = new FileInputStream(file);
            ois = new ObjectInputStream(inputStream);
            // Only the first serialized object is read; anything after it in the file is ignored.
            Object object = ois.readObject();
            if (object instanceof String) {
                return (String) object;
            }
            // A readable object of another type also yields null, with nothing logged.
            return null;
        } catch (FileNotFoundException fileNotFoundException) {
            DevToDevLogger.log("DevToDev", "Couldn't open " + file.getName());
            return null;
        } catch (StreamCorruptedException streamCorruptedException) {
            DevToDevLogger.log("DevToDev", "StreamCorruptedException");
            return null;
        } catch (IOException exception) {
            DevToDevLogger.log("DevToDev", "IOException while reading");
            return null;
        } catch (ClassNotFoundException classNotFoundException) {
            DevToDevLogger.log("DevToDev", "ClassNotFoundException");
            return null;
        } finally {
            // Closing runs on every path; an IOException while closing is logged and does not
            // change the value already being returned.
            try {
                if (ois != null) {
                    ois.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ioException) {
                DevToDevLogger.logException("DevToDev", "IOException while cleaning up", ioException);
            }
        }
    }
}
