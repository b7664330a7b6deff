/*
 * Enemy that walks back and forth between a left and a right bound while bobbing between a top and
 * a bottom bound. move shifts the position and raises turning when the collision box crosses a
 * side bound. update then stops the walk and plays the turn action. Once that action finishes,
 * update flips reversed and sets the walk action for the new direction.
 */
package com.obvilio.screen;

import com.obvilio.engine.Sprite;

public final class PatrolEnemy extends MapData {
    
    private int topBound;
    private int bottomBound;
    
    private int rightBound;
    
    private int leftBound;
    
    
    private int verticalSpeed;
    /**
     * 2 << 10 is 2048 per move, in the same fixed point as posX. The bounds use the same scale.
     */
    static private int moveStep = 2 << 10;
    private boolean reversed = false;

    private boolean turning = false;


    public PatrolEnemy(int i,Sprite sprite) {        
        super(i, sprite);
    }
    
    public final void update() {

        if(turning==true){
            moving=false; // stop while turning
            
            if(reversed==false){
            
                if(action!=1){

                    setAction(1);

                }
            }else{

                if(action!=-2147483647){

                    setAction(-2147483647);

                }                 
            }
        }//end if(turning==true)
        
        // turning stays set until the turn action reports it is done, so the walk waits for the
        // whole animation.
        if(turning==true&&isActionDone()==true){ // turn finished
            moving=true;
            turning=false;
            
            if(reversed==false){
                reversed=true; 
                
                if(action!=Integer.MIN_VALUE){
                    setAction(Integer.MIN_VALUE);
                }
            }else{
                reversed=false;

                if(action!=0){
                    setAction(0);
                }                 
            }
        }//end if(turning==true&&isActionDone()==true)
    }
    //=================================================
    
    public final void move() {

        animate();
        
        if(turning==false){ 
            if(reversed==false){
                posX += moveStep;
            }else{
                posX -= moveStep;
            }
        }

        posY += verticalSpeed;
        
        // When a box edge passes a vertical bound, the bob speed is reset to plus or minus 1024,
        // which sends the sprite back inside.
        int top = posY + (boxTop << 10);
        
        if(top < this.topBound)
            verticalSpeed = 1<<10;

        int bottom = posY + (boxBottom << 10);
            
        if(bottom > this.bottomBound)
            verticalSpeed = -1<<10;

        if(turning==false){ 
            if(posX + (boxRight << 10) > rightBound)
            {
                this.turning = true;
            }
            if(posX + (boxLeft << 10) < leftBound)
            {
                this.turning = true;
            }
        }
    }
    
    public final boolean load(byte[] data) {
        super.load(data);
        this.verticalSpeed = 1<<10;
        if(flipped){
            reversed = true;
        }
        // Bounds arrive as bytes, are multiplied by 8 and then shifted by 10. For example, data[9]
        // of 4 gives a left bound of 32 << 10 = 32768.
        topBound = (data[7]<<3)<<10;
        bottomBound = (data[8]<<3)<<10;
        leftBound = (data[9]<<3)<<10;
        rightBound = (data[10]<<3)<<10;

        return true;
    } 
}
