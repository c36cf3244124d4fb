package com.bridato.syncdrive.android.model.datalayer.api.dv.user.repo;

import java.io.File;
import java.io.Serializable;

/**
 * Utility class to handle file paths. Provides methods for string manipulation. Could be used to
 * built path from different string elements. Implements abstraction for path type.
 *
 */
public class Path implements Serializable {
    /**
     * Fixed serial id, so serialized Path objects stay readable after the class changes.
     */
    private static final long serialVersionUID = -6144630553335464893L;

    public static final String PATH = "path=/";

    public static final String ENCODED_PATH = "path=%2F";

    public static final String SYS_DIR_SEPARATOR = "/";

    protected String mPath = "";


    public Path(String pPath) {
        mPath = pPath;
    }

    /**
     * A top of exactly "/" gets no extra separator, so ("/", "a") gives "/a" and ("/x", "a") gives
     * "/x/a". A null top throws.
     */
    public Path(String pPathTop, String pPathChild) {
        String separator;
        if (pPathTop.equals(SYS_DIR_SEPARATOR)) {
            separator = "";
        } else {
            separator = SYS_DIR_SEPARATOR;
        }

        mPath = pPathTop + separator + pPathChild;
    }

    @Override
    public String toString() {
        return mPath;
    }

    /**
     * Gets path length
     *
     * @return Length of path
     *
     **/
    public int getLength() {
        // A null path counts as length 0.
        return mPath == null ? 0 : mPath.length();
    }

    public String getFileName() {
        String filePath = getFilePath();
        return filePath == null ? null : retrieveFileNameFromPath(filePath);
    }

    public String getParentPath() {
        String filePath = getFilePath();
        return filePath == null ? null : retrieveParentFromPath(filePath);
    }

    /**
     * Retrieves the file path out of the current path.
     *
     * @return The file path from the current path.
     */
    public String getFilePath() {
        String path = null;
        if (mPath != null) {
            // "path=" is checked before "uri=", so the first match wins. For example,
            // "…?path=%2Fa%2Fb" yields "/a/b". Only the %2F escape is decoded.
            int idx = mPath.indexOf("path=");
            if (idx != -1) {
                // 5 and 4 below are the lengths of "path=" and "uri=".
                path = mPath.substring(idx + 5);
            } else {
                idx = mPath.indexOf("uri=");
                if (idx != -1) {
                    path = mPath.substring(idx + 4);
                }
            }
            if (path != null) {
                path = path.replace("%2F", "/");
            }
        }

        return path;
    }

    public String getContentPath() {
        // Changes every "file?path" in the path to "file/content?path".
        return mPath == null ? null : mPath.replaceAll("file\\?path", "file/content?path");
    }

    public String getPath() {
        return mPath;
    }

    public void setPath(String p) {
        mPath = p;
    }

    /** True when the path names a file on this device that exists. */
    public boolean exists() {
        return mPath != null && new File(mPath).exists();
    }

    @Override
    public int hashCode() {
        // hashCode throws on a null path, while equals compares through getPath and throws when
        // this object's path is null.
        return mPath.hashCode();
    }

    @Override
    public boolean equals(Object pObj) {
        if ((pObj != null) && (pObj instanceof Path)) {
            Path p = (Path) pObj;
            return getPath().equals(p.getPath());
        } else {
            return false;
        }
    }

    public static String retrieveFileNameFromPath(String pPath) {
        String ret = pPath;
        if ((pPath != null) && (pPath.length() != 0)) {
            int fileNameInd = pPath.lastIndexOf(SYS_DIR_SEPARATOR);
            // With no separator the whole string is returned. Null and empty input are returned
            // unchanged.
            if (fileNameInd != -1) {
                ret = pPath.substring(fileNameInd + 1);
            }
        }
        return ret;
    }

    /**
     * Searches in path for last system dir separator
     * and retrieves path only of parent for given file
     *
     * @param pPath file path
     * @return parent path (without trailing separator), or null if the path has no separator
     */
    public static String retrieveParentFromPath(String pPath) {
        String ret = pPath;

        if ((pPath != null) && (pPath.length() != 0)) {
            int fileNameInd = pPath.lastIndexOf(SYS_DIR_SEPARATOR);
            // "a" gives null, "/a" gives "", and "/x/a" gives "/x".
            if (fileNameInd == -1) {
                ret = null;
            } else {
                ret = pPath.substring(0, fileNameInd);
            }
        }

        return ret;
    }

    /**
     * Retrieves extension of a file from file path.
     *
     * @param path The path to retrieve the extension from
     *
     * @return Extension for the given path - if no extension could be
     *         found, an empty string is returned.
     */
    public static String retrieveExtension(String path) {
        String ext = "";

        if (path != null) {
            int dotInd = path.lastIndexOf('.');
            // A leading dot counts, so ".txt" yields "txt", unlike FileNode.getExtension.
            if (dotInd >= 0) {
                ext = path.substring(dotInd + 1, path.length());
            }
        }

        return ext;
    }

    /**
     * Gets repository name from path
     */
    public String getRepositoryName() {
        String repositoryName = "";
        String tmpPath = mPath;
        int beginIndex = tmpPath.indexOf("/repository/");
        // A match at index 0 is skipped. For "x/repository/r/f" the result is "r"; with no slash
        // after the name, the name runs to the end of the path.
        if (beginIndex > 0) {
            int endIndex = tmpPath.indexOf("/", beginIndex + "/repository/".length());
            repositoryName = endIndex < 0 ? tmpPath.substring(beginIndex + "/repository/".length())
                    : tmpPath.substring(beginIndex + "/repository/".length(), endIndex);
        }

        return repositoryName;
    }
}
