public final class MapPoint {
     
    String name;
    /** X,Y position of the point on the world map */    
    short pointX;
    short pointY;
    
    /** X,Y position of the place icon on the world map */    
    short labelX;
    short labelY;
    
    /**
     * Used with entryX and entryY when travelling to this point.
     */
    byte  mapId;    
    byte  entryDir;
    short entryX;
    short entryY;
}
