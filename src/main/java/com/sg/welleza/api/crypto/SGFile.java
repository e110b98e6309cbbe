/*
 * Wraps a path string and sends every file operation through one static FileSPI chosen when the
 * class loads. That SPI is an implementation loaded by name if it can be created, and otherwise
 * DefaultFileSPI2, which runs each java.io call inside AccessController.doPrivileged. Static
 * helpers read and write whole files by opening streams through SGFile and copying through NIO
 * FileChannel and ByteBuffer. They close the channel and then the stream in finally blocks.
 */
package com.sg.welleza.api.crypto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.AccessControlException;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public class SGFile {
    /**
     * All instances and helpers share this; it is set once in the static block and never
     * reassigned.
     */
    private static FileSPI spi = null;
    public static final String separator;


    static {
        try {

                    // Any failure here, such as a missing class or one that does not implement
                    // FileSPI, is swallowed and leaves spi null for the fallback below.
                    spi = (FileSPI)Class.forName("com.sg.welleza.api.crypto.impl.PrivilegedFileSPI").newInstance();

        } catch(Exception x) {
        }
        if(spi == null) spi = new DefaultFileSPI2();
        // This must follow the fallback so that spi is non-null; the separator is then fixed for
        // the life of the class.
        separator = spi.getSeparator();
    }

    /**
     * The path is not validated on construction; under DefaultFileSPI2 a null path is rejected at
     * each call with AccessControlException.
     */
    private String path ;

    public SGFile(String path) {
        this.path = path;
    }


    public FileInputStream getInputStream() throws IOException {
        return spi.getInputStream(path);
    }

    public FileOutputStream getOutputStream() throws IOException {
        return spi.getOutputStream(path);
    }

    public boolean exists() {
        return spi.exists(path);
    }

    public boolean mkdir() {
        return spi.mkdir(path);
    }

    public boolean mkdirs() {
        return spi.mkdirs(path);
    }

    public boolean delete() {
        return spi.delete(path);
    }

    public boolean isFile() {
        return spi.isFile(path);
    }

    public boolean isDirectory() {
        return spi.isDirectory(path);
    }

    public long length() {
        return spi.length(path);
    }

    public static void writeBytes(byte[] bytes, String filePath) throws IOException {

        // Bytes are staged in a 1024-byte direct buffer and written whenever it fills. For 2500
        // bytes the loop writes 1024 bytes at index 1024 and again at index 2048, and the
        // remaining 452 are written after the loop. An empty array still opens the file, then
        // writes nothing.
        ByteBuffer bb = ByteBuffer.allocateDirect(1024);
        FileOutputStream fo = null;
        FileChannel oc = null;

        try {
            fo = new SGFile(filePath).getOutputStream();
            oc = fo.getChannel();
            for(int index = 0; index < bytes.length; index ++) {
                if(bb.remaining() == 0) {
                    bb.flip();
                    oc.write(bb);
                    bb.clear();
                }
                bb.put(bytes[index]);
            }
            bb.flip();
            oc.write(bb);
        } catch (FileNotFoundException e) {
            // Rethrown as a plain IOException that carries only the message.
            throw new IOException(e.getMessage());
         } finally {
            // Close errors are ignored so that a failure on the channel still lets the stream
            // close.
            if(oc != null) {try{oc.close();}catch(IOException ignore){ignore.getStackTrace();}}
            if(fo != null) {try{fo.close();}catch(IOException ignore){ignore.getStackTrace();}}
        }
    }

    /**
     * The caller's buffer sets the chunk size and its contents are overwritten; it is cleared
     * before each read and flipped after it. For a 3000-byte file and a 1024-byte buffer, reads
     * return 1024, 1024 and 952, and then -1 ends the loop.
     */
    public static byte[] readBytes(String path, ByteBuffer Buffer) throws IOException {
        ByteBuffer buffer = null;
        FileInputStream fi = null;
        FileChannel ic = null;
        byte[] out = null;

        if(Buffer == null)
            throw new IllegalArgumentException("direct Buffer is null");

        try {
            fi = new SGFile(path).getInputStream();
            ic = fi.getChannel();
            buffer = Buffer;
            // The result is sized from the channel size at the time the file is opened, and pos
            // tracks where each chunk lands in it.
            out = new byte[(int)ic.size()];

            int pos = 0;
            int read = 0;
            while(true) {
                buffer.clear();
                read = ic.read(buffer);
                if(read < 0) break;

                buffer.flip();
                buffer.get(out, pos, read);
                pos += read;
            }
        } finally {
            if(ic != null) {try {ic.close();} catch(Exception ignore) {}}
            if(fi != null){try{fi.close();}catch(Exception ignore){}}
        }
        return out;
    }

    public static String readString(String fileName) throws IOException  {
        // Decodes with the platform default charset.
        return new String(readBytes(fileName));
    }



    public static byte[] readBytes(String fileName) throws IOException  {
        FileInputStream fi = null;
        FileChannel ic = null;
        byte[] out;

        try {
            fi = new SGFile(fileName).getInputStream();
            ic = fi.getChannel();
            // Sizes one direct buffer and the result array to the whole file, then reads it with a
            // single channel read.
            ByteBuffer buffer = ByteBuffer.allocateDirect((int)ic.size());
            out = new byte[(int)ic.size()];
            ic.read(buffer);
            buffer.flip();
            buffer.get(out);

            return out;
        } finally {
            if(ic != null){ try {ic.close();} catch(Exception ignore) {ignore.getStackTrace();}}
            if(fi != null){ try {fi.close();} catch(Exception ignore) {ignore.getStackTrace();}}
        }
    }

    /**
     * Plain java.io.File operations with no privileged block; the static initializer does not
     * select this class.
     */
    public static class DefaultFileSPI implements FileSPI {
        public File getFile(String file) {
            return new File(file);
        }

        public FileInputStream  getInputStream(String file)
            throws IOException {
            return new FileInputStream(file);
        }

        public FileOutputStream  getOutputStream(String file)
            throws IOException {
            return new FileOutputStream(file);
        }

        public boolean exists(String file) {
            return getFile(file).exists();
        }

        public boolean mkdir(String file) {
            return getFile(file).mkdir();
        }

        public boolean mkdirs(String file) {
            return getFile(file).mkdirs();
        }

        public boolean delete(String file) {
            return getFile(file).delete();
        }

        public boolean isDirectory(String file) {
            return getFile(file).isDirectory();
        }

        public boolean isFile(String file) {
            return getFile(file).isFile();
        }

        public long length(String file) {
            return getFile(file).length();
        }

        public String getSeparator() {
            File file = getFile("/");
            // File.separator is static, so the path given to getFile does not affect the result.
            return file.separator;
        }

    }

    /**
     * Fallback SPI: each operation checks the path for null, then runs inside doPrivileged, so
     * file permission checks do not look at callers above this code.
     */
    static class DefaultFileSPI2 implements FileSPI {
        public String getSeparator(){
            return (String)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return File.separator;}
            }));
        }

        public FileInputStream  getInputStream(String file)
            throws IOException {
            final String checkedPath = checkNULL(file);

            try {
                // run may throw FileNotFoundException; doPrivileged wraps it in
                // PrivilegedActionException, and its cause is unwrapped and rethrown below.
                return (FileInputStream)(AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws FileNotFoundException{return new FileInputStream(checkedPath);}
                }));
            } catch(PrivilegedActionException x) {
                throw (IOException)x.getException();
            }
        }

        public FileOutputStream  getOutputStream(String file)
            throws IOException {
            final String checkedPath = checkNULL(file);

            try {
                return (FileOutputStream)(AccessController.doPrivileged(new PrivilegedExceptionAction() {
                    public Object run() throws FileNotFoundException{return new FileOutputStream(checkedPath);}
                }));
            } catch(PrivilegedActionException x) {
                // Failures to open for writing are reported as AccessControlException, which is
                // unchecked, with the PrivilegedActionException as its cause; getInputStream
                // instead rethrows the IOException.
                throw (AccessControlException)new AccessControlException(x.getMessage()).initCause(x);
            }
        }

        public boolean exists(String file) {
            final String checkedPath = checkNULL(file);
            // PrivilegedAction returns Object, so each result is boxed inside run and unboxed
            // here.
            return ((Boolean)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Boolean((new File(checkedPath).exists()));}
            }))).booleanValue();
        }

        public boolean mkdir(String file) {
            final String checkedPath = checkNULL(file);
            return ((Boolean)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Boolean(new File(checkedPath).mkdir());}
            }))).booleanValue();
        }

        public boolean mkdirs(String file) {
            final String checkedPath = checkNULL(file);
            return ((Boolean)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Boolean(new File(checkedPath).mkdirs());}
            }))).booleanValue();
        }

        public boolean delete(String file) {
            final String checkedPath = checkNULL(file);
            return ((Boolean)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Boolean((new File(checkedPath).delete()));}
            }))).booleanValue();
        }

        public boolean isDirectory(String file) {
            final String checkedPath = checkNULL(file);
            return ((Boolean)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Boolean(new File(checkedPath).isDirectory());}
            }))).booleanValue();
        }

        public boolean isFile(String file) {
            final String checkedPath = checkNULL(file);
            return ((Boolean)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Boolean(new File(checkedPath).isFile());}
            }))).booleanValue();
       }

        public long length(String file) {
            final String checkedPath = checkNULL(file);
            return ((Long)(AccessController.doPrivileged(new PrivilegedAction() {
                public Object run() {return new Long((new File(checkedPath).length()));}
            }))).longValue();
        }

        String checkNULL(String file) {
            // A null path is rejected as AccessControlException before any privileged block runs.
            if(file == null) throw new AccessControlException("File path is null.");
            return file;
        }
    }


}
