/*
 * Static helpers for local files: creating empty files, directories and temp files, re-encoding an
 * image file as JPEG, copying bytes, matching an image's EXIF date, and reading a value from a
 * directory entry's name. The methods keep no shared state, and createTempFile relies on createDir
 * for a missing directory. Failures surface as false, null or a printed stack trace rather than a
 * thrown checked exception.
 */
package com.melraren.snapcam.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CreateFileUtil {

    /**
     * True only when this call creates the file. An existing path, a name ending in the separator,
     * or a parent that cannot be made gives false. Missing parents are made first, so for
     * a/b/c.txt with no a, both a and a/b are created.
     */
    public static boolean CreateFile(String destFileName) {
        boolean result = false;
        File file = new File(destFileName);
        if (file.exists()) {
            System.out.println(""+destFileName+"");
            return result;
        }
        if (destFileName.endsWith(File.separator)) {
            System.out.println(""+destFileName+"");
            return result;
        }
        if(!file.getParentFile().exists()) {
            System.out.println("");
            if (!file.getParentFile().mkdirs()) {
                System.out.println("");
                return result;
            }
        }

        try {
            if (file.createNewFile()) {
                System.out.println(""+destFileName+"");
                result = true;
            } else {
                System.out.println(""+destFileName+"");
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(""+destFileName+"");
        }
        return result;
    }

    /**
     * True only if the directory was absent and mkdirs made it along with any missing parents. An
     * existing directory gives false, which is why createTempFile checks exists first.
     */
    public static boolean createDir(String destDirName) {
        boolean result = false;
        File dir = new File(destDirName);
        if (dir.exists()) {
            System.out.println(""+destDirName+"");
            return result;
        }
        if (!destDirName.endsWith(File.separator)) {
            destDirName += File.separator;
        }
        if (dir.mkdirs()) {
            System.out.println(""+destDirName+"");
            result = true;
        } else {
            System.out.println(""+destDirName+"");
        }
        return result;
    }

    /**
     * Returns the canonical path of a new empty file, placed in the system temp directory when
     * dirName is null and otherwise in dirName, which is created if absent. Returns null if the
     * directory cannot be made or an IOException occurs.
     */
    public static String createTempFile(String prefix, String suffix,
                                        String dirName) {
        String tmpPath = null;
        File tmpFile = null;
        try {
            if (dirName == null) {
                tmpFile = File.createTempFile(prefix, suffix);
                tmpPath = tmpFile.getCanonicalPath();
                return tmpPath;
            } else {
                File dir = new File(dirName);
                if (!dir.exists()) {
                    if (!createDir(dirName)) {
                        System.out.println("");
                        return tmpPath;
                    }
                }
                tmpFile = File.createTempFile(prefix, suffix, dir);
                tmpPath = tmpFile.getCanonicalPath();
                return tmpPath;
            }
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println(""+e.getMessage());
        }
        return tmpPath;
    }

    /**
     * Writes the decoded image as JPEG at quality 100 and deletes the source only when compress
     * succeeds, so a failed write keeps the original. An undecodable source yields a null bitmap
     * whose use throws and is only printed.
     */
    public static void png2jpg(String pngpath, String jpgpath){
        FileOutputStream fOut = null;
        try{
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = false;
            Bitmap bmp = BitmapFactory.decodeFile(pngpath, opts);
            File jpgfile = new File(jpgpath);
            jpgfile.createNewFile();
            fOut = new FileOutputStream(jpgfile);
            boolean written = bmp.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
            if (written) {
                new File(pngpath).delete();
            }
        }catch (Exception e){
            e.printStackTrace();
        }finally {
            try {
                if (fOut != null)
                    fOut.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 复制单个文件
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     */
    public static void copyFile(String oldPath, String newPath) {
        // Does nothing when oldPath is missing; otherwise it overwrites newPath, moving data in
        // 1444-byte chunks until read returns -1.
        try {
            int bytesum = 0;
            int byteread = 0;
            File oldfile = new File(oldPath);
            if (oldfile.exists()) { //文件存在时
                InputStream inStream = new FileInputStream(oldPath); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[1444];
                while ( (byteread = inStream.read(buffer)) != -1) {
                    bytesum += byteread; //字节数 文件大小
                    fs.write(buffer, 0, byteread);
                }
                inStream.close();
                fs.close();
            }
        }
        catch (Exception e) {
            System.out.println("");
            e.printStackTrace();
        }
    }

    /**
     * True only when the file exists and its EXIF DateTime equals createTime. A missing tag, an
     * unreadable file or a null createTime gives false.
     */
    public static boolean checkSameFile(String path,String createTime){
        try{
            File file = new File(path);
            if (file.exists()){
                ExifInterface exifInterface = new ExifInterface(path);
                String mCreateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                if (createTime.equals(mCreateTime)) {
                    return true;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the first entry that listFiles returns, joins parts 2 to 4 of its split name, then
     * deletes that entry. The result is null when path is not a listable directory or when any
     * step throws, such as for an empty directory.
     */
    public static String checkVersionFile(String path){
        String version = null;
        try{
            File dir = new File(path);
            File[] array = dir.listFiles();
            if (array!=null){
                String fileName = array[0].getName();
                fileName = fileName.replaceAll("","");
                String[] files = fileName.split("");
                StringBuffer fileNames = new StringBuffer();
                fileNames.append(""+files[2]+"").append(files[3]+"").append(files[4]);
                version = fileNames.toString();
                array[0].delete();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return version;
    }




}
