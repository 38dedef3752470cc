/*
 * Draws a small status badge at (x, y) for one of a fixed set of type codes, and draws nothing
 * when count is zero or negative or the type is not listed. Most types draw only while game.stage
 * is 1. Type 26 draws in every stage. Animated types take a slot sprite and step through four
 * frames. Icon types draw a frame from itemIcons[0], with the count printed at offset (10, 8). The
 * instance fields are not read here; SkillInfo.buildDescription fills four of them.
 */
import javax.microedition.lcdui.Graphics;

public final class BadgeDrawer {
    
    int price;
    int value;
    int level;
    int limit;
    int count;
    int total;
    boolean flag;
    boolean enabled;

    // 按类型绘制徽标，仅在数量大于0时绘制
    static void drawBadge(Graphics g,GameScreen game,int whichType,int x,int y,int count,int clothes){
        // This check runs before the switch, so even type 26 draws nothing when count is 0 or
        // negative.
        if(count <= 0) return;
        int stage = game.stage;
        switch(whichType){
        	case 5:{
                if(stage!=1) return;
                // frame / 2 % 4 moves to the next of four frames every two ticks; for example,
                // frame 9 gives 9 / 2 = 4 and 4 % 4 = 0.
                Animation.draw(game.slotSprites[1], g, x, y, 0, GameScreen.frame / 2 % 4, false);
                return;
        	}
        	case 25:{
                if(stage!=1) return;
                // 0xff/16 is integer division and gives 15 for both arguments; the last argument
                // picks frame 3.
                GameUtil.drawFrame(g, game.itemIcons[0], x, y, 0xff/16, 0xff/16,  3);
                GameScreen.drawSmallNumber(g, (long) count, x+10, y+8, (byte)2);
                return;
        	}
        	case 26:{
                // There is no stage check here, unlike the other cases.
                Animation.draw(game.slotSprites[0], g, x, y, 0, GameScreen.frame / 2 % 4, false);
                return;
        	}
        	case 31:{
                if(stage!=1) return;
                GameUtil.drawFrame(g, game.itemIcons[0], x, y, 0xff/16, 0xff/16,  1);
                GameScreen.drawSmallNumber(g, (long) count, x+10, y+8, (byte)2);
                return;
        	}
        	case 35:{
                if(stage!=1) return;
                // The icon frame depends on clothes: 200 selects frame 0, and any other value
                // selects frame 2.
                GameUtil.drawFrame(g, game.itemIcons[0], x, y, 0xff/16, 0xff/16,  clothes==200?0:2);
                GameScreen.drawSmallNumber(g, (long) count, x+10, y+8, (byte)2);
                return;
        	}
        	case 38:{
                if(stage!=1) return;
                GameUtil.drawFrame(g, game.itemIcons[0], x, y, 0xff/16, 0xff/16,  1);
                GameScreen.drawSmallNumber(g, (long) count, x+10, y+8, (byte)2);
                return;
        	}
        	case 41:{
                if(stage!=1) return;
                Animation.draw(game.slotSprites[2], g, x, y, 0, GameScreen.frame / 2 % 4, false);
                return;
        	}
        	default:return;
        }
    }
}
