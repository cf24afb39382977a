/*
 * Copies a file or a whole folder tree out of the app's assets into a directory on disk.
 * copyAssets normalises both paths and asks AssetManager.list whether the asset path has children.
 * It recurses into folders and hands each file's stream to writeStreamToFile, which writes it only
 * when the target does not yet exist. Failures are printed and end the current copy without
 * throwing.
 */
package app.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 用处说明：Assets资源管理
 */
public class AssetUtils {

    /**
     * Used both for disk paths and as the asset path delimiter; on Android it is "/".
     */
    public static final String SEPARATOR = File.separator;//分隔符

    /**
     * 把Assets目录下的某个文件夹或文件拷到指定目录
     *
     * @param context
     * @param assetsPath 文件名或文件夹名（可以为空，空查询整个assets资源管理器）
     * @param targetPath 生成文件的目录位置
     */
    public static void copyAssets(Context context, String assetsPath, String targetPath) {
        //判断目标位置
        if (TextUtils.isEmpty(targetPath))
            return;

        //去掉目标地址中最后的分隔符
        if (targetPath.endsWith(SEPARATOR))
            targetPath = targetPath.substring(0, targetPath.length() - 1);

        //去掉路径中最后的分隔符
        if (TextUtils.isEmpty(assetsPath) || assetsPath.equals(SEPARATOR))
            assetsPath = "";
        else if (assetsPath.endsWith(SEPARATOR))
            assetsPath = assetsPath.substring(0, assetsPath.length() - 1);

        AssetManager assetManager = context.getAssets();//获取assets管理者
        try {
            //创建目标目录
            File outFile = new File(targetPath);
            // The target directory tree is created before any file is written into it.
            if (!outFile.exists())
                outFile.mkdirs();

            //判断是文件还是文件夹
            String[] list = assetManager.list(assetsPath);
            //如果是文件夹，递归全部拷贝文件
            if (list.length > 0) {
                // An empty assetsPath lists the assets root, so an empty or "/" argument copies
                // every top-level asset.
                for (String asset : list) {
                    //拼接路径
                    String newAssetsPath = TextUtils.isEmpty(assetsPath) ? asset : assetsPath + SEPARATOR + asset;

                    // A non-empty listing marks the child as a folder, e.g. "sounds/bg" with
                    // entries recurses into targetPath/bg, while a plain file lists nothing and is
                    // opened directly.
                    String[] subFiles = assetManager.list(newAssetsPath);
                    if (!TextUtils.isEmpty(newAssetsPath) && subFiles.length > 0) {
                        //递归遍历文件夹
                        copyAssets(context, newAssetsPath, targetPath + SEPARATOR + asset);
                    } else {
                        //如果是文件，直接拷贝
                        //读取asset文件内容
                        InputStream inputStream = assetManager.open(newAssetsPath);
                        //写入内容到目标路径
                        writeStreamToFile(targetPath + SEPARATOR + asset, inputStream);
                    }
                }
            } else {
                //如果是文件直接拷贝文件
                //读取asset文件内容
                InputStream inputStream = assetManager.open(assetsPath);
                //string文件名
                String name = assetsPath;
                if (assetsPath.contains(SEPARATOR))
                    name = assetsPath.substring(assetsPath.lastIndexOf(SEPARATOR), assetsPath.length());

                //写入内容到目标路径
                writeStreamToFile(targetPath + SEPARATOR + name, inputStream);
            }
        } catch (IOException e) {
            // An IOException, such as opening a missing asset, is printed and stops the remaining
            // entries of this call; an outer recursive level catches nothing and continues with
            // its next entry.
            e.printStackTrace();
        }
    }

    /**
     * 从流的内容写入到文件，文件已存在时不写入
     * @param path 要写入的文件完整路径
     * @param inputStream 要写入的内容信息
     */
    public static void writeStreamToFile(String path, InputStream inputStream) {
        File file = new File(path);
        try {
            // An existing file is left untouched, so running the copy again never overwrites
            // earlier output.
            if (!file.exists()) {
                FileOutputStream outputStream = new FileOutputStream(file);
                // Fixed-size buffer. The loop copies until read returns -1.
                byte[] bytes = new byte[8192];
                int len = -1;
                // read returns how many bytes it filled, and only that many are written; a
                // 10000-byte asset is copied as 8192 then 1808 bytes.
                while ((len = inputStream.read(bytes)) != -1) {
                    outputStream.write(bytes, 0, len);
                }
                outputStream.flush();
                outputStream.close();
            }
            // The input stream is closed whether or not the file was written.
            inputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
