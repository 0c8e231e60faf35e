/*
 * Keeps two static lists of Projectile objects, bullets and pickups. Each entry is tied to a
 * SpriteState owner that records the entry's list index. Bullets are drawn through one shared
 * Sprite animator built from the pipe tile sheet. Construction loads images and then creates fresh
 * lists, so a second instance replaces the lists of the first, and releaseAll drops them. Removing
 * an entry shifts later indices down, and GameLogic is told the removed index.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ProjectileManager implements GameAssets {

	/**
	 * Must be loaded before the Sprite is built, because loadImages passes it to the Sprite
	 * constructor.
	 */
	public Image sheet;
	public static Sprite animator;
	public static Vector bullets, pickups;

	public ProjectileManager() {

		loadImages();

		bullets = new Vector();		
		pickups = new Vector();
	}
	
	private void loadImages() {
		
		loadTiles();
		animator = new Sprite(spriteFilePaths[0], sheet);
	}
	
	private void loadTiles() {
		
		try {
			sheet = Image.createImage(pipeImagePaths[0]);
			Image.createImage(pipeImagePaths[1]);
		} catch(IOException e) {
			e.printStackTrace();
		}		
	}
	
	private void releaseSheet() {
		
		sheet = null;
		System.gc();
	}
	
	private static void releaseAnimator() {
		
		animator.release();
		animator = null;
		System.gc();
	}
	
	public final void releaseAll() {

		releaseAnimator();
		releaseSheet();

		bullets = null;
		pickups = null;

		System.gc();
	}
	
	/**
	 * The bullet starts 20 pixels below its owner. The owner's index is stored as a byte, so it
	 * stays correct only while the list holds at most 128 entries.
	 */
	public static void addBullet(SpriteState owner, byte unused, byte level, int targetIndex) {

		Projectile bullet = new Projectile();
		bullet.targetIndex = targetIndex;
		bullet.x = owner.x;
		bullet.y = owner.y + 20;
		bullet.kind = level;
		bullet.frame = 0;
		bullets.addElement(bullet);
		owner.bulletIndex = (byte)(bullets.size() - 1);
	}

	public static void addPickup(SpriteState owner) {

		Projectile pickup = new Projectile();
		pickup.x = owner.x;
		pickup.y = owner.y;
		pickup.frame = 0;
		pickups.addElement(pickup);
		owner.pickupIndex = (byte)(pickups.size() - 1);
	}

	/**
	 * Indices outside the list, including -1, are ignored. GameLogic is notified before the
	 * element is removed. removeBulletAt notifies after removal and leaves the owner's index as it
	 * was.
	 */
	public static void removeBullet(byte index, SpriteState owner) {		

		if (index > -1 && index < bullets.size()) {
			
			owner.bulletIndex = -1;
			GameLogic.onBulletRemoved(index);
			bullets.removeElementAt(index);
		}
	}

	public static void removePickup(byte index, SpriteState owner) {
		   
		if (index > -1 && index < pickups.size()) {

			owner.pickupIndex = -1;			
			GameLogic.onPickupRemoved(index);
			pickups.removeElementAt(index);
		}
	}

	public static void removeBulletAt(byte index) {

		if (index > -1 && index < bullets.size()) {
			bullets.removeElementAt(index);
			GameLogic.onBulletRemoved(index);
		}
	}

	/**
	 * A bullet with targetIndex 0 or more follows that element's y plus 20, the same offset
	 * addBullet uses. targetIndex must be a valid index into ElementBank.elements.
	 */
	public static void syncBulletPositions() {
		
		for (byte index = 0; index < bullets.size(); index++) {
			Projectile bullet = (Projectile) bullets.elementAt(index);
			if (bullet.targetIndex > -1) bullet.y = ((SpriteState)ElementBank.elements.elementAt(bullet.targetIndex)).y + 20;
		}
	}
	
	/**
	 * An index of -1 or past the end leaves every pickup unchanged.
	 */
	public static void setPickupY(byte index, int yPos) {
		
		if (index != -1) {
			if (index < pickups.size()) {
				Projectile pickup = (Projectile) pickups.elementAt(index);
				pickup.y = yPos;
			}
		}
	}

	public static void setBulletKind(byte index, byte unused, byte kind) {
	
		if (index != -1) {
			if (index < bullets.size()) {
				Projectile bullet = (Projectile) bullets.elementAt(index);
				bullet.kind = kind;
			}
		}
	}

	/**
	 * Clips to the grid area, inset 4 pixels from BattleScreen's row origin, at 20 pixels per
	 * cell. Each paint advances a bullet's frame by one and wraps to 0 after Sprite.frameCount -
	 * 1. For example, a frame count of 4 cycles 0, 1, 2, 3, 0.
	 */
	public static synchronized void paintAll(Graphics g) {
		
		g.setClip(BattleScreen.rowX + 4, BattleScreen.rowY + 4, GameScreen.mapCols * 20, GameScreen.mapRows * 20);
				
		for (int index = 0; index < bullets.size(); index++) {
			Projectile bullet = (Projectile) bullets.elementAt(index);
			animator.setAnimation(bullet.kind);
			animator.setFrame(bullet.frame);
			
			animator.draw(g, bullet.x, bullet.y);
			animator.update();
			
			if (bullet.frame < Sprite.frameCount - 1) bullet.frame++;
			else bullet.frame = 0;
		}
	}
}
