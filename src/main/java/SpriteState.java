/**
 * Mutable per-element record. bulletIndex and pickupIndex hold -1 when no projectile list entry is
 * tied to the element.
 */
public final class SpriteState {

	public int x;
	public int y;
	public byte type;
	public boolean visible;
	public boolean dead;
	public byte state;
	public byte frame;
	public byte hp;
	public int targetY;
	public byte speed;
	public byte col;
	public byte row;
	public byte bulletIndex = -1;
	public byte flag = 0;
	public byte linkA = -1;
	public byte linkB = -1;
	public byte pickupIndex = -1;
	
	public SpriteState() {}
}
