/*
 * Holds the path of one photo as a plain public field.
 */
package bean;

public class HorizontalPhotosItem {
    public String photoPath;
}
