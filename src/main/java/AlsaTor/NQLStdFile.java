/*
 * Wraps a java.io.File whose path is made absolute against the user.dir system property and then
 * canonicalized when the object is built. Every other method forwards to that wrapped File.
 * Because user.dir is read only inside the constructors, a relative name resolves against the
 * value current at construction time. Later changes to user.dir do not move an existing instance.
 */
package AlsaTor;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class NQLStdFile implements Serializable {
    /**
     * Holds a canonical, absolute File once any constructor returns, and no method reassigns it
     * afterwards.
     */
    private File fStd;
    
    /**
     * Example: with user.dir "/work" and sFile "a/../b.txt", the path first becomes
     * "/work/a/../b.txt" and canonicalization yields "/work/b.txt". An IOException from
     * canonicalization propagates to the caller.
     */
    public NQLStdFile(String sFile) throws IOException {
        fStd = new File(sFile);
        // java.io.File no longer follows user.dir, which setdir and NQLMain set: resolve against it.
        if (!fStd.isAbsolute())
            fStd = new File(System.getProperty("user.dir"), sFile);
        // The File is rebuilt from the canonical string, so getPath, toString, equals and hashCode
        // all see the canonical form rather than the spelling passed in.
        String sTemp = fStd.getCanonicalPath();
        fStd = new File(sTemp);
    }
    
    /**
     * The parent and child are joined first, and only the joined path is anchored at user.dir when
     * it is still relative. A null parent makes File use the child alone.
     */
    public NQLStdFile(File file, String str) throws IOException {
        fStd = new File(file, str);
        if (!fStd.isAbsolute())
            fStd = new File(System.getProperty("user.dir"), fStd.getPath());
        String sTemp = fStd.getCanonicalPath();
        fStd = new File(sTemp);
    }
    
    public NQLStdFile(String parent, String child) throws IOException {
        fStd = new File(parent, child);
        if (!fStd.isAbsolute())
            fStd = new File(System.getProperty("user.dir"), fStd.getPath());
        String sTemp = fStd.getCanonicalPath();
        fStd = new File(sTemp);
    }
    
    public File getFileObj() {
        return fStd;
    }
    
    public boolean canRead() {
        return fStd.canRead();
    }
    
    public boolean canWrite() {
        return fStd.canWrite();
    }
    
    public int compareTo(File file) {
        return fStd.compareTo(file);
    }

    public int compareTo(Object obj) {
        // fStd is cast to raw Comparable, so File.compareTo runs on obj. Any argument that is not
        // a File, including another NQLStdFile, raises ClassCastException.
        return ((Comparable)fStd).compareTo(obj);
    }

    public boolean createNewFile() throws IOException {
        return fStd.createNewFile();
    }
    
    public boolean delete() {
        return fStd.delete();
    }
    
    public void deleteOnExit() {
        fStd.deleteOnExit();
    }
    
    public boolean equals(Object obj) {
        // An NQLStdFile argument is unwrapped before comparing. Any other argument goes straight
        // to File.equals, so a bare File with the same canonical path also matches.
        if (obj instanceof NQLStdFile)
            return fStd.equals(((NQLStdFile)obj).fStd);
        return fStd.equals(obj);
    }
    
    public boolean exists() {
        return fStd.exists();
    }
    
    public File getAbsoluteFile() {
        return fStd.getAbsoluteFile();
    }
    
    public String getAbsolutePath() {
        return fStd.getAbsolutePath();
    }
    
    public File getCanonicalFile() throws IOException {
        return fStd.getCanonicalFile();
    }
    
    public String getCanonicalPath() throws IOException {
        return fStd.getCanonicalPath();
    }
    
    public String getName() {
        return fStd.getName();
    }
    
    public String getParent() {
        return fStd.getParent();
    }
    
    public File getParentFile() {
        return fStd.getParentFile();
    }
    
    public String getPath() {
        return fStd.getPath();
    }
    
    /**
     * Matches equals for wrapper arguments because both delegate to the same canonical File.
     */
    public int hashCode() {
        return fStd.hashCode();
    }
    
    public boolean isAbsolute() {
        return fStd.isAbsolute();
    }

    public boolean isDirectory() {
        return fStd.isDirectory();
    }
    
    public boolean isFile() {
        return fStd.isFile();
    }
    
    public boolean isHidden() {
        return fStd.isHidden();
    }
    
    public long lastModified() {
        return fStd.lastModified();
    }
    
    public long length() {
        return fStd.length();
    }
    
    /**
     * As with File.list, the result is null when the path is not a directory or cannot be read.
     */
    public String[] list() {
        return fStd.list();
    }
    
    public String[] list(FilenameFilter filter) {
        return fStd.list(filter);
    }

    public File[] listFiles() {
        return fStd.listFiles();
    }

    public File[] listFiles(FileFilter filter) {
        return fStd.listFiles(filter);
    }

    public File[] listFiles(FilenameFilter filter) {
        return fStd.listFiles(filter);
    }
    
    public boolean mkdir() {
        return fStd.mkdir();
    }

    public boolean mkdirs() {
        return fStd.mkdirs();
    }
    
    /**
     * fStd is not updated, so after a successful rename this object still names the old path.
     */
    public boolean renameTo(File dest) {
        return fStd.renameTo(dest);
    }
    
    public boolean setLastModified(long time) {
        return fStd.setLastModified(time);
    }
    
    public boolean setReadOnly() {
        return fStd.setReadOnly();
    }
    
    public String toString() {
        return fStd.toString();
    }
    
    public URL toURL() throws MalformedURLException {
        return fStd.toURL();
    }
}
