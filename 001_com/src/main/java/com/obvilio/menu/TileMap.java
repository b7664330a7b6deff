/*
 * Loads one level from /res/s.bin in numbered steps and then runs it: its sprites, its
 * area-triggered events and the streaming of sprites in and out as the camera moves. load() is
 * called repeatedly and keyed by the shared loadStep counter. It builds the single instance and
 * the static tables that update(), paint() and reset() read afterwards. The map is cut into
 * regions of tileWidth by tileHeight pixels, and each region lists the event records to test and
 * the placed sprite slots that should exist while the view's top-left corner is in it. update()
 * fires events, ticks sprites, moves the camera and swaps region sprites; paint() draws them in
 * depth order; dispose() drops the tables but keeps locked sprite categories.
 */
package com.obvilio.menu;

import com.obvilio.engine.CompositeSprite;
import com.obvilio.engine.GameView;
import com.obvilio.engine.SoundPlayer;
import com.obvilio.util.ResourceReader;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

public final class TileMap {

	/**
	 * Pools of ready-made sprites, indexed by category number; spawnSprite takes the first entry
	 * whose attached flag is clear and returns null when there is none.
	 */
	private static Sprite[][] spriteSlots = new Sprite[80][];
	/**
	 * Category table from step 5: [i][0] is the category and [i][1] is how many pool entries to
	 * build, widened from a signed byte to 0..255.
	 */
	private static int[][] spriteInfo = new int[80][2];
	private static int spawnCount = 0;
	public static int levelIndex = -1;
	/**
	 * Slots below this index are map-placed sprites described by spawnDefs; the 20 slots from it
	 * upward take dynamic spawns.
	 */
	public static int firstDynamicSlot;
	/**
	 * Placed slot indices that every reset spawns before the region list.
	 */
	private static byte[] pending;
	private static byte[][] spawnDefs;
	private static Sprite[] sprites;
	/**
	 * One flag per placed slot; releaseSprite sets it when the sprite was inactive, after which
	 * spawnSprite refuses that slot until reset clears it.
	 */
	private static boolean[] spawned;
	/**
	 * One flag per event record; a set flag stops update from running that event again.
	 */
	private static boolean[] triggered;
	/**
	 * Per region, the indices into events that are tested each frame while the view is in that
	 * region.
	 */
	private static byte[][] tileScripts;
	/**
	 * Per region, placed slot indices in ascending order; update relies on this order to diff two
	 * regions.
	 */
	private static byte[][] tileSpawns;
	/**
	 * Event records of at least 22 bytes each: byte 0 is the type, bytes 14-21 are the signed x1,
	 * y1, x2, y2 trigger rectangle, and arguments start at byte 22.
	 */
	private static byte[][] events;
	private static int dataSize;
	/**
	 * Compacted list of the non-null sprites, rebuilt by update and re-sorted in place by paint;
	 * getSprites hands out this same array.
	 */
	private static Sprite[] visibleSprites;
	private static Sprite[] frontSprites;
	private static Sprite[] backSprites;
	private static Sprite[] midSprites;
	private static int visibleCount;
	private static Sprite[] pool;
	private static int poolSize;
	private com.obvilio.engine.TileMap screen;
	private int tileCount;
	private int tileWidth;
	private int tileHeight;
	private Sprite hero;
	private GameFlow stage;
	/**
	 * Region index the view was in at the last update or reset.
	 */
	private int currentTile;
	/**
	 * Counts 0 to 9 for event type 3 and is shared by all type 3 events.
	 */
	private int frameCounter;
	/**
	 * Stays open from step 3 to step 13, so the steps must run in order for one stageIndex.
	 */
	private static InputStream stream;
	public static int loadStep;
	private byte[][] tileTypes;
	private byte[][][] tileData;
	private byte[][] tileAttrs;
	private byte[][] tileFlags;
	private static int version = 1;

	private TileMap() {
		super();
	}

	public final void resetEngine() {
		com.obvilio.engine.TileMap.resetClip();
	}

	public final Sprite getHero() {
		return hero;
	}

	public final GameFlow getStage() {
		return stage;
	}

	public final com.obvilio.engine.TileMap getScreen() {
		return screen;
	}

	/**
	 * Writes the live count into out[0]; entries past that count can be stale from earlier frames.
	 */
	public static Sprite[] getSprites(int[] out) {
		out[0] = visibleCount;
		return visibleSprites;
	}

	/**
	 * Runs one tick in a fixed order: region events, sprite movement, camera, region streaming,
	 * then the sound queue.
	 */
	public final void update() {
		if (tileScripts[this.currentTile] != null) {
			for (int i = 0; i < tileScripts[this.currentTile].length; i++) {
				int eventIndex = tileScripts[this.currentTile][i];
				int x1 = ResourceReader.readSignedInt(events[eventIndex], 14, 2);
				int y1 = ResourceReader.readSignedInt(events[eventIndex], 16, 2);
				int x2 = ResourceReader.readSignedInt(events[eventIndex], 18, 2);
				int y2 = ResourceReader.readSignedInt(events[eventIndex], 20, 2);
				// Types 40 and above are tested against the pool entries instead of the hero.
				int eventType = ResourceReader.readSignedInt(events[eventIndex], 0, 1);
				if (eventType >= 40) {
					for (int k = 0; k < poolSize; k++) {
						if (pool[k].overlaps(x1, y1, x2, y2)) {
							if (!triggered[eventIndex]) {
								this.runEvent(eventIndex);
							}
						}
					}
				} else {
					// An untriggered event runs on every frame the hero overlaps it; runEvent
					// decides whether it becomes one-shot.
					if (this.hero.overlaps(x1, y1, x2, y2)) {
						if (!triggered[eventIndex]) {
							this.runEvent(eventIndex);
						}
					} else if (triggered[eventIndex]) {
					}
				}
			}
		}
		// The buckets are rebuilt from sprites every frame because think() and events can add or
		// remove slots; they are sized like sprites, so they cannot overflow.
		visibleCount = 0;
		int frontCount = 0;
		int backCount = 0;
		int midCount = 0;
		int avail = 0;
		poolSize = 0;
		for (int i = 0; i < sprites.length; i++) {
			if (sprites[i] != null) {
				visibleSprites[visibleCount++] = sprites[i];
				switch (sprites[i].getStateCode()) {
					case 1:
						frontSprites[frontCount++] = sprites[i];
						break;
					case -1:
						backSprites[backCount++] = sprites[i];
						break;
					default:
						midSprites[midCount++] = sprites[i];
				}
			}
		}
		// Attached sprites move and think in three passes: state code 1 first, then any other
		// code, then -1.
		for (int i = 0; i < frontCount; i++) {
			if (frontSprites[i].attached) {
				frontSprites[i].moveStep();
				frontSprites[i].think();
			}
		}
		for (int i = 0; i < midCount; i++) {
			if (midSprites[i].attached) {
				midSprites[i].moveStep();
				midSprites[i].think();
			}
		}
		for (int i = 0; i < backCount; i++) {
			if (backSprites[i].attached) {
				backSprites[i].moveStep();
				backSprites[i].think();
			}
		}
		this.stage.getEngine().followTarget(this.hero,
				this.screen.getPixelWidth(),
				this.screen.getPixelHeight());
		// Camera coordinates are fixed point with 10 fraction bits, so shifting right by 10 gives
		// pixels, matching the << 10 used for sprite positions.
		int viewX = this.stage.getEngine().cameraX >> 10;
		int viewY = this.stage.getEngine().cameraY >> 10;
		this.screen.setViewPosition(viewX, viewY);
		// Row times columns plus column, with integer division first. For example, a pixel width
		// of 512 and a tile width of 128 give 4 columns, so view (300, 200) with a tile height of
		// 160 is row 1, column 2, region 6.
		int currentTileIndex = viewY / tileHeight
				* (this.screen.getPixelWidth() / this.tileWidth)
				+ viewX / this.tileWidth;
		if (currentTileIndex != this.currentTile) {
			// both spawn lists are sorted: drop sprites only in the old tile, spawn those only in the new one
			int a = 0;
			int b = 0;
			int spawnNeeded = 0;
			while (tileSpawns[this.currentTile] != null
					&& tileSpawns[currentTileIndex] != null
					&& a < tileSpawns[this.currentTile].length
					&& b < tileSpawns[currentTileIndex].length) {
				int prevId = tileSpawns[this.currentTile][a];
				int nextId = tileSpawns[currentTileIndex][b];
				if (prevId < nextId) {
					if (sprites[prevId] != null) {
						sprites[prevId].unregister();
					}
					a++;
				} else if (prevId > nextId) {
					// Slot 0 is the hero, which reset places from pending, so region lists never
					// spawn it again.
					if (nextId != 0) {
						// Spawns are queued in tmpIndices rather than run here, so every
						// unregister, including the old list's tail below, happens before any new
						// sprite is attached; the queue holds at most 40.
						tmpIndices[spawnNeeded++] = tileSpawns[currentTileIndex][b];
					}
					b++;
				} else {
					// The id is in both lists, so its sprite stays as it is.
					a++;
					b++;
				}
			}
			while (tileSpawns[this.currentTile] != null
					&& a < tileSpawns[this.currentTile].length) {
				if (sprites[tileSpawns[this.currentTile][a]] != null) {
					sprites[tileSpawns[this.currentTile][a]].unregister();
				}
				a++;
			}
			while (tileSpawns[currentTileIndex] != null
					&& b < tileSpawns[currentTileIndex].length) {
				if (tileSpawns[currentTileIndex][b] != 0) {
					tmpIndices[spawnNeeded++] = tileSpawns[currentTileIndex][b];
				}
				b++;
			}
			for (int i = 0; i < spawnNeeded; i++) {
				this.spawnSprite(-1, tmpIndices[i]);
			}
			this.currentTile = currentTileIndex;
		}
		// Advances the sound queue once per tick.
		SoundPlayer.getInstance().playNext();
	}

	/**
	 * Draws the map and then the sprites. Sprites are sorted by tag and then by posY, so a lower
	 * tag, or a smaller y for equal tags, is drawn first and ends up underneath; the hero's extra
	 * layer goes on top of all.
	 */
	public final void paint(Graphics g) {
		screen.paint(g);
		Sprite tmp;
		Sprite[] a = visibleSprites;
		int vc = visibleCount;
		Sprite[] arraySort = a;
		int c = vc;
		// Selection sort over the live prefix only; it reorders visibleSprites itself, which is
		// also the array getSprites returns.
		for (int i = 0; i < c - 1; i++) {
			int x = i;
			for (int j = i + 1; j < c; j++) {
				Sprite sj = arraySort[j];
				Sprite sx = arraySort[x];
				boolean f = sj != null && sx != null;
				Sprite ta = sj;
				boolean first = f ? (ta.tag < sx.tag ? true : ta.tag > sx.tag ? false : ta
						.posY < sx.posY) : false;
				if (first) {
					x = j;
				}
			}
			if (i != x) {
				tmp = arraySort[i];
				arraySort[i] = arraySort[x];
				arraySort[x] = tmp;
			}
		}
		int viewX = this.stage.getEngine().cameraX >> 10;
		int viewY = this.stage.getEngine().cameraY >> 10;
		for (int i = 0; i < visibleCount; i++) {
			visibleSprites[i].paint(g, viewX, viewY);
		}
		this.hero.paintExtra(g);
	}

	/**
	 * Restarts the level without reloading: frees every pooled sprite, forgets spawned and
	 * triggered state, re-spawns the pending slots, puts the camera on sprites[0] as the hero and
	 * spawns the starting region's list.
	 */
	public final void reset() {
		for (int i = 0; i < spriteSlots.length; i++) {
			for (int j = 0; spriteSlots[i] != null && j < spriteSlots[i].length; j++) {
				spriteSlots[i][j].attached = false;
			}
		}
		for (int i = 0; i < spawned.length; i++) {
			spawned[i] = false;
		}
		for (int i = 0; i < triggered.length; i++) {
			triggered[i] = false;
		}
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		for (int i = 0; i < frontSprites.length; i++) {
			frontSprites[i] = backSprites[i] = midSprites[i] = null;
		}
		for (int i = 0; i < visibleSprites.length; i++) {
			visibleSprites[i] = null;
		}
		// pending must place slot 0, because the hero and the camera reset are taken from
		// sprites[0] right after.
		for (int i = 0; i < pending.length; i++) {
			spawnSprite(-1, pending[i]);
		}
		this.hero = sprites[0];
		this.stage.getEngine().reset(sprites[0],
				this.screen.getPixelWidth(),
				this.screen.getPixelHeight());
		int sx = this.stage.getEngine().cameraX >> 10;
		int sy = this.stage.getEngine().cameraY >> 10;
		this.screen.setViewPosition(sx, sy);
		int idx = sy / this.tileHeight * (this.screen.getPixelWidth() / this.tileWidth)
				+ sx / this.tileWidth;
		int ti = 0;
		// Uses the same zero skip as update, so the hero placed from pending is not spawned twice.
		while (this.tileSpawns[idx] != null && ti < this.tileSpawns[idx].length) {
			if (this.tileSpawns[idx][ti] != 0) {
				this.spawnSprite(-1, this.tileSpawns[idx][ti]);
			}
			ti++;
		}
		this.currentTile = idx;
	}

	/**
	 * Takes the first unattached entry of the category pool and attaches it to a slot; with a
	 * negative category, the category comes from byte 0 of the slot's spawnDefs record. A negative
	 * slotIndex picks the first empty dynamic slot from firstDynamicSlot onward and calls reset();
	 * otherwise the placed slot is loaded from its record unless spawned marks it as gone. Returns
	 * the pool entry taken, or null when there is no pool, no free entry, no free dynamic slot, or
	 * the placed slot is gone.
	 */
	public final Sprite spawnSprite(int category, int slotIndex) {
		if (category < 0) {
			category = spawnDefs[slotIndex][0];
		}
		if (spriteSlots[category] == null) {
			return null;
		}
		int i = 0;
		Sprite template = null;
		while (i < spriteSlots[category].length && (template = spriteSlots[category][i]).attached) {
			i++;
		}
		boolean idle = false;
		if (i >= spriteSlots[category].length) {
			idle = true;
		}
		if (idle) {
			return null;
		}
		if (slotIndex < 0) {
			int attachSlot = firstDynamicSlot;
			while (attachSlot < sprites.length) {
				if (sprites[attachSlot] == null) {
					sprites[attachSlot] = template.attach(this, attachSlot);
					sprites[attachSlot].reset();
					return template;
				}
				attachSlot++;
			}
			return null;
		}
		if (spawned[slotIndex]) {
			return null;
		}
		sprites[slotIndex] = template.attach(this, slotIndex);
		sprites[slotIndex].load(spawnDefs[slotIndex]);
		return template;
	}

	/**
	 * Identity search over all slots; returns -1 when the sprite is absent.
	 */
	public static int indexOf(Sprite target) {
		int len = sprites.length;
		for (int i = 0; i < len; i++) {
			if (sprites[i] == target) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns null for an empty slot or for one whose sprite has been detached.
	 */
	public static Sprite getActiveSprite(int index) {
		if (sprites[index] == null || !sprites[index].attached) {
			return null;
		}
		return sprites[index];
	}

	/**
	 * Frees the slot without touching spawned, so a placed sprite removed here comes back the next
	 * time its region is entered.
	 */
	public static void removeSprite(int index) {
		if (sprites[index] == null) {
			return;
		}
		sprites[index].attached = false;
		sprites[index] = null;
	}

	/**
	 * Works like removeSprite, but a sprite that reports itself inactive is also marked spawned,
	 * which keeps spawnSprite from bringing that placed slot back until reset.
	 */
	public static void releaseSprite(int index) {
		if (sprites[index] == null) {
			return;
		}
		sprites[index].attached = false;
		if (!sprites[index].isActive()) {
			spawned[index] = true;
		}
		sprites[index] = null;
	}

	/**
	 * Acts on event record i by its type byte, and types outside 0 to 8 do nothing. Only some
	 * branches set triggered; the rest fire again on every frame the hero overlaps the rectangle.
	 */
	private void runEvent(int i) {
		int type = ResourceReader.readSignedInt(events[i], 0, 1);
		switch (type) {
			case 0: {
				int cx = ResourceReader.readUnsignedInt(events[i], 22, 2);
				int cy = ResourceReader.readUnsignedInt(events[i], 24, 2);
				// Bytes 22 and 24 give a cell position in 12-pixel units; for example, cell (5, 2)
				// puts the hero at pixel (60, 24), stored as 61440 and 24576 after the shift by
				// 10.
				int x = cx * 12;
				int y = cy * 12;
				PlayerSprite p = (PlayerSprite) this.hero;
				p.posX = x << 10;
				p.posY = y << 10;
				p.setFlags(1);
				// 3072 equals 3 << 10, which is 3 pixels in the same fixed point.
				p.setSpeedX(3072);
				p.velY = 0;
				p.setReady(true);
				this.stage.getEngine().reset(sprites[0],
						this.screen.getPixelWidth(),
						this.screen.getPixelHeight());
				com.obvilio.engine.TileMap.resetClip();
				break;
			}
			case 1: {
				PlayerSprite p = ((PlayerSprite) this.hero);
				int arg = ResourceReader.readUnsignedInt(events[i], 22, 1);
				p.handleCommand(arg);
				// Byte 23, when present and non-zero, makes the command one-shot.
				if (events[i].length > 23
						&& ResourceReader.readUnsignedInt(events[i], 23, 1) > 0) {
					triggered[i] = true;
				}
				// Command 4 can also carry a time in byte 24, stored in milliseconds, so 30
				// becomes 30000; a value of 0 leaves the timer alone.
				if (arg == 4) {
					if (events[i].length > 24) {
						int b = ResourceReader.readUnsignedInt(events[i], 24, 1);
						if (b < 0) {
							b += 256;
						}
						if (b > 0) {
							p.setTimeLeft(b * 1000);
						}
					}
				}
				break;
			}
			case 2: {
				int state = ResourceReader.readUnsignedInt(events[i], 22, 1);
				switch (state) {
					// Sub-type 2 shows text line byte 23 from /res/h.bin in state 24, and runs
					// only once.
					case 2:
						this.stage.state = 24;
						triggered[i] = true;
						int line = ResourceReader.readUnsignedInt(events[i], 23, 1);
						this.stage.loadText("/res/h.bin", line);
						break;
					default: {
						// Any other sub-type ends the stage with state 13 and does not set
						// triggered. Each remaining second is worth 100 points, so 45 seconds add
						// 4500.
						this.stage.state = 13;
						PlayerSprite p = (PlayerSprite) this.hero;
						this.stage.score = p.getTimeSecondsLeft();
						this.stage.points += this.stage.score * 100;
						GameView eng = this.stage.getEngine();
						eng.clearKey();
					}
				}
				break;
			}
			case 3: {
				// Type 3 never sets triggered. While the hero stays inside, it spawns on every
				// tenth pass, when the counter wraps from 9 to 0, at the offset in bytes 2 to 5 from
				// the view's top-left corner.
				if (frameCounter == 0) {
					int px = ResourceReader.readSignedInt(events[i], 2, 2);
					int py = ResourceReader.readSignedInt(events[i], 4, 2);
					Sprite p = this.spawnSprite(18, -1);
					if (p != null) {
						p.posX = px << 10;
						p.posX += this.stage.getEngine().cameraX;
						p.posY = py << 10;
						p.posY += this.stage.getEngine().cameraY;
					}
				}
				this.frameCounter++;
				this.frameCounter %= 10;
				break;
			}
			// Types 4 and 5 only mark themselves done, which stops them from running again.
			case 4:
				triggered[i] = true;
				break;
			case 5:
				triggered[i] = true;
				break;
			case 6: {
				// Runs a hero command and a timed message, once.
				int spriteType = ResourceReader.readUnsignedInt(events[i], 22, 1);
				int dur = ResourceReader.readUnsignedInt(events[i], 23, 1);
				int idx = ResourceReader.readUnsignedInt(events[i], 24, 1);
				PlayerSprite p = (PlayerSprite) this.hero;
				p.handleCommand(spriteType);
				this.stage.showTimedMessage(dur, idx);
				triggered[i] = true;
				break;
			}
			case 7: {
				int variant = ResourceReader.readUnsignedInt(events[i], 22, 1);
				int dur = ResourceReader.readUnsignedInt(events[i], 23, 1);
				// Category 44 goes into a dynamic slot, placed at a cell from bytes 24 and 26
				// scaled by the screen's cell size; for example, cell 3 with 16-pixel cells is
				// pixel 48, stored as 49152. The event is marked done even when no sprite was
				// free.
				Sprite p = this.spawnSprite(44, -1);
				if (p != null) {
					p.setFrame(variant);
					Creature pc = (Creature) p;
					pc.setFlags(dur);
					p.posX = ResourceReader.readUnsignedInt(events[i], 24, 2)
							* this.screen.cellWidth << 10;
					p.posY = ResourceReader.readUnsignedInt(events[i], 26, 2)
							* this.screen.cellHeight << 10;
				}
				triggered[i] = true;
				break;
			}
			case 8: {
				// Respawns the hero, once.
				PlayerSprite p = ((PlayerSprite) hero);
				p.respawn();
				triggered[i] = true;
				break;
			}
		}
	}

	/**
	 * Drops the level's tables so they can be collected; categories that CompositeSprite reports
	 * locked keep their pools, and load steps 7 to 12 reuse any pool they find already present.
	 * After this, update, paint and reset cannot run until a new load completes.
	 */
	public final void dispose() {
		screen.release();
		screen = null;
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = null;
		}
		sprites = null;
		for (int i = 0; i < visibleSprites.length; i++) {
			visibleSprites[i] = null;
		}
		visibleSprites = null;
		for (int i = 0; i < frontSprites.length; i++) {
			frontSprites[i] = null;
		}
		frontSprites = null;
		for (int i = 0; i < backSprites.length; i++) {
			backSprites[i] = null;
		}
		backSprites = null;
		for (int i = 0; i < midSprites.length; i++) {
			midSprites[i] = null;
		}
		midSprites = null;
		for (int i = 0; i < spriteSlots.length; i++) {
			if (!CompositeSprite.isLocked(i, 1) && spriteSlots[i] != null) {
				for (int j = 0; j < spriteSlots[i].length; j++) {
					spriteSlots[i][j] = null;
				}
				spriteSlots[i] = null;
			}
		}
		for (int i = 0; i < tileScripts.length; i++) {
			tileScripts[i] = null;
		}
		tileScripts = null;
		for (int i = 0; i < tileSpawns.length; i++) {
			tileSpawns[i] = null;
		}
		tileSpawns = null;
		for (int i = 0; i < spawnDefs.length; i++) {
			spawnDefs[i] = null;
		}
		spawnDefs = null;
		for (int i = 0; i < events.length; i++) {
			events[i] = null;
		}
		events = null;
		triggered = null;
		spawned = null;
		pending = null;
		System.gc();
	}

	/**
	 * Load step 4 belongs to this method: load has no case 4 and only moves past it, so the digit
	 * sprite is loaded only when this runs at that step, and only once, since it is never cleared.
	 */
	public static void advanceLoad() {
		switch (loadStep) {
			case 4:
				if (numberFont == null) {
					numberFont = com.obvilio.engine.Sprite.load(28, 1);
				}
				break;
		}
		loadStep++;
	}

	public static final void drawFrame(Graphics g, int x, int y, int frame) {
		numberFont.paint(g, x, y, frame);
	}

	/**
	 * Draws up to three digits 12 pixels apart, with digit d as frame d + 2. The hundreds digit is
	 * skipped when zero, leaving its place blank so the number stays right-aligned, while tens and
	 * ones always show. For example, 45 draws 4 at x+12 and 5 at x+24, 1234 draws 234, and
	 * negative values draw nothing.
	 */
	public static final void drawNumber(Graphics g, int x, int y, int value) {
		if (value < 0) {
			return;
		}
		int digit1 = value / 100 % 10;
		int digit2 = value % 10;
		int digit3 = value / 10 % 10;
		if (digit1 > 0) {
			numberFont.paint(g, x, y, digit1 + 2);
		}
		numberFont.paint(g, x + 12, y, digit3 + 2);
		numberFont.paint(g, x + 24, y, digit2 + 2);
	}

	/**
	 * Queue of slot ids to spawn during a region change in update.
	 */
	private static byte[] tmpIndices = new byte[40];
	/**
	 * Digit sprite, kept across levels because dispose does not clear it.
	 */
	private static com.obvilio.engine.Sprite numberFont;

	/**
	 * 按 loadStep 分步加载场景信息，完成时返回实例，否则返回 null
	 */
	public static TileMap load(GameFlow root, int stageIndex) {
		// An exception is printed and null returned without advancing loadStep, so the next call
		// retries the same step.
		try {
			switch (loadStep) {
				// Step 2 discards any earlier instance and stream and starts a new instance.
				case 2:
					instance = null;
					stream = null;
					instance = new TileMap();
					instance.screen = new com.obvilio.engine.TileMap(128, 149);
					instance.stage = root;
					break;
				case 3: {
					stream = ResourceReader.openStream("/res/s.bin", stageIndex);
					TileMap s = instance;
					s.tileWidth = ResourceReader.readShort(stream);
					s.tileHeight = ResourceReader.readShort(stream);
					byte flag = 0;
					// The version byte is kept in the static field; version 2 headers carry one
					// extra skipped byte and then the flag passed to the screen.
					if ((version = stream.read()) == 2) {
						ResourceReader.readByte(stream);
						flag = ResourceReader.readByte(stream);
					}
					ResourceReader.readByte(stream);
					byte di = ResourceReader.readByte(stream);
					s.screen.load(di, flag, version);
					break;
				}
				case 5: {
					// Category table: one entry per pooled category, whose pools are built later
					// in steps 7 to 12.
					spawnCount = stream.read();
					for (int i = 0; i < spawnCount; i++) {
						spriteInfo[i][0] = ResourceReader.readByte(stream);
						spriteInfo[i][1] = ResourceReader.readByte(stream);
						if (spriteInfo[i][1] < 0) {
							spriteInfo[i][1] += 256;
						}
					}
					byte lenx = ResourceReader.readByte(stream);
					events = new byte[lenx][];
					triggered = new boolean[lenx];
					for (int k = 0; k < lenx; k++) {
						int sz = ResourceReader.readByte(stream);
						// The length byte counts only the bytes past the 22-byte fixed part.
						sz += 22;
						events[k] = new byte[sz];
						stream.read(events[k]);
					}
					byte l = ResourceReader.readByte(stream);
					instance.tileTypes = new byte[l][];
					instance.tileData = new byte[l][][];
					for (int t = 0; t < l; t++) {
						int phw = ResourceReader.readByte(stream);
						// Records of this table are 5 bytes plus the stored length, and each is
						// followed by a list of 2-byte pairs.
						phw += 5;
						instance.tileTypes[t] = new byte[phw];
						stream.read(instance.tileTypes[t]);
						byte num = ResourceReader.readByte(stream);
						instance.tileData[t] = new byte[num][];
						for (int ii = 0; ii < num; ii++) {
							instance.tileData[t][ii] = new byte[2];
							stream.read(instance.tileData[t][ii]);
						}
					}
					byte len = ResourceReader.readByte(stream);
					instance.tileAttrs = new byte[len][];
					for (int j = 0; j < len; j++) {
						instance.tileAttrs[j] = new byte[2];
						stream.read(instance.tileAttrs[j]);
					}
					firstDynamicSlot = stream.read();
					// Twenty extra slots beyond the placed ones hold dynamic spawns; sprites,
					// visibleSprites and the three bucket arrays all share this length.
					sprites = new Sprite[firstDynamicSlot + 20];
					visibleSprites = new Sprite[firstDynamicSlot + 20];
					frontSprites = new Sprite[firstDynamicSlot + 20];
					backSprites = new Sprite[firstDynamicSlot + 20];
					midSprites = new Sprite[firstDynamicSlot + 20];
					spawnDefs = new byte[firstDynamicSlot][];
					spawned = new boolean[firstDynamicSlot];
					for (int i = 0; i < firstDynamicSlot; i++) {
						int l2 = ResourceReader.readByte(stream);
						// Placed sprite records are 7 bytes plus the stored length; byte 0 is the
						// category that spawnSprite uses.
						l2 += 7;
						spawnDefs[i] = new byte[l2];
						stream.read(spawnDefs[i]);
					}
					break;
				}
				case 6: {
					TileMap s = instance;
					// Region count is the number of whole region rows times whole region columns
					// in the map's pixel size.
					s.tileCount = s.screen.getPixelHeight() / s.tileHeight
							* (s.screen.getPixelWidth() / s.tileWidth);
					tileScripts = new byte[instance.tileCount][];
					for (int i = 0; i < instance.tileCount; i++) {
						byte x = ResourceReader.readByte(stream);
						if (x > 0) {
							tileScripts[i] = new byte[x];
							stream.read(tileScripts[i]);
						}
					}
					instance.tileFlags = new byte[instance.tileCount][];
					for (int i = 0; i < instance.tileCount; i++) {
						byte x = ResourceReader.readByte(stream);
						if (x > 0) {
							instance.tileFlags[i] = new byte[x];
							stream.read(instance.tileFlags[i]);
						}
					}
					dataSize = ResourceReader.readByte(stream);
					// Placed slots that every reset spawns.
					pending = new byte[dataSize];
					stream.read(pending);
					tileSpawns = new byte[instance.tileCount][];
					for (int i = 0; i < instance.tileCount; i++) {
						// Region spawn list lengths come from InputStream.read, so they range from
						// 0 to 255.
						int x = stream.read();
						if (x > 0) {
							tileSpawns[i] = new byte[x];
							stream.read(tileSpawns[i]);
						}
					}
					break;
				}
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12: {
					// Each of steps 7 to 12 handles ten table entries: step 7 handles entries 0-9
					// and step 12 handles entries 50-59; entries at or past spawnCount are
					// skipped.
					int first = Math.min((loadStep - 7) * 10, 80);
					int last = Math.min((loadStep - 6) * 10, 80);
					for (int i = first; i < last; i++) {
						if (i < spawnCount) {
							CompositeSprite.load(spriteInfo[i][0], 2);
							int type = spriteInfo[i][0];
							int cnt = spriteInfo[i][1];
							// A pool is built only when none exists, so a pool kept by dispose, or
							// one built for an earlier duplicate entry, is reused with its
							// original size.
							if (spriteSlots[type] == null) {
								spriteSlots[type] = new Sprite[cnt];
								for (int j = 0; j < cnt; j++) {
									spriteSlots[type][j] = Sprite.create(type,
											CompositeSprite.getCached(type));
								}
							}
						}
					}
					break;
				}
				case 13: {
					stream.close();
					stream = null;
					levelIndex = stageIndex;
					pool = null;
					pool = new Sprite[10];
					poolSize = 0;
					// This branch returns early, so it advances loadStep itself.
					loadStep++;
					com.obvilio.engine.TileMap.resetClip();
					return instance;
				}
			}
			loadStep++;
			return null;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns a step-5 record by its own index; these records are not the camera regions used by
	 * update.
	 */
	public final byte[] getTileData(int tileIndex) {
		return tileTypes[tileIndex];
	}

	/**
	 * Count of those step-5 records, which is not tileCount.
	 */
	public final int getTileCount() {
		return tileTypes.length;
	}

	/**
	 * Returns the 2-byte pairs stored after record tileIndex.
	 */
	public final byte[][] getTileSpawn(int tileIndex) {
		return tileData[tileIndex];
	}

	/**
	 * RGB values in 0xRRGGBB form; 255 is 0x0000FF.
	 */
	private static final int[] defaultColors = {
			/* 蓝 */255,
			/* 绿 */0x00FF00,
			/* 红 */0xFF0000,
			/* 青 */0x00FFFF,
			/* 黄 */0xFFFF00,
			/* 紫 */0xFF00FF,
			/* 白 */0xFFFFFF,
			/* 暗灰 */0x888888 };

	/**
	 * Built across load steps 2 to 13 and returned once complete; step 2 replaces it.
	 */
	private static TileMap instance = null;

}
