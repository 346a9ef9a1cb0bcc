import javax.microedition.lcdui.Image;

/**
 * An image loaded by ResourceUtil.
 *
 * images[0] is the image itself; images[1] is the alternate image of a
 * tile set, used by cells with attribute bit 8.
 */
final class ImageHolder
{
    /** [0] the image, [1] the alternate image or null. */
    public Image[] images = new Image[2];
    /** Resource id the image was read from, -1 for a created image. */
    public int source = -1;
}
