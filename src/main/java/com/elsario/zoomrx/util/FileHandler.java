/*
 * Manages the app's private files: JSON serialization through the shared ObjectMapper, plain-text
 * reads and writes, recursive deletion with skip patterns, and zip extraction that rejects entries
 * resolving outside the target folder. Files live either in the common files directory or in
 * userDirPath, which the constructor does not set and callers must assign before any user-path
 * call. getFileObject maps a name and an isCommonPath flag to one of these two roots, and the
 * serialize, deserialize and app-specific text methods all go through it. Failures are logged
 * rather than thrown, and readers then return null, false or an empty string.
 */
package com.elsario.zoomrx.util;

import android.content.Context;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.MapType;
import com.elsario.zoomrx.AppContainerInterface;
import com.elsario.zoomrx.ZoomRxApp;
import com.elsario.zoomrx.log.ZLog;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileHandler {

    private final AppContainerInterface appContainer;
    /**
     * userDirPath stays null until a caller assigns it; the constructor sets the other three.
     */
    public String commonFilesDirPath, appBasePath, userDirPath, hybridDirPath;

    public FileHandler(ZoomRxApp application) {
        appContainer = application.getAppContainer();
        // appBasePath is the app's data folder with a trailing slash, so hybridDirPath below can
        // append a name directly.
        appBasePath = application.getFilesDir().getParent() + "/";
        // getDir creates the folder if it does not exist yet.
        commonFilesDirPath = application.getDir("commonFiles", Context.MODE_PRIVATE).getAbsolutePath();
        hybridDirPath = appBasePath + "hybridApp/";
    }

    public void serializeObject(Object object, String fileName, boolean isCommonPath) {
        try {
            File file = getFileObject(fileName, isCommonPath);
            // createNewFile is only a first step; writeValue then overwrites the whole file with
            // the object's JSON.
            if (!file.exists()) {
                file.createNewFile();
            }
            appContainer.getObjectMapper().writeValue(file, object);
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
    }

    public void deleteFile(File fileOrDirectory, String skipfolderPattern, String skipfilePattern) {
        // The method recurses depth first so a folder is emptied before its own delete. A folder
        // whose name matches skipfolderPattern is kept with all its contents. A skipped file also
        // keeps its parent, because deleting a folder that is not empty fails.
        if (fileOrDirectory.isDirectory()) {
            if (fileOrDirectory.getName().matches(skipfolderPattern)) {
                ZLog.Companion.debug("Skipped folder" + fileOrDirectory.getName());
            } else {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteFile(child, skipfolderPattern, skipfilePattern);
                }
                fileOrDirectory.delete();
            }
        } else if (skipfilePattern != null && fileOrDirectory.getName().matches(skipfilePattern)) {
            ZLog.Companion.debug("Skipped file" + fileOrDirectory.getName());
        } else {
            fileOrDirectory.delete();
        }
    }

    /**
     * Entries are written under pathToUnzip by plain concatenation, so the path normally ends with
     * a slash. The method returns true only when every entry was written and the stream closed. On
     * the first error it logs and returns false, leaving entries already written on disk.
     */
    public boolean unzip(ZipInputStream zis, String pathToUnzip) {
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                //create dir if required while unzipping
                String filePath = pathToUnzip + ze.getName();
                File unzipFile = new File(filePath);
                // The check runs before any write, so an entry like ../a.txt that resolves outside
                // the target stops the whole extraction.
                if (!isWithinUnzipDir(pathToUnzip, unzipFile)) {
                    throw new IOException("Zip entry outside of target directory: " + ze.getName());
                }
                if (ze.isDirectory()) {
                    unzipFile.mkdirs();
                } else {
                    // Parent folders are created here too, because a zip may list a file without a
                    // separate entry for its folder.
                    if (filePath.lastIndexOf('/') != -1) {
                        File file = new File(filePath.substring(0, filePath.lastIndexOf('/')));
                        file.mkdirs();
                    }
                    FileOutputStream fout = new FileOutputStream(unzipFile);
                    final int BUFFER_SIZE = 8192;
                    BufferedOutputStream bufout = new BufferedOutputStream(fout, BUFFER_SIZE);
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int size;
                    // read on a ZipInputStream stops at the end of the current entry, so this loop
                    // copies one entry only.
                    while ((size = zis.read(buffer)) != -1) {
                        bufout.write(buffer, 0, size);
                    }
                    bufout.flush();
                    bufout.close();
                    fout.close();
                }
                zis.closeEntry();
            }
            zis.close();
            return true;
        } catch (Exception ex) {
            ZLog.Companion.exception(ex);
        }
        return false;
    }

    /**
     * Works out the folder that entries must stay in. An empty path means the current folder, and
     * a path ending in / is that folder. Otherwise the last segment acts as a name prefix, so its
     * parent is the base; for example, /data/x/pre_ makes /data/x the base. Canonical paths
     * resolve .. and symbolic links before the comparison.
     */
    private static boolean isWithinUnzipDir(String pathToUnzip, File target) throws IOException {
        File base;
        if (pathToUnzip.isEmpty()) {
            base = new File(".");
        } else if (pathToUnzip.endsWith("/")) {
            base = new File(pathToUnzip);
        } else {
            base = new File(pathToUnzip).getAbsoluteFile().getParentFile();
        }
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator stops a sibling such as /data/xy from passing as inside /data/x.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Returns null when the file is missing, empty or fails to parse; isCommonPath picks the root
     * as in getFileObject.
     */
    public Object deSerializeObject(Class<?> valueClass, String fileName, boolean isCommonPath) {
        try {
            File file = getFileObject(fileName, isCommonPath);
            if (file.exists() && file.length() != 0) {
                return appContainer.getObjectMapper().readValue(file, valueClass);
            }
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
        return null;
    }

    public Object deSerializeObjectAsMap(Class<?> valueClazz, String fileName, boolean isCommonPath) {
        try {
            File file = getFileObject(fileName, isCommonPath);
            if (file.exists() && file.length() >= 1) {
                // Keys are always read as String into a HashMap whose values are valueClazz, so a
                // JSON object of objects becomes a HashMap from String to valueClazz.
                MapType type = appContainer.getObjectMapper().getTypeFactory().constructMapType(HashMap.class, String.class, valueClazz);
                return appContainer.getObjectMapper().readValue(file, type);
            }
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
        return null;
    }

    public <T> T deSerializeObjectAsList(Class<T> collectionClass, Class<?> elementClass, String fileName, boolean isCommonPath) {
        try {
            File file = getFileObject(fileName, isCommonPath);
            if (file.exists() && file.length() >= 1) {
                ObjectMapper objectMapper = appContainer.getObjectMapper();
                // This builds collectionClass parameterized by elementClass; for example,
                // ArrayList and String give ArrayList<String>, so elements come back typed rather
                // than as generic maps.
                JavaType type = objectMapper.getTypeFactory().constructParametricType(collectionClass, elementClass);
                return objectMapper.readValue(file, type);
            }
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
        return null;
    }

    public String convertObjectToJson(Object object) {
        try {
            return appContainer.getObjectMapper().writeValueAsString(object);
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
        return null;
    }

    /**
     * isCommonPath true picks commonFilesDirPath and false picks userDirPath, which must already
     * be assigned; no folders are created here.
     */
    public File getFileObject(String fileName, boolean isCommonPath) {
        String filePath = isCommonPath ? commonFilesDirPath : userDirPath;
        return new File(filePath + File.separator + fileName);
    }

    //write data in user specific data folder
    public void writeDataToUserSpecificFile(String data, String directoryPath, String filename) {
        BufferedWriter writer = null;
        try {
            // A null directoryPath writes straight into userDirPath.
            if (directoryPath == null) {
                directoryPath = "";
            }

            // With no user folder set, the data is dropped without any log.
            if (userDirPath == null) {
                return;
            }

            final File parentFile = new File(userDirPath + "/" + directoryPath);
            parentFile.mkdirs();
            final String absolutePath = parentFile.getAbsolutePath() + "/" + filename;
            // FileWriter truncates an existing file, so each call replaces the whole content.
            writer = new BufferedWriter(new FileWriter(absolutePath));
            writer.write(data);
        } catch (Exception e) {
            ZLog.Companion.exception(e);
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    ZLog.Companion.exception(e);
                }
            }
        }
    }

    public void writeDataToAppSpecificFile(String data, String filename) {
        BufferedWriter writer = null;
        try {
            // The file goes straight into the common files root, and unlike the user-specific
            // writer this creates no subfolders.
            File file = getFileObject(filename, true);
            writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
        } catch (Exception e) {
            ZLog.Companion.exception(e);
        } finally {
            if(writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                    ZLog.Companion.exception(e);
                }
            }
        }
    }

    public void writeStringToFile(String data, String filepath) {
        try {
            // Only the folders up to the last / are created, and a path without / is resolved
            // against the process's working folder.
            if (filepath.lastIndexOf('/') != -1) {
                File file = new File(filepath.substring(0, filepath.lastIndexOf('/')));
                file.mkdirs();
            }
            File file = new File(filepath);
            file.createNewFile();
            BufferedWriter writer = new BufferedWriter(new FileWriter(file));
            writer.write(data);
            writer.close();
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
    }

    public String getHtmlFilePath(String filepath) {
        filepath = filepath == null ? "index.html" : filepath;
        return "file://" + hybridDirPath + filepath;
    }

    public String readStringDataFromAppSpecificFile(String filename) {
        StringBuilder responseStringBuilder = new StringBuilder();
        try {
            File file = getFileObject(filename, true);
            if (file.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(file));
                String readStr;
                // readLine drops line breaks and none are added back, so a file holding a and b on
                // two lines reads as ab.
                while ((readStr = reader.readLine()) != null) {
                    responseStringBuilder.append(readStr);
                }
                reader.close();
            }
        } catch (IOException e) {
            ZLog.Companion.exception(e);
        }
        // A missing file or a read error yields an empty string, never null.
        return responseStringBuilder.toString();
    }
}
