package io.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

/**
 * Static facade that hands every argument unchanged to FileUtilsImpl or FileUtilsBase, and passes
 * back their results and exceptions.
 */
public final class FileUtilsKt extends FileUtilsBase {

    /**
     * Reads file as Text
     *
     * @param file  {@link File}
     * @param encoding  {@link Charset}
     */
    public static String readText(final File file, final Charset encoding, final int mask, final Object marker) throws IOException {
        // mask and marker reach the delegate as given; no checks are made here.
        return FileUtilsImpl.readText(file, encoding, mask, marker);
    }

    /**
     * Writes File as Text
     *
     * @param file  {@link File}
     * @param text  {@link String}
     * @param charset  {@link Charset}
     */
    public static void writeText(final File file, final String text, final Charset charset, final int mask, final Object marker) throws IOException {
        FileUtilsImpl.writeText(file, text, charset, mask, marker);
    }

    /**
     * Copies the file
     *
     * @param from  {@link File}
     * @param to  {@link File}
     * @param overwrite  {@link Boolean}
     */
    public static File copyTo(final File from, final File to, final boolean overwrite, final int bufferSize, final int mask, final Object marker) throws IOException {
        // The return value and any IOException come straight from FileUtilsBase.copyTo.
        return FileUtilsBase.copyTo(from, to, overwrite, bufferSize, mask, marker);
    }

    /**
     * Delete recursively all files and folders
     *
     * @param file  {@link File}
     */
    public static boolean deleteRecursively(@NotNull final File file) {
        return FileUtilsBase.deleteRecursively(file);
    }

}
