/*
 * Shows one frame of a texture-region array at a time. The constructor starts on frame 0,
 * gotoFrame jumps to a frame and halts playback, and each transform update while playing is true
 * advances frameIndex by frameStep and swaps in that region.
 */
package rs.lib.texture;

public class AnimatedSprite extends TextureSprite2 {

   private final TextureRegion[] textures;
   private final boolean looping;
   private final int frameStep;
   private int frameIndex;
   private boolean playing;

   public AnimatedSprite(TextureRegion[] textures) {
      super(textures[0]);
      this.myUpdateIsEnable = true;
      this.textures = textures;
      this.frameIndex = 0;
      this.frameStep = 1;
      this.looping = true;
      this.playing = false;
   }

   public void stop() {
      this.playing = false;
   }

   public void gotoFrame(int frame) {
      this.playing = false;
      this.frameIndex = frame;
      this.setTexture(this.textures[this.frameIndex % this.textures.length]);
   }

   @Override
   protected void doUpdateTransform() {
      if(this.playing) {
         this.frameIndex += this.frameStep;
         // With looping the index wraps by modulo, so index 5 of 4 regions shows region 1; without
         // it, passing the end calls gotoFrame on the last region, which also stops playback.
         if(this.looping || this.frameIndex < this.textures.length) {
            this.setTexture(this.textures[this.frameIndex % this.textures.length]);
         } else if(this.frameIndex > this.textures.length - 1) {
            this.gotoFrame(this.textures.length - 1);
         }
      }

   }

   public int getFrameIndex() {
      return this.frameIndex;
   }

   public TextureRegion[] getTextures() {
      return this.textures;
   }

   public int getFrameCount() {
      return this.textures == null?0:this.textures.length;
   }
}
