import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One map instance at a time, kept in instance; open() creates it, and exitMap() and clearInstance()
 * clear it. Mode 0 shows the hero at the start point with rings at the cursor, and mode 1 moves
 * the hero as the cursor.
 */
public final class WorldMap {
    //world map data
    static MapPoint[] worlds;                           // places shown on the map
    static boolean[]  ACTIVE;                           // per place: open from the start (@open=1)
    private  Image             mapImg;                  // world map image object
    private  Image             posImg;                  // place icons image object
    private  Image             markerImg;                 // point marker image object
    private  int               startPX  = 0;            // cursor position when the map was opened
    private  int               startPY  = 0;
    static WorldMap instance;
    private static GameScreen screen;
    
    private int[][] cameraPositions = null;
    private int   cameraPX      = 0;                  // x coordinate of the cursor on the map
    private int   cameraPY      = 0;                  // y coordinate of the cursor on the map
    
    //capabilities for the scrolling utilization
    private  int               startMapView = 0;     
    private  boolean           started      = false;
    private static   int               selected     = 0;     // hovered point index
    private static   int               mode         = 0;     // work way: 0- auto mode (from a player), 1- user mode
    private  int               enter        = -1;    // countdown before the map closes; input is blocked while set
    private static   int               lastState     = -1;   // game mode restored when the map is closed
    private  int               halfViewW;            // half of the visible map width
    private  int               halfViewH;            // half of the visible map height
    private  int               centerX      = 0;     // x offset of the map image on the screen
    private  int               centerY      = 0;     // y offset of the map image on the screen
    private  int               targetPX     = -1;    // target x coordinat of the cursor which the point image latches onto
    private  int               targetPY     = -1;    // target y coordinat of the cursor which the point image latches onto
    private  int               viewSpeed      = 4;     // speed of moving the cursor
    private static   int               savedDirection;     // hero direction saved when the map was opened
   
    
    /*
     * Reads the places from /option/world.txt, lines ending in "\r\n", in this order:
     *   @count=N
     *   @world|@x=..|@y=..|@labelX=..|@labelY=..|@map=..|@entryX=..|@entryY=..|@dir=..|@open=..|@name=..
     * x,y: the point on /bigworld/bigmap.png; labelX,labelY: its place icon; map: the level id
     * entered; entryX,entryY: the hero's start there in pixels (snapped to a tile); dir: its
     * facing, 0 up, 1 right, 2 down, -1 left; open: 1 when the place is open from the start;
     * name runs to the end of the line. N lines follow @count, one per place.
     */
    static void loadWorlds(GameCanvas canvas) {
        String s = canvas.readResource("/option/world.txt");
        int index = s.indexOf("@count=", 0);
        int end = s.indexOf("\r\n", index);
        worlds = new MapPoint[Integer.parseInt(s.substring(s.indexOf("=", index) + 1, end))];
        ACTIVE = new boolean[worlds.length];
        for (int i = 0; i < worlds.length; i++) {
            index = s.indexOf("@world|", end);
            end = s.indexOf("\r\n", index);
            String line = s.substring(index, end);
            MapPoint p = new MapPoint();
            p.pointX = (short) readField(line, "@x=");
            p.pointY = (short) readField(line, "@y=");
            p.labelX = (short) readField(line, "@labelX=");
            p.labelY = (short) readField(line, "@labelY=");
            p.mapId = (byte) readField(line, "@map=");
            p.entryX = (short) readField(line, "@entryX=");
            p.entryY = (short) readField(line, "@entryY=");
            p.entryDir = (byte) readField(line, "@dir=");
            ACTIVE[i] = readField(line, "@open=") == 1;
            p.name = line.substring(line.indexOf("@name=") + 6);
            worlds[i] = p;
        }
    }

    /* The int after key, up to the next "|". */
    private static int readField(String line, String key) {
        int index = line.indexOf(key) + key.length();
        return Integer.parseInt(line.substring(index, line.indexOf("|", index)));
    }

    /*
     * Selects the map point under the given cursor position, or -1 when there is none.
     */
    private static  void selectPointAt(int x, int y) {        
        // Reset first so that a cursor over no point leaves nothing selected; the first
        // overlapping point, the lowest index, wins.
        selected = -1;
        for( int i=0; i< worlds.length; i++) {
            // A 16x16 box starting 8 px left of the cursor is tested against a 10x10 box at each
            // point.
            if( GameScreen.rectsOverlap( x-8, y, 16, 16, worlds[i].pointX, worlds[i].pointY, 10, 10) ) {
                selected = i;
                return;
            }
        }
    }
     
    /*
     * Sets up the visible area and places the cursor on the given point.
     */
    public final  void open(int startPoint){
        startMapView = 0;
        // Auto mode scrolls 6 px per key and user mode 4.
        viewSpeed  = 6;
        if( mode == 1) {
            viewSpeed = 4;
        }
        // The visible area is capped at 240x320, the map size; paint centres it on larger screens.
        if (GameScreen.canvas.getWidth() > mapW) {
            viewW_S = mapW;
        } else {
            viewW_S = GameScreen.canvas.getWidth();
        }
        if (GameScreen.canvas.getHeight() > mapH) {
            viewH_S = mapH;
        } else {
            viewH_S = GameScreen.canvas.getHeight();
        }
        // Must be a valid index into worlds, because worlds[selected] is read unchecked just
        // below.
        selected
                = startPoint;
        halfViewW = viewW_S / 2;
        halfViewH = viewH_S / 2;
            // camera positioning
            cameraPX = worlds[selected].pointX;
            cameraPY = worlds[selected].pointY;
            // Needs halfViewW and halfViewH, so they must be set before this call.
            setCameraCenter( cameraPX, cameraPY);
        // The start position is where mode 0 draws the hero, and it decides where paint puts the
        // name bar.
        startPX = cameraPX;
        startPY = cameraPY;
        started = false;
        // This may replace the given point with a lower-index point whose box also overlaps the
        // cursor.
        selectPointAt(cameraPX, cameraPY);
    }

    private WorldMap(GameScreen _scr, int startPoint, int worldMapNumber, int forceWorldMode, int imgIndex, int lastState) {
        WorldMap.lastState = lastState;
        WorldMap.screen = _scr;
        markerImg = GameUtil.loadImageIfNull( markerImg, "/bigworld/mappoint.png");
        posImg = GameUtil.loadImageIfNull( posImg, "/bigworld/bm.png");
        mode = forceWorldMode;
        viewSpeed = 6;
        enter = -1;
        centerX = (WorldMap.viewW_S - WorldMap.mapW) >> 1;
        centerY = (WorldMap.viewH_S - WorldMap.mapH) >> 1;
        selected = startPoint;
        open( startPoint);
    }
    
    /*
     * Sets center of the camera
     *
     *  cX           X position of center
     *  cY           Y position of center
     */
    private void setCameraCenter(int cX, int cY) {
        centerX = cX - halfViewW;
        if (centerX <= 0) {
            centerX = 0;
        } else if( centerX >= mapW - viewW_S ){
            centerX = -( mapW - viewW_S);
        } else {
            centerX = -centerX;
        }
        
        centerY = cY - halfViewH;
        if( centerY <= 0 ){
            centerY = 0;
        } else if( centerY >= mapH - viewH_S ){
            centerY = -(mapH - viewH_S);
        } else {
            centerY = -centerY;
        }        
    }
    
    /*
     * Draws the hero sprite.
     */
    private static void drawPlayer( Graphics _g, int x, int y){
        AnimationData animPlayer = screen.getTileData(screen.player);
          AnimationData.draw( animPlayer, _g, x , y , screen.player.currentFrame, screen.player.elapsed, false);

    }
    
    /*
     * Get world map image object.
     */
    private Image getMap(){
        // The image is loaded lazily; release() drops it, so the next call reloads it.
        if( mapImg == null) {
            mapImg = GameUtil.loadImageIfNull( mapImg, "/bigworld/bigmap.png");
        }    
         return mapImg;
    }
    
    /*
     * Draw map interface.
     */
    final void paintWorldMenu( final Graphics _g){
        int shX = 0;
        int shY = 0;
        
        _g.setColor( 0 , 0, 0);
        // Clears the whole screen, because the map may be smaller than the display.
        _g.fillRect( 0, 0, GameScreen.canvas.getWidth(), GameScreen.canvas.getHeight());
        
        // Centres the capped view: a width of 320 gives shX = (320-240)/2 = 40.
        if( GameScreen.canvas.getWidth() > mapW) {
            shX = (GameScreen.canvas.getWidth() - WorldMap.viewW_S) / 2;
        }
        if( GameScreen.canvas.getHeight() > mapH) {
            shY = (GameScreen.canvas.getHeight() - WorldMap.viewH_S) / 2;
        }
        
		    int color = _g.getColor();
        _g.drawImage( getMap(), centerX+shX , centerY+shY, 0);
        for(int i= 0; i<worlds.length; i++) {
            // centerX is never positive, so its absolute value is the scroll amount; this converts
            // map coordinates to view coordinates.
            int x  = worlds[i].pointX - Math.abs( centerX );
            int y  = worlds[i].pointY - Math.abs( centerY );
            int nx = worlds[i].labelX - Math.abs( centerX );
            int ny = worlds[i].labelY - Math.abs( centerY );             
            // Only points inside the view plus a 10 px margin are drawn, and a label is drawn only
            // when its point is.
            if(( x >= 0) && ( x < WorldMap.viewW_S + 10) &&
                    ( y >= 0) && ( y < WorldMap.viewH_S + 10)) {
                // An unvisited place gets the lower icon row and no blinking.
                if(  GameScreen.mapScripts[i] == false) {
                    _g.drawImage( markerImg, x+shX, y+shY, 0);
                    drawPlaceIcon( _g,nx+shX, ny+shY,worlds[i].name, false);
                } else {
                    // the selected point blinks
                    if( !( selected == i)||( (GameScreen.frameCounter/3)%2 == 0)){
                        _g.drawImage( markerImg, x+shX, y+shY, 0);
                    }
                    drawPlaceIcon( _g,nx+shX, ny+shY, worlds[i].name, true);   
                }
            }
        }
        if( selected >=0) {
            final int w = GameScreen.canvas.getWidth();
            final int h = GameScreen.canvas.getHeight();
            final int fH = GameCanvas.font.getHeight();
            int yofs=0;
            // The bar normally sits at the top; it moves to the bottom when the start point is
            // within the top 50 px.
            if( startPY < 50) {
                yofs=h - fH;
            }            
            GameScreen.drawFrame( _g, 0, yofs, w, fH);
            String s = new StringBuffer().append( "\u63095\u952e\u8fdb\u5165   ").append( worlds[ selected].name).toString();
            // An unvisited place shows only its name, without the prefix.
            if( GameScreen.mapScripts[selected] == false) {
                s = worlds[ selected].name;
            }
            _g.setColor( 0xFFFFFF);
            _g.drawString( s, (w-GameCanvas.font.stringWidth( s))>>1, yofs, 0);
        } 
        if( mode == 0) {
            // Mode 0 draws the hero fixed at the start point and three pulsing rings at the
            // cursor.
            drawPlayer( _g, startPX - Math.abs(centerX) + 5 + shX , startPY - Math.abs(centerY) + 10 + shY);
            final int markX = cameraPX - Math.abs(centerX) + 6  + shX ;
            final int markY = cameraPY - Math.abs(centerY) + 6 + shY ;
            // Ring size is 20 - frame%20, shrinking from 20 to 1, and half of it is subtracted to
            // keep the ring centred. Phases 0, 15 and 25 stagger the rings: at frame 7 the sizes
            // are 13, 18 and 8.
            int ringSize = 20;
            int ringX = markX - ( ( ringSize - (GameScreen.frameCounter)%ringSize ) >>1);
            int ringY = markY - ( ( ringSize - (GameScreen.frameCounter)%ringSize ) >>1);
            
            int colorBeforeRings = _g.getColor();
            _g.setColor(0,0,255);
            _g.drawRoundRect ( ringX, ringY, ringSize - (GameScreen.frameCounter)%ringSize, ringSize - (GameScreen.frameCounter)%ringSize, ringSize,ringSize);
            
            _g.setColor(255,0,0);
            ringX = markX - ( ( ringSize - (GameScreen.frameCounter + 15)%ringSize ) >>1);
            ringY = markY - ( ( ringSize - (GameScreen.frameCounter + 15)%ringSize ) >>1);
            _g.drawRoundRect( ringX, ringY , ringSize - (GameScreen.frameCounter + 15)%ringSize, ringSize - (GameScreen.frameCounter + 15)%ringSize, ringSize,ringSize);

            _g.setColor(0,255,0);
            ringX = markX - ( ( ringSize - (GameScreen.frameCounter + 25)%ringSize ) >>1);
            ringY = markY - ( ( ringSize - (GameScreen.frameCounter + 25)%ringSize ) >>1);
            _g.drawRoundRect( ringX, ringY , ringSize - (GameScreen.frameCounter + 25)%ringSize, ringSize - (GameScreen.frameCounter + 25)%ringSize, ringSize,ringSize);
            _g.setColor(colorBeforeRings);
        } else {
				// In mode 1 the hero itself marks the cursor.
				drawPlayer( _g, cameraPX - Math.abs(centerX) + shX, cameraPY - Math.abs(centerY) + 10 + shY );
        }  
        if( mode == 1) {
            if( selected != -1) {
                // A 14x21 cursor tile sits at the bottom centre, switching between tiles 0 and 1
                // every 3 frames.
                GameUtil.drawImageTile( _g, screen.cursorImage, 
                (  GameScreen.canvas.getWidth() - 14 ) >> 1 , 
                        GameScreen.canvas.getHeight() - 21, 
                        14, 
                        21, (GameScreen.frameCounter/3)%2);
            }
        }
          // Restores the colour read before drawing.
          _g.setColor(color);  

			    GameScreen.drawScrollArrows(_g, true, true);
			
    }
     
    /*
     * Each place has a 20 pixel wide column in the icon strip; the upper row is used for visited places.
     */
    private void drawPlaceIcon( Graphics _g, int x, int y, String name, boolean vis) {
        // The column order follows the icon strip; a name not listed here draws no icon.
        if( name.equals("\u9b3c\u5578\u5d16") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg,  0, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals("\u85cf\u5251\u5c71") ) {
            GameUtil.drawImageRegionClipped( _g , posImg, 20, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u957f\u5b89\u57ce") ) {
            GameUtil.drawImageRegionClipped( _g , posImg, 40, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u6012\u9f99\u6d1e") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 60, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u78a7\u82d4\u5c71") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 80, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u5e1d\u91ca\u6d1e") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 100, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u5316\u8776\u5c71") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 120, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u51dd\u9999\u5c71") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 140, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u9547\u9f99\u5c71") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 160, vis ? 0: 44, 20, 44, 0, x, y, 0);
        } else if( name.equals( "\u7fd4\u9e3e\u5761") ) {
            GameUtil.drawImageRegionClipped(  _g , posImg, 180, vis ? 0: 44, 20, 44, 0, x, y, 0);
        }
    }

    /*
     * Handles a key press, with GameScreen's codes: -1/50 up, -6/56 down, -2/52 left, -5/54
     * right, -20/53 fire, -21 left and -22 right soft key. State 8 replays its confirm key here.
     */
    final void handleKey( final int key){

        // While the cursor travels to a target, only key -21 is looked at, and the check below can
        // still block it.
        if( ( targetPX != -1) || ( targetPY != -1)) {
            if( key != -21) {
                return;
            }
        }

        // During the close countdown all keys are ignored.
        if( enter != -1) {
            return;
        }
        
        switch( key) {
            case -22:
                // In auto mode this closes the map; the key is released in both modes.
                if( mode == 0) {
                    exitMap();
                }
                screen.onKeyReleased();
            break;

            case -21:
            case -20:
            case 53:
                // In user mode entering takes two presses: the first shows a prompt, and a press
                // while confirmed is set travels. Unvisited places only show a dialog.
                if( mode == 1) {
                    if( selected != -1) {
                        if( GameScreen.mapScripts[selected] == false) {                                                    
                            GameScreen.showMessage(worlds[ selected].name + "\u6682\u65f6\u4e0d\u80fd\u8fdb\u5165\uff01", null);
                            screen.onKeyReleased();
                            return;
                        }                    
                        if( !GameScreen.confirmed) {
                            GameScreen.startMessage( "\u662f\u5426\u524d\u5f80 " + worlds[ selected].name + " ?");
                            } else {
                                GameScreen.confirmed = false;
                                // currentPlace is the current place, the start point of the next open().
                                screen.currentPlace = selected;
                                // Switches to the loading screen (state 15) with a fresh bar.
                                GameScreen.addProgress( 0, false);
                                // The map is released before the level loads; the case still ends
                                // with a second onKeyReleased().
                                instance.clearInstance();                    
                                GameScreen.addProgress( 1, false);
                                instance = null;
                                GameScreen.addProgress( 1, false);
                                // Restores the hero direction saved by open().
                                screen.player.direction = savedDirection;
                                GameScreen.addProgress( 1, false);
                                Sprite.selectAnim( screen.player);
                                GameScreen.addProgress( 1, false);
                                final int pX = GameScreen.snapToTileX(  worlds[selected].entryX);
                                final int pY = GameScreen.snapToTileY( worlds[selected].entryY);
                                GameScreen.addProgress( 1, false);
                                // enterLevel also drops the floating texts and the history.
                                screen.enterLevel( worlds[selected].mapId, pX, pY, worlds[selected].entryDir);
                                screen.player.posX = screen.heroX;
                                screen.player.posY = screen.heroY;
                                GameScreen.state = 2;
                                screen.onKeyReleased();
                            }
                        }
                } else {
                    // In auto mode any select key just closes the map.
                    exitMap();    
                }
                screen.onKeyReleased();
            break;

            case 52:
            case -2://aera rule
                if( mode == 1) {
                    // In user mode the hero turns with the cursor: -1 left, 1 right, 2 down, 0 up,
                    // the same values tick() uses.
                    screen.player.direction = -1;
                    Sprite.selectAnim( screen.player);
                    screen.actionCount++;
                }
                cameraPX -= viewSpeed;
                if( cameraPX < 0) {
                    cameraPX = 0;
                }
                setCameraCenter( cameraPX, cameraPY);
                // The selection is recomputed after every step, so moving off a point clears it.
                selectPointAt( cameraPX, cameraPY);
            break;
            
            case 54:
            case -5://aera rule
                if( mode == 1) {
                    screen.player.direction = 1;
                    Sprite.selectAnim( screen.player);
                    screen.actionCount++;
                }
                cameraPX += viewSpeed;
                // The right edge clamps to the fixed map width, while the downward limit below
                // uses the image height minus 15.
                if( cameraPX > WorldMap.mapW) {
                    cameraPX = WorldMap.mapW;
                }
                setCameraCenter( cameraPX, cameraPY);
                selectPointAt( cameraPX, cameraPY);
            break;

            case 56:
            case -6://aera rule
                if( mode == 1) {
                    screen.player.direction = 2;
                    Sprite.selectAnim( screen.player);
                    screen.actionCount++;
                }
                cameraPY += viewSpeed;
                if( cameraPY > ( getMap().getHeight()-15) ) {
                    cameraPY = getMap().getHeight()-15;
                }
                setCameraCenter( cameraPX, cameraPY);
                selectPointAt( cameraPX, cameraPY);
            break;

            case 50:
            case -1://area rule
                if( mode == 1) {
                    screen.player.direction = 0;
                    Sprite.selectAnim( screen.player);
                    screen.actionCount++;
                }
                cameraPY -= viewSpeed;
                if( cameraPY < 0) {
                    cameraPY = 0;
                }
                setCameraCenter( cameraPX, cameraPY);
                selectPointAt( cameraPX, cameraPY);
            break;
				

            case 48:
                // Key 0 opens the state-38 menu, as on the field; leaving it returns here.
                GameScreen.addHistoryEntry();
                screen.onKeyReleased();
            break;
				
            default:
                if( mode == 0) {
                    exitMap();
                }
            break;
        }
    }

    /*
     * Moves the cursor towards its target and animates the hero.
     */
    final void tick(){
        Sprite.advanceFrame( screen.player);
        // enter counts down once per tick and closes the map when it reaches 0; -1 means no
        // countdown.
        if( enter != -1) {
            --enter;
            if( enter == 0) {
                exitMap();
            }
        }
        
        // Each axis steps by viewSpeed and snaps to its target once it reaches or passes it; then
        // the target becomes -1. x 100 to 110 at speed 4 goes 104, 108, then 112 snapped to 110.
        // When both axes move, the y direction sets the facing.
        if( ( targetPX != -1) || ( targetPY != -1)) {
            Sprite.selectAnim( screen.player);
            if( targetPX != -1) {
                if( cameraPX < targetPX) {
                    cameraPX += viewSpeed;
                    screen.player.direction = 1;
                    if( cameraPX >= targetPX) {
                        cameraPX = targetPX;
                        targetPX = -1;
                    }
                } else if( cameraPX >= targetPX) {
                    cameraPX -= viewSpeed;
                    screen.player.direction = -1;
                    if( cameraPX <= targetPX) {
                        cameraPX = targetPX;
                        targetPX = -1;
                    }
                }
            }
            
            if( targetPY != -1) {
                if( cameraPY < targetPY) {
                    cameraPY += viewSpeed;
                    screen.player.direction = 2;
                    if( cameraPY >= targetPY) {
                        cameraPY = targetPY;
                        targetPY = -1;
                    }
                } else if( cameraPY >= targetPY) {
                    cameraPY -= viewSpeed;
                    screen.player.direction = 0;
                    if( cameraPY <= targetPY) {
                        cameraPY = targetPY;
                        targetPY = -1;
                    }
                }
            }
            screen.actionCount++;
            // The selection is not updated during target travel.
            setCameraCenter( cameraPX, cameraPY);
        }
    }

    /*
     * Closes the map, releases the object and restores the previous mode.
     */
    private static void exitMap(){
        instance.clearInstance();
        instance= null;
        screen.buildMapCache();
        screen.player.direction = savedDirection;
			Sprite.selectAnim( screen.player);
        GameScreen.state = lastState;
    }

    /**
     * Drops the images so they can be collected; a new instance reloads them.
     */
    final void clearInstance(){
        markerImg = null;
        mapImg = null;
        posImg = null;
        instance = null;
    }
    
    static void open(  GameScreen _scr, int startPoint, int worldMapNumber, int forceWorldMode, int imgIndex, int lastState) {
        // Buffers and sprites are cleared before the map images load.
        _scr.releaseResources( true);
			   _scr.releaseImages();
        // An existing instance is reused as it is: its start point, mode and lastState are not
        // applied again.
        if( instance == null){

            instance = new WorldMap( _scr, startPoint, worldMapNumber, forceWorldMode, -1, lastState);
             
        }
        // screen is set by the constructor, so on first entry it exists by this line. The saved
        // direction is restored when the map closes.
        savedDirection = screen.player.direction;
        // A confirm left set elsewhere (the main menu's new game sets it) would skip the prompt.
        GameScreen.confirmed = false;
        GameScreen.state = 72;
        screen.onKeyReleased();
    }
    
    /**
     * setCameraCenter clamps against these fixed sizes, not against the loaded image.
     */
    private static int mapW = 240;     // world map width
    private static int mapH = 320;     // world map height
    private static int viewW_S;                // visible map width
    private static int viewH_S;                // visible map height
    
}
