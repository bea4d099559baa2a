/*
 * Plain data for one local photo or video: display fields, a grouping section, an editor-mode
 * selection flag, and a reversed string comparison on dateSequence that sorts newest first when
 * the object is used as a Comparator.
 */
package cn.allezo.meet.album.entity;

import java.util.Comparator;

/**
 * A local photo or video. As a Comparator it orders newest first by dateSequence ("yyyy年MM月dd日-HH:mm:ss").
 */
public class FileEntity implements Comparator<FileEntity> {
    private String name;
    private String filepath;
    private String date;
    private String fileTime;
    private String dateSequence;
    /**
     * Neighbouring entries with the same section value are shown under one header.
     */
    private int section;
    private boolean select;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getFilepath() { return filepath; }
    public void setFilepath(String filepath) { this.filepath = filepath; }
    public String getDate() { return date; }
    public void setDate(String date) { this.date = date; }
    public String getFileTime() { return fileTime; }
    public void setFileTime(String fileTime) { this.fileTime = fileTime; }
    public String getDateSequence() { return dateSequence; }
    public void setDateSequence(String dateSequence) { this.dateSequence = dateSequence; }
    public int getSection() { return section; }
    public void setSection(int section) { this.section = section; }
    public boolean isSelect() { return select; }
    public void setSelect(boolean select) { this.select = select; }

    @Override
    public int compare(FileEntity lhs, FileEntity rhs) {
        // The arguments are swapped to sort descending. A plain string comparison follows time
        // order only because every field in the pattern has a fixed width. A null dateSequence
        // throws NullPointerException.
        return rhs.getDateSequence().compareTo(lhs.getDateSequence());
    }
}
