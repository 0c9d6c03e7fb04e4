/*
 * Loads a layered map from a resource stream and paints it as a scrolling backdrop. Static tile
 * objects are cached in two offscreen images, and animated sprites are drawn on top every frame.
 * load fills the shared static state (layers, tile sets, animation names) and pairs with release
 * through a counter; setViewport allocates the buffers; setScroll or paint then draw. When the
 * scroll changes, paint copies the previous frame into the back buffer shifted by the scroll
 * delta, has drawObject fill only the newly exposed strips, and swaps the buffers. The front
 * buffer is then copied to the screen, and type-2 layers draw their sprites through Animation.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state lives in static fields, so there is one backdrop at a time and every method works on
 * the same fields.
 */
public final class Backdrop {

     	/**
     	 * Flat list of tile set keys: entries 2k and 2k+1 form pair k and are passed together to
     	 * the ResourceUtils get, acquire and release calls.
     	 */
     	private static String[] 	resourcePairs;
    /**
     * Layer flagged in the file; paint leaves it out of the cached backdrop. If several layers
     * carry the flag, the last one read is kept.
     */
    public static FrameData		playerLayer;
	/**
	 * Animation names indexed by a layer's animIndex; load acquires each from Animation and
	 * release releases each.
	 */
	private static String[] 	layerNames;
	/**
	 * Per-layer switch checked when caching the backdrop; load sets every entry to true.
	 */
	private static boolean[]	layerVisible;
	private static FrameData[]	layers;

	/**
	 * Shared holder for object names read out of objects, used by both drawObject and
	 * restartAnimations.
	 */
	private static String scratchText;
    public static short  		mapWidth;
    public static short 		mapHeight;
    public static byte			version;
    /**
     * Top-left of the view in map pixels; paint clamps it to the map when given a graphics object.
     */
    public static int  			scrollX;
    public static int			scrollY;

    /**
     * Scroll position at the end of the last paint or viewport change; paint shifts the old image
     * by lastScroll minus scroll.
     */
    private	static int			lastScrollX;
    private	static int			lastScrollY;
    /**
     * Outside headless mode, frontBuffer and backBuffer point to bufferA and bufferB in some
     * order, and paint swaps them after each redraw.
     */
    private	static Image 		frontBuffer;
    private	static Image 		backBuffer;
    private	static Image 		bufferA;
    private	static Image 		bufferB;

    private	static int 			viewHeight;
    private	static int 			viewWidth;

    /**
     * When true, setViewport allocates no images and paint draws the layers straight onto the
     * caller's graphics on every call.
     */
    private	static boolean		headless;

    static { release(); }

	/**
	 * Tile set per layer, found through the layer's sheetIndex; a layer whose entry is null is
	 * left out of the cached backdrop.
	 */
	private static SpriteSheet[]	sheets = null;
	/**
	 * Counts load calls not yet matched by release. Only the first load reads the file, and only
	 * the release that brings the count back to zero frees anything; the static block above runs
	 * release while this is still 0, so it returns at once.
	 */
	private	static byte	initCount = 0;
	
    /**
     * Restarts the animation of every sprite record (mode byte 2) in type-2 layers, keyed by the
     * layer's animation name and the record's own name.
     */
    public	static void restartAnimations( long curTimeMillis ) {
	// NOTE - don't update animations if curTimeMillis is less than 0
	if( ( curTimeMillis < 0 ) || ( layers == null ) || ( layers.length == 0 ) )
	    return;

	FrameData layer;
	String name;
	byte[] data;
	int packet;

	for( int i = 0; i < layers.length; i++ ) {
	    if( ( layer = layers[i] ).type == 2 ) {
		name = layerNames[ layer.animIndex ];
		data = layer.objects;
		// objectOffsets holds two-byte offsets into objects. Only type-2 records, the sprites, get their
		// animation restarted.
		for( int j = 0; j < layer.objectOffsets.length; j += 2 )
		    if( data[ packet = ResourceUtils.readBigEndianShort( layer.objectOffsets, j ) ] == 2 ) {
			// skip the object header up to the length-prefixed name
			packet += 7;
			// The byte at packet is the name length, and the name follows it. The 7 skipped bytes
			// match the mode byte, two two-byte positions and the two offset bytes that drawObject
			// reads in case 2 when positionScale is 1.
			scratchText = new String( data, packet + 1, data[ packet ] );
			Animation.restartSprite( name, scratchText, curTimeMillis );
		    }
	    }
	}
    }

    /**
     * Sets the view rectangle and allocates two view-sized images. Only the front one is filled,
     * so a full redraw needs setScroll or a paint whose scroll differs from the one set here.
     */
    public	static void setViewport( int scrollX, int scrollY, int viewWidth, int viewHeight ) {
	Backdrop.scrollX = scrollX;
	Backdrop.scrollY = scrollY;
	Backdrop.viewWidth = viewWidth;
	Backdrop.viewHeight = viewHeight;

	// clean up old backbuffer memory before reallocating new backbuffers
	bufferB = bufferA = null;

	if( !headless ) {
	    bufferA = ResourceUtils.createImage( viewWidth, viewHeight );
	    bufferB = ResourceUtils.createImage( viewWidth, viewHeight );

	    frontBuffer	= bufferA;
	    backBuffer	= bufferB;
	    Graphics g;
	    // clear front-buffer only
	    (g = frontBuffer.getGraphics()).setColor( 7912960 );
	    g.fillRect( 0, 0, Backdrop.viewWidth, Backdrop.viewHeight );
	}
	// Setting lastScroll to scroll means the next paint sees no shift and skips the redraw, unless
	// the scroll moves or g is null.
	lastScrollX = scrollX;
	lastScrollY = scrollY;
     }

    /**
     * Undoes one load. A zero count does nothing, and only the call that reaches zero clears the
     * fields and releases each animation name and tile set pair that load acquired.
     */
    public	static void release() {
	if( initCount == 0 ) return;
	if( --initCount != 0 ) return;

	layers = null;
	version = -1;
	mapHeight = mapWidth = -1;
	viewHeight = viewWidth = scrollY = scrollX = -1;
	bufferA = frontBuffer = bufferB = backBuffer = null;
	playerLayer = null;

	for( int i = 0; i < layerNames.length; i++ ) Animation.release( layerNames[i] );
	for( int i = 0; i < resourcePairs.length >> 1; i++ )	
		ResourceUtils.releaseTileSet( resourcePairs[ i << 1 ], resourcePairs[ ( i << 1 ) + 1 ]);

	sheets = null;
	layerNames = null;
	resourcePairs = null;
    }

    /**
     * Reads, in order: version, map size, tile set pairs, animation names, and then for each layer
     * a header and three byte blocks. The stream is opened before the count is checked, so a
     * missing resource throws without changing the count; later calls close the stream and only
     * raise the count.
     */
    public	static void load( String resource ) throws IOException {
	DataInputStream dis;
	if( ( dis = ResourceUtils.openStream( resource ) ) == null) throw new IOException();
	
	if(initCount++ != 0) { dis.close(); return; }

	version = dis.readByte();
	mapWidth = ResourceUtils.readShort( dis );
	mapHeight = ResourceUtils.readShort( dis );

	// The pair count is one unsigned byte, doubled for the flat array, so 3 pairs give 6 strings.
	resourcePairs = new String[ ResourceUtils.unsignedByte( dis.readByte() ) << 1 ];
	for( int i = 0; i < resourcePairs.length >> 1; i++ ) {
	    resourcePairs[ i << 1 ] = ResourceUtils.readString( dis );
	    resourcePairs[ ( i << 1 ) + 1 ] = ResourceUtils.readString( dis );
	}

	// Unlike the pair and layer counts, the name count is a full int.
	layerNames = new String[ ResourceUtils.readInt( dis ) ];
	for( int i = 0; i != layerNames.length; i++ ) {
	    layerNames[i] = ResourceUtils.readString( dis );

	    // For version below 2, each name loses its last character before "3" is appended, so a
	    // read name "walk1" becomes "walk3"; from version 2 on it becomes "walk13".
	    if( version < 2 ) layerNames[i] = layerNames[i].substring( 0, layerNames[i].length() - 1 );
	    layerNames[i] = layerNames[i] + "3";
	}

	for( int i = 0; i < layerNames.length; i++ ) {
	    Animation.acquire( layerNames[i] );
	}

	SpriteSheet sheet;
	for( int i = 0; i < resourcePairs.length; i += 2 ) {
	 	// If the pair is not available yet, its group is loaded by the first string and looked up
	 	// again. That result is not kept here because each layer looks its tile set up below.
	 	if( ( sheet = ResourceUtils.getTileSet( resourcePairs[i], resourcePairs[i+1] ) ) == null ) {
			ResourceUtils.loadTileSets( resourcePairs[i] );
	    		ResourceUtils.getTileSet( resourcePairs[i], resourcePairs[i+1] );
	 	}
	    ResourceUtils.acquireTileSet( resourcePairs[i], resourcePairs[i+1] );
	}

	FrameData layer;
	// The layer count is one unsigned byte, so there are at most 255 layers.
	layers = new FrameData[ ResourceUtils.unsignedByte( dis.readByte() ) ];
	int packetLen;
	layerVisible = new boolean[ layers.length ];
	sheets = new SpriteSheet[ layers.length ];

	for( int i = 0; i < layers.length; i++ ) {
	    layerVisible[i] = true;
	    layer = layers[i] = new FrameData();

	    // positionScale sets the position format, and type 2 marks sprite layers; cellWidth and
	    // cellHeight give a grid layer's cell size.
	    layer.positionScale	= dis.readByte();
	    layer.type	= dis.readByte();
	    layer.sheetIndex 	= dis.readByte();
	    layer.animIndex 	= dis.readByte();
	    layer.cellWidth	= ResourceUtils.readShort( dis );
	    layer.cellHeight = ResourceUtils.readShort( dis );

	    // sheetIndex picks a pair, so its two strings sit at 2 * sheetIndex and the index after
	    // it.
	    sheets[i] = ResourceUtils.getTileSet( resourcePairs[ layer.sheetIndex << 1 ], resourcePairs[ ( layer.sheetIndex << 1 ) + 1 ] );

	    if( dis.readBoolean() )
		playerLayer = layer;

	    // Each block is an int length followed by that many bytes. read may return fewer bytes
	    // than asked, so each loop repeats until the block is full.
	    packetLen = ResourceUtils.readInt( dis );
	    layer.objects = new byte[ packetLen ];
	    for( int offset = 0; offset != packetLen;
		    offset += dis.read( layer.objects, offset, packetLen - offset ) );

	    // Two bytes per object: a big-endian offset of its record in objects.
	    packetLen = ResourceUtils.readInt( dis );
	    layer.objectOffsets = new byte[ packetLen ];
	    for( int offset = 0; offset != packetLen;
		   offset += dis.read( layer.objectOffsets, offset, packetLen - offset ) );

	    // Empty for freely placed layers; otherwise chunks that group objects by grid cell, which
	    // paint reads.
	    packetLen = ResourceUtils.readInt( dis );
	    layer.cells = new byte[ packetLen ];
	    for( int offset = 0; offset != packetLen;
		    offset += dis.read( layer.cells, offset, packetLen - offset ) );
	}

	dis.close();
    }

    /**
     * Moves the view without shifting the old image. lastScroll equals scroll, and outside
     * headless mode paint with a null graphics redraws every object in full into the back buffer
     * and swaps it to the front.
     */
    public	static void setScroll( int scrX, int scrY ) {
	lastScrollX = scrollX = scrX;
	lastScrollY = scrollY = scrY;
	
	if( !headless )
	    paint( null, 0, 0, 0L );
    }

    /**
     * Refreshes the cached backdrop when needed, copies it to g at screenX, screenY and draws
     * sprites on top. With a null g it only refreshes the cache.
     */
    public	static void paint( Graphics g, int screenX, int screenY, long curTimeMillis ) {
	SpriteSheet sheet;
	FrameData layer;
	int row;
	int tileIndex;

	// on a non-null graphics object, keep the scroll coordinates inside the map
        if( g != null ) {
            if( scrollX < 0 ) scrollX = 0;
            if( scrollY < 0 ) scrollY = 0;
            if( ( mapHeight - scrollY ) < viewHeight ) scrollY = mapHeight - viewHeight;
            // Example: mapWidth 320, viewWidth 176 and scrollX 200 leave only 120 pixels, so
            // scrollX becomes 144.
            if( ( mapWidth - scrollX ) < viewWidth ) scrollX = mapWidth - viewWidth;
        }

	// redraw backdrop only if the scroll coordinates have changed, when in headless mode or without a graphics object
	if( ( lastScrollX != scrollX ) || ( lastScrollY != scrollY ) || headless || ( g == null ) ) {
	    int shiftX = 0;
	    int shiftY = 0;

	    Graphics g2;
	    if( headless ) {
		// Headless drawing goes straight to g with zero shift, so drawObject draws each object
		// whole.
		g2 = g;
	    } else {
		// The delta is the old scroll minus the new one. Scrolling right by 4 gives shiftX -4, so
		// the old image lands 4 pixels further left and a 4-pixel strip on the right stays blank
		// for drawObject to fill.
		shiftX = lastScrollX - scrollX;
		shiftY = lastScrollY - scrollY;

		(g2 = backBuffer.getGraphics()).setColor( 7912960 );
		g2.setClip( 0, 0, viewWidth, viewHeight );
	    	g2.fillRect( 0, 0, viewWidth, viewHeight );
		
		g2.drawImage( frontBuffer, shiftX, shiftY, Graphics.TOP | Graphics.LEFT );
	    }
	    int startIndex;
	    int endIndex;
	    int startIndex2;
	    int endIndex2;
	    int oX;
	    int oY;
	    int mask;
	    int chunkLength;
	    int column;
	    for( int i = 0; i < layers.length; i++ ) {
		layer = layers[i];
		sheet = sheets[i];
	    	// The player layer and layers without a tile set stay out of the cache. Sprite records
	    	// in any layer are skipped here because the filter is 1.
	    	if( ( layerVisible[i] ) && ( sheet != null ) && ( layer != playerLayer ) ) {
		    if( ( layer.cells == null ) || ( layer.cells.length == 0 ) ) {
			// Without cells, every object in the layer is tried, limited only by the map bounds.
			for( int j = 0; j < layer.objectOffsets.length; j += 2 )
			    drawObject( g2, layer, sheet, ResourceUtils.readBigEndianShort( layer.objectOffsets, j ), shiftX, shiftY, (byte) 1, curTimeMillis, 0, 0, mapWidth, mapHeight );
		    } else {
		    	// With cell width 16, scrollX 40 and viewWidth 176, columns 2 through 13 are
		    	// visited.
		    	startIndex2 = scrollX / layer.cellWidth;
		    	endIndex2 = ( scrollX + viewWidth ) / layer.cellWidth;
		    	startIndex = scrollY / layer.cellHeight;
		    	endIndex = ( scrollY + viewHeight ) / layer.cellHeight;
			// each chunk holds its length, a row, a column and then objectOffsets indices of the objects in that tile
			for( int j = 0; j < layer.cells.length; j += chunkLength ) {
			    row = layer.cells[j+1];
			    column = layer.cells[j+2];
			    // The length byte is unsigned and includes the three header bytes, while row and
			    // column stay signed. Example: bytes 5, 3, 7, 0, 2 form a chunk for row 3, column
			    // 7 holding objects 0 and 2, and the next chunk starts 5 bytes on.
			    chunkLength = ( layer.cells[j] < 0 )? layer.cells[j] + 256 : layer.cells[j];
			    // Cells outside the visible columns and rows are skipped whole. The end indices
			    // are inclusive, so a partly visible last cell is kept.
			    if( column >= startIndex2 && column <= endIndex2 && row >= startIndex && row <= endIndex ) {
				oX = column * layer.cellWidth;
				oY = row * layer.cellHeight;
				for( int l = j + 3; l < j + chunkLength; l++ ) {
				    tileIndex = ( layer.cells[l] < 0 )? layer.cells[l] + 256 : layer.cells[l];
				    // tileIndex counts objectOffsets entries, and each entry is a two-byte offset into
				    // objects, hence the doubled index.
				    mask = ( ( layer.objectOffsets[ tileIndex + tileIndex ] << 8 ) | ( ( 255 ) & layer.objectOffsets[ tileIndex + tileIndex + 1 ] ) );
				    // The cell rectangle is the limit, so an object reaching past its cell is cut
				    // at the cell edge.
				    drawObject( g2, layer, sheet, mask, shiftX, shiftY, (byte) 1, curTimeMillis, oX, oY, layer.cellWidth, layer.cellHeight );
				}
			    }
			}
		    }
	    	}
	    }
	    // Swapping makes the freshly drawn image the front buffer, and the next redraw starts from
	    // it.
	    if( frontBuffer == bufferA ) {
		frontBuffer = bufferB;
		backBuffer = bufferA;
	    } else {
		frontBuffer = bufferA;
		backBuffer = bufferB;
	    }
	}
	
	if( g != null ) {
	    if( !headless ) {
            	g.setClip( screenX, screenY, viewWidth, viewHeight );
	    	g.drawImage( frontBuffer, screenX, screenY, Graphics.TOP | Graphics.LEFT );
	    }

	    // Layers of type 2 hold animated sprites. They are drawn onto the screen every frame
	    // with filter 2 instead of being cached in the backdrop.
	    for( int i = 0; i < layers.length; i++ ) 
		if((layer = layers[i]).type == 2) {
		    sheet = sheets[i];

		    for( int j = 0; j < layer.objectOffsets.length; j += 2 ) {
				// Here the view offset arguments carry the screen position, which case 2 adds to
				// the sprite's coordinates.
				drawObject( g, layer, sheet, ( layer.objectOffsets[j] << 8 )
		    					| (0xFF& layer.objectOffsets[ j + 1] ), screenX, screenY, (byte) 2, curTimeMillis, 0, 0, mapWidth, mapHeight );
		    }
		}
	    // Leaves g clipped to a fixed 176 by 220 area, not to the clip it had on entry.
	    g.setClip( 0, 0, 176, 220 );
	}

	// Recording the scroll here makes the next paint with the same scroll skip the cache redraw.
	lastScrollX = scrollX;
	lastScrollY = scrollY;
    }

    // draws the object at offset if its type matches filter; with a view offset only the newly exposed strips are drawn
    private	static void drawObject( Graphics g, FrameData parent, SpriteSheet sheet, int offset, int viewOffsetX, int viewOffsetY, byte filter, long time, int limitOffsetX, int limitOffsetY, int limitWidth, int limitHeight ) {
	byte	mode;
	Region r;
	int i;
	int range;
	int lX;
	int lY;
	int oX;
	int oY;
	byte[] data;
	int lX2;
	int lW;
	int lH;
	int aX2;
	int aY2;
	int aZ;
	int aW;
	int aW2;
	int aH2;

	// The mode byte comes first in each record. Records whose mode differs from filter are not
	// drawn; otherwise offset now points past the mode byte.
	if( ( mode = ( data = parent.objects )[ offset++ ] ) != filter )
	    return;

	// When positionScale is 1, positions are big-endian shorts. Any other value means unsigned bytes
	// scaled by positionScale, so byte 200 with positionScale 4 gives 800.
	if( parent.positionScale == 1 ) {
	    lX = ResourceUtils.readBigEndianShort( data, offset );
	    offset += 2;
	    lY = ResourceUtils.readBigEndianShort( data, offset );
	    offset += 2;
	} else {
	    lX = ( data[ offset++ ] < 0 )?( data[offset-1]+256 )*parent.positionScale : data[offset-1]*parent.positionScale;
	    lY = ( data[ offset++ ] < 0 )?( data[offset-1]+256 )*parent.positionScale : data[offset-1]*parent.positionScale;
	}

	// oX and oY are the object's position relative to the view's top-left corner.
	oX = lX - scrollX;
	oY = lY - scrollY;

	// lX, lY, lW and lH are the left, top, right and bottom edges of the limit rectangle in view
	// coordinates, cut to the view; lW and lH are edges, not sizes. Example: a cell at map x 32 of
	// width 16 with scrollX 40 gives lX 0 and lW 8.
	lX = limitOffsetX - scrollX;
	lY = limitOffsetY - scrollY;
	if( lX < 0 ) lX = 0;
	if( lY < 0 ) lY = 0;

	lW = limitWidth + limitOffsetX - scrollX;
	lH = limitHeight + limitOffsetY - scrollY;
	if( lW > viewWidth ) lW = viewWidth;
	if( lH > viewHeight ) lH = viewHeight;

	switch( mode ){
	case 1:
	    // With anchor TOP | LEFT, drawing the sheet at oX - r.x, oY - r.y puts region r at
	    // the object position. The clip keeps the rest of the sheet out.
	    r = sheet.regions[ range = ResourceUtils.readBigEndianShort( data, offset ) ];

	    // No shift means a full redraw: the whole region is clipped to the limit and to the view.
	    if( ( viewOffsetX == 0 ) && ( viewOffsetY == 0 ) )
	    {
		aX2 = oX;
		aY2 = oY;
		aW2 = r.width;
		aH2 = r.height;
		// Each clamp moves one edge inward and shrinks the size by the same amount, so the
		// opposite edge stays put.
		if( aX2 < lX ) { aW2 -= lX - aX2; aX2 = lX; }
		if( aY2 < lY ) { aH2 -= lY - aY2; aY2 = lY; }
		if( ( aX2 + aW2 ) > lW ) aW2 = lW - aX2;
		if( ( aY2 + aH2 ) > lH ) aH2 = lH - aY2;
		if( aX2 < 0 ) { aW2 += aX2; aX2 = 0; }
		if( aY2 < 0 ) { aH2 += aY2; aY2 = 0; }
		if( ( aW2 > 0 ) && ( aH2 > 0 ) ) {
		    g.setClip( aX2, aY2, aW2, aH2 );
		    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
	    	}
	    }
	    else if( ( viewOffsetX <= 0 )&& ( viewOffsetY < 0 ) ) {
	    	// Scrolled down and possibly right: the right strip of width -viewOffsetX is drawn
	    	// first, then the bottom strip of height -viewOffsetY across the full width.
	    	if( ( ( i = oY + r.height ) > 0 ) && ( oY < viewHeight ) ) {
		    // Example: viewWidth 176 and viewOffsetX -4 put the strip at x 172, so an object at oX
		    // 170 with width 16 gets clip x 172 and width 4.
		    if( ( ( oX + r.width ) > ( range = viewWidth + viewOffsetX ) ) && ( oX < viewWidth )&&( viewOffsetX != 0 ) ) {
			aX2 = oX;
			if( aX2 < range ) aX2 = range;
			if( ( range = oX + r.width ) > viewWidth ) range = viewWidth;
			aW2 = range - aX2;
			aY2 = oY;
			if( aY2 < 0 ) aY2 = 0;
			if( i < viewHeight ) range = i;
			else range = viewHeight;
			aH2 = range - aY2;
			if( aX2 < lX ) { aW2 -= lX - aX2; aX2 = lX; }
			if( aY2 < lY ) { aH2 -= lY - aY2; aY2 = lY; }
			if( ( aX2 + aW2 ) > lW ) aW2 = lW - aX2;
			if( ( aY2 + aH2 ) > lH ) aH2 = lH - aY2;
			if( aX2 < 0 ) { aW2 += aX2; aX2 = 0; }
			if( aY2 < 0 ) { aH2 += aY2; aY2 = 0; }
			if( ( aW2 > 0 ) && ( aH2 > 0 ) ) {
			    g.setClip( aX2, aY2, aW2, aH2 );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
		    // i is the top of the bottom strip; viewHeight 208 with viewOffsetY -8 gives 200.
		    i = viewHeight + viewOffsetY;
		    if( ( ( aY2 = oY + r.height ) > i ) && ( oX < viewWidth ) && ( ( oX + r.width ) > 0 ) ) {
			range = oY;
			if( range < i ) range = i;
			if( aY2 < viewHeight ) viewOffsetY = aY2;
			else viewOffsetY = viewHeight;
			aZ = viewOffsetY - range;
			// viewOffsetY is no longer needed once the strip top is known, so it holds the strip's
			// left edge from here on.
			viewOffsetY = oX;
			if( viewOffsetY < 0 ) viewOffsetY = 0;
			if( ( ( aW = oX + r.width ) ) < viewWidth ) aW2 = aW;
			else aW2 = viewWidth;
			aW = aW2 - viewOffsetY;
			if( viewOffsetY < lX ) { aW -= lX - viewOffsetY; viewOffsetY = lX; }
			if( range < lY ) { aZ -= lY - range; range = lY; }
			if( ( viewOffsetY + aW ) > lW ) aW = lW - viewOffsetY;
			if( ( range + aZ ) > lH ) aZ = lH - range;
			if( viewOffsetY < 0 ) { aW += viewOffsetY; viewOffsetY = 0; }
			if( range < 0 ) { aZ += range; range = 0; }
			if( ( aW > 0 ) && ( aZ > 0 ) ) {
			    g.setClip( viewOffsetY, range, aW, aZ );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
	    	}
	    }
	    else if( ( viewOffsetX >= 0 )&& ( viewOffsetY < 0 ) ) {
		// Scrolled down and left: first the left strip from 0 to viewOffsetX, then the bottom
		// strip as in the branch above.
		i = oY + r.height;
		aW = oX + r.width;
		if( i > 0 && oY < viewHeight ) {
		    if( aW > 0 && oX < viewOffsetX && viewOffsetX != 0 ) {
			aY2 = oY;
			if( aY2 < 0 ) aY2 = 0;
			if( i < viewHeight ) aZ = i;
			else aZ = viewHeight;
			aZ -= aY2;
			aX2 = oX;
			if( aX2 < 0 ) aX2 = 0;
			if( aW < viewOffsetX ) aW2 = aW;
			else aW2 = viewOffsetX;
			aW = aW2 - aX2;
			if( aX2 < lX ) { aW -= lX - aX2; aX2 = lX; }
			if( aY2 < lY ) { aZ -= lY - aY2; aY2 = lY; }
			if( ( aX2 + aW ) > lW ) aW = lW - aX2;
			if( ( aY2 + aZ ) > lH ) aZ = lH - aY2;
			if( aX2 < 0 ) { aW += aX2; aX2 = 0; }
			if( aY2 < 0 ) { aZ += aY2; aY2 = 0; }
			if( ( aW > 0 ) && ( aZ > 0 ) ) {
			    g.setClip( aX2, aY2, aW, aZ );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
		    // viewOffsetX now holds the top of the bottom strip, viewHeight + viewOffsetY.
		    viewOffsetX = viewHeight + viewOffsetY;
		    aW2 = oX + r.width;
		    if( oX < viewWidth && aW2 > 0 ) {
			if( oY + r.height > viewOffsetX ) {
			    if( oY > viewOffsetX ) i = oY;
			    else i = viewOffsetX;
			    if( ( oY + r.height ) < viewHeight ) aY2 = oY + r.height;
			    else aY2 = viewHeight;
			    aZ = aY2 - i;
			    if( oX < 0 ) aX2 = 0;
			    else aX2 = oX;
			    if( aW2 < viewWidth ) aW = aW2;
			    else aW = viewWidth;
			    aW2 = aW - aX2;
			    if( aX2 < lX ) { aW2 -= lX - aX2; aX2 = lX; }
			    if( i < lY ) { aZ -= lY - i; i = lY; }
			    if( ( aX2 + aW2 ) > lW ) aW2 = lW - aX2;
			    if( ( i + aZ ) > lH ) aZ = lH - i;
			    if( aX2 < 0 ) { aW2 += aX2; aX2 = 0; }
			    if( i < 0 ) { aZ += i; i = 0; }
			    if( ( aW2 > 0 ) && ( aZ > 0 ) ) {
				g.setClip( aX2, i, aW2, aZ );
				g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			    }
			}
		    }
		}
	    }
	    else if( ( viewOffsetX < 0 ) && ( viewOffsetY >= 0 ) ) {
	 	// Scrolled right but not down: first the right strip, then, if the view moved up, the top
	 	// strip from 0 to viewOffsetY.
	 	if( oY + r.height > 0 && oY < viewHeight ) {
		    i = viewWidth + viewOffsetX;
		    if( oX + r.width > i && oX < viewWidth ) {
			aX2 = oX;
			if( aX2 < i ) aX2 = i;
			if( oX + r.width < viewWidth ) aW = oX + r.width;
			else aW = viewWidth;
			aW2 = aW - aX2;
			aY2 = oY;
			if( aY2 < 0 ) aY2 = 0;
			if( oY + r.height < viewHeight ) range = oY + r.height;
			else range = viewHeight;
			i = range - aY2;
			if( aX2 < lX ) { aW2 -= lX - aX2; aX2 = lX; }
			if( aY2 < lY ) { i -= lY - aY2; aY2 = lY; }
			if( ( aX2 + aW2 ) > lW ) aW2 = lW - aX2;
			if( ( aY2 + i ) > lH ) i = lH - aY2;
			if( aX2 < 0 ) { aW2 += aX2; aX2 = 0; }
			if( aY2 < 0 ) { i += aY2; aY2 = 0; }
			if( ( aW2 > 0 ) && ( i > 0 ) ) {
			    g.setClip( aX2, aY2, aW2, i );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
		    lX2 = oX + r.width;
		    if( oX < viewWidth && lX2 > 0 && oY < viewOffsetY && viewOffsetY != 0 ) {
			aX2 = oX;
			if( aX2 < 0 ) aX2 = 0;
			if( lX2 < viewWidth ) aW = lX2;
			else aW = viewWidth;
			aW2 = aW - aX2;
			aY2 = oY;
			if( aY2 < 0 ) aY2 = 0;
			if( oY + r.height < viewOffsetY ) range = oY + r.height;
			else range = viewOffsetY;
			i = range - aY2;
			if( aX2 < lX ) { aW2 -= lX - aX2; aX2 = lX; }
			if( aY2 < lY ) { i -= lY - aY2; aY2 = lY; }
			if( ( aX2 + aW2 ) > lW ) aW2 = lW - aX2;
			if( ( aY2 + i ) > lH ) i = lH - aY2;
			if( aX2 < 0 ) { aW2 += aX2; aX2 = 0; }
			if( aY2 < 0 ) { i += aY2; aY2 = 0; }
			if( ( aW2 > 0 ) && ( i > 0 ) ) {
			    g.setClip( aX2, aY2, aW2, i );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
	    	}
	    }
	    else
	    {
		// Remaining case, with both offsets at least zero and not both zero: the left strip from 0
		// to viewOffsetX, then the top strip from 0 to viewOffsetY.
		i = oY + r.height;
		aW = oX + r.width;
		if( i > 0 && oY < viewHeight ) {
		    if( aW > 0 && oX < viewOffsetX && viewOffsetX != 0 ) {
			aY2 = oY;
			if( aY2 < 0 ) aY2 = 0;
			if( i < viewHeight ) aZ = i;
			else aZ = viewHeight;
			aZ -= aY2;
			aX2 = oX;
			if( aX2 < 0 ) aX2 = 0;
			if( aW < viewOffsetX ) aW2 = aW;
			else aW2 = viewOffsetX;
			aW = aW2 - aX2;
			if( aX2 < lX ) { aW -= lX - aX2; aX2 = lX; }
			if( aY2 < lY ) { aZ -= lY - aY2; aY2 = lY; }
			if( ( aX2 + aW ) > lW ) aW = lW - aX2;
			if( ( aY2 + aZ ) > lH ) aZ = lH - aY2;
			if( aX2 < 0 ) { aW += aX2; aX2 = 0; }
			if( aY2 < 0 ) { aZ += aY2; aY2 = 0; }
			if( ( aW > 0 ) && ( aZ > 0 ) ) {
			    g.setClip( aX2, aY2, aW, aZ );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
		    lX2 = oX + r.width;
		    if( oX < viewWidth && lX2 > 0 && oY < viewOffsetY && viewOffsetY != 0 ) {
			aX2 = oX;
			if( aX2 < 0 ) aX2 = 0;
			if( lX2 < viewWidth ) aW = lX2;
			else aW = viewWidth;
			aW2 = aW - aX2;
			aY2 = oY;
			if( aY2 < 0 ) aY2 = 0;
			if( oY + r.height < viewOffsetY ) range = oY + r.height;
			else range = viewOffsetY;
			i = range - aY2;
			if( aX2 < lX ) { aW2 -= lX - aX2; aX2 = lX; }
			if( aY2 < lY ) { i -= lY - aY2; aY2 = lY; }
			if( ( aX2 + aW2 ) > lW ) aW2 = lW - aX2;
			if( ( aY2 + i ) > lH ) i = lH - aY2;
			if( aX2 < 0 ) { aW2 += aX2; aX2 = 0; }
			if( aY2 < 0 ) { i += aY2; aY2 = 0; }
			if( ( aW2 > 0 ) && ( i > 0 ) ) {
			    g.setClip( aX2, aY2, aW2, i );
			    g.drawImage( sheet.image, oX - r.x, oY - r.y, Graphics.TOP | Graphics.LEFT );
			}
		    }
		}
	    }
	    return;
	case 2:
	    // Sprites up to half a view beyond any edge are drawn; with viewWidth 176, oX must lie
	    // strictly between -88 and 264.
	    if( ( oX > -viewWidth / 2 ) && ( oX < viewWidth + viewWidth / 2 )&&
		( oY > -viewHeight / 2 ) && ( oY < viewHeight + viewHeight / 2 ) ) {
		// Two signed byte offsets follow the position and are added together with the caller's
		// offset, so -3 moves the sprite 3 pixels left.
		oX += data[ offset++ ] + viewOffsetX;
		oY += data[ offset++ ] + viewOffsetY;

		// The name length is read unsigned, and the name's characters follow it.
		range = data[ offset++ ];
		range = ( range < 0 )? range += 256 : range;
		scratchText = new String( data, offset, range );

		Animation.drawSprite( g, layerNames[ parent.animIndex ], scratchText, oX, oY, time, -1, true, false );
		// Clearing the field drops the reference to the name until the next sprite record.
		scratchText = null;
	    }
	    return;
	}
    }
}
