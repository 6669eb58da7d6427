/*
 * Carries a single public field, smallUrl, filled from the JSON.
 */
package tai.mengzhu.circle.entity;

/**
 * One wallpaper entry of an asset JSON file.
 */
public class BiZhiModel {
    public String smallUrl;
}
