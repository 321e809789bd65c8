/*
 * Shows a progress bar while the next screen's sprite images load, one per paint call, then hands
 * control to that screen. start installs this screen as game.screen, paint loads names from
 * next.sprites through loadNextItem, and finish calls next.setup and swaps game.screen; frameCount
 * doubles as the index of the next name to load.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LoadingScreen extends BaseScreen {
   int width;
   int height;
   BaseScreen previous;
   BaseScreen next;
   int pendingCount;
   boolean autoAdvance = true;

   public final void setup(GameCanvas game) {
      this.game = game;
      this.width = GameCanvas.screenWidth;
      this.height = GameCanvas.screenHeight;
   }

   public final boolean start(BaseScreen previous, BaseScreen next, boolean auto) {
      if (next == null) {
         return false;
      } else {
         this.previous = previous;
         this.next = next;
         this.autoAdvance = auto;
         if (this.previous != null) {
            this.previous.update();
         }

         // With no sprite names the next screen is set up at once and this screen is never
         // installed.
         if ((this.pendingCount = next.sprites.size()) <= 0) {
            this.finish();
         } else {
            this.game.screen = this;
            this.frameCount = 0;
         }

         return true;
      }
   }

   private boolean loadNextItem() {
      if (this.frameCount < this.pendingCount) {
         this.game.loadImage((String)this.next.sprites.elementAt(this.frameCount));
         ++this.frameCount;
         return true;
      } else {
         return false;
      }
   }

   public final void paint(Graphics g) {
      if (!this.autoAdvance) {
         // Without autoAdvance every remaining image loads in this single paint with no bar drawn,
         // then the next screen takes over.
         for(int i = 0; i < this.pendingCount; ++i) {
            this.loadNextItem();
         }

         this.finish();
      } else {
         this.drawProgress(this.frameCount, this.pendingCount);
         if (!this.loadNextItem()) {
            this.finish();
         }
      }
   }

   public final void update() {
   }

   public final void keyPressed(int keyCode) {
   }

   public final void keyReleased(int keyCode) {
   }

   private void drawProgress(int progress, int total) {
      this.game.graphics.setColor(0);
      this.game.graphics.fillRect(0, 0, this.width, this.height);
      this.game.graphics.setColor(16777215);
      this.game.graphics.setFont(Font.getDefaultFont());
      this.game.graphics.drawString("读取...", this.width / 5, this.height / 2 - 4, 36);
      this.game.graphics.drawRect(this.width / 5, this.height / 2 + 10, this.width * 3 / 5, 15);
      // Fill width scales the bar's inner width by progress/total; with width 240 the bar spans
      // 144 px, and 2 of 4 loaded gives 141 * 2 / 4 = 70 px.
      this.game.graphics.fillRect(this.width / 5 + 2, this.height / 2 + 10 + 2, (this.width * 3 / 5 - 3) * progress / total, 12);
   }

   private void finish() {
      if (this.next != null) {
         this.next.setup(this.game);
         this.game.screen = this.next;
      }
   }
}
