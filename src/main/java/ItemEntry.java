/**
 * Holds one item template's fields, which ItemTable and ItemEffects read by item id.
 */
public final class ItemEntry {
    // 道具表项
    
    short   id ;
    String  name;
    short[] baseStats=null;
	String description="";
    short attack; 
	short defense;
    byte type;
    short requiredLevel=0;
    byte quality;
    boolean visible;
    boolean equippable;
	boolean tradable;
    byte category;
  
    short stock=0;
	 

}
