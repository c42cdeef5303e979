/*
 * Holds the metadata of one recorded device file (name, path, short name, duration, type, date,
 * time, resolution) together with list state such as section, selection and an alias. Each
 * instance also serves as a Comparator that orders beans by file name in descending order. It is
 * Serializable, so a whole list can be put in a Bundle, as DoubleRoadFragment does for the picture
 * viewer.
 */
package com.dorvodex.carkit.bean;

import java.io.Serializable;
import java.util.Comparator;

public class FileBean implements Comparator<FileBean>, Serializable {
    //文件名称；文件路径；duration
    private String FileName;
    private String FilePath;
    private String FileShortName;
    private int FileDuration;
    private int FileType;
    private String date;
    private String time;
    private int section;
    private boolean isSelect;
    private int resolution;
    private String aliases;

    public int getResolution() {
        return resolution;
    }

    public void setResolution(int resolution) {
        this.resolution = resolution;
    }

    /**
     * Leaves every field at its default: null strings, zero numbers and false selection.
     */
    public FileBean() {

    }

    /**
     * Fills all fields except section, isSelect and aliases, which stay 0, false and null until
     * their setters run.
     */
    public FileBean(String name, String path, int duration, String date, String time, int resolution, int fileType, String shortName) {
        this.FileName = name;
        this.FilePath = path;
        this.FileDuration = duration;
        this.date = date;
        this.time = time;
        this.resolution = resolution;
        this.FileType = fileType;
        this.FileShortName = shortName;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getFileDuration() {
        return FileDuration;
    }

    public void setFileDuration(int fileDuration) {
        FileDuration = fileDuration;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filePath) {
        FilePath = filePath;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public int getFileType() {
        return FileType;
    }

    public void setFileType(int fileType) {
        FileType = fileType;
    }


    public String getAliases() {
        return aliases;
    }

    public void setAliases(String aliases) {
        this.aliases = aliases;
    }

    public String getFileShortName() {
        return FileShortName;
    }

    public void setFileShortName(String name) {
        FileShortName = name;
    }

    /**
     * Compares o2 against o1, so sorting is descending by file name: for a.mp4 and b.mp4 the
     * result is positive and b.mp4 comes first. A null file name in either bean throws
     * NullPointerException.
     */
    @Override
    public int compare(FileBean o1, FileBean o2) {
        return o2.getFileName().compareTo(o1.getFileName());
    }

}
