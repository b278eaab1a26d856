/*
 * Builds the second stage from "/2.map": the first image becomes the background and the second is
 * kept as an overlay. Five fixed rectangles, scaled down for the display, become hitboxes.
 */
package unnamed;

import valvalio.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage2Scene extends SpriteLayer {
	private Image mapImage = null;
	/**
	 * Each zoneBounds row holds four values that are passed in order to addHitBox after scaling.
	 */
	private int[][] zones = null;

	public static final int[][] zoneBounds = new int[][] {
		{ 80, 0, 220, 92 },
		{ 220, 72, 24, 48 },
		{ 254, 72, 66, 88 },
		{ 276, 322, 86, 78 },
		{ 328, 296, 76, 84 }
	};

	public Stage2Scene(GameMatch game) {
		super(game);
		/* open imageloader */
		ImageLoader loader = new ImageLoader("/2.map");
		loader.open();
		/* load images */
		setBackground(loader.nextImage());
		mapImage = loader.nextImage();
		/* loader close */
		loader.close();
		/* convert coordinates */
		zones = new int[zoneBounds.length][];
		for (int i = 0; i < zones.length; i++) {
			zones[i] = Main.scaleDownArray(zoneBounds[i]);
		}
		/* set colision */
		for (int i = 0; i < zones.length; i++) {
			/* create hitbox */
			addHitBox(zones[i][0], zones[i][1], zones[i][2], zones[i][3]);
		}
	}
	public final void onSelect(Item sprite) {

	}
	public final void paintOverlay(Graphics g) {
		/* draw overlay */
		g.drawImage(mapImage, -scrollX, -scrollY, Graphics.TOP | Graphics.LEFT);
	}
	/* sprite rendering */
	public final void paint(Graphics g) {
		super.paint(g);
	}
}
