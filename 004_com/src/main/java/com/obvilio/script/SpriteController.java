/*
 * Exposes script commands that look up sprites by id in a SceneManager and forward them to sprite
 * or scene methods. The constructor does not keep its Graphics argument. In enable and disable, id
 * 100 stands for every type-0 sprite in the scene's table rather than one sprite.
 */
package com.obvilio.script;

import com.obvilio.battle.Player2;
import com.obvilio.battle.SceneManager;
import com.obvilio.battle.Sprite;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;

public final class SpriteController
  {
    private SceneManager world;
    /**
     * Three slots; only slot 0 is written, by selectItem.
     */
    private int[] currentItem;

    public SpriteController(Graphics gr, SceneManager scene) {
      
      this.currentItem = new int[3];
      this.world = scene;
      
    }

    /**
     * The sprite comes from the manager's table, so it is registered already. Action 0 removes it
     * and reactivates its trigger; any other value goes through addToManager, which removes it
     * without that.
     */
    public final void runAction(int spriteId, int action)
      {
        Sprite sp = this.world.getSpriteById(spriteId);
        switch (action)
          {
            default:
              sp.addToManager();
              break;
            case 0:
              sp.removeFromManager();
          }
      }

    public final void setFlags(int spriteId, int value, int offset)
      {
        // A nonzero offset sets the top bit: value 5 with offset 1 becomes 0x80000005, and with
        // offset 0 it stays 5.
        int nui32Op = offset == 0 ? 0 : -2147483648;
        Sprite sp = this.world.getSpriteById(spriteId);
        try {
          sp.setState(nui32Op | value);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }

    public final void enable(int nSpriteID)
      {
        Sprite sp;
        // Walks the whole sprite table and activates only sprites whose type is 0.
        if (nSpriteID == 100) {
          Enumeration tableEnum = this.world.getSpriteTable().elements();
          while (tableEnum.hasMoreElements()) {
            sp = (Sprite)tableEnum.nextElement();
            switch (sp.getType())
            {
            case 0:
              sp.setActive(true);
            }
          }
        }
        else {
          sp = this.world.getSpriteById(nSpriteID);
          sp.setActive(true);
        }
      }

    public final void disable(int nSpriteID)
      {
        Sprite sp;
        // Same sweep as enable, but deactivates type-0 sprites.
        if (nSpriteID == 100) {
          Enumeration tableEnum = this.world.getSpriteTable().elements();
          while (tableEnum.hasMoreElements()) {
            sp = (Sprite)tableEnum.nextElement();
            switch (sp.getType()) {
                case 0:
                  sp.setActive(false);
            }
          }
        }
        else {
          sp = this.world.getSpriteById(nSpriteID);
          sp.setActive(false);
        }
      }

    /**
     * Passes the string to the scene's showPrompt; nothing is loaded here.
     */
    public final void loadLevel(String levelUrl) {
      this.world.showPrompt(levelUrl);
    }

	/**
	 * True exactly when the scene reports its dialog closed.
	 */
	public final boolean isReady() {
		boolean result = false;
		if ( this.world.isDialogClosed() ) {
			result = true;
		}
		return result;
	}

    /**
     * Only mode -1 acts, passing nLeft and nTop to setFullScreen; width and height are not used.
     */
    public final void scroll(int mod, int nLeft, int nTop, int nWidth, int nHeight)
      {
        switch (mod) {
        default:
          break;
        case -1:
          this.world.setFullScreen(nLeft, nTop);
        }
      }

    /**
     * Starts a path to (nx, ny) rather than placing the sprite at once.
     */
    public final void setPosition(int id, int nx, int ny) {
      Sprite sp = this.world.getSpriteById(id);
      sp.startPath(nx, ny);
    }

    /**
     * Returns the sprite's isIdle result.
     */
    public final boolean isAlive(int id) {
      Sprite sp = this.world.getSpriteById(id);
      return sp.isIdle();
    }

    public final void alignTo(int id, int ofx, int ofy) {
      // The focus must be a Player2 for the cast. Example: focus posX 51200 shifts to 50, so ofx 8
      // sends the sprite toward x 58.
      Sprite focus = this.world.getFocus();
      Sprite sp = this.world.getSpriteById(id);
      // positions are fixed-point values with 10 fractional bits
      sp.startPath((((Player2)focus).posX >> 10) + ofx, (((Player2)focus).posY >> 10) + ofy);
    }

    public final void showMessage(String strText) {
      this.world.showMessage(strText);
    }

    public final void setLayerCell(int nLayerID, int nMapIndex, int nDelayTime) {
      this.world.placeAt(nLayerID, nMapIndex, nDelayTime);
    }

    /**
     * Records id in slot 0 and opens the scene menu for it; type, maxId, nX and nY are not used.
     */
    public final void selectItem(int type, int id, int maxId, int nX, int nY)
      {
        this.currentItem[0] = id;

        this.world.showMenu(id, 1, 1, false);
      }
  }
