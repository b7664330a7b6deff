/*
 * Runs the title and menu flow as a state machine stepped once per frame by paint. The int state
 * picks which screen to draw, and the same call polls the shared GameCanvas key state to move
 * state on. Menu choices go through onSelect, which may load text pages, touch the save through
 * GameUtil, or hand off to the canvas loader through enterMainMenu. The text pages share the
 * content, offset and pageInfo fields. Construction starts in state 0, a splash animation, and
 * state 24 shows a logo screen that ends in canvas.exitGame.
 */
package com.obvilio.battle;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import app.splash.SplashScreen;
import com.obvilio.resource.GameUtil;
import com.obvilio.resource.ResourceUtil;

public final class MenuScreen
{
	/**
	 * Index into menuItems of the one item shown in state 2; the key handling in paint keeps it in
	 * 0..menuItems.length-1.
	 */
	private int selected;
	/**
	 * Frame counter for the blinking prompt in state 18; it counts 0 to 9 and then wraps.
	 */
	private int blinkTimer;
	public int state;
	/**
	 * State that paintText returns to when a text page is closed; onSelect sets it before a help
	 * or about page.
	 */
	private int returnState;
	private GameCanvas canvas;
	/**
	 * Index 0 is the sound prompt of state 14, 3 and 4 are the left and right soft-key labels, and
	 * 5 is the clear-save prompt of state 5.
	 */
	private static final String messages[] = { "是否开启声音？", "加载数据中", "游戏结束", "是", "否", "是否清除记录", "读取数据中" };
	/**
	 * Main-menu labels, shown one at a time; index 3 gets the sound on or off suffix appended in
	 * paint.
	 */
	private static final String menuItems[] = { "新的游戏 >", "< 读取进度 >", "<更多游戏>", "< 声音", "< 帮助 >", "< 关于 >", "< 退出游戏" };
	/**
	 * Filled by readCharString; paintText treats index 0 as a total, index 1 as the page step for
	 * offset, and passes 3 and 4 to drawLines. Static, so help and about share it.
	 */
	private static int pageInfo[] = new int[5];
	/**
	 * Start position given to drawLines; it moves by pageInfo[1] per page and is reset to 0 on
	 * each load.
	 */
	private int offset;
	private String content;
	/**
	 * Substep of state 0: 0 creates the splash, 1 renders it until it finishes.
	 */
	private int loadStep;

	public MenuScreen(GameCanvas canvas1)
	{
		canvas = canvas1;
		state = 0;
	}

	/**
	 * Draws one frame for the current state and handles its input in the same pass, so a key read
	 * here changes what the next frame shows. States 3, 9, 12, 13, 15, 20, 23, 25, 26 and 110 draw
	 * nothing.
	 */
	public final void paint(Graphics g)
	{
		switch(state)
		{
			default:
				break;

			case 2:
				// Read before clearKeyCode, so the switch below still sees this frame's key after
				// the buffer is cleared.
				int key = canvas.getKeyCode();
				paintBackground(g);
				String menuText = menuItems[selected];
				if(selected == 3)
					menuText = (new StringBuffer( ).append( menuText ).append( GameUtil.isMuted() ? " 开 >" : " 关 >" )).toString();
				// The third item is drawn in red and the others in pale yellow, through the shared
				// colorB.
				if(selected == 2)
					GameUtil.colorB = 0xff0000;
				else
					GameUtil.colorB = 0xffff99;
				// Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the label is centred two font
				// heights above y 208.
				GameUtil.drawOutlinedString(g, menuText, 104, 208 - (GameUtil.fontHeight << 1), 17, GameUtil.colorA, GameUtil.colorB);
				int menuCount = menuItems.length;
				// The select key takes priority and skips the direction keys for this frame.
				if(canvas.isSelectKeyDown())
				{
					onSelect(selected);
					canvas.clearKeyCode();
					break;
				}
				canvas.clearKeyCode();
				switch(key)
				{
				case 3:
					// fall through

				case 1:
					// Codes 3 and 1 step back; at the first item selected is clamped to 0 and
					// paint returns early.
					selected--;
					if(selected < 0)
					{
						selected = 0;
						return;
					}
					break;

				case 5:
					// fall through

				case 7:
					// Codes 5 and 7 step forward, clamped to the last index, 6 for the seven
					// labels.
					selected++;
					if(selected >= menuCount)
					{
						selected = menuCount - 1;
						return;
					}
					break;

				case 4:
					// Code 4 activates the item like the select key, then returns.
					onSelect(selected);
					// fall through

				case 2:
					// fall through

				case 6:
					// fall through

				default:
					return;
				}
				break;

			case 4:
				// fall through

			case 6:
				// States 4 and 6 hand drawing and loading progress to the canvas each frame.
				canvas.drawLoading(g);
				canvas.updateLoading();
				break;

			case 3:

			case 13:

			case 15:

			case 20:

			case 23:

			case 25:

			case 26:

			case 12:

			case 9:
				break;

			case 10:
				paintText(g);
				break;

			case 11:
				paintText(g);
				break;

			case 14:
				paintBackground(g);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, messages[0], 104, 104, 17, GameUtil.colorA, GameUtil.colorB);
				int softColor = 0xffe931;
				String softLeft = messages[3];
				String softRight = messages[4];
				// Soft-key labels: anchor 36 is BOTTOM | LEFT at x 10, and 40 is BOTTOM | RIGHT at
				// x 198.
				GameUtil.drawOutlinedString(g, softLeft, 10, 200, 36, 0, softColor);
				GameUtil.drawOutlinedString(g, softRight, 198, 200, 40, 0, softColor);
				boolean changed = false;
				// Select calls setMuted(true) and the menu key setMuted(false); either one leads
				// to the press-to-continue screen in state 18.
				if(canvas.isSelectKeyDown())
				{
					GameUtil.setMuted(true);
					changed = true;
				} else
				if(canvas.isMenuKeyDown())
				{
					GameUtil.setMuted(false);
					changed = true;
				}
				if(changed)
				{
					canvas.clearKeyCode();
					state = 18;
				}
				break;

			case 5:
				paintBackground(g);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, messages[5], 104, 163, 17, GameUtil.colorA, GameUtil.colorB);
				softColor = 0xffe931;
				softLeft = messages[3];
				softRight = messages[4];
				GameUtil.drawOutlinedString(g, softLeft, 10, 200, 36, 0, softColor);
				GameUtil.drawOutlinedString(g, softRight, 198, 200, 40, 0, softColor);
				// Select clears the save and starts a new game through exitGame; the menu key goes
				// back to the menu.
				if(canvas.isSelectKeyDown())
				{
					exitGame();
					break;
				}
				if(canvas.isMenuKeyDown())
				{
					state = 2;
				}
				break;
			case 7:
				enterMainMenu();
				break;

			case 16:
				paintBackground(g);
				g.setClip(0, 0, 208, 208);
				if(canvas.isMenuKeyDown())
				{
					state = 2;
					canvas.clearKeyCode();
				}

				break;
			case 8:
				// State 8 draws nothing and waits for either soft key to return to the menu.
				if(canvas.isMenuKeyDown() || canvas.isSelectKeyDown())
				{
					state = 2;
					canvas.clearKeyCode();
				}
				break;
			case 18:
				paintBackground(g);
				// The post-increment test shows the prompt on counts 7, 8 and 9 of every 10
				// frames, so it blinks.
				if(blinkTimer++ % 10 > 6)
					GameUtil.drawOutlinedString(g, "按5键继续", 104, 163, 17, GameUtil.colorA, GameUtil.colorB);
				if(blinkTimer >= 10)
					blinkTimer = 0;
				int pressedKey = canvas.getKeyCode();
				switch(pressedKey)
				{
				// Only key code 4 leaves this screen.
				case '\004':
					state = 2;
					canvas.clearKeyCode();
					return;
				default:
					return;
				}
			

			case 19:
				paintBackground(g);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, exitPrompts[0], 104, 52, 17, GameUtil.colorA, GameUtil.colorB);
				GameUtil.drawOutlinedString(g, exitPrompts[1], 104, 52 + (GameUtil.fontHeight << 1), 17, GameUtil.colorA, GameUtil.colorB);
				softColor = 0xffe931;
				softLeft = messages[3];
				softRight = messages[4];
				GameUtil.drawOutlinedString(g, softLeft, 10, 200, 36, 0, softColor);
				GameUtil.drawOutlinedString(g, softRight, 198, 200, 40, 0, softColor);
				changed = false;
				if(canvas.isSelectKeyDown())
				{
					// Opens the URL and then ends the MIDlet, since mode is true.
					openUrl("wap.gamesd.example",true);
					changed = true;
				} else
				if(canvas.isMenuKeyDown())
				{
					setState(2);
					changed = true;
				}
				if(changed)
				{
					canvas.clearKeyCode();
					
				}
				break;
			case 21:
				paintBackground(g);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, "暂无存档", 104, 104, 17, GameUtil.colorA, GameUtil.colorB);
				GameUtil.drawOutlinedString(g, "返回", 198, 200, 40, 0, 0xffe931);
				if(canvas.isMenuKeyDown())
				{
					state = 2;
				}
				break;
			case 22:
				GameUtil.fillRect(g, 0, 0, 208, 208, 0);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, "是否退出游戏", 104, 104, 17, GameUtil.colorA, GameUtil.colorB);
				softColor = 0xffe931;
				softLeft = messages[3];
				softRight = messages[4];
				GameUtil.drawOutlinedString(g, softLeft, 10, 200, 36, 0, softColor);
				GameUtil.drawOutlinedString(g, softRight, 198, 200, 40, 0, softColor);
				changed = false;
				if(canvas.isSelectKeyDown())
				{
					// Select moves to the logo screen; the menu key sets the canvas state, not
					// this screen's state.
					state = 24 ;
					changed = true;
				} else
				if(canvas.isMenuKeyDown())
				{
					canvas.state = 1 ;
					changed = true;
				}
				if(changed)
				{
					canvas.clearKeyCode();
				}
				break;
			case 24:
				paintLogo(g);
				break;
			case 27:
				paintBackground(g);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, "是否返回主菜单", 104, 104, 17, GameUtil.colorA, GameUtil.colorB);
				softColor = 0xffe931;
				softLeft = messages[3];
				softRight = messages[4];
				GameUtil.drawOutlinedString(g, softLeft, 10, 200, 36, 0, softColor);
				GameUtil.drawOutlinedString(g, softRight, 198, 200, 40, 0, softColor);
				changed = false;
				// In state 27, select returns to the main menu and the menu key sets the canvas
				// state to 1.
				if(canvas.isSelectKeyDown())
			{
				state = 2 ;
				changed = true;
			} else
			if(canvas.isMenuKeyDown())
			{
				canvas.state = 1 ;
				changed = true;
			}
			if(changed)
			{
				canvas.clearKeyCode();
			}
			break;
			case 0:
				switch(loadStep)
				{
				case 0:
					GameUtil.fillRect(g, 0, 0, 208, 208, 0xffffff);
					// Created on the first frame only, bound to this screen and the MIDlet, and
					// rendered from the next frame on.
					logoAnimation = SplashScreen.getInstance(3, this, 1, 208, 208, GameCanvas.getInstance().midlet);
					loadStep++;
					break;

				case 1:
					GameUtil.fillRect(g, 0, 0, 208, 208, 0);
					logoAnimation.render(g);
					// Dropping the reference once the splash finishes lets it be collected.
					if(logoAnimation.isFinished())
					{
						state = 1;
						logoAnimation = null;
					}
					break;
				}
				break;

			case 1:
				// Clears canvas caches and shows the main menu from the first item, all in one
				// frame.
				canvas.clearCaches();
				state = 2;
				selected = 0;
				break;
			case 110:
				break;
			case 17:
				paintBackground(g);
				g.setColor(0xfae535);
				g.drawRect(4, 4, 200, 200);
				g.setColor(0xd8f9ca);
				g.drawRect(5, 5, 198, 198);
				GameUtil.drawOutlinedString(g, "是否退出游戏", 104, 104, 17, GameUtil.colorA, GameUtil.colorB);
				softColor = 0xffe931;
				softLeft = messages[3];
				softRight = messages[4];
				GameUtil.drawOutlinedString(g, softLeft, 10, 200, 36, 0, softColor);
				GameUtil.drawOutlinedString(g, softRight, 198, 200, 40, 0, softColor);
				if(canvas.isSelectKeyDown())
				{
					state = 24 ;
				} else
				if(canvas.isMenuKeyDown())
				{
					state = 2 ;
				}
				// Here the key buffer is cleared every frame, whatever was pressed.
				canvas.clearKeyCode();
				break;
		}
	}

	/**
	 * Shared by the new-game path with no save and the clear-save confirmation in state 5.
	 */
	private final void exitGame()
	{
		// Order matters here: the old save is deleted before the progress is reset, and only then does
		// loading start.
		GameUtil.deleteSave();
		GameUtil.resetProgress();
		enterMainMenu();
	}

	/**
	 * Maps a menu index to its action; indices outside 0..6 do nothing.
	 */
	private final void onSelect(int option)
	{
		switch(option)
		{
		default:
			return;


		case 1:
			// With no save shows the notice in state 21, otherwise loads the save and starts
			// loading the game.
			if(!GameUtil.hasSave(  ))
			{
				state = 21;
				return;
			} else
			{
				GameUtil.loadGame();
				enterMainMenu();
			}
			return;

		case 5:
			state = 11 ;
			loadAbout();
			// returnState 2 makes paintText come back to the main menu.
			returnState = 2 ;
			return;
		case 6:
			state = 17 ;
			break;
		case 4:
			state = 10;
			returnState = 2 ;
			loadHelp();
			return;

		case 0:
			// With an existing save, asks for confirmation in state 5; otherwise starts at once.
			if(GameUtil.hasSave(  ))
			{
				state = 5 ;
				break;
			} else
			{
				exitGame();
				return;
			}

		case 2:
			// fall through

		case 3:
			// Item 2 opens the URL and ends the MIDlet; item 3 toggles sound.
			if(option == 2)
				openUrl("wap.gamesd.example",true );
			else
				GameUtil.toggleMute();
			break;
		}
	}

	/**
	 * Reads text block 0 into content and fills pageInfo; on an exception it is printed and
	 * content keeps its previous value.
	 */
	public final void loadHelp()
	{
		try
		{
			content = ResourceUtil.readCharString("/res/string.bin", 0, pageInfo);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		offset = 0;
	}

	private final void paintText(Graphics g)
	{
		GameUtil.drawFrame(g, 0, 0, 208, 208);
		if(pageInfo[0] > pageInfo[1])
		{
			// With pageInfo[0] 25 and pageInfo[1] 10, offset 10 gives page 2, and the count rounds
			// up to 3.
			int pageIdx = offset / pageInfo[1] + 1;
			int pageCount = (pageInfo[0] + pageInfo[1] - 1) / pageInfo[1];
			StringBuffer pageText = new StringBuffer().append(pageIdx).append("/").append(pageCount);
			g.getFont().stringWidth(pageText.toString());
			g.getFont().stringWidth(pageText.toString());
			g.setClip(0, 0, 208, 208);
			g.setColor(0);
			// Anchor 33 is BOTTOM | HCENTER, so the counter is centred above y 205.
			g.drawString(pageText.toString(), 104, 205, 33);
		}
		GameUtil.drawColoredString(g, "返回", 206, 203, 40, 0xff);
		g.setClip(0, 0, 208, 208);
		g.setColor(0);
		// A true result marks the last page and stops forward paging.
		boolean atEnd = GameUtil.drawLines(g, content, offset, pageInfo[1], 104, pageInfo[3], pageInfo[4] + 2, 17);
		int key;
		if((key = canvas.getKeyCode()) == 5)
		{
			if(!atEnd)
				offset += pageInfo[1];
			canvas.clearKeyCode();
		} else
		if(key == 3)
		{
			// offset moves in whole steps of pageInfo[1], so the test keeps it from going
			// negative.
			if(offset > 0)
				offset -= pageInfo[1];
			canvas.clearKeyCode();
		}
		if(canvas.isMenuKeyDown())
		{
			// Closing restores both this screen's returnState and the canvas's previous state.
			state = returnState;
			canvas.state = canvas.previousState ;
			canvas.clearKeyCode();
		}
	}

	/**
	 * Same as loadHelp, but reads text block 1.
	 */
	public final void loadAbout()
	{
		try
		{
			content = ResourceUtil.readCharString("/res/string.bin", 1, pageInfo);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		offset = 0;
	}

	private void enterMainMenu()
	{
		// Loading state 4, where paint drives canvas.drawLoading and updateLoading each frame.
		state = 4 ;
		canvas.prepareLoading();
	}

	private void paintBackground(Graphics g)
	{
		// Clears the 208 by 208 screen to black; the title is drawn in every state except the
		// dialog states listed.
		GameUtil.fillRect(g, 0, 0, 208, 208, 0);
		switch(state)
		{
		case 5:
		case 14:
		case 17:
		case 21:
		case 22:
		case 27:
			break;
		default:
			GameUtil.drawOutlinedString(g, "武林笑笑行", 104, 69, 33, GameUtil.colorA, 0xffff99);
			break;
		}
	}

	public final void setState(int i)
	{
		switch(i)
		{
		case 8:
			state = i;
			break;
		default:
			state = i;
			break;
		}
	}

	/**
	 * Passes through only the codes 0x10000 and 0x20000; any other code gives 0.
	 */
	public final int getKeyAction()
	{
		int key;
		switch(key = canvas.getKeyCode())
		{
		case 0x10000:
		case 0x20000:
			return key;
		}
		return 0;
	}
	private void openUrl(String url,boolean mode)
	{
		try
		{
			// When mode is true, the MIDlet is destroyed after the request; with mode false
			// nothing follows. Any exception also destroys the MIDlet.
			if(((MIDlet) GameCanvas.getInstance().midlet).platformRequest(url) || mode)
			{
				if(mode == true)
				{
					((MIDlet) GameCanvas.getInstance().midlet).notifyDestroyed();
				}
			}
		}
		catch(Exception e)
		{
			((MIDlet) GameCanvas.getInstance().midlet).notifyDestroyed();
			e.printStackTrace();
		}
	}

	/**
	 * Drawn in order on the logo screen, one line per entry.
	 */
	private static final String moreLinks[] = { "更多精彩游戏", "尽在游戏频道" ,"wap.games.example" };

	private SplashScreen logoAnimation;

	private Image logo;

	private String exitPrompts[] = { "是否退出游戏", "并进入更多游戏" };

	/* Method : paintLogo
	 * ---------------------------------------------
	 * Description : 退出前显示的更多游戏画面
	 */
	private void paintLogo(Graphics g)
	{
		GameUtil.fillRect(g, 0 , 0 , 208 , 208 , 0);
		if(logo == null)
		{
			try{
				logo = ResourceUtil.loadImage("/res/gamelogo.bin",1);
			}catch(IOException ex){
				ex.printStackTrace();
			}
		}
		// Centred by halving the spare space; a 100-pixel-wide image starts at x 54.
		g.drawImage(logo,(208-logo.getWidth())>>1,(208-logo.getHeight())>>1,0);
		for(int i=0 ; i<moreLinks.length ; i++)
		{
			GameUtil.drawOutlinedString(g , moreLinks[i] , 104 , 69 + i*(GameUtil.fontHeight+4) ,Graphics.TOP | Graphics.HCENTER, 0xffffff , 0);
		}
		int softColor = 0xffe931;
		String softLeft = "确认";
		String softRight = "退出";
		GameUtil.drawOutlinedString(g ,softLeft ,10 ,200,Graphics.BOTTOM | Graphics.LEFT,0 , softColor);
		GameUtil.drawOutlinedString(g ,softRight ,198 ,200,Graphics.BOTTOM | Graphics.RIGHT,0 , softColor);
		boolean changed = false;
		if(canvas.isSelectKeyDown()){
			openUrl("wap.gamesd.example",false);
			changed = true;
		}else if(canvas.isMenuKeyDown () ){
			changed = true;
		}
		// Either key ends the game through the canvas; select first opens the URL without
		// destroying the MIDlet.
		if(changed){
			canvas.exitGame();
		}
	}
}
