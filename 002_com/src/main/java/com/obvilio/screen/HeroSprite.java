/*
 * Map sprite that the player uses by touching it, facing it and pressing key code 16. update runs
 * a per-sprite phase machine unless the game mode or an active SpriteEffect takes over: phase 0
 * waits for contact and facing, phase 1 waits for the key, and phase 2 holds a fixed standing
 * action. render overlays the attack animation and a marker. The move methods set moving actions,
 * which mapState and stopMoving later turn back into standing ones. Positions are fixed point and
 * are shifted right by 10 to get pixels.
 */
package com.obvilio.screen;

import com.obvilio.effect.SpriteEffect;
import com.obvilio.engine.GameScreen;
import com.obvilio.engine.Sprite;

import javax.microedition.lcdui.Graphics;

public final class HeroSprite extends Creature {
    private String animationName;
    private int phase;
    private int kind;
    private boolean attacking;
    private int frame;
    public SpriteEffect effect;
    
    public HeroSprite(int i,Sprite sprite) {
        super(i, sprite);
    }
    //=================================================
    // Turns a walking action into the matching standing one
    private void mapState() {
        // In this class's numbering, -2147483644 (set by moveLeft) becomes -2147483647, 3
        // (moveDown) becomes 0, 4 (moveRight) becomes 1 and 5 (moveUp) becomes 2. Standing actions
        // are left alone.
        switch (action) {
            case -2147483644:
                setAction(-2147483647);
                break;
            case 3:
                setAction(0);
                return;
            case 4:
                setAction(1);
                return;
            case 5:
                setAction(2);
                return;
            default:
                return;
        }
    }
    
    public final void update() {
        // In modes 2, 3 and 5 only type 1 sprites are turned to standing, and the effect, halt and
        // phase logic wait until another mode.
        switch (GameMode.mode) {
            case 2:
            case 3:
            case 5:
                {
                    if(typeId == 1)
                        this.mapState();
                    
                    return;
                }
        }
        // While an effect exists it owns the update and the phase machine does not run. Nothing in
        // this class sets effect back to null.
        if (this.hasEffect()) {
            this.effect.update();
        } else {
            if(typeId == 1)
            this.mapState();

            // Phase 2 is entered either by a type 8 sprite already showing -2147483647 or by a
            // halt aimed at this typeId. The halt flag is cleared here, so each halt acts once.
            // Nothing in this class moves phase out of 2.
            if(typeId==8&&this.action==-2147483647){
                this.phase=2;
            }else if (this.events.haltOn && this.events.haltTarget == this.typeId) {
                if(this.action != -2147483647){
                    this.setAction(-2147483647);
                }
                this.events.haltOn = false;
                this.phase=2;
            }else{
                switch (this.phase) {
                    case 0:
                        if (this.isTargetInRange()) {
                            if(typeId == 1){
                                // Type 1 needs the two to face each other, using this class's
                                // meanings: 2 and 0 are the standing actions after up and down
                                // moves, and 1 and -2147483647 those after right and left moves.
                                // The pairs accepted are player 2 with this 0, player 1 with this
                                // -2147483647, and their mirrors.
                                if(this.level.map.getPlayer().action==2&&this.action==0
                                    ||this.level.map.getPlayer().action==0&&this.action==2
                                    ||this.level.map.getPlayer().action==1&&this.action==-2147483647
                                    ||this.level.map.getPlayer().action==-2147483647&&this.action==1){
                                    // The label is shown once, on the switch into phase 1, not on
                                    // every frame.
                                    this.level.map.showLabel(this.animationName, this.posX, this.posY, 0, 50);
                                    this.phase = 1;
                                    this.attacking = true;
                                }else{
                                    this.clearAttack();
                                }
                            }else{
                                // Other types need only the player's action to be 2 or 5, which in
                                // this class are standing and moving after an up move.
                                if(this.level.map.getPlayer().action==2||this.level.map.getPlayer().action==5){
                                    this.level.map.showLabel(this.animationName, this.posX, this.posY, 0, 50);
                                    this.phase = 1;
                                    this.attacking = true;
                                }else{
                                    this.clearAttack();
                                }
                            }
                        } else {
                            this.clearAttack();
                            return;
                        }
                        break;
                    case 1:
                        // key code 16 triggers the interaction
                        int key;
                        // Any press of key 16 clears the key queue, whether or not the facing test
                        // lets the activation through.
                        if ((key = this.level.input.getKeyState()) == 16) {
                            if (typeId == 1) {
                                if (this.level.map.getPlayer().action == 2
                                        && this.action == 0
                                    || this.level.map.getPlayer().action == 0
                                        && this.action == 2
                                    || this.level.map.getPlayer().action == 1
                                        && this.action == -2147483647
                                    || this.level.map.getPlayer().action == -2147483647
                                        && this.action == 1
                                    ) {
                                    this.clearAttack();
                                    this.level.map.activate(this.typeId, this.objectId);
                                    this.phase = 0;
                                }
                            } else {
                                if (this.level.map.getPlayer().action == 2
                                    || this.level.map.getPlayer().action == 5) {
                                    this.clearAttack();
                                    this.level.map.activate(this.typeId, this.objectId);
                                    this.phase = 0;
                                }
                            }
                            GameScreen.clearKeyQueue();
                        }
                        // The phase falls back to 0 whenever the action condition of its type no
                        // longer matches or the player leaves range. The label is then shown again
                        // when phase 0 rematches.
                        if (typeId == 1 ? !(this.level.map.getPlayer().action == 2 && this.action == 0
                                || this.level.map.getPlayer().action == 0 && this.action == 2
                                || this.level.map.getPlayer().action == 1 && this.action == -2147483647
                                || this.level.map.getPlayer().action == -2147483647 && this.action == 1)
                            : this.level.map.getPlayer().action != 2
                                && this.level.map.getPlayer().action != 5) {
                            this.phase = 0;
                        }
                        if (!this.isTargetInRange()) {
                            this.phase = 0;
                        }
                        return;
                    case 2:
                        if(this.action != -2147483647){
                            this.setAction(-2147483647);
                        }
                        break;
                }
            }
        }
    }
    
    public final void move() {
        // With no effect the base move runs. With an effect the position never changes here: the
        // sprite is only animated, and only outside modes 2, 3 and 5.
        if (!this.hasEffect()) {
            super.move();
        } else {
            switch (GameMode.mode) {
                case 2:
                case 3:
                case 5:
                    break;
                
                default:
                    this.animate();
                    return;
            }
        }
    }
    
    public final boolean load(byte[] data) {
        super.load(data);
        // The label text is looked up by typeId, so typeId must be a valid index into
        // GameCanvas.characterNames.
        this.kind = this.typeId;
        this.animationName = GameCanvas.characterNames[this.kind];

        // Byte 7 is optional. Only a type 1 sprite whose byte 7 is 1 calls events.unlock, so the
        // value passed is always 1.
        if(data.length>7){
            if(typeId == 1 && data[7]==1){
                events.unlock(data[7]);    
            }
        }

        return true;
    }

    private void clearAttack() {
        this.attacking = false;
        this.frame = 0;
    }
    
    public final boolean hasEffect() {
        return this.effect != null;
    }
    //=================================================
    public final void startEffect(MapData d, int i) {
        // The SpriteEffect is created once and then reused, so each later call restarts the same
        // effect at the current position.
        if (this.effect == null) {
            this.effect = new SpriteEffect(this);
        }
        this.effect.start(d, this.posX, this.posY, 20480);
    }
    
    public final void moveLeft(int distance) {
        this.posX = this.posX - distance;
        
        if(action != -2147483644) {
            setAction(-2147483644);
        }
    }
    
    public final void moveRight(int distance) {
        this.posX = this.posX + distance;
        
        if(action != 4) {
            setAction(4);
        }
    }
    //=================================================
    public final void moveUp(int distance) {
        this.posY = this.posY - distance;
        
        if(action != 5) {
            setAction(5);
        }
    }
    
    public final void moveDown(int distance) {
        this.posY = this.posY + distance;
        
        if(action != 3) {
            setAction(3);
        }
    }
    
    public final void stopMoving() {
        // For standing actions the speeds are left untouched. Any other action has its speeds
        // zeroed, and the four moving actions are mapped to standing the same way mapState does
        // it.
        switch (action) {
            case -2147483647:
            case 0:
            case 1:
            case 2:
                break;
            default:
                this.speedX = 0;
                this.speedY = 0;
                if (action == 5) {
                    setAction(2);
                }
                if (action == 3) {
                    setAction(0);
                }
                if (action == 4) {
                    setAction(1);
                }
                if (action == -2147483644) {
                    setAction(-2147483647);
                }
                break;
        }
    }
    //=================================================
    private boolean isTargetInRange() {
        if (this.collides(this.level.map.getPlayer(), 0)) {
            return true;
        }
        return false;
    }
    
    public final int getKind() {
        return this.kind;
    }
    //=================================================
    public final void render(Graphics g, int x, int y) {
        super.render(g, x, y);
        
        if (this.attacking) {
            // The draw position is the fixed-point position in pixels minus the camera. frame
            // wraps when it reaches getFrameTime(0) of sprite 12.
            Sprite.getSprite(12).drawFrame(g, (this.posX >> 10) - x, (this.posY >> 10) - y, 0, this.frame++, 0);
            if (this.frame >= Sprite.getSprite(12).getFrameTime(0)) {
                this.frame = 0;
            }
        }
        
        // The marker is drawn 54 pixels above the sprite when its typeId equals
        // events.markerTarget. It advances the same frame counter as the attack overlay, so with
        // both overlays on, frame moves two steps per render.
        if (this.events.markerOn) {
            if (typeId == this.events.markerTarget) {
            	
                if (this.typeId == this.events.markerTarget) {
                    Sprite.getSprite(13).drawFrame(g, (this.posX >> 10) - x, (this.posY >> 10) - y - 54, 0, this.frame++, 0);
                    if (this.frame >= Sprite.getSprite(13).getFrameTime(0)) {
                        this.frame = 0;
                    }
                }
            }
        }
        
    }
    
    public final void placeAt(int x, int y, int targetId) {
        // kind is recopied after the base placement so that getKind matches typeId here just as it
        // does after load.
        super.placeAt(x, y, targetId);
        this.kind = this.typeId;
    }
}
