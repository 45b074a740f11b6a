package com.hikvision.automobile.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File and file name helpers. Paths and URLs are both accepted where a name is taken.
 */
public class FileUtil {

    public static boolean fileExists(String path) {
        return !StringUtil.isEmpty(path) && new File(path).exists();
    }

    /**
     * The text after the last "/", extension included.
     */
    public static String getFileNameWithType(String path) {
        return path.substring(path.lastIndexOf("/") + 1);
    }

    /**
     * The file name without its extension.
     */
    public static String getFileName(String path) {
        String name = getFileNameWithType(path);
        int dot = name.lastIndexOf(".");
        return dot == -1 ? name : name.substring(0, dot);
    }

    /**
     * The short label of a file shown in messages: the last "_" part of its name, e.g. "0001" for
     * "CH1_20240315_103000_0001.mp4".
     */
    public static String getFileNameIndex(String path) {
        String name = getFileName(path);
        return name.substring(name.lastIndexOf("_") + 1);
    }

    public static String getThumbPath(String path) {
        return AmbaUtil.getThumbPath(path);
    }

    /**
     * The GPS track beside a video: same folder and name, extension ".gps".
     */
    public static String getGPSPath(String path) {
        int dot = path.lastIndexOf(".");
        return (dot > path.lastIndexOf("/") ? path.substring(0, dot) : path) + ".gps";
    }

    public static String parseTimeToYMD(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * The whole file, or null when it can't be read (a URL gives null).
     */
    public static byte[] file2byte(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        byte[] bytes = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(bytes);
            return bytes;
        } catch (IOException e) {
            return null;
        }
    }

    public static long getFileSize(File file) {
        return file.length();
    }

    public static long getFolderSize(File folder) {
        long size = 0;
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                size += file.isDirectory() ? getFolderSize(file) : file.length();
            }
        }
        return size;
    }

    /**
     * Free bytes on the volume that holds path, or holds its nearest existing parent.
     */
    public static long getAvailableSpace(String path) {
        File file = new File(path);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    /**
     * The name of the newest version sub-folder of dir (number parts compared by value), or ""
     * when there is none.
     */
    public static String getFolderName(String dir) {
        String name = "";
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory() && FirmWareUtil.compareVersion(file.getName(), name) > 0) {
                    name = file.getName();
                }
            }
        }
        return name;
    }

    public static boolean createDir(String path) {
        return new File(path).mkdirs();
    }

    /**
     * Replaces the file at path by an empty one.
     */
    public static boolean createNewFile(String path) throws IOException {
        File file = new File(path);
        deleteFile(file);
        return file.createNewFile();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Deletes the folder at path with everything in it.
     */
    public static void deleteFolderFile(String path) {
        deleteRecursively(new File(path));
    }

    private static void deleteRecursively(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }

    /**
     * Renames dir/oldName to dir/newName, replacing a file already there.
     */
    public static boolean renameFile(String dir, String oldName, String newName) {
        File oldFile = new File(dir, oldName);
        File newFile = new File(dir, newName);
        if (!oldFile.exists()) {
            return false;
        }
        newFile.delete();
        return oldFile.renameTo(newFile);
    }
}
