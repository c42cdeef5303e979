/*
 * Opens the given path for appending through a FileWriter, creating the file if it is absent.
 */
package com.dorvodex.carkit.utils;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class LogWriter {
    private Writer mWriter;

    private LogWriter(String path) throws IOException {
        mWriter = new FileWriter(path, true);
    }

    public static LogWriter open(String path) throws IOException {
        return new LogWriter(path);
    }
}
