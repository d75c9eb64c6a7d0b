package utils;

import android.content.Context;

import java.io.File;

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
        folder.mkdirs();
        return new File(folder, name);
    }
}
