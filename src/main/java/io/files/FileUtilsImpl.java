package io.files;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import kotlin.io.FilesKt;

/**
 * Text reading and writing over kotlin.io; a set bit in {@code mask} takes the default (UTF-8)
 * in place of the charset given.
 */
public final class FileUtilsImpl {
    private FileUtilsImpl() {
    }

    public static String readText(File file, Charset charset, int mask, Object marker) {
        return FilesKt.readText(file, (mask & 1) != 0 ? StandardCharsets.UTF_8 : charset);
    }

    public static void writeText(File file, String text, Charset charset, int mask, Object marker) {
        FilesKt.writeText(file, text, (mask & 2) != 0 ? StandardCharsets.UTF_8 : charset);
    }
}
