	/**
	 * Works out the stat bonuses that item templates give and the effects of consumable items,
	 * using the static ItemTable.templates registry and the GameScreen passed to the constructor.
	 * collectBonuses copies an entry's base stats and adds the bonuses of each attachment through
	 * ItemTable.getBonuses. applyConsumable walks a party of BattleUnit objects and, depending on
	 * the consumed item's level, restores, buffs, revives or grants experience, then returns the
	 * change for each unit. In most branches, whether game.activeAnim is null decides whether a
	 * change is applied at once and whether a message is queued.
	 */
	public final class ItemEffects {
		 GameScreen game;
    public ItemEffects(GameScreen game) {
		super();
		this.game = game;
	}

		// 基础道具属性
    final int[] collectBonuses(ItemTable item,int itemId)
    {
        // 基础属性
    	int groupIndex = itemId/ItemTable.groupSize;
    	// The group is id/groupSize, so with groupSize 100 id 237 reads group 2; the stats are
    	// copied into a new array so the additions below leave the template as it is.
    	int[] bonuses=new int[ItemTable.templates [groupIndex].getEntry(itemId).baseStats.length];
        for(int i=0;i<bonuses.length;i++)
                bonuses[i] =ItemTable. templates[groupIndex].getEntry(itemId).baseStats[i];
    	

        // 附加属性
        if (item != null)
        {
        	// Each attachment's bonuses are added index by index, looked up with the attachment's
        	// level as the id and including its own attachments; a null item keeps only the base
        	// stats.
        	int count = item.attachments.size();
        	for(int i=0;i<count;i++){
        		ItemTable attachment = (ItemTable) item.attachments.elementAt(i);
        		int[] attachBonuses = ItemTable.getBonuses(attachment, attachment.level,game);
                for (int j = 0; j < attachBonuses.length; j++)
                    bonuses[j] += attachBonuses[j];
        	}
        	 

        }

		  return bonuses;
    }
   /**
    * Indexes 0 to 7 match the order in which getTooltip lists bonuses; any other type gives an
    * empty string.
    */
   static  String getAttributeName(int type)
	{
		switch(type)
		{
			case 0: return "气血";
			case 1: return "内力";
			case 2: return "外攻";
			case 3: return "内攻";
			case 4: return "防御";
			case 5: return "内防";
			case 6: return "躲闪率";
			case 7: return "暴击率";
								
		}
		return "";
	}

    final String getDescription(int id)
    { 
    	int groupIndex = id/ItemTable. groupSize;
    	
    	return ItemTable. templates[groupIndex].getEntry(id).description;
		 
    }

		/**
		 * Reads the entry's defense and raises it by half while game.activeAnim is set, truncating
		 * the result, so 75 becomes 112.
		 */
		final int getEffectiveValue(int id)
     {

        
		int groupIndex = id/ ItemTable.groupSize; 
        boolean  special = ItemTable. templates[groupIndex].special;
        
        int value = ItemTable. templates[groupIndex].getEntry(id).defense;

        if (game.activeAnim != null)  
            value = value * 3 / 2;

        return value;
     }

		final  int[] applyConsumable(ItemTable item,GameScreen game, BattleUnit[] players)
	    {
			 	 int[] delta = new int[players.length];
			     String text = "";
			     // Each table is indexed by the level minus the first level of its range: level 5
			     // reads hpRestores[0] and level 19 reads expGains[4].
			     int[] hpRestores = new int[]{300, 600, 1000, 2000, 5000};
			     int[] energyRestores = new int[]{300, 600, 1000, 1500, 2400};

			     int[] expGains = new int[]{2000, 5000, 10000, 50000, 100000};

			     // Apply consumables, capping various resources
			     for (byte i = 0; i < players.length; i++)
			     {
			    	 BattleUnit unit = players[i];
			    	 text = "";

			        
			         // Units in battle take levels 0 to 2 and 5 to 19; units out of battle take
			         // only levels 3 and 4, which revive.
			         if (unit != null && unit.isInBattle)
			         {
			             switch (item.level)
			             {
			                 case 0:
			                	  
			                     if (this.game.activeAnim == null)
			                         text = "只能在战斗中使用";
			                     else  
			                     {
			                            // Status 35 is removed first, and then a fresh one with
			                            // value 200 and limit 3 is put in.
			                            BattleUnit.removeItem(unit, 35);
			                            BadgeDrawer boost = new BadgeDrawer();//战斗状态
			                            boost.level=35; 
			                            boost.value=200;
			                            boost.limit=3;//3回合
			                            BattleUnit.replaceItem(unit, boost);
			                           
			                          
			                       }
			                     break;

			                 case 1:
 
			                     if (this.game.activeAnim == null)
			                    	 text = "只能在战斗中使用";
			                     else
			                     {
			                         BadgeDrawer boost = new BadgeDrawer();
			                         boost.level=38;
			                         boost.value = 80;
			                         boost.limit=5; //5回合
			                         BattleUnit.replaceItem(unit, boost);
			                        
			                     }
			                     break;

			                 case 2:
			                     // Energy is filled to maxEnergy at once; delta is then reused for
			                     // the hp gap, which is the value returned, while hp itself rises
			                     // only when activeAnim is null.
			                     delta[i] = unit.maxEnergy;//内力
			                     delta[i] -= unit.energy;
			                     unit.energy += delta[i];
			                     delta[i] =unit. maxHp;
			                     delta[i] -= unit.hp; 
			                     if (this.game.activeAnim == null)//没有动画
			                     {
			                         unit.hp += delta[i];
			                         text = this.game.describeUnit(unit, true) + "状态全满";
			                        
			                     }
			                     break;
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
								// delta ends as the amount actually gained after capping: hp 900,
								// maxHp 1000 and level 6 give 1500, which is capped to 1000, so
								// delta is 100; with activeAnim set, hp is left unchanged here.
								delta[i] = unit.hp;
			                    delta[i] += hpRestores[item. level-5];
			                    if (delta[i] > unit.maxHp) delta[i] = unit.maxHp;
			                    delta[i] -= unit.hp;
			                    if (this.game.activeAnim == null)
			                    {
			                        unit.hp += delta[i];
			                        text = this.game.describeUnit(unit, true) + "体力恢复了" + delta[i];
			                        
			                    }
			                    break;

							case 10:
							case 11:
							case 12:
							case 13:
							case 14:
								delta[i] = unit.energy;
			                    delta[i] += energyRestores[item. level-10];
			                    if (delta[i] > unit.maxEnergy) delta[i] = unit.maxEnergy;
			                    delta[i] -= unit.energy;
			                    if (this.game.activeAnim == null)
			                    {
			                        unit.energy += delta[i];
			                        text = this.game.describeUnit(unit, true) + "内力恢复了" + delta[i];
			                       
			                    }
			                    break;

							case 15:
							case 16:
							case 17:
							case 18:
							case 19:
			                     // Experience is added only below maxLevel, but the message names
			                     // the amount either way; delta stays 0 for these levels.
			                     if (this.game.activeAnim == null)
			                     { 
			                         boolean levelup = false;
			                         if (unit.level < unit.maxLevel)
			                             levelup = this.game.addExperience(unit, expGains[ item.level-15], false);

			                         text = this.game.describeUnit(unit, true) + "获得经验" +  expGains[item. level-15] +
			                                (levelup ?  "," +  game.describeUnit(unit, true) + "升级了" : "");
			                         
			                         break;
			                     }
			                     else
			                     {
			                         text = "战斗中不可使用";
			                     }
			                     break;
			             }
			         }
			         else if (unit != null && !unit.isInBattle)
			         {//不在战斗中可以复活
			             if ( item.level == 3)
			             {
			                 unit.isInBattle = true;
			                 // Revives with 10% of maxHp and a floor of 1, so maxHp 250 gives 25
			                 // and maxHp 5 gives 1; hp is raised whether or not activeAnim is set.
			                 delta[i] = (unit.maxHp /10);//复活这里血量是10%
			                 if (delta[i] == 0) delta[i] = 1;
			                 unit.hp +=delta[i];
			                 if (this.game.activeAnim == null)
			                     text = this.game.describeUnit(unit, true) + "复活了";
			             }
			             else if (item.level == 4)
			             {
			                 if (this.game.activeAnim == null)
			                     text = "只能在战斗中使用";
			                 else if (BattleUnit.hasItem(unit, 5))
			                 {
			                	  // Needs status 5 on the unit and removes it afterwards; maxHp
			                	  // 1000 gives 150.
			                	  delta[i] = (unit.maxHp * 15 /100);//战斗中复活可以回复15%
				                   if (delta[i] == 0) delta[i] = 1;
				                   unit.isInBattle = true;
				                   unit.hp+= delta[i];
			                       BattleUnit.removeItem(unit, 5);//去除战斗中复活
			                 }
			             }
			         }
					// Queues at most one message per unit, and only while activeAnim is null.
					if ( !text.equals("") && this.game.activeAnim == null)
			         { 
						 
	                     this.game.queueMessage(text);
	                  
		                 
						 
					 }
			       
			    }

			     return delta;
			  
	    }
}
