/**
 * Mutable record of position, kind, frame, life and target index; life and targetIndex start at
 * -1.
 */
public final class Projectile
{
    public int x;
    public int y;
    public byte kind;
    public byte frame;
    public byte life = -1;
    public int targetIndex = -1;
}
