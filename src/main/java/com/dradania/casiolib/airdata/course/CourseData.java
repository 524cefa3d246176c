/*
 * Finds, reads and deletes course and POI data files kept in one directory under external storage,
 * named by the configured output directory name. Each group is a prefix plus a last hyphen and a
 * suffix, such as Course-ABC-header.bin, Course-ABC-data.bin and Course-ABC-length.txt. A course
 * group Course-ABC pairs with the POI group POI-ABC. Lookups list the directory and match names
 * with isGroupFile. Reading a group, listing a course's files and deleting them are serialized on
 * DATA_LOCK. getDataInfo builds a DataInfo from one group's three files and returns it only when
 * every part is present.
 */
package com.dradania.casiolib.airdata.course;

import android.os.Environment;

import com.dradania.casiolib.application.CasioLib;
import com.dradania.casiolib.application.CasioLibConfig;
import com.dradania.casiolib.util.CasioLibUtil;
import com.dradania.casiolib.util.FileReader;
import com.dradania.casiolib.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * コース、POIのデータを取得、削除するモジュール
 */
public class CourseData {
    /**
     * Shared by the read and delete paths; deleteAllData holds it while calling
     * getCourseAndPOIFiles, which takes it again, which works because Java monitors are reentrant.
     */
    static final Object DATA_LOCK = new Object();

    private static final String COURSE_FILE_PREFIX = "Course-";
    private static final String POI_FILE_PREFIX = "POI-";
    private static final String HEADER_FILE_SUFFIX = "-header.bin";
    private static final String DATA_FILE_SUFFIX = "-data.bin";
    private static final String LENGTH_FILE_SUFFIX = "-length.txt";

    private CourseData() {
    }

    /**
     * Carries one group's header and data bytes and the two lengths read from its length file; the
     * lengths are never compared with the array sizes.
     */
    public static class DataInfo {
        public int mHeaderDataLength = 0;
        public int mDataLength = 0;
        public byte[] mHeaderData = null;
        public byte[] mData = null;

        @Override
        public String toString() {
            // A missing array prints as -1, so the log tells an absent array apart from an empty
            // one.
            StringBuilder sb = new StringBuilder();
            sb.append("DataInfo {");
            sb.append("HeaderLen=").append(mHeaderDataLength);
            sb.append(", DataLen=").append(mDataLength);
            sb.append(", HeaderData.Len=").append(
                    mHeaderData != null ? mHeaderData.length : -1);
            sb.append(", Data.Len=").append(mData != null ? mData.length : -1);
            sb.append("}");
            return sb.toString();
        }
    }

    public static File getDir() {
        CasioLibConfig config = CasioLib.getInstance().getConfig();
        // Null when no output directory name is configured; every caller then returns an empty
        // list or null.
        if (config.mWatchDataOutputDirName == null) {
            return null;
        }

        File dir = new File(Environment.getExternalStorageDirectory(),
                "casiolib");

        return new File(dir, config.mWatchDataOutputDirName);
    }

    /**
     * グループ一覧を取得する。
     *
     * @return グループ一覧
     */
    public static List<String> getGroupList() {
        List<String> groupList = new ArrayList<>();
        File dir = getDir();
        if (dir == null || !dir.exists()) {
            return groupList;
        }

        File[] files = dir.listFiles();
        if (files == null) {
            return groupList;
        }
        for (File file : files) {
            String fileName = file.getName();
            if (fileName.startsWith(COURSE_FILE_PREFIX)) {
                // The group name is everything before the last hyphen, so Course-ABC-data.bin
                // gives Course-ABC. The three files of a group give one entry because duplicates
                // are skipped, and POI files never add a group.
                int index = fileName.lastIndexOf("-");
                if (index > 0) {
                    String groupName = fileName.substring(0, index);
                    if (!groupList.contains(groupName)) {
                        groupList.add(groupName);
                    }
                }
            }
        }
        Collections.sort(groupList);
        return groupList;
    }

    /**
     * Replaces the part before the first hyphen with POI-, so Course-ABC becomes POI-ABC and
     * Course-A-B becomes POI-A-B.
     */
    private static String getPOIFileNamePrefix(String coarseFileNamePrefix) {
        return POI_FILE_PREFIX
                + coarseFileNamePrefix.substring(coarseFileNamePrefix
                .indexOf("-") + 1);
    }

    /**
     * 指定したコースのコースデータ、POIデータファイル一覧を取得する。
     *
     * @param courseFileNamePrefix コースファイル名のプレフィックス
     * @return ファイル一覧
     */
    public static List<File> getCourseAndPOIFiles(String courseFileNamePrefix) {
        synchronized (DATA_LOCK) {
            List<File> fileList = new ArrayList<>();
            // A null prefix, or one not starting with Course-, gives an empty list rather than
            // null.
            if (courseFileNamePrefix == null
                    || !courseFileNamePrefix.startsWith(COURSE_FILE_PREFIX)) {
                return fileList;
            }
            File dir = getDir();
            if (dir == null || !dir.exists()) {
                return fileList;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                return fileList;
            }

            String poiFileNamePrefix = getPOIFileNamePrefix(courseFileNamePrefix);

            for (File file : files) {
                String fileName = file.getName();
                // Course and POI files of the group are collected together, then sorted by path.
                if (isGroupFile(fileName, courseFileNamePrefix) || isGroupFile(fileName, poiFileNamePrefix)) {
                    fileList.add(file);
                }
            }
            Collections.sort(fileList);

            return fileList;
        }
    }

    /**
     * Returns true when the file name is the prefix followed by its last hyphen and a suffix,
     * matching how getGroupList forms group names.
     */
    private static boolean isGroupFile(String fileName, String prefix) {
        // For prefix Course-A (length 8), Course-A-data.bin has its last hyphen at 8 and matches.
        // Course-AB-data.bin and Course-A-B-data.bin also start with the prefix, but their last
        // hyphens are at 9 and 10, so they do not match.
        return fileName.startsWith(prefix)
                && fileName.lastIndexOf("-") == prefix.length();
    }

    /**
     * 指定したコースのコースデータを取得する。
     *
     * @param courseFileNamePrefix コースファイル名のプレフィックス
     * @return コースデータ情報
     */
    public static DataInfo getCourseDataInfo(String courseFileNamePrefix) {
        if (courseFileNamePrefix == null
                || !courseFileNamePrefix.startsWith(COURSE_FILE_PREFIX)) {
            return null;
        }
        return getDataInfo(courseFileNamePrefix);
    }

    /**
     * 指定したコースのPOIデータを取得する。
     *
     * @param courseFileNamePrefix コースファイル名のプレフィックス
     * @return POIデータ情報
     */
    public static DataInfo getPOIDataInfo(String courseFileNamePrefix) {
        // Uses the same prefix check as the course lookup, then reads the paired POI group, so
        // Course-ABC reads the POI-ABC files.
        if (courseFileNamePrefix == null
                || !courseFileNamePrefix.startsWith(COURSE_FILE_PREFIX)) {
            return null;
        }
        return getDataInfo(getPOIFileNamePrefix(courseFileNamePrefix));
    }

    /**
     * ファイルに保存されたデータを取得する
     *
     * @param startWith ファイル名の開始文字列
     * @return データ
     */
    private static DataInfo getDataInfo(String startWith) {
        synchronized (DATA_LOCK) {
            File dir = getDir();
            if (dir == null || !dir.exists()) {
                return null;
            }

            File[] files = dir.listFiles();
            if (files == null) {
                return null;
            }

            // Files may be listed in any order; each suffix fills its own field, and files with
            // any other suffix are ignored.
            DataInfo dataInfo = new DataInfo();
            for (File file : files) {
                String fileName = file.getName();
                if (isGroupFile(fileName, startWith)) {
                    try {
                        if (fileName.endsWith(HEADER_FILE_SUFFIX)) {
                            dataInfo.mHeaderData = FileReader
                                    .readAllDataFromFile(file);

                        } else if (fileName.endsWith(DATA_FILE_SUFFIX)) {
                            dataInfo.mData = FileReader
                                    .readAllDataFromFile(file);

                        } else if (fileName.endsWith(LENGTH_FILE_SUFFIX)) {
                            FileReader reader = null;
                            try {
                                reader = FileReader.createFromFile(file);

                                // 行が足りない場合はファイルの走査を終了する
                                String line = reader.readLine();
                                if (line == null) {
                                    // This break leaves the whole file loop, so group files listed
                                    // later are not read. The finally block still closes the
                                    // reader, and the checks below decide the result.
                                    break;
                                }
                                dataInfo.mHeaderDataLength = Integer.parseInt(
                                        line, 16);

                                line = reader.readLine();
                                if (line == null) {
                                    break;
                                }
                                dataInfo.mDataLength = Integer.parseInt(line,
                                        16);

                            } finally {
                                if (reader != null) {
                                    reader.close();
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any read or parse failure, such as a length line that is not
                        // hexadecimal, makes the whole lookup return null.
                        Log.w(Log.Tag.FILE, "catch:", e);
                        return null;
                    }
                }
            }

            Log.d(Log.Tag.OTHER, "CourseData getCourseDataInfo() startWith="
                    + startWith + ", ret=" + dataInfo);

            // A group missing any of its three files, or with a zero length line, yields null.
            if (dataInfo.mData == null
                    || dataInfo.mDataLength <= 0 || dataInfo.mHeaderData == null
                    || dataInfo.mHeaderDataLength <= 0) {
                return null;
            }

            return dataInfo;
        }
    }

    /**
     * 指定したコースの、データをすべて削除する
     *
     * @param courseFileNamePrefix コースファイル名のプレフィックス
     */
    public static void deleteAllData(String courseFileNamePrefix) {
        Log.d(Log.Tag.OTHER, "CourseData deleteAllData() group="
                + courseFileNamePrefix);
        synchronized (DATA_LOCK) {
            // Deletes exactly the set getCourseAndPOIFiles lists; an invalid prefix lists nothing,
            // so nothing is deleted.
            List<File> files = getCourseAndPOIFiles(courseFileNamePrefix);
            for (File file : files) {
                CasioLibUtil.deleteFile(file);
            }
        }
    }

    /**
     * コースデータを削除する
     *
     * @param file コース、POIのデータファイル
     */
    public static void deleteData(File file) {
        Log.d(Log.Tag.OTHER, "CourseData deleteData() file=" + file);
        synchronized (DATA_LOCK) {
            File dir = getDir();
            // Only a file directly inside the data directory whose name starts with Course- or
            // POI- is deleted; any other file is left alone without notice.
            if (dir != null && dir.equals(file.getParentFile())
                    && (file.getName().startsWith(COURSE_FILE_PREFIX) || file
                    .getName().startsWith(POI_FILE_PREFIX))) {
                CasioLibUtil.deleteFile(file);
            }
        }
    }
}
