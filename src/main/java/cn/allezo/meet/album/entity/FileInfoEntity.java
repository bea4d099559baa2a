package cn.allezo.meet.album.entity;

/**
 * Kept by BaseApplication; holds nothing yet.
 */
public class FileInfoEntity {
}
