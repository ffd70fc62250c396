/*
 * Reads and writes whole files, as text in a given charset or as one serialized list; both writers
 * create missing parent folders before opening the file.
 */
package co.mellevel.lib.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class FileUtils {

    public static String readText(String path, String charset) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at the end of the file, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toString(charset);
        }
    }

    public static void writeText(String path, String text, String charset) throws IOException {
        try (OutputStream out = open(path)) {
            out.write(text.getBytes(charset));
        }
    }

    // a serialized list, as writeList saved it
    public static Object readList(String path) throws IOException, ClassNotFoundException {
        try (FileInputStream file = new FileInputStream(path); ObjectInputStream in = new ObjectInputStream(file)) {
            return in.readObject();
        }
    }

    public static void writeList(String path, List<?> list) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(open(path))) {
            // Copied into an ArrayList, so readList always returns an ArrayList whatever list was
            // saved; every element must be Serializable.
            out.writeObject(new ArrayList<>(list));
        }
    }

    private static OutputStream open(String path) throws IOException {
        // Made absolute first, so a bare file name still has a parent folder to create.
        new File(path).getAbsoluteFile().getParentFile().mkdirs();
        return new FileOutputStream(path);
    }
}
