/*
 * Represents a dropped reward (an item, an equipment piece or gold) as an actor and passes it to
 * the player. create takes a free actor slot, fills the shared data array and picks a direction,
 * then grants the reward and empties the slot again. tick drives a drop held in the actor table:
 * it slides outward in shrinking moves, then waits for the player to come within one tile, grants
 * the reward and clears its own slot, or clears it when its timer runs out.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemDrop extends Actor {
   private Item primaryItem;
   private Item secondaryItem;
   private static int goldAmount = 10;
   private int state;
   private int kind;
   private int angle;
   private int dx;
   private int dy;
   private int step;
   /**
    * Move lengths are used largest first: the scatter walks this table from index 5 down to 0, so
    * a drop moves 16, 8, 4, 3, 2, then 1 units along its angle.
    */
   private static int[] steps = new int[]{1, 2, 3, 4, 8, 16};
   private int timer = 180;
   private boolean alive;
   private static final short[] flags = new short[16];

   static {
      flags[4] = 0;
      flags[5] = -1;
      flags[6] = 0;
      flags[7] = 0;
      flags[8] = 0;
      flags[9] = 0;
   }

   public final void init() {
   }

   public final void onStateChange() {
   }

   // The drop is handed to the hero at once and its slot freed again, so no instance is returned.
   public static final ItemDrop create(byte kind, int id) {
      int actorSlot;
      // With no free slot nothing is created or granted.
      if((actorSlot = GameState.findFreeActorSlot()) == -1) {
         return null;
      } else {
         ItemDrop drop = new ItemDrop();
         GameState.actors[actorSlot] = drop;
         drop.data = new short[16];
         drop.data[0] = GameState.typeIndex((short)31);
         // data[1] keeps the slot index so tick can clear the matching entry in the actor table.
         drop.data[1] = (short)actorSlot;
         drop.data[4] = 50;
         drop.data[5] = -1;
         drop.data[6] = GameState.typeValues[drop.data[0]];
         drop.data[7] = 0;
         drop.data[8] = 0;
         drop.data[9] = 0;
         drop.setBit(8);
         drop.setBit(16);
         drop.alive = true;
         drop.state = 0;
         drop.angle = GameUtils.random(256);
         drop.step = steps.length - 1;
         drop.dx = GameUtils.projectX(steps[drop.step], drop.angle);
         drop.dy = GameUtils.projectY(steps[drop.step], drop.angle);
         switch(kind) {
         case 0:
            drop.data[7] = 13;
            drop.primaryItem = Item.create(0, id);
            drop.kind = 0;
            break;
         case 1:
            drop.data[7] = 7;
            if(id == 24) {
               drop.data[7] = 17;
            }
            if(id == 25) {
               drop.data[7] = 19;
            }
            drop.secondaryItem = Item.create(1, id);
            drop.kind = 1;
            break;
         case 2:
            drop.data[7] = 11;
            drop.kind = 2;
         }

         switch(kind) {
         case 0:
            GameState.player.addItem(drop.primaryItem);
            GameState.player.showMessage(0, drop.primaryItem.getName());
            break;
         case 1:
            GameState.player.addEquipment(drop.secondaryItem);
            GameState.player.showMessage(0, drop.secondaryItem.getName());
            break;
         case 2:
            // Here id is the gold amount itself, while for the other kinds it selects the item.
            GameState.player.addGold(id);
            GameState.player.showMessage(0, new StringBuffer().append("\u91d1").append(id).toString());
         }

         GameState.actors[actorSlot] = null;
         return null;
      }
   }

   public final boolean tick() {
      boolean pickedUp = false;
      if(this.state == 0) {
         short currentX = this.data[8];
         short currentY = this.data[9];
         int newX = currentX + this.dx;
         int newY = currentY + this.dy;
         // A blocked move is skipped but the step still counts down, so a drop against a wall
         // stays put while the scatter still ends after six ticks.
         if(Collision.getCollision(newX, newY) == 0) {
            this.data[8] = (short)newX;
            this.data[9] = (short)newY;
         }

         this.step--;
         if(this.step < 0) {
            this.state = 1;
            // Entering the waiting state also raises data[7] by one from the value create chose
            // for the kind.
            this.data[7]++;
         } else {
            this.dx = GameUtils.projectX(steps[this.step], this.angle);
            this.dy = GameUtils.projectY(steps[this.step], this.angle);
         }
      } else {
         // Pickup needs the player within one tile width horizontally and one tile height
         // vertically, a box test rather than a true distance.
         if(Math.abs(GameState.player.data[8] - this.data[8]) < Collision.tileWidth() && Math.abs(GameState.player.data[9] - this.data[9]) < Collision.tileHeight()) {
            switch(this.kind) {
            case 0:
               GameState.player.addItem(this.primaryItem);
               GameState.player.showMessage(0, this.primaryItem.getName());
               break;
            case 1:
               GameState.player.addEquipment(this.secondaryItem);
               // Items of type 2 are used up at once to teach a skill: properties[0] picks the
               // skill and its DataTable row, and the break skips the name message.
               if(this.secondaryItem.getType() == 2) {
                  GameState.player.consumeItem(this.secondaryItem);
                  short[] properties = this.secondaryItem.getProperties();
                  GameState.player.learnSkill((byte)properties[0], DataTable.rows[properties[0]][3], DataTable.rows[properties[0]][1]);
                  break;
               }

               GameState.player.showMessage(0, this.secondaryItem.getName());
               break;
            case 2:
               // A waiting gold drop pays the shared goldAmount of 10, not the amount passed to
               // create.
               GameState.player.addGold(goldAmount);
               GameState.player.showMessage(0, new StringBuffer().append("\u91d1").append(goldAmount).toString());
            }

            pickedUp = true;
         }

         // The post-decrement tests the old value, so starting at 180 the drop waits 182 ticks:
         // the test fails for 180 down to 0 and passes when it reads -1.
         if(timer-- < 0) {
            pickedUp = true;
         }

         if(pickedUp) {
            GameState.actors[this.data[1]] = null;
         }
      }

      // Returns true in every case; removal happens by clearing the actor slot, not through the
      // return value.
      return true;
   }

   public final Actor getTarget() {
      return GameState.player;
   }

   public final void paint(Graphics g, int originX, int originY) {
      super.paint(g, originX, originY);
   }
}
