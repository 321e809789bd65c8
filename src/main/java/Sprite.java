/*
 * Loads a PNG plus a binary layout of rectangular parts, frames made of flipped and offset parts,
 * and timed animation sequences, then draws a frame by blitting its parts. The same class also
 * serves as a short-lived effect chosen by mode: particle bursts, a sword trail, a small line, or
 * bouncing text. update advances state in 50 ms steps and clears alive when an effect ends, while
 * drawIfVisible and drawEffects render it. The copy constructor shares the loaded arrays, so one
 * loaded Sprite can back many instances.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    /**
     * Modes 2 and 4 are particle bursts, 3 a short line, 6 a sword trail and 5 bouncing text; any
     * other value takes the default movement and frame-list animation in update.
     */
    public static final byte MODE_LIVE_NUM                            = 2;
    public static final byte MODE_FADE_OUT                            = 3;
    public static final byte MODE_EXPLO                               = 4;
    public static final byte MODE_SWORD_TRAIL                               = 6;
    
    public static final byte MODE_X_VALUE                               = 5;
   
    public boolean framed;
    // number of particles in particle modes
    public static final int EXPLO_SIZE = 5;
    // frame info
    byte imageIndex = 0;
    /**
     * Per sequence, pairs of (frame number, ticks to show it); real sequences replace it only when
     * the sprite is framed.
     */
    byte[][] frameSequences;
    byte[] sequenceLengths;
    /**
     * Per frame, groups of four bytes: part index, flip flags (bit 0 horizontal, bit 1 vertical),
     * signed x offset and signed y offset.
     */
    byte[][] sequenceParts;
    // x, y, w, h for each part
    short[] partRects;
    public Image[] images;
    public String name;
    private byte[] frames;
    public int frame = 0;
    public int posX = 0;
    public int posY = 0;
    public boolean visible = true;
    public int width;
    public int height;
    byte frameTicks = 0;
    byte frameIndex = 0;
    byte currentFrame = 0;
    byte sequenceId;
    public boolean hidden = false;
    /**
     * Holds, for each sequence, only the frame column of frameSequences (every even byte);
     * selectSequence hands one of these lists to setFrames.
     */
    public byte[][] hitBoxes;
    /**
     * Accumulates gravity in update; drawIfVisible and drawEffects do not read it.
     */
    public int yOffset;
    public byte mode = 0;
    /**
     * -1 means not counting; in mode 5 setting it ends the bounce, and in the default mode it
     * counts the remaining loops of the frame list.
     */
    public int countdown = -1;
    public int elapsed;
    public int duration;
    public int velocityX;
    public int velocityY;
    public int gravity;
    public boolean alive = true;
    public boolean oneShot;
    public boolean enabled;
    public int delay = -1;
    public byte priority = -1;
    public boolean paused;
    public int tag;
    public String text;
    public int textAnchor;
    /**
     * Particle positions are relative to posX/posY and use the same 1024-per-pixel scale as
     * velocities.
     */
    public int[][] positions;
    public short[][] velocities;
    public int color = 16769024;
    public byte[] sizes;
    public boolean[] active;

    public final void advanceAndDraw(Graphics g, int offsetX, int offsetY, byte sequenceIndex) {
        advanceFrame(sequenceIndex);
        drawAtPosition(g, offsetX, offsetY, currentFrame);
    }

    public final void drawAtPosition(Graphics g, int offsetX, int offsetY, byte frameIdx) {
        drawParts(g, posX + offsetX, posY + offsetY, frameIdx);
    }

    public final void draw(Graphics g, int offsetX, int offsetY) {
        advanceAndDraw(g, offsetX, offsetY, sequenceId);
    }

    public final void setSequence(byte sequenceIndex) {
        sequenceId = sequenceIndex;
        frameTicks = 0;
        frameIndex = 0;
        currentFrame = (byte) getFrame(sequenceIndex, 0);
    }

    /**
     * Counts calls on the current entry and moves on once the count reaches that entry's tick
     * byte, wrapping to the first. For a sequence {3,2,5,4} after setSequence, the first call
     * draws 3 and the second switches to 5, which then stays for four calls; a tick byte of 0 or 1
     * advances on every call.
     */
    final void advanceFrame(byte sequenceIndex) {
        frameTicks++;

        if (frameTicks < frameSequences[sequenceIndex][1 + frameIndex * 2]) {
            return;
        }

        frameIndex++;

        if (frameIndex > sequenceLengths[sequenceIndex] - 1) {
            frameIndex = 0;
        }

        currentFrame = (byte) getFrame(sequenceIndex, frameIndex);
        frameTicks = (byte) 0;
    }

    public Sprite(String path, boolean framed, int imageCount) {
        try {
            load(path, framed, imageCount);
        } catch (Exception e) {
            System.out.println("name  : " + path);
            e.printStackTrace();
        }
    }

    public final void loadImages(int imageCount, String path) throws Exception
    {
        try
        {
            // Only slot 0 is filled, and with imageIndex 0 every part draws from it; a missing PNG
            // is printed and the slot stays null.
            images = new Image[imageCount];
            images[0] = Image.createImage("/" + path + ".png");
        }
        catch (IOException e)
        {
             System.out.println(path);
            e.printStackTrace();
        }
    }

    /**
     * Reads path + ".bin" in order: a u16 count of part rectangles of four unsigned bytes, a u16
     * count of frames each with a u8 part count and four bytes per part, then, only when framed, a
     * u16 count of sequences each with a u8 entry count and two bytes per entry.
     */
    public final void load(String path, boolean framed, int imageCount) {
        this.name = path;
        this.framed = framed;

        try
        {
            loadImages(imageCount, path);
            DataInputStream dis = new DataInputStream(GameCanvas.openResource(path + ".bin"));
            int count = dis.readUnsignedShort();
            partRects = new short[count * 4];

            for(int i = 0; i < count; i++)
            {
                partRects[i * 4] = (short) (dis.readByte() & 0xff);
                partRects[i * 4 + 1] = (short) (dis.readByte() & 0xff);
                partRects[i * 4 + 2] = (short) (dis.readByte() & 0xff);
                partRects[i * 4 + 3] = (short) (dis.readByte() & 0xff);
            }

            count = dis.readUnsignedShort();
            sequenceParts = new byte[count][];
            // When not framed this stays an array of nulls sized by the frame count.
            frameSequences = new byte[count][];

            for(int i = 0; i < count; i++)
            {
                int partCount = dis.readUnsignedByte();

                sequenceParts[i] = new byte[partCount * 4];
                dis.readFully(sequenceParts[i], 0, partCount * 4);
            }

            if(framed)
            {
                count = dis.readUnsignedShort();
                sequenceLengths = new byte[count];
                frameSequences = new byte[count][];

                for(int i = 0; i < count; ++i)
                {
                    int partCount = dis.readUnsignedByte();
                    sequenceLengths[i] = (byte) partCount;

                    frameSequences[i] = new byte[partCount * 2];
                    dis.readFully(frameSequences[i], 0, partCount * 2);
                }
                if (name.equals("catapult"))
                {
                    System.out.println("start ");
                    for(int i = 0; i < frameSequences.length; ++i)
                    {
                        for(int j = 0; j < frameSequences[i].length; ++j)
                        {
                            System.out.print(frameSequences[i][j] + ",");
                        }
                        System.out.println();
                    }
                    System.out.println("end ");
                }
                hitBoxes = new byte[frameSequences.length][];
                for (int i = 0; i < frameSequences.length; i++)
                {
                    int size = frameSequences[i].length / 2;
                    // An empty sequence still gets a one-entry list holding frame 0, so each
                    // stored list has at least one entry.
                    if (size == 0)
                        size = 1;
                    byte[] box = new byte[size];
                    int index = 0;

                    for (int j = 0; j < frameSequences[i].length; j += 2)
                        box[index++] = frameSequences[i][j];

                    hitBoxes[i] = box;
                }
                if (name.equals("archer_arrow"))
                {
                    
                    System.out.println("ok ");
                    for (int i = 0; i < hitBoxes.length; i++)
                    {
                        for (int j = 0; j < hitBoxes[i].length; j++)
                            System.out.print(hitBoxes[i][j] + ",");
                        System.out.println();
                    }
                    System.out.println("okend ");
                }
                
            }

            dis.close();
        }
        catch(Exception e) {
            System.out.println("name : " + name);
            e.printStackTrace();
        }

        // Runs even after a failed read; if no rectangle was read, the null partRects throws out
        // of load and the constructor's catch prints it.
        readSize();
    }

    /**
     * Returns the unsigned frame number of an entry, or -1 when either index is out of range;
     * sequenceLengths is only filled by a framed load.
     */
    public final int getFrame(int sequenceIndex, int frameIndex) {
        if (sequenceIndex >= 0 && sequenceIndex < sequenceLengths.length) {
            return frameIndex >= 0 && frameIndex < sequenceLengths[sequenceIndex] ? frameSequences[sequenceIndex][frameIndex << 1] & 255 : -1;
        } else {
            return -1;
        }
    }

    /**
     * Size comes from the first part rectangle, e.g. a rectangle (0, 0, 24, 32) gives 24 by 32.
     */
    public final void readSize() {
        this.width = partRects[2];
        this.height = partRects[3];
    }

    /**
     * part indexes sequenceParts, so it names a frame, not a sequence. Each part's rectangle sits
     * at part index * 4 in partRects, its signed offsets move it from the given point, and a flip
     * moves it back by its width or height so the mirrored image lies on the other side of that
     * point.
     */
    public final void drawParts(Graphics g, int offsetX, int offsetY, int part) {
        try{
        byte[] partList = sequenceParts[part];

        int i = 0;
        for(int u = 0; u < partList.length; u += 4) {
            int m = (partList[u] & 255) << 2;
            int n = partList[1 + u] & 255;
            short x = partRects[m];
            short y = partRects[m + 1];
            short w = partRects[2 + m];
            short h = partRects[3 + m];
            boolean flipX = false;
            flipX ^= (n & 1) != 0;
            boolean flipY = false;
            flipY ^= (n & 2) != 0;
            int dx = offsetX;
            int dy = offsetY;
            dx += partList[u + 2];
            dy += partList[u + 3];
            dx -= flipX ? w : (short) 0;
            dy -= flipY ? h : (short) 0;
            int transform;
            if(!GameCanvas.fullScreen)
            {
                // MIDP transform codes: 0 none, 2 TRANS_MIRROR for a horizontal flip, 1
                // TRANS_MIRROR_ROT180 for a vertical flip, 3 TRANS_ROT180 for both.
                if (!flipX && !flipY)
                    transform = 0;
                else if (flipX && !flipY)
                    transform = 2;
                else if (!flipX && flipY)
                    transform = 1;
                else
                    transform = 3;

                // The destination passed is the part's centre point with anchor 20, which is TOP |
                // LEFT in Graphics.
                g.drawRegion(images[i + imageIndex], (int) x, (int) y, (int) w, (int) h, transform, dx + w/2, dy + h/2, 20);
            }
            else
            {
                // In full-screen mode a different set of codes goes to GameCanvas.drawRotated
                // together with the screen size.
                if (!flipX && !flipY)
                    transform = 6;
                else if (flipX && !flipY)
                    transform = 4;
                else if (!flipX && flipY)
                    transform = 5;
                else
                    transform = 2;

                GameCanvas.current.drawRotated(dx  + w/2, dy + h/2, w, h, x, y, transform, images[i + imageIndex], g, GameCanvas.screenWidth, GameCanvas.screenHeight, 20);
            }
           
           
        }
        }
       catch(Exception ex)
       {
           ex.printStackTrace();
       }
    }

    /**
     * Shares all loaded arrays and the frame list by reference; mode, velocities, timers and the
     * current frame start from defaults and color is reset.
     */
    public Sprite(Sprite original)
    {
        this.frameSequences = original.frameSequences;
        this.sequenceLengths = original.sequenceLengths;
        this.sequenceParts = original.sequenceParts;
        this.partRects = original.partRects;
        this.images = original.images;
        this.name = original.name;
        this.framed = original.framed;
        color = 16769024;
        this.frames = original.frames;
        this.posX = original.posX;
        this.posY = original.posY;
        this.yOffset = original.yOffset;
        this.visible = original.visible;
        this.width = original.width;
        this.height = original.height;
        this.duration = original.duration;
        this.hitBoxes = original.hitBoxes;
    }

    public Sprite(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final int getSequenceCount() {
        return sequenceParts.length;
    }

    public final void setFrame(int index) {
        if (index < sequenceParts.length) {
            frame = (byte) index;
        }
    }

    public final void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public final void nextFrame() {
        if (frames == null) {
            return;
        }
        frame++;
        if (frame >= frames.length) {
            frame = 0;
        }
    }

    public final void setFrames(byte[] frameData) {
        frames = frameData;
        frame = 0;
        elapsed = 0;
    }

    /**
     * flag picks from the second half of hitBoxes: with 8 lists, index 1 gives list 1, or list 5
     * with flag set. A null hitBoxes changes nothing, and an index the array cannot serve ends in
     * the catch, leaving the frame list as it was.
     */
    public final void selectSequence(int index, boolean flag) {
        try {
            if ( hitBoxes != null && index <= hitBoxes.length) {
                byte[] seq = hitBoxes[index];
                if (flag) {
                     seq = hitBoxes[hitBoxes.length / 2 + index];
                     if (name.equals("archer"))
                     {
                     System.out.println("@@@@@@@@@@@@@@@@@@@@@");
                     for (int i = 0; i < seq.length; i++)
                     {
                         System.out.print(seq[i] + ",");
                     }
                     System.out.println("@@@@@@@@@@@@@end @@@@@@@@@@@@@@@@@@");
                     }
                }
                setFrames(seq);
            }
        } catch (Exception e) {
             System.out.println("cuowu : " + name);
            e.printStackTrace();
        }
    }

    /**
     * Modes 2, 3 and 4 go to drawEffects whatever visible says; other modes draw the given frame
     * at the offset position unless invisible or hidden.
     */
    public final void drawIfVisible(Graphics g, int part, int offsetX, int offsetY, int param5) {
       
        if (mode != MODE_LIVE_NUM && mode != MODE_EXPLO && mode != MODE_FADE_OUT) {
            if (visible) {
                int dx = posX + offsetX;
                int dy = posY + offsetY;

                if (hidden) {
                    return;
                }
                drawParts(g, dx, dy, part);
            }
        } else {
            drawEffects(g, offsetX, offsetY);
        }
    }

    /**
     * Particle modes and the frame or text branch add the offsets; the sword trail and the mode 3
     * line use posX and posY as they are.
     */
    public final void drawEffects(Graphics g, int offsetX, int offsetY) {
        try {
        if (mode == Sprite.MODE_LIVE_NUM || mode == Sprite.MODE_EXPLO) {
            g.setColor(color);
            for (int i = 0; i < EXPLO_SIZE; i++) {
                if (active[i]) {
                    // particle positions are fixed point with 10 fractional bits
                    g.fillRect((positions[i][0] >> 10) + offsetX + posX, (positions[i][1] >> 10) + offsetY + posY, sizes[i], sizes[i]);
                }
            }
            return;
        }
        else if (mode == Sprite.MODE_SWORD_TRAIL)
        {
            // Colour alternates as update toggles frame between 0 and 1; the trail is a 30-pixel
            // circle plus a 30-pixel-high band reaching the right screen edge when moving right,
            // or the left edge otherwise.
            int x = 0;

               if (frame == 0)
                    g.setColor(0xefd700);
                else
                    g.setColor(0xffffff);

            if (velocityX > 0)
            {
                x = posX + 15;
                g.fillArc(posX, posY - 15, 30, 30, 0, 360);
                g.fillRect(x, posY - 15, GameCanvas.screenWidth - x, 30);
             
            }
            else
            {
                x = posX - 30;
                g.fillArc(x, posY - 15, 30, 30, 0, 360);
                g.fillRect(0, posY - 15, posX - 15, 30);
               
            }
        }
        else if (mode == Sprite.MODE_FADE_OUT)
        {
            g.setColor(0);

            if (velocityX > 0)
                g.drawLine(posX, posY, posX + 4, posY - 2);
            else
                g.drawLine(posX - 4, posY - 2, posX, posY);
             

        }
        else
        {
            if (!visible) {
                return;
            }

            int dx = posX + offsetX;
            int dy = posY + offsetY;
            if(text == null)
            {

            // A positive delay shakes the sprite by random offsets on every draw.
            if (delay > 0)
            {
                dx += GameCanvas.randomRange(-4, 5);
                dy += GameCanvas.randomRange(-1, 2);
            }

            if (framed) {
                // The list entry, not frame itself, is the frame number passed to drawParts.
                if (frame >= this.frames.length ) {
                    frame = 0;
                }
                byte index = this.frames[frame];
                if (name != null && name.equals("golem"))
                {
                    System.out.println("screenx" + dx + "screeny" + dy);
                    System.out.println("    " + g.getTranslateX() + "  " + g.getTranslateY());
                }
                drawParts(g, dx, dy, (int) index);
            } else {
                drawParts(g, dx, dy, frame);
            }
             }
            else
            {
                
                 String str = text;
                 // A "0" is appended to every other text, so "-5" is drawn as "-50", while "0" and
                 // "-0" are drawn unchanged.
                 if (text.equals("-0") || text.equals("0"))
                 {
                     
                 }
                 else
                 str += 0;
                 GameCanvas.drawAlignedText(g, str, dx, dy, this.textAnchor, 33);
            }
        }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            System.out.println("name  : " + name + "  :  " + images[0]);
        }
    }

 
    /**
     * Builds a text effect sized from the font for the anchor; mode 5 with countdown left at -1
     * makes update bounce it, using gravity as the starting vertical speed.
     */
    public static final Sprite createText(String text, int velocityX, int gravity, byte anchor) {
        int width = GameCanvas.textWidth(anchor, text);
        int height = GameCanvas.fontHeight(anchor);
        Sprite sprite = new Sprite(width, height);
        sprite.textAnchor = anchor;
        sprite.text = text;
        sprite.velocityX = velocityX;
        sprite.gravity = gravity;
        sprite.mode = MODE_X_VALUE;
        return sprite;
    }

    /**
     * Copies original, or for a null original builds a bare effect and, in particle modes, seeds
     * five particles at the origin with random velocities and sizes of 1 or 2 pixels. Timing and
     * motion arguments apply in both cases, and oneShot is set.
     */
    public static final Sprite createSprite(Sprite original, int velocityX, int velocityY, int gravity, int countdown, int duration, byte mode) {
        Sprite sprite = null;

        if (original != null) {
            sprite = new Sprite(original);
        } else {
            sprite = new Sprite(0, 0);

            if (mode == MODE_LIVE_NUM || mode == MODE_EXPLO)
            {
                if (mode == MODE_EXPLO)
                    sprite.color = 0xeeeeff;
                sprite.positions = new int[EXPLO_SIZE][2];
                sprite.velocities = new short[EXPLO_SIZE][2];

                sprite.sizes = new byte[EXPLO_SIZE];
                sprite.active = new boolean[EXPLO_SIZE];

                for (int i = 0; i < EXPLO_SIZE; i++)
                {
                    sprite.active[i] = true;

                    if (mode == MODE_EXPLO)
                    {
                        // nextInt() % 4 lies in -3..3, giving whole-pixel speeds of -3 to 3 per
                        // step.
                        sprite.velocities[i][0] = (short) ((GameCanvas.random.nextInt() % 4) << 10);
                        sprite.velocities[i][1] = (short) ((GameCanvas.random.nextInt() % 4) << 10);
                    }
                    else
                    {
                    // Horizontal speed within -4096..4095, about 4 pixels either way, and vertical
                    // within -2048..2047.
                    sprite.velocities[i][0] = (short) (Math.abs(GameCanvas.random.nextInt()) % 8192 - 4096);
                    sprite.velocities[i][1] = (short) (Math.abs(GameCanvas.random.nextInt()) % 4096 - 2048);
                    }
                    sprite.sizes[i] = (byte) (Math.abs(GameCanvas.random.nextInt()) % 2 + 1);
                }
            }
        }
        sprite.mode = mode;
        sprite.countdown = countdown;
        sprite.duration = duration;
        sprite.velocityX = velocityX;
        sprite.velocityY = velocityY;
        sprite.gravity = gravity;
        sprite.oneShot = true;
        return sprite;
    }

    /**
     * One call is one 50 ms step: elapsed and delay advance for every mode, then the mode decides
     * motion, frame changes and when alive turns false.
     */
    public final void update() {
        if (!alive) {
            return;
        }

        elapsed += 50;
        if (delay >= 0) {
            delay--;
        }
        
           
        switch (mode) {
       
            default:
                // Motion happens every step, but the frame list only advances once elapsed reaches
                // duration; a countdown of 0 keeps the sprite moving without changing frame.
                setPosition(posX + velocityX, posY + velocityY);
                yOffset += gravity;

                if (countdown == 0) {
                    return;
                }

                if (elapsed < duration) {
                    return;
                }
                {
                    nextFrame();
                
                // Each return of the frame list to entry 0 uses one loop of countdown. With
                // countdown 2 and a three-entry list, the second return jumps to the last sequence
                // and a oneShot sprite dies.
                if (mode == 0) {
                    if (frame != 0 || countdown <= 0) {
                    } else {
                        countdown--;

                        if (countdown <= 0) {
                            setFrame(getSequenceCount() - 1);

                            if (oneShot) {
                                alive = false;
                            }
                        }
                    }
                }

                elapsed = 0;
                 }
                break;
           
            case MODE_SWORD_TRAIL:
             // Toggles frame between 0 and 1 each step until duration has elapsed.
             frame = (frame + 1) % 2;
             
             if (elapsed >= duration)
                      alive = false;
             break;
             
            case MODE_X_VALUE:
                // bounce until the vertical speed dies out, then linger for 400 ms
                if (countdown == -1)
                {
                    setPosition(posX + velocityX, posY);
                    yOffset += gravity;

                    // With a starting gravity of -4, yOffset falls to -10 and climbs back to 0;
                    // the speed then halves to -2, then -1, and -1 / 2 gives 0, which starts the
                    // linger of eight steps.
                    if (yOffset >= 0)
                    {
                        yOffset = 0;
                        gravity = -gravity / 2;

                        if (gravity == 0)
                        {
                            countdown = 1;
                            elapsed = 0;
                        }
                    }
                    else
                        gravity++;
                }
                else
            {
                if(elapsed >= 400)
                alive = false;
            }
                break;
            
            case MODE_LIVE_NUM:
            case MODE_EXPLO:
                updateParticles();
                break;
            case MODE_FADE_OUT:
                 setPosition(posX + velocityX, posY + velocityY);
                 break;
        }
    }

    /**
     * Mode 4 particles slow by 256, a quarter pixel, per step on each axis until they stop, e.g.
     * 3072 stops after 12 steps; mode 2 particles instead gain 256 of downward speed per step
     * while their colour drops by 0x040400.
     */
    public final void updateParticles() {
        
      if (mode != Sprite.MODE_EXPLO)
        color -= 0x040400;

        for (int i = 0; i < EXPLO_SIZE; i++) {
            if (active[i]) {
                if (mode == Sprite.MODE_EXPLO)
                {
                positions[i][0] += velocities[i][0];
                positions[i][1] += velocities[i][1];

                if (velocities[i][0] < 0)
                    velocities[i][0] += 256;
                else if (velocities[i][0] > 0)
                    velocities[i][0] -= 256;

                if (velocities[i][1] < 0)
                    velocities[i][1] += 256;
                else if (velocities[i][1] > 0)
                    velocities[i][1] -= 256;
                }
                else
                {
                positions[i][0] += velocities[i][0];
                positions[i][1] += velocities[i][1];
                velocities[i][1] += 0x100;
                }
            }
        }
        // update has already added 50 to elapsed, so a duration of 500 ends the effect on the
        // tenth step.
        if (elapsed >= duration)
            alive = false;
    }
}
