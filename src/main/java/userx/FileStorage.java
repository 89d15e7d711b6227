/*
 * Stores session recording data on disk: JPEG screenshots go in the screenshots directory, and
 * per-activity text files go in the sessions directory, each named as a kind prefix ("click",
 * "image", "activity" and so on) plus an id plus ".txt". The save, read and clear methods for each
 * kind all go through shared helpers. putData overwrites a file with one Gson JSON line, addData
 * appends one JSON line, writeLines overwrites with each item's toString, readFileLines returns
 * the lines and deleteDataFile removes the file. listFiles picks crash or activity files sorted
 * oldest first, and the size helpers total the cache directory. Failures are logged and become
 * null, false, -1, "" or an empty list rather than being thrown.
 */
package userx;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import pro.userx.SdkPaths;
import pro.userx.server.model.request.ActivityRequest;
import pro.userx.server.model.request.BaseEventRequest;
import pro.userx.server.model.request.ScreenNameRequest;
import pro.userx.server.model.request.SingleCrashRequest;
import pro.userx.server.model.request.SwipeRequest;

public class FileStorage {


    /**
     * Returns the name, written size and hash of the stored JPEG, or null on any failure. A size
     * of -1 means an existing file was reused and nothing new was written.
     */
    public static ImageInfo saveScreenshot(Bitmap bm, boolean compareLastScreenshot, String lastImageName, String lastImageHash) {

        ImageInfo imageInfo = null;
        String imagesDirName = SdkPaths.getScreenshotsDirectory();
        File imagesDir = new File(imagesDirName);
        if (!imagesDir.exists())
            imagesDir.mkdirs();

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The image is compressed at JPEG quality 30 of 100, and the hash is taken over these
            // compressed bytes, so only frames that compress to identical bytes count as
            // unchanged.
            bm.compress(Bitmap.CompressFormat.JPEG, 30, bos);
            byte[] bitmapData = bos.toByteArray();

            String imgHash = DeviceUtils.sha1Hex(bitmapData);

            String imgName;
            // Example: with compareLastScreenshot true and imgHash equal to lastImageHash, the
            // name becomes lastImageName. If that file is still on disk, the branch at 297 returns
            // it with size -1; if it was deleted, it is written again under the old name.
            if (compareLastScreenshot && imgHash.equals(lastImageHash)) {
                imgName = lastImageName;
            }
            else {
                imgName = UUID.randomUUID().toString();
            }

            File imgFile = new File(imagesDirName, imgName + ".jpg");
            // A fresh random UUID name is not expected to exist yet, so new frames take this
            // branch and report the length of the written file.
            if (!imgFile.exists()) {
                try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                    bos.writeTo(fos);
                    fos.flush();
                }

                imageInfo = new ImageInfo(imgName, imgFile.length(), imgHash);
            } else {
                imageInfo = new ImageInfo(imgName, -1, imgHash);
            }
            bos.flush();
            bos.close();
        } catch (Throwable e) {
            // Throwable is caught, so an OutOfMemoryError during compression or copying also ends
            // in null.
            imageInfo = null;
            Logger.error("saveScreenshot", e);
        }
        return imageInfo;
    }

    public static List readLines(File file) {
        return readFileLines(file);
    }

    public static Object readFirstLine(File file) {
        List lines = readFileLines(file);
        // A missing or empty file gives ""; otherwise the first line is returned, always as a
        // String despite the Object return type.
        return lines.size() > 0 ? lines.get(0).toString() : "";
    }

    public static Object readActivity(String activityName) {
        List lines = readDataFile("activity" + activityName);
        // The activity file is written by putData as a single JSON line, so only the first line
        // carries data.
        return lines.size() > 0 ? lines.get(0).toString() : "";
    }

    public static List readImages(String activityName) {
        return readDataFile("image" + activityName);
    }

    public static List readClicks(String activityName) {
        return readDataFile("click" + activityName);
    }

    public static List readSwipes(String activityName) {
        return readDataFile("swipe" + activityName);
    }

    public static List readClientParams(String activityName) {
        return readDataFile("client_params" + activityName);
    }

    public static List readScreenNames(String activityName) {
        return readDataFile("screen_name" + activityName);
    }

    private static List readDataFile(String fileName) {
        String dataDirName = SdkPaths.getSessionsDirectory();
        File file = new File(dataDirName, fileName + ".txt");
        return readFileLines(file);
    }

    private static List readFileLines(File dataFile) {

        // A missing file gives an empty list, and a read error returns the lines read before it.
        List lines = new LinkedList();

        try {
            if (dataFile.exists()) {
                try (BufferedReader br = new BufferedReader(new FileReader(dataFile))) {
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        lines.add(line);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("readData", e);
        }
        return lines;
    }

    public static void saveActivity(final ActivityRequest activityRequest) {

        // A null request, or one with an empty unique id, is logged and dropped, and no file is
        // written.
        if (activityRequest == null || TextUtils.isEmpty(activityRequest.getUniqueId())) {
            Logger.error("You must initialize UserX ");
            return;
        }
        // resetEndTimes runs before serialization, so whatever it changes is part of the stored
        // JSON.
        activityRequest.resetEndTimes();
        saveActivityData(activityRequest.getUniqueId(), activityRequest);
    }

    public static void saveImages(String activityId, List imageRequests) {
        writeLines("image" + activityId, imageRequests);
    }

    /**
     * The file is overwritten with one toString() per item rather than JSON; an empty list leaves
     * an empty file.
     */
    private static void writeLines(String fileName, List data) {
        String dataDirName = SdkPaths.getSessionsDirectory();
        File dataDir = new File(dataDirName);
        // The directory is created first because FileWriter fails when the parent directory is
        // missing.
        if (!dataDir.exists())
            dataDir.mkdirs();
        File dataFile = new File(dataDirName, fileName + ".txt");
        try (FileWriter fw = new FileWriter(dataFile, false)) {
            for (Object line : data) {
                fw.write(line.toString());
                fw.write("\n");
            }
            fw.flush();
        } catch (Exception e) {
            Logger.error("saveData", e);
        }
    }

    public static void saveCrash(String crashName, SingleCrashRequest singleCrashRequest) {
        putData("crash" + crashName, singleCrashRequest);
    }

    public static void saveActivityData(String activityName, Object activityRequest) {
        putData("activity" + activityName, activityRequest);
    }

    public static void saveClick(String activityName, BaseEventRequest clickRequest) {
        addData("click" + activityName, clickRequest);
    }

    public static boolean addImageData(String activityName, BaseEventRequest imageRequest) {
        return addData("image" + activityName, imageRequest);
    }

    public static void saveSwipe(String activityName, SwipeRequest swipeRequest) {
        addData("swipe" + activityName, swipeRequest);
    }

    public static void saveClientParams(String activityName, BaseEventRequest clientParam) {
        addData("client_params" + activityName, clientParam);
    }

    public static void saveScreenName(String activityName, ScreenNameRequest screenNameRequest) {
        addData("screen_name" + activityName, screenNameRequest);
    }

    /**
     * The file is opened without append, so each call replaces the previous content and the last
     * write wins.
     */
    private static void putData(String key, Object data) {
        String dataDirName = SdkPaths.getSessionsDirectory();
        Gson serializer = new Gson();
        File dataDir = new File(dataDirName);
        if (!dataDir.exists())
            dataDir.mkdirs();
        File dataFile = new File(dataDirName, key + ".txt");
        try (FileWriter fw = new FileWriter(dataFile, false)) {
            fw.write(serializer.toJson(data));
            fw.write("\n");
            fw.flush();
        } catch (Exception e) {
            Logger.error("putData", e);
        }
    }

    /**
     * Each call appends one JSON line, so the file builds up as newline-separated JSON that
     * readFileLines splits back into records. False is returned only when opening or writing
     * fails.
     */
    private static boolean addData(String key, Object data) {
        String dataDirName = SdkPaths.getSessionsDirectory();
        Gson serializer = new Gson();
        File dataDir = new File(dataDirName);
        if (!dataDir.exists())
            dataDir.mkdirs();
        File dataFile = new File(dataDirName, key + ".txt");
        try (FileWriter fw = new FileWriter(dataFile, true)) {
            fw.write(serializer.toJson(data));
            fw.write("\n");
            fw.flush();
            return true;
        } catch (Exception e) {
            Logger.error("addData", e);
            return false;
        }
    }

    public static long getStorageSize() {
        try {
            return getDirectorySize(new File(SdkPaths.getCacheDirectory()));
        } catch (Exception e) {
            // -1 signals a failure, which keeps it apart from 0 for a missing or empty directory.
            return -1;
        }
    }

    /**
     * Directories are walked breadth-first with a work list instead of recursion. Only file
     * lengths are added, and unreadable directories (listFiles returns null) are skipped.
     */
    public static long getDirectorySize(File path) {
        long size = 0;
        if (path == null || !path.exists()) {
            return 0;
        } else if (!path.isDirectory()) {
            return path.length();
        } else {
            List<File> dirList = new LinkedList<File>();
            dirList.add(path);
            while (!dirList.isEmpty()) {
                File dir = dirList.remove(0); //Getting the 0th element and at the same time removing it from the list.
                if (!dir.exists()) {
                    continue;
                }
                File[] listFiles = dir.listFiles();

                if (listFiles == null || listFiles.length == 0) continue;
                for (File child : listFiles) {
                    if (child.isDirectory()) dirList.add(child);
                    else size += child.length();
                }
            }
            return size;
        }
    }

    public static List<File> listCrashFiles(final String excludedFileId) {
        return listFiles(new File(SdkPaths.getSessionsDirectory()), false, "crash", excludedFileId);
    }

    public static List<File> listActivityFiles(final String excludedFileId) {
        return listFiles(new File(SdkPaths.getSessionsDirectory()), false, "activity", excludedFileId);
    }

    /**
     * A source that is not a directory comes back as a one-element list; a missing source gives an
     * empty list.
     */
    public static List<File> listFiles(File sourceLocation, boolean includeDirectories, String fileName, String excludedFileId) {
        if (sourceLocation == null || !sourceLocation.exists()) {
            return Collections.emptyList();
        } else if (!sourceLocation.isDirectory()) {
            return Arrays.asList(sourceLocation);
        } else {

            final List<File> dirList = new LinkedList<File>();
            dirList.add(sourceLocation);

            // The excluded file's path is always built from the sessions directory, whatever
            // sourceLocation is.
            final File excludedFile = new File(SdkPaths.getSessionsDirectory() + "/" + fileName + excludedFileId + ".txt");
            Logger.error(">>excludedFile", excludedFile.getName() + " " + excludedFile.lastModified());

            List files = new ArrayList();

            while (!dirList.isEmpty()) {
                File dir = dirList.remove(0); //Getting the 0th element and at the same time removing it from the list.
                if (!dir.exists()) {
                    continue;
                }

                File[] listFiles = dir.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File file, String name) {

                        // Names must start with the prefix. When excludedFileId is null, or the
                        // excluded file is missing (lastModified is 0), every prefixed name is
                        // accepted. Otherwise a file is accepted only if it is no newer than the
                        // excluded file and is not that file itself. Example: if activityX.txt is
                        // excluded with time 100, activityA.txt at 90 passes, activityB.txt at 120
                        // fails, and activityX.txt fails.
                        return name.startsWith(fileName) && (excludedFileId == null || excludedFile.lastModified() == 0 ||
                                ((new File(file + "/" + name).lastModified() <= excludedFile.lastModified())) && !name.equals(fileName + excludedFileId + ".txt"));
                    }
                });

                if (listFiles == null || listFiles.length == 0) continue;
                for (File child : listFiles) {
                    files.add(child);
                    // With includeDirectories false, only the top level is scanned; a matching
                    // subdirectory is still added to the results but is not descended into.
                    if (includeDirectories && child.isDirectory())
                        dirList.add(child);
                }
            }

            // The files are sorted by ascending lastModified, oldest first; Collections.sort is
            // stable, so files with equal times keep the order they were listed in.
            Collections.sort(files, new Comparator() {
                public int compareByLastModified(File f1, File f2) {
                    return new Long(f1.lastModified()).compareTo(new Long(f2.lastModified()));
                }

                public int compare(Object obj1, Object obj2) {
                    return compareByLastModified((File) obj1, (File) obj2);
                }
            });

            return files;
        }
    }

    public static void clearActivity(String activityId) {
        deleteDataFile("activity" + activityId);
    }

    public static void clearClicks(String activityId) {
        deleteDataFile("click" + activityId);
    }

    public static void clearSwipes(String activityId) {
        deleteDataFile("swipe" + activityId);
    }

    public static void clearClientParams(String activityId) {
        deleteDataFile("client_params" + activityId);
    }

    public static void clearScreenNames(String activityId) {
        deleteDataFile("screen_name" + activityId);
    }

    public static void deleteFile(File file) {
        file.delete();
    }

    public static void clearImages(String activityId) {
        deleteDataFile("image" + activityId);
    }

    public static void deleteScreenshot(String imgName) {
        String imagesDirName = SdkPaths.getScreenshotsDirectory();
        File screenshotFile = new File(imagesDirName, imgName + ".jpg");
        // delete returns false when the file is missing; the status is only logged.
        boolean status = screenshotFile.delete();
        Logger.info(">>>>", imgName + ";" + status);
    }

    private static void deleteDataFile(String fileName) {
        String dataDirName = SdkPaths.getSessionsDirectory();
        File dataFile = new File(dataDirName, fileName + ".txt");
        boolean status = dataFile.delete();
        Logger.info(">>>>", fileName + ";" + status);
    }

    /**
     * The whole file is read into memory in 8 KB chunks. Base64.DEFAULT inserts line breaks into
     * the output. A missing file or any read error yields "".
     */
    public static String encodeFileBase64(String fullName) {
        String base64 = "";
        try (InputStream inputStream = new FileInputStream(fullName)) {
            byte[] bytes;
            byte[] buffer = new byte[8192];
            int bytesRead;
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }
            bytes = output.toByteArray();
            base64 = Base64.encodeToString(bytes, Base64.DEFAULT);
        } catch (Exception e) {
        }
        return base64;
    }

    /**
     * Immutable result of saveScreenshot; size is the written byte count, or -1 when an existing
     * file was reused.
     */
    public static class ImageInfo {

        private String name;
        private long size;

        private String hash;

        public ImageInfo(String name, long size, String hash) {
            this.name = name;
            this.size = size;
            this.hash = hash;
        }

        public String getName() {
            return name;
        }

        public long getSize() {
            return size;
        }

        public String getHash() {
            return hash;
        }
    }

}
