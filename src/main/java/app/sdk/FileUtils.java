/*
 * Static helpers for installing an archive. unzipAndVerify extracts a zip into a staging
 * directory, copyFolder mirrors that directory into the destination, and validateFiles checks each
 * copied file against an MD5 list stored in the staging directory, read by readMd5List and hashed
 * through fileMd5 and toHex. deleteRecursive removes partial results when copying or checking
 * fails. Most failures are reported by returning false or null and logging, not by throwing.
 */
package app.sdk;

import android.util.Log;

import app.game.DebugLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Declared abstract and holds only static members, so it is used without creating instances.
 */
public abstract class FileUtils {

    /**
     * 转成16进制
     */
    public static String toHex(byte[] bytes) {
        StringBuilder ret = new StringBuilder("");
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xFF maps a negative byte into 0–255 before formatting: byte -1
                // becomes "ff", and 10 becomes "a", which gets a leading zero to make "0a", so
                // every byte gives exactly two lowercase characters.
                String hex = Integer.toHexString(bytes[i] & 0xFF);
                if (hex.length() < 2) {
                    ret.append(0);
                }
                ret.append(hex);
            }
            return ret.toString();
        }
        // A null or empty array gives null, not an empty string.
        return null;
    }

    /**
     * 复制整个文件夹内容
     *
     * @param oldPath String 原文件路径
     * @param newPath String 复制后路径
     * @return boolean
     */
    public static boolean copyFolder(String oldPath, String newPath) {
        try {
            // The destination is created first, and if it cannot be made the whole copy fails
            // before any file is touched.
            File newFile = new File(newPath);
            if (!newFile.exists()) {
                if (!newFile.mkdirs()) {
                    Log.e("--Method--", "copyFolder: cannot create directory.");
                    return false;
                }
            }

            File oldFile = new File(oldPath);
            // If oldPath is not a listable directory, list() returns null and the loop throws,
            // which the catch turns into false.
            String[] fileList = oldFile.list();
            for (String temp : fileList) {
                // This avoids a doubled separator when oldPath already ends with one.
                if (oldPath.endsWith(File.separator)) {
                    oldFile = new File(oldPath + temp);
                } else {
                    oldFile = new File(oldPath + File.separator + temp);
                }

                if (oldFile.isDirectory()) {
                    // Subdirectories recurse with "/" joins, and the first failing subtree stops
                    // the whole copy, leaving files copied so far in place.
                    if (!copyFolder(oldPath + "/" + temp, newPath + "/" + temp)) {
                        return false;
                    }
                } else {
                    if (!oldFile.exists()) {
                        DebugLog.log("copyFolder:  oldFile not exist.");
                        return false;
                    } else if (!oldFile.isFile()) {
                        DebugLog.log("copyFolder:  oldFile not file.");
                        return false;
                    } else if (!oldFile.canRead()) {
                        DebugLog.log("copyFolder:  oldFile cannot read.");
                        return false;
                    }

                    FileInputStream fileInputStream = new FileInputStream(oldFile);
                    // The copy keeps the source file name inside newPath and overwrites any
                    // existing file with that name.
                    FileOutputStream fileOutputStream = new FileOutputStream(newPath + "/" + (oldFile.getName()));
                    byte[] buffer = new byte[1024];
                    int byteRead;
                    while ((byteRead = fileInputStream.read(buffer)) != -1) {
                        fileOutputStream.write(buffer, 0, byteRead);
                    }
                    fileInputStream.close();
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * 删除文件夹,或清空文件夹目录
     *
     * @param fullFileOldName 文件名
     */
    public static boolean deleteRecursive(String fullFileOldName) {
        File file = new File(fullFileOldName);
        if (!file.exists()) {
            // A path that does not exist counts as already deleted.
            return true;
        }
        boolean isOk = true;
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null when the directory cannot be listed; false is returned then
            // without deleting anything.
            if (children == null) {
                return false;
            }
            for (File temp : children) {
                // The && short-circuits, so once one child fails the remaining children are not
                // attempted.
                isOk = isOk && deleteRecursive(temp.getAbsolutePath());
            }
            try {
                // The directory is removed only after its children; delete fails on a non-empty
                // directory, so any leftover child makes the result false.
                boolean deleted = file.delete();
                return isOk && deleted;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } else {
            try {
                isOk = file.delete();
                return isOk;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }
    }

    /**
     * 获取文件的MD5校验码
     */
    public static String fileMd5(String filePath) {
        // null is returned for a null path, a missing path or a directory, so callers cannot tell
        // these apart from a read error.
        if (filePath == null) {
            return null;
        }

        File file = new File(filePath);
        if (!file.exists()) {
            return null;
        }
        if (!file.isFile()) {
            return null;
        }

        MessageDigest digest = null;
        FileInputStream in;
        byte[] buffer = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            // The file is hashed in 1024-byte chunks, so it is never held in memory whole.
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                digest.update(buffer, 0, len);
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // An MD5 digest is 16 bytes, so the result is 32 lowercase hex characters.
        return toHex(digest.digest());
    }

    /**
     * 读取校验文件
     */
    public static List readMd5List(String unzipPath) {
        File file;
        if (unzipPath.endsWith(File.separator)) {
            // The checksum list always has this fixed name at the root of the staging directory.
            file = new File(unzipPath + "fileMD5AndPath.txt");
        } else {
            file = new File(unzipPath + File.separator + "fileMD5AndPath.txt");
        }

        if (!file.exists()) {
            DebugLog.warn("validateFinalFiles:  tempPath not exists.");
            // null means there is no list, which validateFiles treats as "skip checking", unlike
            // an empty list, which fails.
            return null;
        }

        if (!file.isFile()) {
            DebugLog.warn("validateFinalFiles:  tempPath is not File.");
            return null;
        }

        // Read errors are only logged, so the lines read before the error are returned, possibly
        // none.
        List result = new ArrayList();

        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
            String s;
            while ((s = br.readLine()) != null) {
                result.add(s);
            }
            br.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 解压文件,并校验文件
     *
     * @return 如果解压文件在本地进行了MD5校验,则返回的是校验结果,否则这里返回true,仅表示解压步骤没有发生异常
     */
    public static boolean unzipAndVerify(String zipPath, String unzipPath, String writePath, boolean deleteZip) {
        // Extracts every entry under unzipPath, optionally deletes the archive, then copies the
        // staging tree to writePath and checks it. On a copy or check failure, both writePath and
        // unzipPath are removed.
        try {
            //用压缩文件实例化一个ZipFile对象
            ZipFile zipFile = new ZipFile(zipPath);
            Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
            ZipEntry entry = null;
            String entryName = null;
            //从该zipFile中得到一个zip实体,并写到新的位置
            while (zipEnum.hasMoreElements()) {
                entry = zipEnum.nextElement();
                entryName = entry.getName();
                // Directory entries are joined with "/" and created directly; only file entries go
                // through the containment check below.
                String childPath = unzipPath + "/" + entryName;
                if (entry.isDirectory()) {
                    //说明是一个目录
                    File dir = new File(childPath);
                    if (!dir.exists()) {
                        if (!dir.mkdirs()) {
                            return false;
                        }
                    }
                } else {
                    //建目录
                    File dic = new File(unzipPath);
                    if (!dic.exists()) {
                        if (!dic.mkdirs()) {
                            return false;
                        }
                    }

                    //建一个文件,全路径
                    File file = new File(unzipPath, entryName);
                    //条目路径不得跳出解压目录
                    if (!file.getCanonicalPath().startsWith(dic.getCanonicalPath() + File.separator)) {
                        return false;
                    }
                    //说明是一个文件
                    File parent = new File(file.getParent());
                    if (!parent.exists()) {
                        if (!parent.mkdirs()) {
                            return false;
                        }
                    }

                    //开始写入文件
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                    BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));
                    int count;
                    byte[] buf = new byte[1024];
                    while ((count = bis.read(buf)) != -1) {
                        bos.write(buf, 0, count);
                    }
                    bos.close();
                }
            }
            zipFile.close();

            //如果需要,删除压缩源文件
            if (deleteZip) {
                File file = new File(zipPath);
                if (file.exists()) {
                    //只删除以.zip结尾的文件
                    String tmp = file.getName();
                    // Only a file whose name ends in ".zip" is deleted; any other source file is
                    // kept.
                    if (tmp.endsWith(".zip")) {
                        file.delete();
                    }
                }
            }

            // entryName is still null only when the archive had no entries, which counts as
            // failure.
            if (entryName == null) {
                return false;
            }

            File unzipFile = new File(unzipPath);
            // If the staging path is not a directory, copying and checking are skipped and
            // extraction alone counts as success.
            if (!unzipFile.isDirectory()) {
                return true;
            }

            //在把文件拷贝到目标目录
            boolean copyResult = FileUtils.copyFolder(unzipPath, writePath);
            // The check always runs, even after a failed copy, and compares files in writePath
            // against the list kept in unzipPath.
            boolean validateResult = FileUtils.validateFiles(unzipPath, writePath);
            if (!copyResult || !validateResult) {
                FileUtils.deleteRecursive(writePath);
                FileUtils.deleteRecursive(unzipPath);
                return false;
            }

            //如果需要,删除压缩源文件
            if (deleteZip) {
                File file = new File(zipPath);
                if (file.exists()) {
                    //只删除以.zip结尾的文件
                    String tmp = file.getName();
                    if (tmp.endsWith(".zip")) {
                        file.delete();
                    }
                }
            }

            // copyResult is always true at this point, since a failed copy returned above.
            return copyResult;
        } catch (Exception e) {
            DebugLog.warn("\u89e3\u538b\u5931\u8d25");
            // On any exception only the staging directory is removed; writePath is left as it is.
            FileUtils.deleteRecursive(unzipPath);
            return false;
        }
    }

    /**
     * 在临时文件里做md5检验
     */
    public static boolean validateFiles(String unzipPath, String writePath) {
        // A missing list skips checking (true), while an empty or unreadable list fails (false).
        List descList = readMd5List(unzipPath);
        if (descList == null) {
            // 没有校验文件时不做校验
            DebugLog.warn("validateFinalFiles: descFile not exist.");
            return true;
        } else if (descList.size() == 0) {
            DebugLog.warn("validateFinalFiles:  descFile cannot read.");
            return false;
        }

        for (int i = 0; i < descList.size(); i++) {
            String desc = (String) descList.get(i);
            // Each line must be "relativePath,md5" with exactly one comma; a blank line or an
            // extra comma fails the whole check.
            String[] tmp = desc.split(",");
            if (tmp.length != 2) {
                DebugLog.warn("validateFinalFiles:  desc not correct:" + desc);
                return false;
            }
            // Backslashes become forward slashes, so Windows-style paths in the list resolve on
            // the device.
            tmp[0] = tmp[0].replaceAll("\\\\", "/");
            String path;
            // Without a trailing separator the listed path is appended as is, so it should start
            // with "/": "/data/res" + "/a/b.png" gives "/data/res/a/b.png". With a trailing
            // separator the first character is dropped: "/data/res/" + "a/b.png".
            if (!writePath.endsWith(File.separator)) {
                path = writePath + tmp[0];
            } else {
                path = writePath + tmp[0].substring(1);
            }

            String sum1 = tmp[1];
            String sum2 = fileMd5(path);
            // A missing file makes sum2 null and fails. The comparison is case-sensitive, and
            // fileMd5 produces lowercase hex.
            if (sum1 == null || !sum1.equals(sum2)) {
                return false;
            }

        }
        // true only after every listed file matched its checksum.
        return true;
    }

}
