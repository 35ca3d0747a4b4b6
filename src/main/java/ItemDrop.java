import javax.microedition.lcdui.Graphics;

public final class ItemDrop extends Actor {
   private Item primaryItem;
   private Item secondaryItem;
   private static int goldCost = 10;
   private int state;
   private int kind;
   private int randomSeed;
   private int dx;
   private int dy;
   private int index;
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

   public final void onStateChanged() {
   }

   // The drop is handed to the hero at once and its slot freed again, so no instance is returned.
   public static final ItemDrop create(byte kind, int id) {
      int actorSlot;
      if((actorSlot = Game.findFreeActorSlot()) == -1) {
         return null;
      } else {
         ItemDrop drop = new ItemDrop();
         Game.actors[actorSlot] = drop;
         drop.attrs = new short[16];
         drop.attrs[0] = Game.typeIndex((short)31);
         drop.attrs[1] = (short)actorSlot;
         drop.attrs[4] = 50;
         drop.attrs[5] = -1;
         drop.attrs[6] = Game.typeValues[drop.attrs[0]];
         drop.attrs[7] = 0;
         drop.attrs[8] = 0;
         drop.attrs[9] = 0;
         drop.setFlag(8);
         drop.setFlag(16);
         drop.alive = true;
         drop.state = 0;
         drop.randomSeed = MathUtil.random(256);
         drop.index = steps.length - 1;
         drop.dx = MathUtil.stepX(steps[drop.index], drop.randomSeed);
         drop.dy = MathUtil.stepY(steps[drop.index], drop.randomSeed);
         switch(kind) {
         case 0:
            drop.attrs[7] = 13;
            drop.primaryItem = Item.create((short)0, (short)id);
            drop.kind = 0;
            break;
         case 1:
            drop.attrs[7] = 7;
            if(id == 24) {
               drop.attrs[7] = 17;
            }
            if(id == 25) {
               drop.attrs[7] = 19;
            }
            drop.secondaryItem = Item.create((short)1, (short)id);
            drop.kind = 1;
            break;
         case 2:
            drop.attrs[7] = 11;
            drop.kind = 2;
         }

         switch(kind) {
         case 0:
            Game.hero.addItem(drop.primaryItem);
            Game.hero.showMessage(0, drop.primaryItem.getName());
            break;
         case 1:
            Game.hero.addEquipment(drop.secondaryItem);
            Game.hero.showMessage(0, drop.secondaryItem.getName());
            break;
         case 2:
            Game.hero.addGold(id);
            Game.hero.showMessage(0, new StringBuffer().append("\u91d1").append(id).toString());
         }

         Game.actors[actorSlot] = null;
         return null;
      }
   }

   public final boolean tick() {
      int hasHit = 0;
      if(this.state == 0) {
         short currentX = this.attrs[8];
         short currentY = this.attrs[9];
         int newX = currentX + this.dx;
         int newY = currentY + this.dy;
         if(TileMap.tileAt(newX, newY) == 0) {
            this.attrs[8] = (short)newX;
            this.attrs[9] = (short)newY;
         }

         this.index--;
         if(this.index < 0) {
            this.state = 1;
            this.attrs[7]++;
         } else {
            this.dx = MathUtil.stepX(steps[this.index], this.randomSeed);
            this.dy = MathUtil.stepY(steps[this.index], this.randomSeed);
         }
      } else {
         hasHit = 0;
         if(Math.abs(Game.hero.attrs[8] - this.attrs[8]) < TileMap.pickupRangeX() && Math.abs(Game.hero.attrs[9] - this.attrs[9]) < TileMap.pickupRangeY()) {
            switch(this.kind) {
            case 0:
               Game.hero.addItem(this.primaryItem);
               Game.hero.showMessage(0, this.primaryItem.getName());
               break;
            case 1:
               Game.hero.addEquipment(this.secondaryItem);
               if(this.secondaryItem.getType() == 2) {
                  Game.hero.consumeItem(this.secondaryItem);
                  short[] magicProduct = this.secondaryItem.getProperties();
                  Game.hero.learnSkill((byte)magicProduct[0], DataTable.rows[magicProduct[0]][3], DataTable.rows[magicProduct[0]][1]);
                  break;
               }

               Game.hero.showMessage(0, this.secondaryItem.getName());
               break;
            case 2:
               Game.hero.addGold(goldCost);
               Game.hero.showMessage(0, new StringBuffer().append("\u91d1").append(goldCost).toString());
            }

            hasHit = 1;
         }

         if(timer-- < 0) {
            hasHit = 1;
         }

         if(hasHit != 0) {
            Game.actors[this.attrs[1]] = null;
         }
      }

      return true;
   }

   public final Actor getTarget() {
      return Game.hero;
   }

   public final void paint(Graphics g, int originX, int originY) {
      super.paint(g, originX, originY);
   }
}
