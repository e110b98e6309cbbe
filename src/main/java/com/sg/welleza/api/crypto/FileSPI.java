/*
 * Declares file operations addressed by path string: opening streams, existence and type checks,
 * directory creation, deletion, length and the path separator. Booleans report success or the
 * condition checked.
 */
package com.sg.welleza.api.crypto;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * File access used by SGFile.
 */
public interface FileSPI {

    public String getSeparator();

    public FileInputStream getInputStream(String file) throws IOException;

    public FileOutputStream getOutputStream(String file) throws IOException;

    public boolean exists(String file);

    public boolean mkdir(String file);

    public boolean mkdirs(String file);

    public boolean delete(String file);

    public boolean isFile(String file);

    public boolean isDirectory(String file);

    public long length(String file);
}
