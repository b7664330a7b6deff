/*
 * Loads one level's map data from a resource stream in numbered stages, then updates and draws the
 * level's actors each frame. Static tables are shared by the static helpers that sprites call:
 * pooled sprites per type, per-cell trigger and actor lists, event scripts and per-actor spawn
 * records. Callers invoke loadScene repeatedly, and each call does the stage named by loadStep;
 * only the stage-13 call returns the finished Scene. Each update runs the current cell's event
 * scripts, updates actors in direction buckets and follows the player with the view. When the view
 * enters a new cell, update removes the old cell's actors and spawns the new cell's actors.
 */
package com.obvilio.actor;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import com.obvilio.engine.BitmapFont;
import com.obvilio.engine.Camera;
import com.obvilio.engine.GameCanvas;
import com.obvilio.engine.GameEngine;
import com.obvilio.engine.GameLoop;
import com.obvilio.util.ByteReader;

public final class Scene {
	/**
	 * Filled per type by ensurePool; spawnActor hands out the first inactive sprite, and reset
	 * deactivates them all.
	 */
	private static Sprite[][] actorPools = new Sprite[80][];	// 所有类型的精灵数据
	/**
	 * Indexed like actorInfo; once killActor sets an entry, spawnActor refuses that map actor
	 * until reset clears it.
	 */
	private static boolean[] removed;			// 标记是否被杀的怪
	/**
	 * Indexed by event script id; update skips running a script whose flag is set, and reset
	 * clears every flag.
	 */
	private static boolean[] triggered;			// 事件是否触发
	/**
	 * Slots 0 to roomCount-1 hold map actors at their actorInfo index, with slot 0 the player; the
	 * 20 slots after roomCount take actors spawned with a negative index.
	 */
	private static Sprite[] actors;
	/**
	 * Rebuilt by every update from the non-null slots; draw reorders it in place.
	 */
	private static Sprite[] activeActors;
	/**
	 * Buckets filled in update by getMoveDir: 1 goes to front, -1 to back, anything else to mid.
	 * Actors are updated front, mid, back.
	 */
	private static Sprite[] frontActors;
	private static Sprite[] backActors;
	private static Sprite[] midActors;
	
	/**
	 * Collects map-actor indices found only in the new cell, so that they are spawned after the
	 * merge has removed the old cell's actors.
	 */
	private static byte[] indexBuffer = new byte[40];		// 获取怪兽时使用的临时缓存

	/**
	 * Row i holds a type id in [0] and a pool size in [1]. Row 0 is always the player's type, and
	 * loadScene stages 7 to 12 build the pools from these rows.
	 */
	private static int[][] roomTable = new int[80][2];
	private static byte[][] eventScripts;				// 地图事件消息
	/**
	 * One record per map actor; byte 0 is its type, and the whole record goes to Sprite.loadData
	 * on spawn.
	 */
	private static byte[][] actorInfo;
	
	private int cellCount;
	private int cellWidth;
	private int cellHeight;
	/**
	 * Row-major index of the cell under the view's top-left corner; update compares it with the
	 * cell computed each frame.
	 */
	private int currentCell;
	private byte[][] tileData;
	private byte[][][] triggerData;
	private static byte[][] cellTriggers;			// 触发器id,索引是格子编号
	private static byte[][] cellActors;				// 格子里的怪兽
	private byte[][] cellLinks;
	private byte[][] cellSpawns;
	private static int initCount;
	public static int roomCount;
	private static int activeCount;
	private static int typeCount = 0;
	/**
	 * Stays -1 until loading stage 13 stores the loaded level type.
	 */
	public static int levelId = -1;
	private static byte[] initActors;				// 初始化要产生的怪
	
	private GameScreen game;
	private Camera camera;
	private Sprite player;
	
	public final void clearCamera()
	{
		Camera.clear();
	}
	
	/**
	 * Player's encoded type id; prevRoom keeps the one before the last changeRoom.
	 */
	private int room;
	private int prevRoom = -1;
	/**
	 * Map actor index that took over the player's old type in changeRoom, or -1; reset and
	 * changeRoom respawn it when above 0.
	 */
	private int prevActor = -1;

	/**
	 * Gives the player a new type: entry 0 takes the encoded id, and the first other table row or
	 * actor record using that id gets the old id, so the two types trade places. Example: roomId 1
	 * encodes to 63; if actorInfo[5][0] was 63 it becomes the old room and prevActor is 5.
	 */
	public final void changeRoom(int roomId)
	{
		prevRoom = room;
		room = encodeFlag(roomId);
		roomTable[0][0] = room;
		
		for (int i = 1; i < typeCount; i++)
		{
			if (roomTable[i][0] == room)
			{
				roomTable[i][0] = prevRoom;
				break;
			}
		}
		
		prevActor = -1;
		for (int i = 1; i < typeCount; i++)
		{
			if (actorInfo[i][0] == room)
			{
				actorInfo[i][0] = (byte)prevRoom;
				prevActor = i;
				break;
			}
		}
		
		// The type's data is loaded before ensurePool, which builds sprites from
		// GameCanvas.get(type). The pool size always comes from row 0.
		GameCanvas.load(room, 2);
		ensurePool(room, roomTable[0][1]);
		// Emptying slot 0 first marks the old player sprite inactive, so spawnActor can place the
		// new one there.
		removeActor(0);
		spawnActor(room, 0);
		player = actors[0];
		if (prevActor > 0)
		{
			spawnActor(prevRoom, prevActor);
		}
	}
	
	public final Sprite getPlayer()
	{
		return player;
	}
	
	/**
	 * Returns the shared array itself, not a copy; only the first insertCount[0] entries belong to
	 * the current frame.
	 */
	public static Sprite[] takeActors(int[] insertCount)
{
		insertCount[0] = activeCount;
		
		return activeActors;
}
	
	public static int loadStep;
	private static BitmapFont fontLarge;
	private static BitmapFont fontSmall;
	private static GameCanvas numberSprites;
	private static FrameAnimator loadingScreen;
	/**
	 * Does one step of shared loading chosen by loadStep, then advances loadStep even for steps
	 * with no work. Fonts and sprites are loaded only while null, so they persist across levels.
	 */
	public static void loadResources()
	{
		switch (loadStep)
		{
		case 2:
			{
				GameCanvas.load(0, 1);
				break;
			}
		case 3:
		case 5:
		case 6:
		case 8:
		case 10:
		case 11:
		case 12:
			{
				break;
			}
		case 4:
			{
				if (fontLarge == null)
				{
					fontLarge = BitmapFont.load(28, 1);
				}
				if (fontSmall == null)
				{
					fontSmall = BitmapFont.load(54, 1);
				}
				break;
			}
		
		case 7:
			{
				// Must run before stage 9, which builds the loading animator from these sprites.
				if (numberSprites == null && (numberSprites = GameCanvas.load(43, 1)) != null)
				{
					System.out.println("load _numAni");
				}
				break;
			}
		case 9:
			{
				if (loadingScreen == null)
				{
					loadingScreen = FrameAnimator.create(numberSprites);
				}
				break;
			}
		default:
			{
				System.out.println("_loadProcess : " + loadStep);
			}
		}
		loadStep ++;
	}
	
	/**
	 * Needs loadingScreen from step 9; it draws at the fixed point 108,160 until the animation
	 * finishes.
	 */
	public static void drawLoading(Graphics g)
	{
		if (loadingScreen.isFinished() == false)
		{
			loadingScreen.render(g, 108, 160);
		}
	}
	
	private final static int iconFrames[] = {3, 1, 4, 0, 2, 4};
	private final static int iconWidths[] = {8, 8, 6, 5, 5};
	private final static int iconHeights[] = {10, 7, 7, 10, 10};
	/**
	 * The id indexes all three tables; ids 0 to 4 are in range of each.
	 */
	public final static void drawIcon(Graphics g, int id)
	{
		fontSmall.draw(g, iconWidths[id], iconHeights[id], iconFrames[id]); 
	}
	
	public static final void drawLoadingAt(Graphics g, int cx, int cy)
	{
		if (loadingScreen.isFinished() == false)
		{
			loadingScreen.render(g, cx, cy);
		}
	}
	
	/**
	 * Values of 10 or more are ignored; loadingScreen must already exist.
	 */
	public final static void setLoadProgress(int progress)
	{
		if (progress < 10)
		{
			loadingScreen.setFrame(progress);
		}
	}
	
	public final static void drawText(Graphics g, int cx, int cy, int offset)
	{
		fontLarge.draw(g, cx, cy, offset);
	}
	
	/**
	 * Draws the last three digits of the score 12 apart as glyph digit+2; a zero hundreds digit is
	 * skipped. Example: 57 draws 5 at cx+12 and 7 at cx+24; 1234 draws 2, 3, 4. Negative scores
	 * draw nothing.
	 */
	public final static void drawScore(Graphics g, int cx, int cy, int score)
	{
		if (score < 0)
		{
			return;
		}
		int left = score / 100 % 10;
		int right = score % 10;
		int center = score / 10 % 10;
		if (left > 0 )
		{
			fontLarge.draw(g, cx, cy, left + 2);
		}
		fontLarge.draw(g, cx + 12, cy, center + 2);
		fontLarge.draw(g, cx + 24, cy, right + 2);
	}
	
	private static Scene instance = null;
	private static InputStream stream = null;
	private static int mapFileVersion = 1;
	/**
	 * Stages must come in order: 2 creates the instance, 3 opens the stream, 4 to 6 read tables, 7
	 * to 12 build pools, 13 closes. Before stage 13 each call returns null. An exception prints
	 * and returns null without advancing loadStep.
	 */
	public static Scene loadScene(GameScreen game, int levelType)
	{
		try
		{
			switch (loadStep)
			{
			case 2:
				{
					instance = null;
					stream = null;
					instance = new Scene();
					instance.camera = new Camera(240, 320);
					instance.game = game;
					break;
				}
			case 3:
				{
					stream = ByteReader.open("/res/s.bin", levelType);
					instance.cellWidth = ByteReader.readShort(stream);
					instance.cellHeight = ByteReader.readShort(stream);
					break;
				}
			case 4:
				{	
					byte mapOffsetY = 0;
					// mapFileVersion takes the read byte; version 2 headers carry two extra bytes,
					// the second being the vertical offset, while other versions use offset 0.
					if ((mapFileVersion = stream.read()) ==  2)
					{
						ByteReader.readByte(stream);
						mapOffsetY = ByteReader.readByte(stream);
					}
					ByteReader.readByte(stream);
					byte layerNum = ByteReader.readByte(stream);
					instance.camera.init(layerNum, mapOffsetY, mapFileVersion);
					System.out.println("4");
					break;
				}
			case 5:
				{
					typeCount = stream.read();
					for (int i = 0; i < typeCount; i ++)
					{
						roomTable[i][0] = ByteReader.readByte(stream);
						roomTable[i][1] = ByteReader.readByte(stream);
						// readByte is signed, so adding 256 turns -128..-1 into 128..255; e.g. -56
						// becomes a pool size of 200.
						if (roomTable[i][1] < 0)
						{
							roomTable[i][1] += 256;
						}
					}
					
					// Event Script 读取
					
					int eventNum = ByteReader.readByte(stream);
					// Each script is at least 22 bytes. Byte 0 is its type, bytes 14 to 21 hold
					// the x1,y1,x2,y2 area, and parameters start at byte 22.
					eventScripts = new byte[eventNum][];
					triggered = new boolean[eventNum];
					int len = 0;
					for (int i = 0; i < eventNum; i ++)
					{
						len = ByteReader.readByte(stream);
						// The stored length leaves out the 22 fixed bytes; e.g. a stored 3 gives a
						// 25-byte record.
						len += 22;
						eventScripts[i] = new byte[len];
						stream.read((eventScripts[i]));
					}
					
					// tile and trigger 事件数据读取
					
					int length = ByteReader.readByte(stream);
					instance.tileData = new byte[length][];
					instance.triggerData = new byte[length][][];
					for (int i = 0; i < length; i ++)
					{
						int tileLen = ByteReader.readByte(stream);
						tileLen += 5;
						instance.tileData[i] = new byte[tileLen];
						stream.read(instance.tileData[i]);
						
						int secondLen = ByteReader.readByte(stream);
						// Each trigger entry is a fixed 2-byte pair.
						instance.triggerData[i] = new byte[secondLen][];
						
						for (int j = 0; j < secondLen; j ++)
						{
							instance.triggerData[i][j] = new byte[ 2 ];
							stream.read(instance.triggerData[i][j]);
						}
					}
					
					length = ByteReader.readByte(stream);
					instance.cellLinks = new byte[length][];
					for (int i = 0; i < length; i ++)
					{
						instance.cellLinks[i] = new byte[2];
						stream.read(instance.cellLinks[i]);
					}
					
					// roomCount is read unsigned; every actor array gets 20 more slots for actors
					// spawned with a negative index.
					actors = new Sprite[(roomCount = stream.read()) + 20];	// 留出20个流动怪空位
					activeActors = new Sprite[roomCount + 20];
					frontActors = new Sprite[roomCount + 20];
		        	backActors = new Sprite[roomCount + 20];
		        	midActors = new Sprite[roomCount + 20];
					
					actorInfo = new byte[roomCount][];
					removed = new boolean[roomCount];
					for (int i = 0; i < roomCount; i ++)
					{
						int stringLen = ByteReader.readByte(stream);
						// The stored length leaves out 7 bytes, so a stored 0 still gives a 7-byte
						// record.
						stringLen += 5 + 2;
						actorInfo[i] = new byte[stringLen];
						stream.read(actorInfo[i]);
					}
					
					instance.room = encodeFlag(game.getSelectedLevelType());
					roomTable[0][0] = instance.room;
					
					// Entry 0 now holds the player's type; the first later row with the same id,
					// and below the first actor record with it, is rewritten to 0.
					for (int i = 1; i < typeCount; i ++)
					{
						if (roomTable[i][0] == instance.room)
						{
							roomTable[i][0] = 0;		// 设为错误值,不是真正的room
							break;
						}
					}
					
					for (int i = 1; i < typeCount; i ++)
					{
						if (actorInfo[i][0] == instance.room)
						{
							actorInfo[i][0] = 0;
							break;
						}
					}
					
					break;
				}
			case 6:
				{
					// Rows times columns of cells; e.g. a scene 960 wide and 640 high with 240x320
					// cells gives 2*4 = 8 cells.
					instance.cellCount = (instance.camera.getHeight() / instance.cellHeight) * (instance.camera.getWidth() / instance.cellWidth); 
					cellTriggers = new byte[instance.cellCount][];	
					int len = 0;
					for (int i = 0; i < instance.cellCount; i ++)
					{
						// A length of 0 leaves the entry null; update and reset test for null
						// before use.
						if ((len = ByteReader.readByte(stream)) > 0)	// 读取一个字节数组长度的整数
						{
							cellTriggers[i] = new byte[len];
							stream.read(cellTriggers[i]);
						}
					}
					
					instance.cellSpawns = new byte[instance.cellCount][];
					for (int i = 0; i < instance.cellCount; i ++)
					{
						if ((len = ByteReader.readByte(stream)) > 0)	// 读取一个字节数组长度的整数
						{
							instance.cellSpawns[i] = new byte[len];
							stream.read(instance.cellSpawns[i]);
						}
					}
					
					initActors = new byte[initCount = ByteReader.readByte(stream)];
					stream.read(initActors);
					
					cellActors = new byte[instance.cellCount][];
					for (int i = 0; i < instance.cellCount; i ++)
					{
						if ((len = stream.read()) > 0)	// 读取一个字节数组长度的整数
						{
							cellActors[i] = new byte[len];
							stream.read(cellActors[i]);
						}
					}
					
					break;
				}
			case 7:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				{
					// Each stage covers ten rows: stage 7 does rows 0 to 9 and stage 12 does rows
					// 50 to 59. Rows at or past typeCount are skipped.
					final int i0 = Math.min((loadStep - 7) * 10, 80);
					final int i1 = Math.min((loadStep - 6) * 10, 80);
					for (int i = i0; i < i1; i ++)
					{
						if (i < typeCount)
						{
							GameCanvas.load(roomTable[i][0], 2);
							ensurePool(roomTable[i][0], roomTable[i][1]);
						}
					}
					
					break;
				}
			case 13:
				{
					// This stage advances loadStep itself because it returns before the shared
					// increment below.
					stream.close();			
					stream = null;
					levelId = levelType;
					// 创建事件数组
					eventActors = null;
					eventActors = new Sprite[10];
					eventActorCount = 0;
					loadStep ++;
					
					instance.clearCamera();
					return instance;
				}
			default:
			}
			loadStep ++;
			System.out.println("_loadProcess : " + loadStep);
			return null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	// 对room id进行转码
	private final static int encodeFlag(int roomId)
	{
		// Ids 1, 3, 4 and 5 map to 63, 62, 61 and 60; 0, 2 and any other id map to 0.
		switch (roomId)
		{
		case 0: return 0;
		case 1: return 63;
		case 3: return 62;
		case 4: return 61;
		case 5: return 60;
		}
		return 0;
	}
	
	/**
	 * The type indexes the tile records read in stage 5.
	 */
	public final byte[] getTileData(int type)
	{
		return tileData[type];
	}
	
	public final int getTileCount()
	{
		return tileData.length;
	}
	
	public final byte[][] getTriggerData(int type)
	{
		return triggerData[type];
	}
	
	private static Sprite[] eventActors;
	private static int eventActorCount;
	
	public final void update()
	{
		int i, type;
		// 事件脚本更新 begin
		if (cellTriggers[currentCell] != null)
		{
			// Area corners are unsigned 16-bit values at bytes 14 to 21. A script not yet
			// triggered runs on every frame of overlap, so handlers that never set the flag run
			// repeatedly.
			for (i = 0; i < cellTriggers[currentCell].length; i++)
			{
				final int scriptId = cellTriggers[currentCell][i];
				final int x1 = ByteReader.readUnsigned(eventScripts[scriptId], 14, 2);
				final int y1 = ByteReader.readUnsigned(eventScripts[scriptId], 16, 2);
				final int x2 = ByteReader.readUnsigned(eventScripts[scriptId], 18, 2);
				final int y2 = ByteReader.readUnsigned(eventScripts[scriptId], 20, 2);
				if ((type = ByteReader.readUnsigned(eventScripts[scriptId], 0, 1)) >= 40)	// 事件的type >= 40 则代表检测其他怪兽
				{
					for (int j = 0; j < eventActorCount; j++)
					{
						if (eventActors[j].overlaps(x1, y1, x2, y2))
						{
							if (!triggered[scriptId])
							{
								runEvent(scriptId);
							}
							else
							{
								continue;
							}
						}
					}	
				}
				else if (player.overlaps(x1, y1, x2, y2))
				{
					if (!triggered[scriptId])
					{
						runEvent(scriptId);
					}
					else
					{
						continue;
					}
				}
				else if (triggered[scriptId])
				{
					continue;
				}
			}
		}
		// 事件脚本更新 end
		
		activeCount = 0;
	    // Counts for the front, back and mid buckets; the same sprites are also listed in
	    // activeActors.
	    int f = 0;
	    int b = 0;
	    int m = 0;
	    eventActorCount = 0;
		for (i = 0; i < actors.length; i++)
		{
			if (actors[i] != null)
			{
				activeActors[activeCount ++] = actors[i];
				switch (actors[i].getMoveDir())
				{
	            case -1: 
	            	backActors[b++] = actors[i];
	                break;
	            case 1:
	            	frontActors[f++] = actors[i];
	                break;
	            default:
	            	midActors[m++] = actors[i];
				}
			}
		}
		for (int index = 0; index < f; index++)
		{
			if (frontActors[index].active)
			{
				frontActors[index].update();
				frontActors[index].think();
			}
		}
		for (int index = 0; index < m; index++)
		{
			if (midActors[index].active)
			{
				midActors[index].update();
				midActors[index].think();
			}
		}
		
		for (int index = 0; index < b; index++)
		{
			if (backActors[index].active)
			{
				backActors[index].update();
				backActors[index].think();
			}
		}
		
		// View coordinates carry 10 fraction bits; shifting right by 10 gives whole units, e.g.
		// 2048 becomes 2.
		game.getEngine().follow(player, camera.getWidth(), camera.getHeight());
		camera.scrollTo(game.getEngine().viewX >> 10, game.getEngine().viewY >> 10);
		final int cx = camera.getWidth();		// 场景尺寸
		// Row times columns plus column; e.g. width 960 with 240x320 cells has 4 columns, and a
		// view at (500, 400) is in row 1, column 2, so cell 6.
		final int expectedCell = (game.getEngine().viewY >> 10) / cellHeight * (cx / cellWidth) + (game.getEngine().viewX >> 10) / cellWidth;
		if (expectedCell != currentCell)
		{
			int a1 = 0;
			int a2 = 0;
			int idx = 0;
			// Walks both cell lists as ascending merges. An index only in the old list is removed,
			// one only in the new list (and not 0) is queued, and one in both is kept. Example:
			// old {2,5,7}, new {5,9} removes 2 and 7 and queues 9.
			while (cellActors[currentCell] != null && cellActors[expectedCell] != null
					&& a1 < cellActors[currentCell].length && a2 < cellActors[expectedCell].length)
			{
				final int c1 = cellActors[currentCell][a1];
				final int c2 = cellActors[expectedCell][a2];
				if (c1 < c2)
				{
					a1 ++;
					
					if (actors[c1] != null)		// 如果当前格子中的怪物在新格子中不存在就移除掉
					{
						actors[c1].removeFromScene();
					}
				}
				else if (c1 > c2)
				{
					if (c2 != 0)
					{
						indexBuffer[idx ++] = cellActors[expectedCell][a2];
					}
					a2 ++;
				}
				else 
				{
					a1 ++;
					a2 ++;
				}
			}
			// These tail loops also handle every entry when one of the two lists is null, since
			// the merge above then does nothing.
			while (cellActors[currentCell] != null && a1 < cellActors[currentCell].length)
			{
				if (actors[cellActors[currentCell][a1]] != null)
				{
					actors[cellActors[currentCell][a1]].removeFromScene();
				}
				a1 ++;
			}
			while (cellActors[expectedCell] != null && a2 < cellActors[expectedCell].length)
			{
				if (cellActors[expectedCell][a2] != 0)
				{
					indexBuffer[idx ++] = cellActors[expectedCell][a2];
				}
				a2 ++;
			}
			for (i = 0; i < idx; i ++)
			{
				// Type -1 makes spawnActor take each actor's type from its actorInfo record.
				spawnActor(-1, indexBuffer[i]);
			}
			currentCell = expectedCell;
		}
		
		final GameLoop loop = GameLoop.getInstance();
		loop.step();
	}
	
	/**
	 * Selection-sorts active actors by ascending depth, then by ascending posY at equal depth, so
	 * those earlier in the order are drawn under later ones. player.paint runs after every actor
	 * is rendered.
	 */
	public final void draw(Graphics g)
	{
		camera.paint(g);
		final Sprite[] sa = activeActors;
		final int ac = activeCount;
		for (int i = 0; i < ac - 1; i ++)
		{
			int k = i;
			for (int j = i + 1; j < ac; j ++)
			{
				if (sa[j] != null && sa[k] != null && (sa[j].depth < sa[k].depth || (sa[j].depth <= sa[k].depth && sa[j].posY < sa[k].posY)))	// 这里需要判断sa[k]是否为空
				{
					k = j;
				}
			}
			if (i != k)
			{
				final Sprite st = sa[i];
				sa[i] = sa[k];
				sa[k] = st;
			}
		}
		final int cx = game.getEngine().viewX >> 10;
		final int cy = game.getEngine().viewY >> 10;
		for (int i = 0; i < activeCount; i ++)
		{
			activeActors[i].render(g, cx, cy);
		}
		player.paint(g);
	}
	
	/**
	 * Deactivates every pooled sprite and clears flags and slots. It then respawns the player,
	 * initActors from index 1 and any swapped actor, centers the view on the player and spawns
	 * that cell's actors. Setting currentCell makes the next update compare against this cell.
	 */
	public final void reset()
	{
		int i, l;
		for (i = 0; i < actorPools.length; i++)
		{		
			for (int j = 0; (actorPools[i] != null && j < actorPools[i].length); j++)
			{
				actorPools[i][j].active = false;
			}
		}
		
		for (i = 0; i < removed.length; i ++)
		{
			removed[i] = false;
		}
		for (i = 0; i < triggered.length; i ++)
		{
			triggered[i] = false;
		}
		
		for (i = 0; i < actors.length; i ++)
		{
			actors[i] = null;
		}
		
		for (i = 0; i < frontActors.length; i ++)
		{
			frontActors[i] = null;
			backActors[i] = null;
			midActors[i] = null;
		}
		for (i = 0; i < activeActors.length; i++)
		{
			activeActors[i] = null;
		}
		final int actorId = room;
		
		spawnActor(actorId, 0);
		for (i = 1; i < initActors.length; i ++)
		{
			spawnActor(-1, initActors[i]);
		}
		if (prevActor > 0)
		{
			spawnActor(prevRoom, prevActor);
		}
		player = actors[0];
		game.getEngine().centerOn(actors[0], camera.getWidth(), camera.getHeight());	// 初始的player的位置需要重新计算一下
		i = game.getEngine().viewX >> 10;
		l = game.getEngine().viewY >> 10;
		camera.scrollTo(i, l);
		final int cx = camera.getWidth();
		i = l / cellHeight * (cx / cellWidth) + i / cellWidth;
		l = 0;
		while (cellActors[i] != null && l < cellActors[i].length)
		{
			if (cellActors[i][l] != 0)
			{
				spawnActor(-1, cellActors[i][l]);
			}
			l++;
		}
		currentCell = i;
	}
	
	public final GameScreen getGame()
	{
		return game;
	}
	public final Camera getCamera()
	{
		return camera;
	}
	
	/**
	 * 如果type小于0则从index对应的地图怪物数据中取得类型
	 */
	public final Sprite spawnActor(int type, int index)
	{
		// Returns null when the type has no pool, every pooled sprite is active, no extra slot is
		// free, or the map actor was killed.
		if (type < 0 && index < 0)
		{
			return null;
		}
		Sprite sprite = null;
		if (type < 0)
		{
			type = actorInfo[index][0];
		}
		if (actorPools[type] == null)
		{
			System.out.println("你没有在场景中加入改actor , type ：" + type);
			return null;
		}
		int j = 0;
		for (j = 0; j < actorPools[type].length; j++)
		{
			sprite = actorPools[type][j];
			if (!((sprite.active)))
			{
				break;
			}			
		}
		if (j >= actorPools[type].length)	// for 循环结束后没有精灵可用
		{
			return null;
		}
		// A negative index takes the first empty slot from roomCount up and calls reset. Otherwise
		// the sprite fills slot index and loads that actor's record.
		if (index < 0)	// 流动怪接口
		{
			for (j = roomCount; j < actors.length; j++)
			{
				if (actors[j] == null)
				{
					actors[j] = sprite.attach(this, j);
					actors[j].reset();
					return sprite;
				}
			}
		}
		else if (!(removed[index]))	// 添置怪接口
		{
			actors[index] = sprite.attach(this, index);
			actors[index].loadData(actorInfo[index]);
			return sprite;
		}
		return null;
	}
	
	/**
	 * Compares by reference and returns -1 when the sprite holds no slot.
	 */
	public static int indexOfActor(Sprite actor)
	{
		final int len = actors.length;
		for (int i = 0; i < len; i ++)
		{
			if (actors[i] == actor)
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns null for an empty slot and also for one whose sprite is inactive.
	 */
	public static Sprite actorAt(int index)
	{
		if (actors[index] != null && actors[index].active)
		{
			return actors[index];
		}
		return null;
	}
	
	public static void removeActor(int index)
	{
		if (actors[index] == null)
		{
			return;
		}
		actors[index].active = false;
		actors[index] = null;
	}
	
	/**
	 * Unlike removeActor, this also records the kill so the actor is not spawned again on
	 * re-entering its cell, unless isBeyondRooms is true.
	 */
	public static void killActor(int index)
	{
		if (actors[index] == null)
		{
			return;
		}
		actors[index].active = false;
		if (!actors[index].isBeyondRooms())
		{
			removed[index] = true;
		}
		actors[index] = null;
	}

	// 已经触发的不需要第二次触发
	private int eventTick;
	/**
	 * Dispatches on byte 0 of the script; parameters are read from byte 22 on. Some handlers mark
	 * the script triggered and some leave it to run again.
	 */
	private void runEvent(int id)
	{
		int s = 0;
		switch (s = ByteReader.readUnsigned(eventScripts[id], 0, 1))
		{
		case 6:		// multi actions
			{
				// Byte 22 goes to setDirection, bytes 23 and 24 to promptValue; this runs once.
				final int a = ByteReader.readSigned(eventScripts[id], 22, 1);
				final int t = ByteReader.readSigned(eventScripts[id], 23, 1);
				final int p = ByteReader.readSigned(eventScripts[id], 24, 1);
				final Player2 player = (Player2)this.player;
				player.setDirection(a);
				game.promptValue(t, p);
				triggered[id] = true;
				break;
			}
		case 5:		// 通知飞行敌人攻击
			{
				// Every active actor of type 4 is cast to FlyEnemy and told to attack.
				for (int i = 0; i < activeCount; i++)
				{
					Sprite actor = ((activeActors[i]));
					if (actor.type == 4)
					{
						((FlyEnemy)actor).markAttacking();
					}
				}
				triggered[id] = true;
				break;
			}
		
		case 0:		// Change door
		{
			// Signed 16-bit coordinates are multiplied by 16, then shifted by 10 for fixed point;
			// e.g. 3 gives 48, then 49152. This case never sets the triggered flag.
			int x = (ByteReader.readSigned(eventScripts[id], 22, 2) << 4);
			int y = (ByteReader.readSigned(eventScripts[id], 24, 2) << 4);
			Player2 player = (Player2)this.player;
			player.posX = x<<10;
			player.posY = y<<10;
			player.setState(0);
			player.velX = 0;
			player.velY = 0;
			player.setActive(true);
			game.getEngine().centerOn(actors[0], camera.getWidth(), camera.getHeight());
			Camera.clear();
			break;
		}
		
		case 1:		// 获得技能
		{
			Player2 player = (Player2)this.player;
			final int skillType = ByteReader.readSigned(eventScripts[id], 22, 1);
			player.setDirection(skillType);
			
			// The flag is set only when byte 23 exists and is positive. For skill 4, byte 24 read
			// unsigned gives seconds, e.g. 90 gives setTimeLeft(90000).
			if (eventScripts[id].length > (20 + 3) && (ByteReader.readSigned(eventScripts[id], 23, 1) > 0 ))
			{
				triggered[id] = true;	

			}
			
			int az = 0;
			if (skillType == 4)
			{
				if (eventScripts[id].length > (20 + 4))
				{
					az = ByteReader.readSigned(eventScripts[id], 24, 1);
					if (az < 0)
					{
						az += 256;
					}
					if (az > 0)
					{
						player.setTimeLeft(az * 1000);
					}
				}
			}
			break;
		}
		
		case 2:		// 关卡结束或传送
		{
			final int finishType = ByteReader.readSigned(eventScripts[id], 22, 1);
			// Type 2 sets state 24 and loads text chosen by byte 23. Other types set state 13 and
			// add seconds times 100 to the score (37 s adds 3700), without setting the flag.
			switch (finishType)
			{	
			case 2:
				{
					game.state = 24;
					triggered[id] = true;
					final int effectId = ByteReader.readSigned(eventScripts[id], 23, 1);
					game.loadText("/res/h.bin", effectId);
					break;
				}
			default:
				{
					game.state = 13;
					final Player2 player = (Player2)this.player;
					final int time = player.getTimeSeconds();
					game.timeLeft = time;
					game.score += time * 100;
					GameEngine engine = game.getEngine();
					engine.flush();
				}
			}
			break;
		}
		
		case 8:
		{
			final Player2 player = (Player2)this.player;
			player.finish();
			triggered[id] = true;
			break;
		}
		case 7:
		{
			final int aiId = ByteReader.readSigned(eventScripts[id], 22, 1);
			final int aiType = ByteReader.readSigned(eventScripts[id], 23, 1);
			// Type 44 is spawned in an extra slot, and its position is tile counts times tile size
			// in fixed point. The flag is set even if the spawn fails.
			Sprite alternate = spawnActor(44, -1);
			if (alternate != null)
			{
				alternate.setCode(aiId);
				final FlyEnemy fly = (FlyEnemy)alternate;
				fly.setTargetId(aiType);
				alternate.posX = ByteReader.readSigned(eventScripts[id], 24, 2) * camera.tileWidth << 10;
				alternate.posY = ByteReader.readSigned(eventScripts[id], 26, 2) * camera.tileHeight << 10;
			}
			triggered[id] = true;
			break;
		}
		case 4:
			{
				// A failed spawn leaves the flag clear, so the monkey is tried again on the next
				// overlapping frame.
				final int px = (ByteReader.readSigned(eventScripts[id], 22, 2) << 4) + 8;
				final int py = (ByteReader.readSigned(eventScripts[id], 24, 2) << 4); 
				Sprite actor = spawnActor(4, -1);	// 生成如意猴
				if (actor != null)
				{
					actor.posX = (px << 10);
					actor.posY = py << 10;
					triggered[id] = true;
				}
				else
				{
					System.out.println("no monkey in Scene!!!!!!!");
				}
				break;
			}
		case 3:
			{
				// This handler runs every frame while the player overlaps, so eventTick lets it
				// spawn only once in 10 calls, at the offset in bytes 2 to 5 from the view's corner.
				if (eventTick == 0)
				{
					final int x = ByteReader.readUnsigned(eventScripts[id], 2, 2);
					final int y = ByteReader.readUnsigned(eventScripts[id], 4, 2);
					Sprite sp = spawnActor(18, -1);
					if (sp != null)
					{
						sp.posX = (x << 10);
						sp.posX += game.getEngine().viewX;
						sp.posY = y << 10;
						sp.posY += game.getEngine().viewY;
					}
				}
				eventTick = (eventTick + 1) % 10;
			}
		default:
			break;
		}
	}
	
	/**
	 * Nulls every level table except pools of types that GameCanvas reports resident. loadScene
	 * must run again before update, draw or spawnActor.
	 */
	public final void release()
	{
		camera.release();
		camera = null;
		
		int i = 0;
		for (i = 0; i < actors.length; i++)
		{
			actors[i] = null;
		}
		actors = null;
		for (i = 0; i < activeActors.length; i++)
		{
			activeActors[i] = null;
		}
		activeActors = null;
		for (i = 0; i < frontActors.length; i++)
		{
			frontActors[i] = null;
		}
		frontActors = null; 
		for (i = 0; i < backActors.length; i++)
		{
			backActors[i] = null;
		}
		backActors = null;
		for (i = 0; i < midActors.length; i++)
		{
			midActors[i] = null;
		}
		midActors = null;
		
		for (i = 0; i < actorPools.length; i++)
		{
			// 不清除１号原型表actor的缓存
			if (GameCanvas.isResident(i, 1) ==  false && actorPools[i] != null)
			{
				for (int j = 0; j < actorPools[i].length; j++)
				{
					actorPools[i][j] = null;
				}
				actorPools[i] = null;
			}
		}
		for (i = 0; i < cellTriggers.length; i++)
		{
			cellTriggers[i] = null;
		}
		cellTriggers = null;
		
		for (i = 0; i < cellActors.length; i++)
		{
			cellActors[i] = null;
		}
		cellActors = null;
		
		for (i = 0; i < actorInfo.length; i++)
		{		
			actorInfo[i] = null;
		}
		actorInfo = null;
		
		for (i = 0; i < eventScripts.length; i++)
		{
			eventScripts[i] = null;
		}
		eventScripts = null;
		triggered = null;
		removed = null;
		initActors = null;
		System.gc();
	}
	
	/**
	 * Does nothing if a pool already exists, so the first size wins; e.g. a pool built with 5
	 * sprites stays at 5 when 8 are later requested.
	 */
	private static void ensurePool(int type, int numActors)
{
		if (actorPools[type] != null)
{
			return;
}
		actorPools[type] = new Sprite[numActors];
		
		for (int i = 0; i < numActors; i++)
{
			actorPools[type][i] = Sprite.create(type, GameCanvas.get(type));
			
}
}
	
	/**
	 * Instances come only from loadScene stage 2.
	 */
	private Scene()
{
}
	
}
