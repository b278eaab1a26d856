/*
 * Builds the third stage from every image in "/3.map", placing sprites at eleven scaled coordinate
 * pairs. Three solid items form a loop of links that send a unit touching one to the next.
 * Animated items advance one frame each time a shot's path hits them and become static once they
 * reach their last frame. hitTest routes shot paths and unit movement to these behaviours before
 * the base collision test.
 */
package unnamed;

import valvalio.Main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Stage3Scene extends SpriteLayer {
	private int[] scaledX = null;
	private int[] scaledY = null;
	/**
	 * Index i of xCoords pairs with index i of yCoords; the constructor uses all eleven pairs,
	 * though not in array order.
	 */
	public static final int[] xCoords = new int[] {
		15, 375, 366, 45, 111, 180, 264, 272, 282, 334, 46
	};
	public static final int[] yCoords = new int[] {
		171, 66, 360, 54, 36, 46, 272, 330, 390, 128, 262
	};

	public Stage3Scene(GameMatch game) {
		super(game);
		/* open imageloader */
		ImageLoader loader = new ImageLoader("/3.map");
		loader.open();
		/* load & close */
		Image[] images = loader.loadImages(loader.count);
		loader.close();
		/* convert coordinates */
		scaledX = Main.scaleDownArray(xCoords);
		scaledY = Main.scaleDownArray(yCoords);
		/* add sprites */
		addSprite(images[0], scaledX[0], scaledY[0], false, false);
		addSprite(images[0], scaledX[1], scaledY[1], false, false);
		addSprite(images[0], scaledX[2], scaledY[2], false, false);
		addSprite(images[1], scaledX[9], scaledY[9], true, false);
		addSprite(images[2], scaledX[10], scaledY[10], true, false);
		addSprite(images[3], scaledX[3], scaledY[3], true, false);
		addSprite(images[3], scaledX[4], scaledY[4], true, false);
		addSprite(new Image[] {
			images[4],
			images[5],
			images[6],
			images[7]
		}, scaledX[5], scaledY[5], true, true);
		addSprite(new Image[] {
			images[8],
			images[9],
			images[10],
			images[11]
		}, scaledX[6], scaledY[6], true, true);
		addSprite(new Image[] {
			images[8],
			images[12],
			images[13]
		}, scaledX[7], scaledY[7], true, true);
		addSprite(new Image[] {
			images[8],
			images[14],
			images[15]
		}, scaledX[8], scaledY[8], true, true);
		/* set item targets */
		Item[] targets = new Item[] {
			(Item)sprites.elementAt(1),
			(Item)sprites.elementAt(2),
			(Item)sprites.elementAt(0)
		};
		// Assumes the first three entries in sprites are the three sprites added first above, in
		// that order. Each becomes solid with depth equal to its frame height and is linked to the
		// next one in a cycle: 0→1, 1→2, 2→0.
		for (int i = 0; i < 3; i++) {
			Item item = (Item)sprites.elementAt(i);
			item.solid = true;
			item.depth = item.frameHeight;
			item.linked = targets[i];
		}
	}
	public final void paint(Graphics g) {
		g.setColor(0x000000);
		// Clears the whole view to black before the sprites draw, then leaves the colour set to
		// white for later drawing.
		g.fillRect(0, 0, GameState.getViewWidth(), GameState.getViewHeight());
		super.paint(g);
		g.setColor(0xFFFFFF);
	}
	/**
	 * Each selection advances one frame. When frameIndex reaches the last slot of frameOrder
	 * (index 2 for the three-frame sprites), the animated sprite is removed and replaced by a
	 * static one showing that frame, shifted left and up by half its frame size. On the server the
	 * selection is then sent using the original sprite reference.
	 */
	public final void onSelect(Item sprite) {
		/* select sprite */
		sprite.nextFrame();
		/* check step */
		if (sprite.frameIndex == sprite.frameOrder.length - 1) {
			/* replace sprite with a static sprite of its last frame */
			Sprite submarine = addSprite(sprite.frames[sprite.frameOrder.length - 1], sprite.getX() - (sprite.frameWidth / 2), sprite.getY() - (sprite.frameHeight / 2), false, false);
			submarine.depth = submarine.frameHeight;
			removeSprite(sprite);
		}
		/* sync selection */
		if (game.isServer) {
			game.sendItemSelect(sprite);
		}
	}
	/* collision test with item hits and unit links */
	public final boolean hitTest(int x, int y, int width, int height, Object data, Callout callout, boolean precise) {
		// Precise tests skip the item logic and go straight to the base hitTest.
		if (!precise) {
			/* check item attack */
			if (callout != null) {
				for (int i = 0; i < sprites.size(); i++) {
					Item sprite = (Item)sprites.elementAt(i);
					// The first active sprite whose block overlaps the callout's path is selected,
					// and true is returned without running the base test.
					if (sprite.active && SpriteLayer.overlapsPath(callout, sprite.block)) {
						/* fire callback */
						onSelect(sprite);
						return true;
					}
				}
			} else if (data != null && data instanceof Unit) {
				Unit unit = (Unit)data;
				/* check unit path */
				for (int i = 0; i < sprites.size(); i++) {
					Item sprite = (Item)sprites.elementAt(i);
					if (sprite.solid) {

						/* check collision for unit path */
						if (Rectangle.intersects(x, y + (height >> 1), width >> 1, height >> 1, sprite.getX(), sprite.getY(), sprite.frameWidth, sprite.frameHeight)) {
							// Unit.setTarget sets blocker to the item the unit was moved onto,
							// which stops that item from firing again until the unit walks off it;
							// at that point blocker is cleared.
							if (unit.blocker != sprite) {
								/* move unit to the linked item */
								game.applyItem(unit, sprite);
								// Returns false without running the base test once the unit has
								// been handed to applyItem.
								return false;
							}
						} else if (unit.blocker != null && unit.blocker == sprite) {
							/* reset blocker */
							unit.blocker = null;
						}
					}
				}
			}
		}
		return super.hitTest(x, y, width, height, data, callout, precise);
	}
}
