/**
 * A bomb on the board: its pixel centre, blast range, whether it waits for the remote trigger
 * (armed), and the slot that dropped it. The timer counts down the fuse, then the blast.
 */
public class Bomb {
	public int x;
	public int y;
	public int range;
	public boolean armed;
	public int owner;
	public int timer = 40;
	public boolean exploded = false;
	public boolean moving = false;
	public int dir;
	public boolean kicked = false;
	public int type;

	public Bomb(int x, int y, int range, boolean armed, int owner) {
		this.x = x;
		this.y = y;
		this.range = range;
		this.armed = armed;
		this.owner = owner;
	}
}
