/*
 * File helpers for app storage. newFile prefers the external app files directory, falling back to
 * internal storage when that is unavailable. It creates the subfolder and returns a File inside it
 * without creating the file itself. save copies a stream into a file.
 */
package utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import config.BaseApplication;

public class FileMgr {

    /** 应用存储目录下dir文件夹中名为name的文件，文件夹不存在时创建 */
    public static File newFile(String dir, String name) {
        Context context = BaseApplication.getApplication();
        File root = context.getExternalFilesDir(null);
        if (root == null) {
            root = context.getFilesDir();
        }
        File folder = new File(root, dir);
        // The mkdirs result is ignored; it is also false when the folder already exists.
        folder.mkdirs();
        return new File(folder, name);
    }

    /** 把in读完写进file，两个流都关上 */
    public static void save(InputStream in, File file) throws IOException {
        // Nested try/finally blocks close the output even when reading or writing throws, and
        // close the input even when opening the output fails. The file is overwritten, not
        // appended.
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                byte[] buf = new byte[8192];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
