package unnamed;

import valvalio.Main;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter. Side 1 is computer-controlled and driven by think(). actionEnabled stays null until
 * respawn(), so call respawn() before cycleAction() or setAction(..., true).
 */
public final class Unit extends Sprite {
	public String label = "";
	public Image[]	walkSheets = null;
	private Image	deathSheet = null;
	private int		dir = -1;
	private boolean flipped = false;
	private GameMatch match = null;
	private Image weaponImage = null;
	public int	action = 0;
	public int 		offsetX = 0;
	public int 		offsetY = 0;
	private boolean[] actionEnabled;
	public int		cameraX = 0;
	public int		cameraY = 0;
	public int		side = -1; /* 1 = computer */
	public int 		character = 0;
	public int		frags = 0;
	public int		deaths = 0;
	public int		lives = 0;

	public boolean	onPlayerTeam = false;
	public int[] ammo = new int[Main.ammoLimits.length];
	public boolean	dead = false;
	public boolean	frozen = false;
	private Unit	lastAttacker = null;
	private Sprite	target = null;
	public Unit[]	others = null;

	public Pathfinder pathFinder = null;
	private int		waitTicks = 0;
	private int		waitLimit = -1;
	public Vector	queue = null;
	private FixedDecimal timer = new FixedDecimal(0);
	private int queueIndex = 0;
	private int thinkTicks = 0;
	private int thinkLimit = 0;
	private int	attackTicks = 0;

	public boolean	waiting = false;
	public Item		blocker = null;
	private boolean	blocked = false;
	public BluetoothChannel channel = null;
	public boolean	ready = false;
	public int 		id = -1;
	private int 	lastAnim = -1;


	/* constructor */
	public Unit(int side, boolean onPlayerTeam, int character, String label) {
		this.onPlayerTeam = onPlayerTeam;
		this.side = side;
		this.character = character;
		this.label = label;
	}
	/* start unit */
	public final void start(Image[] walkSheets, Image deathSheet, GameMatch match) {
		this.walkSheets = walkSheets;
		this.deathSheet = deathSheet;
		this.match = match;
		/* set clip & pan functions */
		setClip(0, 0, GameState.getViewWidth(), GameState.getViewHeight());
		follow = match;
		skipEffect = true;
		/* calculate wait limit */
		waitLimit = (Main.instance.display.width >> 1) * (match.aiLevel + 1);
	}
	/* count a hit */
	private void addFrag() {
		frags++;
	}
	/* fire the current action */
	public final void attack() {
		Callout[] shots;
		/* fire effect */
		if (!waiting) {
			switch (action) {
				case 1:
				{
					/* single shot with countdown */
					shots = new Callout[1];
					shots[0] = match.spawnShot(this, 0, null, 0);
					shots[0].countdown = 12;
				} break;
				case 2:
				{
					/* three shots */
					shots = new Callout[3];
					shots[0] = match.spawnShot(this, 0, null, 2);
					shots[1] = match.spawnShot(this, 2, null, -2);
					shots[2] = match.spawnShot(this, 6, null, 3);
				} break;
				case 3:
				{
					/* three shots with random offsets */
					shots = new Callout[3];
					for (int i = 0; i < 3; i++) {
						shots[i] = match.spawnShot(this, 0, FixedDecimal.addInt(Main.shotSpeed, Display.randomInt(2)), 10 * i + Display.randomInt(6) - 10);
					}
				} break;
				case 4:
				{
					shots = new Callout[1];
					shots[0] = match.spawnShot(this, 0, FixedDecimal.ZERO, 0);
				} break;
				default:
				{
					/* fire normal */
					shots = new Callout[1];
					shots[0] = match.spawnShot(this, 0, null, 0);
				} break;
			}
			/* decrement ammunition counter */
			ammo[action]--;
			/* send shots */
			if (match.isServer) {
				match.sendShots(this, shots);
			}
			/* cooldown check */
			checkCooldown();
		}
	}
	/* check unit cooldown - set cooldown state if no more ammunition */
	public final void checkCooldown() {
		/* check ammunition count */
		if (ammo[action] <= 0) {
			// Action 0 is never disabled, so cycleAction() below always finds an enabled action.
			// Computer units refill it at once, others wait 32 ticks in tick().
			if (action == 0) {
				if (side == 1) {
					/* reload default action */
					setAction(0, true);
				} else {
					/* set cooldown state */
					attackTicks = 0;
					waiting = true;
				}
			} else {
				/* disable action */
				actionEnabled[action] = false;
				/* switch to next enabled action */
				cycleAction(1);
			}
		}
	}
	/* choose target to follow */
	private void chooseTarget() {
		/* retarget once wait limit is reached */
		if (waitTicks >= waitLimit) {
			/* check for units */
			int min = 1000;
			// min starts at 1000, so nothing 1000 or more away (Manhattan) is chosen.
			int target = -1;
			for (int i = 0; i < others.length; i++) {
				Unit unit = others[i];
				/* check distance */
				if (unit != this && !unit.dead) {
					int dist = distanceTo(unit);
					if (dist < min) {
						min = dist;
						target = i;
					}
				}
			}
			/* check for items */
			int itemTarget = -1;
			// Pickups compete against the same min, so a strictly nearer pickup replaces a unit
			// target.
			for (int i = 0; i < match.pickups.size(); i++) {
				/* check distance */
				int dist = distanceTo((Sprite)match.pickups.elementAt(i));
				if (dist < min) {
					min = dist;
					target = -1;
					itemTarget = i;
				}
			}
			/* set target */
			if (target != -1) {
				this.target = others[target];
			} else if (itemTarget != -1) {
				this.target = (Sprite)match.pickups.elementAt(itemTarget);
			} else {
				this.target = null;
			}
			/* find path to target */
			if (this.target != null) {
				// The last argument is 0 while dir is 0 or 2, otherwise 1.
				setPath(pathFinder.findPath(getX(), getY(), this.target.getX(), this.target.getY(), (dir == 2 || dir == 0) ? 0 : 1));
			}
			waitTicks = 0;
		} else {
			waitTicks++;
		}
	}
	/* attack when a target is aligned in sight */
	public final void checkAlerts() {
		/* check alert */
		if (!(thinkTicks >= thinkLimit)) {
			// Runs only once thinkTicks reaches thinkLimit; tick() increments it.
			return;
		}
		thinkTicks = 0;
		if (side == 1) {
			/* check units for targets */
			for (int i = 0; i < others.length; i++) {
				// In gameMode 1 teammates are not targets.
				Unit unit = others[i];
				/* check unit */
				if (unit != this && !unit.dead && (match.gameMode != 1 || unit.onPlayerTeam != this.onPlayerTeam)) {
					/* check if unit is in view */
					if (isInView(unit)) {
						/* check alignment */
						int xDiff = Trig.abs(getX() - unit.getX());
						int yDiff = Trig.abs(getY() - unit.getY());
						// Fires when the target is within 32 pixels on one axis, in line of sight,
						// and on the side the unit faces: dir 1 above, 3 below, 2 left, 0 right.
						if (((xDiff < 32) && pathFinder.hasLineOfSight(getX(), getY(), getX(), unit.getY()) && ((dir == 1 && unit.getY() < getY()) || (dir == 3 && unit.getY() > getY()))) || ((yDiff < 32) && pathFinder.hasLineOfSight(getX(), getY(), unit.getX(), getY()) && ((dir == 2 && unit.getX() < getX()) || (dir == 0 && unit.getX() > getX())))) {
							/* attack */
							sendStatus(6);
							attack();
							return;
						}
					}
				}
			}
		} else {
			/* attack on every think cycle */
			attack();
		}
	}
	/* check if unit is in view */
	private boolean isInView(Sprite sprite) {
		// Strict bounds: a sprite exactly on the view edge is not in view.
		if (sprite.getX() > cameraX && sprite.getX() < cameraX + GameState.getViewWidth() && sprite.getY() > cameraY && sprite.getY() < cameraY + GameState.getViewHeight()) {
			return true;
		}
		return false;
	}
	/* handle death caused by the given unit */
	public final void onKilledBy(Unit killer) {
		/* set dead state */
		dead = true;
		/* reset direction */
		dir = -1;
		// Drops any path. Next, since && binds tighter than ||, a team kill in gameMode 1 or a
		// suicide costs the killer a frag.
		queue = null;
		/* set killed_by */
		if (killer.onPlayerTeam == this.onPlayerTeam && match.gameMode == 1 || killer == this) {
			/* dec killer frags */
			killer.removeFrag();
		} else {
			/* inc killer frags */
			killer.addFrag();
		}
		// Reported to onUnitKilled() once the death animation ends.
		lastAttacker = killer;
		/* set death frames */
		setFrameGrid(deathSheet, 72, 62);
		/* set animation timer */
		setDelay(1);
		start();
		centerOrigin();
		/* update stats */
		deaths++;
		lives--;
	}
	/* let the unit remove a hit */
	private void removeFrag() {
		frags--;
		// Frags never go below 0.
		if (frags < 0) {
			frags = 0;
		}
	}
	/* move the unit to the item linked with the given one */
	public final void setTarget(Item item) {
		// Jumps only if the linked item's spot is free; otherwise nothing happens.
		if (!match.checkCollision(item.linked.getX(), item.linked.getY(), frameWidth, frameHeight, this, null, true)) {
			// blocker stops hitTest from sending the unit straight back. blocked keeps update()
			// from applying the step it computed from the old position, until tick() clears it.
			blocker = item.linked;
			blocked = true;
			setX(item.linked.getX());
			setY(item.linked.getY());
			if (side == 1) {
				/* search for other paths */
				waitTicks = waitLimit;
				chooseTarget();
			}
			match.spawnEffect(item.getX(), item.getY());
			match.spawnEffect(getX(), getY());
		}
	}
	public final void respawn() {
		/* reset state */
		dead = false;
		/* enable default action only */
		actionEnabled = new boolean[] { 
			true, 
			false,
			false, 
			false, 
			false 
		};
		/* start animation */
		setState(0, false);
		setDelay(2);
		setAction(0, true);
		visible = true;
		/* sync state */
		if ((match.gameType == 2 && match.isServer) || match.gameType != 2) {
			// In gameType 2 only the server places the unit; other types place it locally.
			match.placeRandomly(this);
		}
		/* stop movement */
		idle();
		if (side == 1) {
			/* initialize timers */
			thinkTicks = Display.randomInt(Main.fireDelays[action]);
			// Leaves half a display width of ticks before the first retarget; width 240 gives 120.
			waitTicks = waitLimit - (Main.instance.display.width >> 1);
		}
		waiting = false;
	}
	public final void tick() {
		/* check if frozen */
		if (!frozen && visible) {
			if (!dead) {
				/* movement */
				blocked = false;
				tickTimer();
				update();
				/* update alert */
				thinkTicks++;
				// The cooldown lasts 32 ticks, then the current action's ammo is refilled.
				if (waiting) {
					/* update cooldown */
					if (attackTicks >= 32) {
						/* set as default action */
						setAction(action, true);
						waiting = false;
					} else {
						attackTicks++;
					}
				}
			} else {
				/* update death */
				tickTimer();
				if (finished) {
					/* hide */
					stop();
					// Clearing visible stops further ticks, so onUnitKilled() runs once per death.
					visible = false;
					match.onUnitKilled(this, lastAttacker);
				}
			}
		}
	}
	/* computer control: choose target, check alerts and follow path */
	public final void think() {
		// Errors while following the path, such as an index past the end of the queue, are
		// ignored.
		try {
			if (!dead && side == 1 && others != null) {
				chooseTarget();
				checkAlerts();
				if (queue != null) {
					Pathfinder.Step step = (Pathfinder.Step)queue.elementAt(queueIndex);
					/* skip empty step */
					if (step.delta == 0) {
						// A zero-length step is skipped by looking at the next one.
						step = (Pathfinder.Step)queue.elementAt(queueIndex + 1);
					}
					if (step.axis == 1) {
						if (step.delta < 0) {
							setDirUp(false);
							sendStatus(4);
						} else {
							setDirDown(false);
							sendStatus(3);
						}
					} else if (step.delta < 0) {
						setDirLeft(false);
						sendStatus(2);
					} else {
						setDirRight(false);
						sendStatus(1);
					}
					/* step finished: snap to its end point */
					if (step.length - timer.toInt() <= 0) {
						setX(step.endX);
						setY(step.endY);
						queueIndex++;
						timer.setWhole(0);
						if (queueIndex >= queue.size()) {
							queue = null;
							idle();
							sendStatus(5);
						}
					}
				}
			}
		} catch (Exception e) {
			/* ignore errors while following the path */
		}
	}
	/* get distance to sprite coordinate (manhattan) */
	private int distanceTo(Sprite sprite) {
		return Trig.abs(getX() - sprite.getX()) + Trig.abs(getY() - sprite.getY());
	}
	/* move in the current direction */
	public final void update() {
		/* update movement */
		if (!isIdle()) {
			FixedDecimal value = null;
			// dir 0 moves +x, 1 -y, 2 -x, 3 +y. A collision stops the unit instead of moving it.
			switch (dir) {
				case 0:
				{
					/* forward */
					value = FixedDecimal.add(posX, Main.walkSpeed);
					if (match.collides(value.toInt(), posY.toInt(), frameWidth, frameHeight, this, null)) {
						/* stop movement */
						idle();
						break;
					} else {
						/* move */
						if (!blocked) {
							posX = value;
							// timer advances only when the unit actually moves.
							timer.addTo(Main.walkSpeed);
						}
					} break;
				}
				case 1:
				{
					/* up */
					value = FixedDecimal.subtract(posY, Main.walkSpeed);
					if (match.collides(posX.toInt(), value.toInt(), frameWidth, frameHeight, this, null)) {
						/* stop movement */
						idle();
						break;
					} else {
						/* move */
						if (!blocked) {
							posY = value;
							timer.addTo(Main.walkSpeed);
						}
					} break;
				}
				case 2:
				{
					/* backward */
					value = FixedDecimal.subtract(posX, Main.walkSpeed);
					if (match.collides(value.toInt(), posY.toInt(), frameWidth, frameHeight, this, null)) {
						/* stop movement */
						idle();
						break;
					} else {
						/* move */
						if (!blocked) {
							posX = value;
							timer.addTo(Main.walkSpeed);
						}
					} break;
				}
				case 3:
				{
					/* down */
					value = FixedDecimal.add(posY, Main.walkSpeed);
					if (match.collides(posX.toInt(), value.toInt(), frameWidth, frameHeight, this, null)) {
						/* stop movement */
						idle();
					} else {
						/* move */
						if (!blocked) {
							posY = value;
							timer.addTo(Main.walkSpeed);
						}
					} break;
				}
				default:
				break;
			}
		}
	}
	/* set forward state */
	public final void setDirUp(boolean flipped) {
		setState(0, flipped);
	}
	/* set backward state */
	public final void setDirDown(boolean flipped) {
		setState(2, flipped);
	}
	/* set right state */
	public final void setDirRight(boolean flipped) {
		setState(1, flipped);
	}
	/* set left state */
	public final void setDirLeft(boolean flipped) {
		setState(3, flipped);
	}
	/* stop movement */
	public final void idle() {
		/* inactive state */
		setFrame(0);
		stop();
	}
	/* switch to next action (direction is passed by parameter) */
	public final void cycleAction(int dir) {
		// Steps through 0 to 4 with wrap-around. With five entries, the last try is the current
		// action itself.
		int next = action;
		int count = 0;
		/* check for valid actions */
		while (count < actionEnabled.length) {
			if ((next += dir) > 4) {
				next = 0;
			}
			if ((next < 0)) {
				next = 4;
			}
			if (actionEnabled[next]) {
				setAction(next, false);
				return;
			}
			count++;
		}
	}
	/* check if animation is stopped */
	public final boolean isIdle() {
		if (!playing) {
			return true;
		}
		return false;
	}
	/* set new path queue */
	private void setPath(Vector vector) {
		// A new path restarts at its first step with no distance walked.
		timer.setWhole(0);
		queueIndex = 0;
		queue = vector;
	}
	/* set direction state (replicates dir value and flip) */
	private void setState(int dir, boolean flipped) {
		// Reloads the frame grid only when direction or flip changes, so calling this every tick
		// does not restart the animation.
		if (this.dir != dir || this.flipped != flipped) {
			switch (dir) {
				case 0:
				{
					// flipped takes the sheet two places on; dir 1 flipped uses sheet 3.
					setFrameGrid(walkSheets[flipped ? 2 : 0], 32, 32);
				} break;
				case 1:
				{
					setFrameGrid(walkSheets[flipped ? 3 : 1], 32, 32);
				} break;
				case 2:
				{
					setFrameGrid(walkSheets[flipped ? 0 : 2], 32, 32);
				} break;
				case 3:
				{
					setFrameGrid(walkSheets[flipped ? 1 : 3], 32, 32);
				} break;
			}
			centerOrigin();
			/* update direction */
			this.dir = dir;
			this.flipped = flipped;
		}
		if (!playing) {
			start();
		}
	}
	/* get direction ID (same as dir but with flip) */
	public final int getDirection() {
		// Example: dir 3 flipped gives 5, wrapped to 1. With dir -1 the result is -1, or 1 when
		// flipped.
		int result = dir + (flipped ? 2 : 0);
		if (result > 3) {

			result -= 4;
		}
		return result;
	}
	/* set current action */
	public final void setAction(int action, boolean resetCount) {
		this.action = action;
		weaponImage = match.weaponImages[this.action];
		/* reset ammunition counter */
		if (resetCount) {
			// Refills the action to its limit and re-enables it.
			ammo[action] = Main.ammoLimits[action];
			actionEnabled[action] = true;
		}
		/* set think limit */
		if (side == 1) {
			// Example: fire delay 10 and aiLevel 2 give 10 + 16 = 26 ticks between checks.
			thinkLimit = Main.fireDelays[this.action] + (8 * match.aiLevel);
		} else {
			thinkLimit = Main.fireDelays[this.action];
		}
	}
	public final void drawAim(Graphics g) {
		// offsetX and offsetY hold the values set by the latest paint().
		if (action != 4 && !dead) {
			/* calculate offset based on unit direction */
			int dx = 0;
			int dy = 0;
			switch (getDirection()) {
				case 0:
				{
					dx = 32;
				} break;
				case 1:
				{
					dy = -32;
				} break;
				case 2:
				{
					dx = -32;
				} break;
				case 3:
				{
					dy = 32;
				} break;
			}
			g.drawImage(match.aimImage, getScreenX() + dx + offsetX, getScreenY() + dy + offsetY, Graphics.HCENTER | Graphics.VCENTER);
		}
	}
	/* get score for the current screen state */
	public final int getStat() {
		return getStatValue();
	}
	public final int getStatValue() {
		// Modes 0, 1 and 3 score frags, mode 2 scores lives, and any other mode scores 0.
		switch (match.gameMode) {
			case 0:
			case 1:
			case 3:
			return frags;
			case 2:
			return lives;
		}
		return 0;
	}
	/* center camera */
	public final void centerCamera() {
		cameraX = getX() - (GameState.getViewWidth() >> 1);
		cameraY = getY() - (GameState.getViewHeight() >> 1);
		if (cameraX < 0) {
			cameraX = 0;
		}
		// Applied after the lower clamp, so on a map narrower than the view this wins. A map 200
		// wide with a view of 240 gives cameraX -40.
		if (cameraX > SpriteLayer.getMapWidth() - GameState.getViewWidth()) {
			cameraX = SpriteLayer.getMapWidth() - GameState.getViewWidth();
		}
		if (cameraY < 0) {
			cameraY = 0;
		}
		if (cameraY > SpriteLayer.getMapHeight() - GameState.getViewHeight()) {
			cameraY = SpriteLayer.getMapHeight() - GameState.getViewHeight();
		}
	}
	/* sprite rendering */
	public final void paint(Graphics g) {
		if (visible) {
			/* center camera */
			centerCamera();
			/* paint sprite */
			if (!dead) {
				/* draw weapon */
				int px = getScreenX() - 20;
				// The weapon sheet has one 40-pixel frame per direction. It is drawn twice through
				// 20-pixel clips, the top half before the unit and the bottom half after.
				int py = getScreenY() - 20 + 4;
				/* draw top tile */
				g.setClip(px, py, 40, 20);
				g.clipRect(0, 0, GameState.getViewWidth(), GameState.getViewHeight());
				// Shifting by direction × 40 puts that direction's frame in the clip; direction 2
				// shifts by 80.
				g.drawImage(weaponImage, px - (getDirection() * 40), py, Graphics.TOP | Graphics.LEFT);
				/* draw unit */
				paintAt(g, getScreenX(), getScreenY());
				/* draw bottom tile */
				g.setClip(px, py + 20, 40, 20);
				g.clipRect(0, 0, GameState.getViewWidth(), GameState.getViewHeight());
				g.drawImage(weaponImage, px - (getDirection() * 40), py, Graphics.TOP | Graphics.LEFT);
				/* reset clip */
				GameState.clipToView(g);
				/* set offset */
				offsetX = Main.weaponOffsetX[action][getDirection()];
				offsetY = Main.weaponOffsetY[action][getDirection()];
			} else if (playing) {
				super.paint(g);
			}
		}
	}
	private void sendStatus(int anim) {
		// Only gameType 2 broadcasts, and only when the status differs from the last one sent.
		if (match.gameType == 2 && anim != lastAnim) {
			match.broadcastAction(this, anim);
			lastAnim = anim;
		}
	}
}
