/**
 * Holds an index given at construction and an active flag, which starts false.
 */
public class Slot {
	public Slot(int pIndex){
		index=pIndex;
		active=false;
	}
	int index;
	boolean active=false; 
}
