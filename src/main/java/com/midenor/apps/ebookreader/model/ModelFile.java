package com.midenor.apps.ebookreader.model;

import android.net.Uri;

import java.io.File;

/**
 * One document found on the device: its name, path, Uri and MainConstant file type.
 */
public class ModelFile {
    private String fileName;
    private String filePath;
    private Uri uri;
    private final int fileType;

    public ModelFile(String fileName, String filePath, Uri uri, int fileType) {
        this.fileName = fileName;
        this.filePath = filePath;
        this.uri = uri;
        this.fileType = fileType;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public Uri getUri() {
        return uri;
    }

    public int getFileType() {
        return fileType;
    }

    /**
     * Moves the model to a new path; the name and Uri follow it.
     */
    public void setFilePath(String filePath) {
        File file = new File(filePath);
        this.filePath = filePath;
        this.fileName = file.getName();
        this.uri = Uri.fromFile(file);
    }
}
