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
        InputStream in = new FileInputStream(path);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            return out.toString(charset);
        } finally {
            in.close();
        }
    }

    public static void writeText(String path, String text, String charset) throws IOException {
        OutputStream out = open(path);
        try {
            out.write(text.getBytes(charset));
        } finally {
            out.close();
        }
    }

    // a serialized list, as writeList saved it
    public static Object readList(String path) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(path));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static void writeList(String path, List<?> list) throws IOException {
        ObjectOutputStream out = new ObjectOutputStream(open(path));
        try {
            out.writeObject(new ArrayList<>(list));
        } finally {
            out.close();
        }
    }

    private static OutputStream open(String path) throws IOException {
        File parent = new File(path).getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        return new FileOutputStream(path);
    }
}
