/*
 * Holds the static item registry and the state of each item instance, and answers id-based queries
 * through that registry. An id maps to group id/groupSize in templates, so with 100 ids per group,
 * id 237 falls in group 2; templates must be loaded before any lookup. An instance carries a
 * level, a count and a Vector of attached ItemTable instances whose bonuses stack onto the
 * owner's. Many static helpers build a throwaway ItemEffects only to reach the GameScreen, and
 * getTooltip, rollItem and the consume helpers pass their real work to it.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

// 道具表（ItemTable.java）
public final class ItemTable {
    int level;
    int count;
    int maxCount;
    /**
     * Holds the attached items; collectBonuses adds each one's stats, using its level as its id.
     */
    Vector attachments = new Vector();


     /**
      * Indexed by group; entries within a group are reached through getEntry.
      */
     static  ItemGroup[] templates = null;
    static String lastPath;
     static int loadCount;
	  /**
	   * Sets the number of ids per group; every lookup divides by this, so changing it remaps all
	   * ids to different groups.
	   */
	  static int groupSize = 100;
	public ItemTable(GameScreen game,int level,int count) {
		super();
		this.level = level;
		this.count = count;
		// Capacity is five times the starting count, so a count of 3 gives 15.
		this.maxCount =  count*5;
	}

    static Image loadIcon(int index, GameScreen game)
	{
		ItemEffects logic=new ItemEffects(game);
		// The loaded image is stored on game.iconImage and also returned.
		logic.game.iconImage = GameUtil.loadImageIfNull(logic.game.iconImage, "/item/weaponicon.png");
		return logic.game.iconImage;
	}

	static  void  releaseImages()
	{
		// Does nothing before templates is loaded; otherwise it drops each group's icon and
		// requests a garbage collection.
		if (templates==null) return;

		for (int g=0;g<templates.length;g++)
			templates[g].icon=null;

		System.gc();
	}
	
	  static int[] getBonuses(ItemTable item,int itemId, GameScreen game)
	{
		ItemEffects logic=new ItemEffects(game);
		return  logic.collectBonuses( item,itemId);
	}

	static int getItemType(int id, GameScreen game)
	{
		ItemEffects logic=new ItemEffects(game);
		int groupIndex = id/groupSize;
		return templates[groupIndex].getEntry(id).type;
	} 
	   static String getName(ItemTable item,int itemId, GameScreen game)
	{
		ItemEffects logic=new ItemEffects(game);
		int groupIndex = itemId/groupSize;
		    return templates[groupIndex].getEntry(itemId).name;
	}
	  
	   static String getTooltip(ItemTable item,int itemId, GameScreen game)
	{
		 String text = "";
	    	 
		 ItemEffects logic=new ItemEffects(game);
	    	int groupIndex =itemId / groupSize;
	   
	    	ItemEntry entry= templates[groupIndex].getEntry(itemId);
	    	// Equipment details appear when the group is special or the entry is equippable; other
	    	// items show only their description.
	    	boolean showEquipInfo=(templates[groupIndex].special||entry.equippable) ;
	    	if(showEquipInfo)
	    	{
	    		// Attachments of the given item are added on top of base stats. Entries here need at
	    		// least 8 base stats, or indexing below fails.
	    		int bonuses[]= logic.collectBonuses(item,itemId);//得到加成属性
	    		// A stock of zero or less shows as unlimited; getStock has already turned
	    		// negatives into 0.
	    		int levelLimit=getStock( itemId,logic.game);
	    		String levelText=(levelLimit<=0?"无限制":""+levelLimit);
	    	
	    		// The markers '#', '*', '$', '/' and '&' stay in the text for the display code;
	    		// '&' follows every second listed stat and a space follows the others, counting
	    		// only non-zero stats.
	    		text= "装备等级："+"#"+levelText+"/&";
	    		
	    
	    		int count =0;
	    		 
	    		// Zero stats are skipped; the sign comes from the value and the digits from
	    		// Math.abs, so -30 shows as "-30".
	    		if (bonuses[0]!=0){
			    	count++;
			    	int bonus=bonuses[0];
			    	text+="*"+logic.getAttributeName(0) +"/$"+ (bonus<=0?"-":"+")+ Math.abs(bonus)+"/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
	    		 
		    	if (bonuses[1]!=0){
			    	count++;
			    	int bonus=bonuses[1];
			    	text+="*"+logic.getAttributeName(1) +"/$"+ (bonus<=0?"-":"+")+ Math.abs(bonus)+"/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
		    			    	
		    	if (bonuses[2]!=0){
			    	count++;
			    	int bonus=bonuses[2];
			    	text+="*"+logic.getAttributeName(2) +"/$"+ (bonus<=0?"-":"+")+ Math.abs(bonus)+"/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
		    			    	
		    	if (bonuses[3]!=0){
			    	count++;
			    	int bonus=bonuses[3];
			    	text+="*"+logic.getAttributeName(3) +"/$"+ (bonus<=0?"-":"+")+ Math.abs(bonus)+"/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
		    			    	
		    	if (bonuses[4]!=0){
			    	count++;
			    	int bonus=bonuses[4];
			    	text+="*"+logic.getAttributeName(4) +"/$"+ (bonus<=0?"-":"+")+ Math.abs(bonus)+"/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
		    			    	
		    	if (bonuses[5]!=0){
			    	count++;
			    	int bonus=bonuses[5];
			    	text+="*"+logic.getAttributeName(5) +"/$"+ (bonus<=0?"-":"+")+ Math.abs(bonus)+"/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
		    			    	
		    	if (bonuses[6]!=0){
			    	count++;
			    	int bonus=bonuses[6];
			    	
			    	// Stats 6 and 7 are held in tenths of a percent: 25 shows as "+2.5%", 7 as
			    	// "+0.7%" and -15 as "-1.5%".
			    	String bonusText = "";
	  	    		if (Math.abs(bonus)<10)
	  	    			bonusText="0."+Math.abs(bonus);
			    	else
	  	    			bonusText=""+(Math.abs(bonus)/10)+"."+Math.abs(bonus)%10;
	
			    	text+="*"+logic.getAttributeName(6) +"/$"+ (bonus<=0?"-":"+")+ bonusText+"%/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	 }
		    			    	
		    	if (bonuses[7]!=0){
			    	count++;
			    	int bonus=bonuses[7];
			    	String bonusText = "";
	  	    		if (Math.abs(bonus)<10)
	  	    			bonusText="0."+Math.abs(bonus);
			    	else
	  	    			bonusText=""+(Math.abs(bonus)/10)+"."+Math.abs(bonus)%10;
			    	text+="*"+logic.getAttributeName(7) +"/$"+ (bonus<=0?"-":"+")+ bonusText+"%/";
			        if(count%2==0)
			        	text+="&";	
			        else
			        	text+=" ";	
		    	}
		    			    	
		    	if (count%2==0){
			    	text+="&"+logic.getDescription(itemId);
		    	}else{
			    	text+="&"+logic.getDescription(itemId);
		    	}
	    		
	    		
	    	}else{
	    		text+=logic.getDescription(itemId);
	    	}
	    	
	    	// If the text is empty, the item's name is used instead.
	    	if (text==null||text.equals("")){
	    		text=getName( item,itemId, logic.game);
		    }
	    	
	    	return text;
}

	 static    int   rollItem(int itemType,int quality,Random rng, GameScreen game)
	{
	     
		int[] refs;
		ItemEffects logic=new ItemEffects(game);
        // Type 1 draws from every id in group 1; other types first narrow the pool by quality.
        switch (itemType)
        {
             
          case 1: refs=getAllIds(1); break;
              
            default:
                
	
				
                // Both passes use getEffectiveValue, so while activeAnim is set the band limits
                // and the candidate values scale together.
                int min=9999,max=0;
                        int id=0;      
                         int[] list=getAllIds(itemType);
                        for(int t=0;t<list.length;t++){
                        	id=list[t];
                        	int attack= logic.getEffectiveValue( id);
                            if (attack<min)
                                min=attack;
                            if (attack>=max)
                                max=attack;
                        }

                        // Splits the range into five equal bands and lets quality 0 to 4 pick one:
                        // min 100 and max 350 give a gap of 50, so quality 2 takes 200 to 250 and
                        // quality 4 takes 300 to 350. The bounds are inclusive, so a value on a
                        // border belongs to both neighbouring bands.
                        int attackGap=(max-min)/5;
                        int from_attack=min+quality*attackGap;
                        // The top band ends at max, so a remainder of the division cannot leave the
                        // highest values out.
                        int to_attack  =quality==4?max:min+(quality+1)*attackGap;

                        Vector pick=new Vector();

                        for (int i = 0; i < list.length; i++)
                        {
                        	 
								int attack= logic. getEffectiveValue( list[i]);
								if (attack>=from_attack&&attack<=to_attack){
			                    	    // Ids pass through the Vector as strings and are parsed
			                    	    // back into refs below.
			                    	    pick.addElement(""+list[i]);
			                            
				                }
                        	
                        }
                        
      
                        refs=new int[pick.size()];
                       
                        for(int t=0;t<refs.length;t++)
                        {
                        	   refs[t]=Integer.parseInt((String) pick.elementAt(t));
                        }
                        pick.removeAllElements();
                        // A band without ids draws from every id of the type, as type 1 does.
                        if (refs.length==0) refs=list;
                        break;
            
        }

        // Picks one id from the pool, chosen with rng through GameUtil.nextRandomInt.
        return refs[GameUtil.nextRandomInt(rng,refs.length)];
	}
	 
	 static boolean isEquippable(int id, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 int groupIndex = id/groupSize;
		 return templates[groupIndex].getEntry(id).equippable;
     }

	 static boolean isSpecial(int id, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 int groupIndex = id/groupSize;
		 return templates[groupIndex].special;
     }

	 /**
	  * -1 stands for all weapons; any other value is a group index, not an item id.
	  */
	 static String getCategoryName(int itemType)
     {
         if (itemType == -1)
             return "所有武器";

         return templates[itemType].name;
     }
	 
   
	  static int getGroupIndex(int id, GameScreen mainGameScreen)
	{
		 
		   ItemEffects   logic= new ItemEffects(mainGameScreen);
		   int   groupIndex = id/groupSize;
			
		   return groupIndex;
	}
	
	 
      static boolean isTradable(int id, GameScreen mainGameScreen)
     {
		 int   groupIndex= getGroupIndex(id,mainGameScreen);
		 return ItemTable.templates[groupIndex].getEntry(id).tradable;

     }
      
      /**
       * Does the same as useItems but returns the per-unit delta from applyConsumable.
       */
      static int[] applyItems(ItemTable item,GameScreen game  ,BattleUnit[] units)
      {
    	  ItemEffects logic= new ItemEffects(game);
    	  return logic.applyConsumable(item,game ,units);
      }
      
      static void useItems(ItemTable item,GameScreen game  ,BattleUnit[] units)
      {
    	  ItemEffects logic= new ItemEffects(game);
    	   logic.applyConsumable(item,game ,units);
      }

     
	 static boolean isQuestItem(int index, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 int groupIndex = index/groupSize;
		 return templates[groupIndex].quest;
     }

	 static int getValue(int index, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 int groupIndex = index/groupSize;
		 // Returns the entry's attack field.
		 return templates[groupIndex].getEntry(index).attack;
     }
   
  static int getDurability(int index, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 // Returns the entry's defense, raised by half while game.activeAnim is set.
		 return logic. getEffectiveValue(index);
     }

	 static int getLevelReq(int id, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 int groupIndex = id/groupSize;
		 boolean special = templates[groupIndex].special;
		 return templates[groupIndex].getEntry(id).requiredLevel;
     }

	 static  int[] getVisibleIds( int itemType)
	 {
	        Vector pick=new Vector();
	        
	        // Keeps the visible entries of group itemType, in table order.
	        for (int i = 0; i < templates[itemType].entries.length; i++)
	        {
	        	if (templates[itemType].entries[i].visible)
	       		 	pick.addElement(""+(templates[itemType].entries[i].id));
	        }

         
    	    int[] refs;
    	    refs=new int[pick.size()];
            
             for(int i=0;i<refs.length;i++)
             {
            	   refs[i]=Integer.parseInt((String) pick.elementAt(i));
             }
             return refs;
	}
	static  int[] getPositiveIds(int itemType)
	{
	        Vector pick=new Vector();

	        for (int i = 0; i < templates[itemType].entries.length; i++)
	        {
	        	// Keeps only the entries whose requiredLevel is above zero.
	        	if (templates[itemType]. entries[i].requiredLevel  > 0)
	        		pick.addElement(""+(templates[itemType].entries[i].id));
	        }

       int[] refs;
       refs=new int[pick.size()];
          
        for(int i=0;i<refs.length;i++)
        {
        	   refs[i]=Integer.parseInt((String) pick.elementAt(i));
        }
        return refs;
	}
	static  int[] getAllIds( int itemType)
	{

        
        // Lists every entry id of group itemType in table order; rollItem uses this as its full
        // pool.
        int[] ids  = new int[templates[itemType].entries.length];

	        for (int i = 0; i < ids.length; i++)
	        	 ids[i]=templates[itemType]. entries[i].id;
		   
          return ids;
	}

	 static int getStock(int id, GameScreen mainGameScreen)
     {
		ItemEffects logic=new ItemEffects(mainGameScreen);
		 int groupIndex = id/groupSize;
		 int stock = templates[groupIndex].getEntry(id).stock;
		 // A negative stock reads as 0.
		 return stock<0?0:stock;
     }

	 static boolean isRare( int itemId,GameScreen mainGameScreen)  {

	    	 int groupIndex = getGroupIndex(itemId, mainGameScreen);
	    	 // Rarity, like special and quest, is a flag on the whole group, so every id in a
	    	 // group gives the same answer.
	    	 return ItemTable. templates[groupIndex].rare;
	}


	 static int getQuality(int itemId, GameScreen mainGameScreen) {

		 ItemEffects logic=new ItemEffects(mainGameScreen);
		 int   groupIndex = getGroupIndex( itemId,logic.game);
		 // Quality is read from the entry itself, not from the group.
		 return ItemTable. templates[groupIndex].getEntry(itemId).quality;
	}

  
}
