/*
 * Models one combatant in a battle: its stats, a chosen action, an animation and a small ring of
 * floating number popups. A turn is staged by calling selectTargets, setSkill, setDefend or
 * setIdle to fill actionParams and targets. startAction then picks the animation and timer, and
 * updateAction runs each tick until the timer runs out and the action lands through applyEffects.
 * The state field drives this cycle: 0 is set by setNormal, 2 by startAction, 4 by setHurt, 5 when
 * hp reaches 0 after a hit, and 6 by die. actionParams[0] holds the action kind, with 5 meaning
 * none chosen; positions are fixed-point, and paint draws the sprite and any pending popups.
 */
package com.obvilio.battle;

import javax.microedition.lcdui.Graphics;

import com.obvilio.data.GameData;
import com.obvilio.data.TextInfo;
import com.obvilio.engine.Sprite2;
import com.obvilio.resource.GameUtil;

public abstract class Actor {
    protected int state;
    private Actor[] targets;
    /**
     * Slots: 0 action kind, 1 signed power (negative attack for kind 0, attack for kind 1), 2
     * skill number, 3 text info id for kind 2, 4 crit flag, 9 copy of defense.
     */
    protected int[] actionParams;
    protected int timer;
    /**
     * Raised on each crit taken; Hero2's calcDamage returns it as the crit shift.
     */
    protected int missCount;
    protected boolean active;
    public Sprite2 animation;
    public int aniId;
    private int frameIndex;
    private short frameDuration;
    private int aniFrame;
    protected int maxHp;
    protected int maxMp;
    protected int hp;
    protected int mp;
    protected int attack;
    protected int defense;
    protected int dodgeRate;
    protected int moveCost;
    /**
     * Vertical offset per popup age, filled by the static block as -5, -8, -9, -8, -5.
     */
    private static final int[] FRAME_OFFSETS;
    /**
     * Ring of six popup entries: [0] age, [1] popup type (0, 5 or 6), [3] value shown; queueHead
     * is the next slot to write, so it is the oldest slot once the ring is full.
     */
    private int[][] actionQueue;
    private int queueHead;
    protected GameView world;
    private int startX;
    private int startY;
    protected int posX;
    protected int posY;
    private int offsetX;
    private int offsetY;

    protected void finishAction() {
        this.world.requestExit();
    }

    /**
     * Reads column n of the attribute row chosen by aniId: ids 0 and 1 get their own rows and
     * every other id gets row 2, so aniId must be set before any call.
     */
    private int getStatValue(final int n) {
        return GameConfig.attributeTable[GameConfig.normalizeIndex(this.aniId)][n];
    }

    /**
     * Kind 3 with timer 4: onDone decrements before testing, so the action lands on the fourth
     * updateAction tick (4→3→2→1→0).
     */
    protected final void setIdle() {
        this.actionParams[0] = 3;
        this.timer = 4;
    }

    protected final void selectTargets() {
        // BattleScreen actors always aim at the first tile.
        if (this instanceof BattleScreen) {
            this.targets[0] = this.world.tiles[0];
        }
        else if (this instanceof Hero2) {
            // Walks the living buttons that hold a hero. A roll above 5 stops on the current one;
            // otherwise the last match wins. If nothing matches, targets[0] is left as it was.
            for (int i = 0; i < this.world.buttons.length; ++i) {
                if (this.world.buttons[i] != null && this.world.buttons[i].isAlive() && this.world.buttons[i].enemy != null) {
                    this.targets[0] = this.world.buttons[i];
                    if (GameUtil.randomInt(10) > 5) {
                        break;
                    }
                }
            }
        }
        // A plain attack uses only the first target slot.
        this.targets[1] = null;
        actionParams[0] = 0;
        this.actionParams[9] = this.defense;
        // Power is stored negative so applyEffects can add it to hp directly.
        this.actionParams[1] = -this.attack;
        final GameConfig gameConfig = GameConfig.getInstance();
        // rollCrit is true when randomInt(100) falls below moveCost, and that decides the crit
        // flag.
        this.actionParams[4] = (gameConfig.rollCrit(this.moveCost) ? 1 : 0);
    }

    /**
     * Skill 0 hits the first tile; any other number aims at the first two buttons, and
     * applyEffects skips either one if it is null.
     */
    protected final void setSkill(final int n) {
        if (n == 0) {
            this.targets[0] = this.world.tiles[0];
            this.targets[1] = null;
        }
        else {
            this.targets[0] = this.world.buttons[0];
            this.targets[1] = this.world.buttons[1];
        }
        actionParams[0] = 1;
        this.actionParams[2] = n;
        this.actionParams[1] = this.attack;
    }

    /**
     * Targets this actor itself by finding it in world.views; if it is not there, targets[0] keeps
     * its previous value.
     */
    protected final void setDefend(final int n) {
        for (int i = 0; i < this.world.views.length; ++i) {
            if (this.world.views[i] == this) {
                this.targets[0] = this.world.views[i];
            }
        }
        this.targets[1] = null;
        actionParams[0] = 2;
        this.actionParams[3] = n;
    }

    /**
     * Advances the current action by one tick; only states 2 and 4 do anything.
     */
    public final void updateAction() {
        switch (this.state) {
            case 2: {
                // For kinds 0–2, applyEffects and setNormal return the actor to state 0, so the
                // checks below then mark it as having no action (kind 5).
                if (this.onDone()) {
                    switch (this.actionParams[0]) {
                        case 0: {
                            this.applyEffects();
                            this.setNormal();
                            break;
                        }
                        case 1: {
                            this.applyEffects();
                            this.setNormal();
                            break;
                        }
                        case 2: {
                            this.applyEffects();
                            this.setNormal();
                            break;
                        }
                        // Kind 3 ends in die, which also calls world.showFail; onHit runs as well
                        // only when hasNextAction is true, and Hero2 returns false.
                        case 3: {
                            if (this.hasNextAction()) {
                                this.die();
                                this.onHit();
                                break;
                            }
                            this.die();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    if (!this.isActingState()) {
                        this.actionParams[0] = 5;
                    }
                    // A dead actor keeps state 6; any other actor that is no longer acting is put
                    // back to normal.
                    if (!this.isDead() && !this.isActingState()) {
                        this.setNormal();
                    }
                }
                return;
            }
            // Hurt state: setHurt sets the timer to 0, so the first onDone already returns true
            // and the actor recovers on the next tick.
            case 4: {
                if (this.onDone()) {
                    this.setNormal();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Enters state 2 and sets the animation and countdown for the chosen kind.
     */
    public final void startAction() {
        this.state = 2;
        switch (this.actionParams[0]) {
            default: {
                break;
            }
            case 3: {
                onStart();
                break;
            }
            case 2: {
                this.setAniId(this.getStatValue(2));
                this.timer = this.animation.getFrameLength(this.getStatValue(2));
                break;
            }
            case 1: {
                this.setAniId(this.getStatValue(1));
                // Skills cost 30 mp when the loaded animation's index is 0 and 40 otherwise; addMp
                // clamps the result to [0, maxMp].
                this.addMp((this.animation.index == 0) ? -30 : -40);
                // A timer of 0 makes the first updateAction tick apply the skill.
                this.timer = 0;
                break;
            }
            case 0: {
                this.setAniId(this.getStatValue(1));
                // Only the low 16 bits of the attribute value select the frame sequence whose
                // length becomes the timer.
                this.timer = this.animation.getFrameLength(this.getStatValue(1) & 0xFFFF);
                break;
            }
        }
    }

    /**
     * Decrements before comparing, so a timer of n completes on the n-th call and a timer of 0 or
     * less completes on the first.
     */
    private boolean onDone() {
        return --this.timer <= 0;
    }

    /**
     * Only kind 3 moves the actor, snapping it to the subclass base point.
     */
    public final void syncPosition() {
        switch (actionParams[0]) {
            default: {
                break;
            }
            case 3: {
                this.posX = this.getBaseX();
                this.posY = this.getBaseY();
                break;
            }
        }
    }

    private void resetPosition() {
        this.posX = this.startX;
        this.posY = this.startY;
        this.offsetX = 0;
        this.offsetY = 0;
    }

    public void onStart() {
    }

    /**
     * Applies the staged action to each non-null target in turn, then returns this actor to its
     * start position.
     */
    private void applyEffects() {
        for (int i = 0; i < this.targets.length; ++i) {
            if (this.targets[i] != null) {
                final Actor actor = this.targets[i];
                final int[] params = this.actionParams;
                switch (params[0]) {
                    default: {
                        break;
                    }
                    case 0: {
                        final int n = params[5];
                        final int n2 = params[1];
                        final GameConfig gameConfig = GameConfig.getInstance();
                        int damage;
                        // With no crit, a successful rollHit against the target's dodgeRate queues
                        // the type-0 popup through setHurt, and the break skips all damage.
                        if (params[4] == 0) {
                            if (gameConfig.rollHit(actor.dodgeRate)) {
                                actor.setHurt();
                                break;
                            }
                            // Scales the negative power by (8 + randomInt(4)) / 10 and caps it at
                            // 0; for example, attack 20 and a roll of 2 give -20*10/10 = -20.
                            damage = Math.min(0, n2 * (8 + GameUtil.randomInt(4)) / 10);
                            actor.setDamageText(0, damage);
                        }
                        else {
                            // Crit: the target is marked inactive and its missCount rises. The
                            // flag is cleared here, so a later target in the same loop takes the
                            // normal path.
                            actor.active = false;
                            ++actor.missCount;
                            params[4] = 0;
                            // The power is shifted left by the target's calcDamage. For Hero2 that
                            // is the missCount just raised, so missCount 1, attack 20 and a roll
                            // of 1 give (-20<<1)*9/10 = -36.
                            damage = Math.min(0, gameConfig.shiftLeft(n2, actor.calcDamage(n)) * (8 + GameUtil.randomInt(4)) / 10);
                            actor.setDamageText(0, damage);
                        }
                        // addHp clamps to [0, maxHp]; afterDamage then chooses normal, ended or
                        // the onDefeat hook from the sign of damage and the new hp.
                        actor.addHp(damage);
                        actor.afterDamage(damage);
                        break;
                    }
                    case 1: {
                        if (actor.isEnded()) {
                            break;
                        }
                        int n3 = 0;
                        // Skill 0 deals twice the attack as damage, so attack 15 gives -30; other
                        // skills restore half the target's maxHp, rounded down.
                        if (params[2] == 0) {
                            n3 = -params[1] << 1;
                        }
                        else {
                            n3 = actor.maxHp / 2;
                        }
                        actor.setDamageText(0, n3);
                        actor.addHp(n3);
                        actor.afterDamage(n3);
                        break;
                    }
                    case 2: {
                        // The text info's groupId and sortOrder are percentages of maxHp and maxMp
                        // to add; for example, maxHp 200 and groupId 25 restore 50.
                        final TextInfo textInfo = GameData.getInstance().getTextInfo(params[3]);
                        final int groupId = textInfo.getGroupId();
                        final int sortOrder = textInfo.getSortOrder();
                        if (actor.isEnded()) {
                            break;
                        }
                        if (groupId != 0) {
                            final int n4 = actor.maxHp * groupId / 100;
                            actor.addHp(n4);
                            actor.setDamageText(0, n4);
                            actor.afterDamage(n4);
                        }
                        if (sortOrder != 0) {
                            final int n5 = actor.maxMp * sortOrder / 100;
                            actor.addMp(n5);
                            actor.setDamageText(0, n5);
                            actor.afterDamage(n5);
                        }
                        break;
                    }
                }
            }
        }
        this.resetPosition();
    }

    /**
     * Also asks the world to exit through finishAction; Hero2 overrides this to only restore the
     * normal pose.
     */
    public void reset() {
        this.resetPosition();
        this.finishAction();
        this.setNormal();
    }

    private final void die() {
        this.state = 6;
        this.resetPosition();
        this.world.showFail();
    }

    public abstract boolean hasNextAction();

    protected final void setNormal() {
        this.state = 0;
        this.setAniId(this.getStatValue(0));
    }

    /**
     * Ended or dead actors never hold up a turn.
     */
    public final boolean isReady() {
        return !this.isAlive() || this.state == 0;
    }

    /**
     * A change of zero or more restores state 0. A hit that leaves hp at 0 sets state 5 and calls
     * onPrepare, and any other hit calls onDefeat.
     */
    private final void afterDamage(final int n) {
        if (n >= 0) {
            this.setNormal();
        }
        else if (this.hp <= 0) {
            this.state = 5;
            this.hp = 0;
            this.onPrepare();
        }
        else {
            this.onDefeat();
        }
    }

    public abstract int calcDamage(final int p0);

    /**
     * Queues a type-0 popup; its zero age makes it show at once.
     */
    public void setHurt() {
        this.state = 4;
        this.timer = 0;
        final int[] array = new int[6];
        array[1] = 0;
        this.enqueue(array);
    }

    private final void setDamageText(final int n, final int n2) {
        final int[] array = new int[5];
        array[0] = 0;
        array[3] = n2;
        // Positive values use popup type 6; zero and negative values use type 5.
        array[1] = ((n2 > 0) ? 6 : 5);
        this.enqueue(array);
    }

    public abstract void onDefeat();

    public final boolean isDead() {
        return this.state == 6;
    }

    public final boolean isEnded() {
        return this.state == 5;
    }

    public final boolean isAlive() {
        return !this.isEnded() && !this.isDead();
    }

    /**
     * True when the actor is alive and has an action chosen (kind not 5).
     */
    public final boolean canBeTargeted() {
        return this.isAlive() && this.isActive();
    }

    protected final boolean isActive() {
        return this.actionParams[0] != 5;
    }

    public final boolean isLiving() {
        return this.isAlive();
    }

    /**
     * Does nothing until an animation is loaded; otherwise it restarts at frame 0 with the length
     * of the new sequence.
     */
    protected final void setAnimation(final int aniFrame) {
        if (this.animation == null) {
            return;
        }
        this.aniFrame = aniFrame;
        this.frameIndex = 0;
        this.frameDuration = this.animation.getFrameLength(aniFrame & 0xFFFF);
    }

    /**
     * Wraps frameIndex back to 0 once it reaches frameDuration.
     */
    public final void nextFrame() {
        this.posX = this.posX;
        this.posY = this.posY;
        if (++this.frameIndex >= this.frameDuration) {
            this.frameIndex = 0;
        }
    }

    public final int getMaxHp() {
        return this.maxHp;
    }

    public final int getHp() {
        return this.hp;
    }

    public void setAniId(final int n) {
        this.setAnimation(n);
    }

    // positions are stored as fixed-point values with 10 fractional bits
    public final int getX() {
        return this.posX >> 10;
    }

    /**
     * The drawing anchor sits 40 pixels above the fixed-point position.
     */
    public final int getY() {
        return (this.posY >> 10) - 40;
    }

    /**
     * Draws the sprite and body unless ended, then every queued popup, oldest first.
     */
    public final void paint(final Graphics graphics, final int n) {
        final int x = this.posX >> 10;
        final int y = this.posY >> 10;
        if (!this.isEnded()) {
            this.animation.draw(graphics, x, y, this.aniFrame, this.frameIndex, 0);
            this.drawBody(graphics, x, y);
        }
        // Starts at queueHead, the oldest slot, and walks all six slots once around the ring.
        int queueHead = this.queueHead;
        do {
            if (this.actionQueue[queueHead] != null) {
                // A negative age holds the popup back by that many paints before it is drawn.
                if (this.actionQueue[queueHead][0] < 0) {
                    final int[] array = this.actionQueue[queueHead];
                    ++array[0];
                }
                else {
                    final int[] array2 = this.actionQueue[queueHead];
                    final int x2 = this.getX();
                    // Age indexes FRAME_OFFSETS; subtracting these negative offsets lowers the
                    // text by 5, 8, 9, 8 and 5 pixels over its five frames.
                    final int y2 = this.getY() - Actor.FRAME_OFFSETS[array2[0]];
                    switch (array2[1]) {
                        case 5: {
                            GameUtil.drawOutlinedString(graphics, String.valueOf(array2[3]), x2, y2, 17, 16777215, 16711680);
                            break;
                        }
                        case 0: {
                            GameUtil.drawOutlinedString(graphics, "\u95ea\u907f", x2, y2, 17, 16777215, 153);
                            break;
                        }
                        case 6: {
                            GameUtil.drawOutlinedString(graphics, String.valueOf(array2[3]), x2, y2, 17, 16777215, 153);
                            break;
                        }
                    }
                    final int[] array3 = this.actionQueue[queueHead];
                    // The entry is cleared after its fifth drawn frame.
                    if (++array3[0] >= 5) {
                        this.actionQueue[queueHead] = null;
                    }
                }
            }
            if (++queueHead >= 6) {
                queueHead = 0;
            }
        } while (queueHead != this.queueHead);
    }

    private boolean isActingState() {
        return this.state == 2;
    }

    protected void addHp(final int n) {
        this.hp += n;
        // Clamps to [0, maxHp]; for example, hp 10 with n = -25 becomes 0.
        this.hp = Math.min(this.maxHp, this.hp = Math.max(0, this.hp));
    }

    private void addMp(final int n) {
        this.mp += n;
        this.mp = Math.min(this.maxMp, this.mp = Math.max(0, this.mp));
    }

    /**
     * Takes a pixel pair such as a GameConfig position. aniId must already be set, because
     * setAniId reads the attribute table through it. Leaves the actor with kind 5 (no action), an
     * empty popup ring and crit counters reset.
     */
    protected final void init(final int[] array) {
        // Example: {52, 114} becomes 53248 and 116736 in 10-bit fixed point.
        this.startX = array[0] << 10;
        this.startY = array[1] << 10;
        this.posX = this.startX;
        this.posY = this.startY;
        this.state = 0;
        this.setAniId(this.getStatValue(0));
        for (int i = 0; i < 6; ++i) {
            this.actionQueue[i] = null;
        }
        this.queueHead = 0;
        this.actionParams[0] = 5;
        this.missCount = 0;
        this.active = true;
    }

    /**
     * Overwrites the oldest entry when all six slots are in use.
     */
    private void enqueue(final int[] array) {
        this.actionQueue[this.queueHead] = array;
        if (++this.queueHead >= 6) {
            this.queueHead = 0;
        }
    }

    protected abstract void drawBody(final Graphics p0, final int p1, final int p2);

    protected abstract void onLeave();

    protected abstract void drawEffect(final Graphics p0);

    protected abstract boolean canContinue();

    protected abstract void onEnter();

    protected abstract int getMoveCostValue();

    protected abstract int[] getTargetList();

    protected abstract int getBaseX();

    protected abstract int getBaseY();

    protected abstract void resetCounters();

    protected abstract void onHit();

    protected abstract void onPrepare();

    /**
     * Allocates two target slots, ten action parameters and the six-entry popup ring; stats and
     * position come later from init.
     */
    public Actor(final GameView world) {
        this.targets = new Actor[2];
        this.actionParams = new int[10];
        this.actionQueue = new int[6][];
        this.world = world;
    }

    static {
        // Fills FRAME_OFFSETS by summing a step that starts at -5 and grows by 2, giving -5, -8,
        // -9, -8, -5.
        final int[] array = { 33, 34, 35 };
        int n = 0;
        FRAME_OFFSETS = new int[5];
        int n2 = -5;
        for (int i = 0; i < 5; ++i) {
            n += n2;
            n2 += 2;
            Actor.FRAME_OFFSETS[i] = n;
        }
    }
}
