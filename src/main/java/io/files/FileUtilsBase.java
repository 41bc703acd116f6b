package io.files;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

/**
 * Copying and deleting over kotlin.io; a set bit in {@code mask} takes the default (no overwrite,
 * 8 KB buffer) in place of the value given.
 */
public class FileUtilsBase {
    public static File copyTo(File from, File to, boolean overwrite, int bufferSize, int mask, Object marker) throws IOException {
        return FilesKt.copyTo(from, to, (mask & 2) == 0 && overwrite, (mask & 4) != 0 ? 8 * 1024 : bufferSize);
    }

    public static boolean deleteRecursively(File file) {
        return FilesKt.deleteRecursively(file);
    }
}
