/*
 * Declares storage operations over a base directory: space queries, listing, deleting, and
 * fetching a URL into a named file.
 */
package com.pelmevex.android.service.mdos.local;

import java.util.ArrayList;

public interface StorageManagerLocal {

    public void isDirty();

    public long freeSpace();

    public long totalSpace();

    public String baseDir();

    public boolean rm(String nameParam);

    public ArrayList<String> ls();

    public boolean fetch(String urlParam, String fileNameParam);
}
