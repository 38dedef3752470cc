/*
 * Provides level-scaled skill values from SkillInfo and draws animation frames for a row of
 * progress cells. The static getters fetch a base value from SkillInfo and, for levels above 1,
 * add a per-level step multiplied by the level minus 1. An instance draws the current child of
 * sheet for each pending cell while state is 1, and release frees those child images and clears
 * sheet and cells.
 */
import javax.microedition.lcdui.Graphics;

public final class ItemView {

	GameScreen game = null;

	TreeNode sheet;
	int state, frame = 0, x, y = 0, color;
	Progress[] cells = null;

	BattleUnit[] players = null;
    
     static  int getTargetMode(int itemId,GameScreen  game)  {
		
		SkillInfo logic = new SkillInfo(game);
		return logic.getSlot(itemId);
	}
	 /**
	  * The chance grows by tier for each level above 1, only for a positive tier: base 100, tier 20,
	  * level 3 gives 140.
	  */
	 static  int getStatusChance(int itemId,GameScreen  game,int level ) {
		 
			SkillInfo logic = new SkillInfo(game);
			int chance = logic.getFlag(itemId);
		    
	        if ( level > 1)
	        {
	            int tier = logic.getTier(itemId);
	            if (tier > 0)
	                chance += (tier * (level - 1));
	        }

	        return chance;
	        
		}
	 static int getSkillCost(int itemId, GameScreen game){
		 SkillInfo logic = new SkillInfo(game);
		 return logic.getMaxValue(itemId);
	 }

	 static    int getItemKind(int itemId,GameScreen game)
	{
		SkillInfo logic = new SkillInfo(game);
	    return logic.getLevel(itemId);
			 
	 }
	 static    String getItemName( int itemId,GameScreen game )
	 {
			SkillInfo logic = new SkillInfo(game);
		return logic.buildDescription(itemId);
	 }
     
	   static    String getItemDescription( int itemId,GameScreen game )
		 {
				SkillInfo logic = new SkillInfo(game);
			return logic.getTitle(itemId);
		 }
	 // 返回itemid道具在等级为level时所提供的自身能力数值
	 static int getBonusStat(int itemId, GameScreen game, int level){
		 SkillInfo logic = new SkillInfo(game);
		
		 int bonus = logic.getValue(itemId);
        // Only a positive rate raises the value: base 50, rate 10 and level 4 give 80.
        if (level > 1)
        {
            int bonusRate = logic.getTier(itemId);
            if (bonusRate > 0)
            	bonus += (bonusRate * (level - 1));
        }
	        
	        return bonus;
		 
	 }
	 
	 


/**
 * @param x  X坐标
 */
	public ItemView(GameScreen game, int x  ) {
		this.game = game;
		this.x = x;
	}

	final void draw(Graphics g) {
	 
		// Draws only in state 1; it skips cells that are null, done or have an index above 0, and
		// draws every remaining cell with the same frame of sheet.
		if (state == 1)
		{ 
		 for (int n = 0; n < cells.length; n++)
	 		 {
				if (cells[n] != null && !cells[n].done && cells[n].index <=0 )
				{
	                Progress p = cells[n];
	                TreeNode framer = sheet.children[this.frame]; 
	 	  	 		Animation.drawFrame(framer.image, g, p.step, p.max, 0,p.start,  GameUtil.isNoValue( color));
				}
				 
			}
				
		}

	}
	
	static    ItemRecord findEntry(int id)  {
		
		// Scans linearly, matching grade against id, and returns the first match, or null when
		// there is none.
		for(int n=0;n<SkillInfo.cache.length;n++)
			if(SkillInfo.cache[n].grade==id)
				return SkillInfo.cache[n];
		
		return null;
	}
	

	final void release() {
		
		// 清除本界面
		this.cells = null;
		// Frees each child's image before dropping the sheet, so the sheet must still be
		// set when this is called.
		TreeNode tree = this.sheet;

		int len = tree.children.length;
		for (byte n = 0; n < len; n++)

			if ( tree.children[n] != null && tree.children[n].image != null)
				Animation.releaseImage(tree.children[n].image);
		this.sheet = null;
		// Resets frame to 0 so that a later sheet starts at its first child.
		this.frame = 0;
	}
	
  static  int getStatAt(int itemId, GameScreen game, int charmLevel)   {

		SkillInfo logic = new SkillInfo(game);
		int stat = logic.getLimit(itemId);
	    // The step is added whatever its sign, unlike the tier checks elsewhere: limit 10, step 2
	    // and charmLevel 5 give 18.
	    int step = logic.getKind(itemId);
	    if (charmLevel > 1)
	    	stat += (charmLevel - 1) * step;
	    return stat;
		 
		
	}
  
  static  int getStatLevel(int itemId, GameScreen game, int charmLevel)   {
	
	    // charmLevel 200 together with itemId 12 returns 200 before SkillInfo is consulted.
	    if (charmLevel == 200 && itemId==12)
	        return 200;
	    
  		SkillInfo logic = new SkillInfo(game);
  		int level = logic.getPrice(itemId);
	    if (charmLevel > 1)
	    {
	    	int step = logic.getTier(itemId);
	    	if (step > 0)
	    		level += (step * (charmLevel - 1));
	    }
	    return level;
		 
		
	}


}
