/**
 * Bytes of one resource and the read position in them.
 */
final class ByteReader
{
    /** The resource's bytes; set to null to release them. */
    public byte[] data;
    /** Index of the next byte to read. */
    public int pos;

    /**
     * Reading starts at index 0; the given array is used as is, not copied.
     */
    ByteReader(byte[] data)
    {
        this.data = data;
    }
}
