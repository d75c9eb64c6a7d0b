/*
 * Pairs a thumbnail file with its full photo file, serializable as one unit.
 */
package bean;

import java.io.File;
import java.io.Serializable;

public class NewOrderPhotosItem implements Serializable {
    private static final long serialVersionUID = 1L;
    public File thumbFile;
    public File photoFile;
}
