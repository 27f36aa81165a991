package tordania.hud;

import android.opengl.GLES20;

import com.badlogic.gdx.backends.android.AndroidGL20;

import app.frame.Frame;
import tordania.effect2.Motion;
import tordania.camera.Camera;
import tordania.core.AppContext;
import tordania.effect.ModelGroup;
import tordania.effect.Renderable;
import tordania.graphics.buffer.MeshRenderer;
import tordania.graphics.buffer.RenderState;
import tordania.graphics.buffer.SceneNode;
import tordania.culling.CullVolume;
import tordania.effect2.Wobble;
import tordania.g.mesh.QuadMesh;
import tordania.light.Light;
import tordania.math.Axis;
import tordania.math.Vec2;
import tordania.math.Vec3;
import tordania.scene.WaterfallLevel;
import tordania.scene.WorldScreen;
import tordania.texture.BitmapTexture;
import tordania.texture.CompressedTexture;
import tordania.material.AtlasPacker;
import tordania.transform.PointRotationY;
import tordania.transform.Transform;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Map Layer.
 */
public class MapOverlay implements SceneNode
{
    /** Icons texture handle. */
    private static int iconsRegion = -1;
    /** Pressed button texture handle. */
    private static int iconsOnId = -1;
    /** Released button texture handle. */
    private static int iconsOffId = -1;
    /** Drag handle texture handle. */
    private static int switchInnerId = -1;
    /** Drag arrow texture handle. */
    private static int switchOuterId = -1;
    /** Arches texture handle. */
    private static int archRegion = -1;
    /** Camp icons texture handle. */
    private static int campRegion = -1;
    /** Resource icons texture handle. */
    private static int resRegion = -1;
    /** Index of the pressed filter button, 4 when none is pressed. */
    private static int activeGroup = 4;
    /** Set once a drag has moved the map. */
    private static boolean moved = false;
    /** Button size. */
    private static float tileSize = 3.25f;
    /** Filter buttons. */
    private static QuadMesh[] buttons;
    /** Sprites by sprite type. */
    private final static HashMap spritesByType = new HashMap();
    /** Draggable handler. */
    private static QuadMesh dragHandle, dragArrow;
    /** Accumulated drag distance. */
    private float accumX, accumY;
    /** True while a drag may still move the map. */
    private boolean dragging = false;
    /** Drag distance, relative to the screen, that picks the drag axis. */
    private final float dragThreshold = 0.05f;
    /** Drag distance, relative to the screen, that moves the map. */
    private final float snapRatio = 0.25f;
    /** Largest viewport dimension. */
    private float screenMax;
    /** Axis of the current drag. */
    private Axis dragAxis;
    /** Batch for sprite types 1-9, 16 and 17. */
    private ModelGroup castleBatch;
    /** Batch for sprite types 33 and 34. */
    private ModelGroup roadBatch;
    /** Batch for sprite types 10-12. */
    private ModelGroup forestBatch;
    /** Batch for sprite types 18-22. */
    private ModelGroup hillBatch;
    /** Batch for sprite types 23-27. */
    private ModelGroup towerBatch;
    /** Batch for sprite types 36-39. */
    private ModelGroup wallBatch;
    /** Additional renderables. */
    private List<Renderable> extraSprites = new ArrayList<Renderable>();
    /** Map data. */ 
    private final Frame map;
    /** True if any batch holds sprites. */
    private boolean loaded;
    /** The transform. */
    private Transform position;
    /** Map origin in scene space. */
    private Vec3 anchor;
    /** World screen coordinates. */
    private int column, row;

    /**
     * Initialize a new map overlay.
     */
    public MapOverlay(final Frame frame, final int x, final int y)
    {
        super();
        // saves world screen coordinates
        this.column = x;
        this.row = y;
        // initialize tile size with current map grid size
        tileSize = SectorRenderer.getSectorWidth() * 3.25f / 20;
        // build buttons area lazily
        if(buttons == null)
        {
            buttons = new QuadMesh[4];
            // initialize atlas
            final AtlasPacker buttonsAtlas = new AtlasPacker(512, 128);
            // build buttons area
            for(int i = 0; i < buttons.length; i++)
            {
                // creates hud quad
                buttons[i] = new QuadMesh(tileSize, tileSize, 1.0f, 1.0f, null, false, true);
                // disable face culling (hud element)
                buttons[i].getFlags().cullDisabled = true;
                // initialize sprite texture
                buttons[i].getMaterial().setTextureHandle(iconsOffId);
                buttons[i].getMaterial().setTextureByName("faf");
                // attaches transform
                buttons[i].setTransform(new PointRotationY());
                // pack texture (always a 1/4 because 128x128)
                buttonsAtlas.placeNode(buttons[i], 128, 128);
                // reset buffer state
                buttons[i].getFlags().texCoords.setPosition(0);
                buttons[i].getFlags().texCoords.copyData();
                buttons[i].getFlags().texCoords.setPosition(0);
                // compute uv
                buttons[i].getFlags().refresh();
            }
        }
        // build the map
        this.map = frame;
        // compute map transform
        setOrigin(x, y);
        // grab tiles to render
        loaded = loadTiles(frame);
        // initialize switch buttons
        if(switchOuterId == -1)
        {
            switchOuterId = AppContext.getTextures().getOrCreateId("switchouter");
        }
        if(switchInnerId == -1)
        {
            switchInnerId = AppContext.getTextures().getOrCreateId("switchinner");
        }
        // initialize dragging tiles
        if(dragHandle == null)
        {
            dragHandle = new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
            dragHandle.getMaterial().setTextureHandle(switchInnerId);
            dragHandle.getFlags().cullDisabled = true;
            dragHandle.setTransform(new PointRotationY());
        }
        if(dragArrow == null)
        {
            dragArrow = new QuadMesh(1.0f, 1.0f, 1.0f, 1.0f, null, false, true);
            dragArrow.getMaterial().setTextureHandle(switchOuterId);
            dragArrow.getFlags().cullDisabled = true;
            dragArrow.setTransform(new PointRotationY());
        }
    }
    
    /**
     * Converts a raw payload code into the sprite type used for lookup and batching. Codes 1-3,
     * 4-6 and 7-9 each collapse to a single castle code per colour, so only 1, 4 and 7 need castle
     * sprites in loadTextures. Code 10 becomes 0, which matches no case in loadTiles, so those
     * cells are skipped. Every other code passes through unchanged.
     */
    private byte mapCode(final byte in)
    {
    	switch(in)
    	{
    
    		case 1:
    		case 2:
    		case 3:
    			return MapObjectType.CASTLE_NEUTRAL_LOW.getTypeId();
    		
    		case 4:
    		case 5:
    		case 6:
    			return MapObjectType.CASTLE_RED_LOW.getTypeId();
    			
    		case 7:
    		case 8:
    		case 9:
    			return MapObjectType.CASTLE_BLUE_LOW.getTypeId();
    			
    		case 10:
    			return 0;
    			
    		default:
    			return in;
    	}
    }

    /**
     * Build Position for a tile at the given cell index.
     */
    private PointRotationY tilePosition(int index)
    {
        // The cell centre is relative to the sector centre. For example, with width 20, index 0
        // gives x = 0 - 10 + 0.5 = -9.5.
        return new PointRotationY(((index % map.getWidth()) - SectorRenderer.getSectorWidth() * 0.5f) + 0.5f, 0.0f,
                ((index / map.getWidth()) - SectorRenderer.getSectorHeight() * 0.5f) + 0.5f, 0.0f);
    }

    /**
     * Position the map overlay at the given position.
     * 
     * @param x
     * @param y
     */
    private void setOrigin(final int x, final int y)
    {
        // save map origin
        this.column = x;
        this.row = y;
        // compute map position
        if(position == null)
        {
            position = new PointRotationY();
        }
        // The overlay centre relative to the world screen is (left - x) plus half a sector, minus
        // half a cell, so cells positioned by tilePosition land on integer grid coordinates.
        position.setPosition(((map.getLeft() - x) + SectorRenderer.getSectorWidth() * 0.5f) - 0.5f, 0.0f, (map.getTop() - y + SectorRenderer.getSectorHeight() * 0.5f) - 0.5f);
        // compute screen anchor
        anchor = new Vec3(position.getPosition(Axis.X), 0.0f, position.getPosition(Axis.Z));
        // compute button transform
        layoutButtons();
    }
    
    /**
     * Is the map moved?
     */
    public static boolean isMoved()
    {
        return moved;
    }
    
    /**
     * Clears the moved flag.
     */
    public static void clearMoved()
    {
        moved = false;
    }
    
    /** Release textures. */
    public static void releaseTextures()
    {
        if(iconsRegion != -1)
        {
            AppContext.getTextures().removeMaterial(iconsRegion);
        }
        if(iconsOnId != -1)
        {
            AppContext.getTextures().removeMaterial(iconsOnId);
        }
        if(iconsOffId != -1)
        {
            AppContext.getTextures().removeMaterial(iconsOffId);
        }
        if(archRegion != -1)
        {
            AppContext.getTextures().removeMaterial(archRegion);
        }
        if(resRegion != -1)
        {
            AppContext.getTextures().removeMaterial(resRegion);
        }
    }

    /**
     * Load textures.
     */
    public static void loadTextures()
    {
        // create sprite quads
        final byte[] spriteTypes = new byte[] { 1, 4, 7, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25,
                26, 27, 29, 31, 28, 30, 32, 34, 33, 35, 36, 37, 38, 39};
    
        // initialize icons texture
        iconsRegion = AppContext.getTextures().addMaterial(new CompressedTexture("icons", "icons_alpha", 10, 10).enableAssets());
        iconsOnId = AppContext.getTextures().addMaterial(new BitmapTexture("iconson"));
        iconsOffId = AppContext.getTextures().addMaterial(new BitmapTexture("iconsoff"));

        // initialize atlases
        final AtlasPacker iconsAtlas = new AtlasPacker(512, 512);
        final AtlasPacker camps = new AtlasPacker(256, 256);
        final AtlasPacker archesAtlas = new AtlasPacker(256, 512);
        final AtlasPacker resources = new AtlasPacker(256, 256);
        // initialize textures
        BitmapTexture arches = new BitmapTexture("iconsarch");
        // initialize arch texture
        archRegion = AppContext.getTextures().addMaterial(arches);
        campRegion = AppContext.getTextures().getOrCreateId("iconscamp");
        resRegion = AppContext.getTextures().getOrCreateId("iconsres");

        for(int i = 0; i < spriteTypes.length; i++)
        {
            // quad size depends on the sprite type
            QuadMesh renderable = null; 
            
            // The size checks are ordered. Type 30 is tested first, then 36 and above, then 13-15,
            // then every type from 11 upward except 17. As a result, the 1.5 size for types 23 and
            // above is reached only by type 17, and 17 falls through to 0.75.
            if(spriteTypes[i] == 30)
            {
                renderable = new QuadMesh(1.55f, 1.55f, 1.0f, 1.0f, null, false, true);
            }
            else if(spriteTypes[i] >= 36)
            {
                renderable = new QuadMesh(0.9f, 0.9f, 1.0f, 1.0f, null, false, true);
            }
            else if(spriteTypes[i] >= 13 && spriteTypes[i] < 16)
            {
                renderable = new QuadMesh(1.3f, 1.3f, 1.0f, 1.0f, null, false, true);
            }
            else if(spriteTypes[i] >= 11 && spriteTypes[i] != 17)
            {
                renderable = new QuadMesh(1.1f, 1.1f, 1.0f, 1.0f, null, false, true);
            }
            else if(spriteTypes[i] >= 23)
            {
                renderable = new QuadMesh(1.5f, 1.5f, 1.0f, 1.0f, null, false, true);
            }
            else
            {
                // creates hud quad
                renderable = new QuadMesh(0.75f, 0.75f, 1.0f, 1.0f, null, false, true);
            }
            
            // disable face culling (hud element)
            renderable.getFlags().cullDisabled = true;
            // Texture choice: types 28-31 use the camp atlas, types 35 and below 23 use the icon
            // atlas, types 36-39 use the resource atlas, and the remaining types from 23 upward
            // use the arch atlas.
            if(spriteTypes[i] >= 23 && spriteTypes[i] != 35)
            {
                if(spriteTypes[i] > 27 && spriteTypes[i] != 32 && spriteTypes[i] != 33 && spriteTypes[i] != 34)
                {
                    if(spriteTypes[i] <= 31)
                    {
                        // initialize sprite texture
                        renderable.getMaterial().setTextureHandle(campRegion);
                        // pack texture
                        camps.placeNode(renderable, 128, 128);
                        renderable.getFlags().blendEnabled = false;
                        // compute uv
                        renderable.getFlags().refresh();
                    }
                    else
                    {
                        // initialize sprite texture
                        renderable.getMaterial().setTextureHandle(resRegion);
                        // pack texture
                        resources.placeNode(renderable, 128, 128);
                    }
                }
                else
                {
                    // initialize sprite texture
                    renderable.getMaterial().setTextureHandle(archRegion);
                    // pack texture
                    archesAtlas.placeNode(renderable, 128, 128);
                    if(spriteTypes[i] == 32)
                    {
                        renderable.getFlags().blendEnabled = false;
                        // compute uv
                        renderable.getFlags().refresh();
                    }
                }
            }
            else
            {
                // initialize sprite texture
                renderable.getMaterial().setTextureHandle(iconsRegion);
                // pack
                iconsAtlas.placeNode(renderable, 128, 128);
                if(spriteTypes[i] >= 13 && spriteTypes[i] < 16 || spriteTypes[i] == 35)
                {
                    renderable.getFlags().blendEnabled = false;
                    // compute uv
                    renderable.getFlags().refresh();
                }
            }

            // map sprites
            spritesByType.put(Byte.valueOf(spriteTypes[i]), renderable);
        }
    }

    /**
     * Build buttons area layout.
     */
    private void layoutButtons()
    {
        // compute buttons area position
        final Vec2 screenSize = WorldScreen.getInstance().getViewSize();
        // init buttons
        if(WorldScreen.getInstance().getViewMode() == 0)
        {
            // build buttons area transform
            for(int b = 0; b < buttons.length; b++)
            {
                // In view mode 0 the four buttons are centred on the sector: button b sits at (b -
                // 1.5) tiles from the sector centre (minus half a cell), placed one tile past the
                // far edge. The X offset uses the sector height, so the row is centred only when
                // height equals width.
                buttons[b].getTransform().setPosition(Axis.X, (((map.getLeft() - column) + SectorRenderer.getSectorHeight() * 0.5f) + (tileSize * b)) - 0.5f - tileSize * 1.5f);
                buttons[b].getTransform().setPosition(Axis.Z, ((map.getTop() - row + SectorRenderer.getSectorHeight())) + tileSize);
            }
        }
        else
        {
            if(!WaterfallLevel.isPortrait()) // buttons on the sides (4) 2xl and 2xr
            {
                // In landscape the first half of the buttons goes on the left side of the sector
                // centre and the rest on the right, each offset by three quarters of the view
                // width.
                final int halfBtn = buttons.length / 2;
                // build left buttons
                for(int b = 0; b < halfBtn; b++)
                {
                    // left
                    buttons[b].getTransform().setPosition(Axis.X, map.getLeft() - column + SectorRenderer.getSectorWidth() * 0.5f - screenSize.x * 0.75f + tileSize * b - tileSize * 0.5f);
                    buttons[b].getTransform().setPosition(Axis.Z, (map.getTop() - row + SectorRenderer.getSectorHeight() * 0.5f) + tileSize * 0.75f);
                }
                // build right buttons
                for(int b = 0; b < buttons.length - halfBtn; b++)
                {
                    // right
                    buttons[halfBtn + b].getTransform().setPosition(Axis.X, map.getLeft() - column + SectorRenderer.getSectorWidth() * 0.5f + screenSize.x * 0.75f + tileSize * b - tileSize * 0.5f);
                    buttons[halfBtn + b].getTransform().setPosition(Axis.Z, (map.getTop() - row + SectorRenderer.getSectorHeight() * 0.5f) + tileSize * 0.75f);
                }
            }
            else
            {
                final float anchorX = (map.getLeft() - column + SectorRenderer.getSectorWidth() * 1.2f + (screenSize.x * 2.0f - SectorRenderer.getSectorWidth() * 1.2f) * 0.5f);
                final float anchorY = (map.getTop() - row + SectorRenderer.getSectorHeight() * 0.5f) + screenSize.y * 0.5f; 
                // single centered row
                for(int b = 0; b < buttons.length; b++)
                {
                    // center
                    buttons[b].getTransform().setPosition(Axis.X, (anchorX + (b * tileSize)) - (tileSize * (buttons.length / 2)));
                    buttons[b].getTransform().setPosition(Axis.Z, anchorY);
                }
            }
        }
    }

    /**
     * Reset drag functionality. Call on touch down.
     */
    public void reset()
    {
        // Every gesture starts with no axis and zero accumulation. moved is also cleared, so the
        // previous move's handle disappears.
        dragging = true;
        moved = false;
        accumX = 0.0f;
        accumY = 0.0f;
        // Both thresholds scale with the larger viewport side, so rotating the device does not
        // change their meaning.
        screenMax = Math.max(Camera.getViewport()[2], Camera.getViewport()[3]);
        dragAxis = null;
    }

    /**
     * Assign drag objects during scroll.
     * 
     * @param deltaX
     * @param deltaY
     */
    public void onDrag(final float deltaX, final float deltaY)
    {
        // check touch down movement
        if(dragging && !moved)
        {
            // compute touch down total movement
            accumX += deltaX;
            accumY += deltaY;
            // have we a dominant axis to work on?
            if(dragAxis == null)
            {
                // The axis is chosen once the drag passes 5% of the larger viewport side on either
                // axis. For example, with screenMax 1920 the threshold is 96 pixels. Before that
                // point nothing is shown, and render skips the handle while dragAxis is null.
                if(Math.abs(accumX) >= (dragThreshold * screenMax) || Math.abs(accumY) >= (dragThreshold * screenMax))
                {
                    // compute arrow size
                    final float arrowSize = SectorRenderer.getSectorWidth() * snapRatio * 0.75f;
                    // compute current swipe absolute value
                    float swipePower;
                    // initialize dragging handles
                    if(Math.abs(accumX) > Math.abs(accumY))
                    {
                        // choose dominant axis
                        dragAxis = Axis.X;
                        // compute swipe power
                        swipePower = Math.abs(accumX);
                        // setup drag handle position
                        dragHandle.getTransform().setPosition(position.getPosition(Axis.X) + (accumX < 0 ? -0.45f : 0.45f) * SectorRenderer.getSectorWidth(), 0.0f, position.getPosition(Axis.Z));
                        // setup arrow position
                        dragArrow.getTransform().copyFrom(dragHandle.getTransform());
                        // The arrow is rotated 180 degrees for a positive X drag and left
                        // unrotated for a negative one, so it points along the swipe direction.
                        dragArrow.getTransform().setRotation(Axis.Y, accumX > 0.0f ? 180.0f : 0.0f);
                        // setup arrow size
                        dragArrow.getTransform().setScale(arrowSize, 1.0f, arrowSize);
                    }
                    else
                    {
                        // choose dominant axis
                        dragAxis = Axis.Y;
                        // compute swipe power
                        swipePower = Math.abs(accumY);
                        // setup drag handle
                        dragHandle.getTransform().setPosition(position.getPosition(Axis.X), 0.0f, position.getPosition(Axis.Z) + (accumY < 0 ? -0.45f : 0.45f) * SectorRenderer.getSectorHeight());
                        // setup arrow position
                        dragArrow.getTransform().copyFrom(dragHandle.getTransform());
                        // For the Y axis, the arrow is rotated 90 degrees for a positive drag and
                        // 270 for a negative one.
                        dragArrow.getTransform().setRotation(Axis.Y, 90.0f + (accumY > 0.0f ? 0.0f : 180.0f));
                        // setup arrow size
                        dragArrow.getTransform().setScale(arrowSize, 1.0f, arrowSize);
                    }
                    // select switch scale
                    final float scale = (Math.min(swipePower, screenMax * snapRatio) / screenMax) * 0.775f;
                    // compute switch scale
                    dragHandle.getTransform().setScale(scale * SectorRenderer.getSectorWidth(), 1.0f, scale * SectorRenderer.getSectorHeight());
                }
            }
            else
            {
                // compute swipe power
                final float swipePower = dragAxis == Axis.X ? Math.abs(accumX) : Math.abs(accumY);
                // select switch scale
                final float scale = (Math.min(swipePower, screenMax * snapRatio) / screenMax) * 0.775f;
                // compute switch scale
                dragHandle.getTransform().setScale(scale * SectorRenderer.getSectorWidth(), 1.0f, scale * SectorRenderer.getSectorHeight());
                // validate swipe power
                if(swipePower >= screenMax * snapRatio)
                {
                    // compute target map origin
                    final int targetX = map.getLeft() + (dragAxis == Axis.X ? (accumX > 0 ? SectorRenderer.getSectorWidth() : -SectorRenderer.getSectorWidth()) : 0);
                    final int targetY = map.getTop() + (dragAxis == Axis.Y ? (accumY > 0 ? SectorRenderer.getSectorHeight() : -SectorRenderer.getSectorHeight()) : 0);
                    // This is the centre of the target sector, using the same half-sector minus
                    // half-cell offset as setOrigin. For example, with left 20 and width 20 it
                    // gives 20 + 10 - 0.5 = 29.5.
                    final float gridX = targetX + (0.5f * SectorRenderer.getSectorWidth()) - 0.5f;
                    final float gridY = targetY + (0.5f * SectorRenderer.getSectorHeight()) - 0.5f;
                    // check world limits
                    if(gridX > WorldScreen.getInstance().getMaxBounds().x || gridX < WorldScreen.getInstance().getMinBounds().x || gridY < WorldScreen.getInstance().getMinBounds().y ||
                            gridY > WorldScreen.getInstance().getMaxBounds().y)
                    {
                        // out of limits, stop dragging
                        moved = false;
                        dragging = false;
                        dragAxis = null;
                    }
                    else
                    {
                        // update map position
                        WorldScreen.getInstance().moveCamera(gridX, gridY);
                        // validate position
                        WorldScreen.getInstance().validatePosition(targetX, targetY);
                        // we've moved
                        moved = true;
                        // Clearing dragging and setting moved together ends this gesture. The
                        // handle stays visible while moved is true, until clearMoved or reset
                        // clears it.
                        dragging = false;
                        dragAxis = null;
                        // fixup anchors
                        WorldScreen.getInstance().updateAnchors(targetX, targetY);
                    }
                }
            }
        }
    }

    @Override
    public void attach(final Motion controller)
    {
    }

    @Override
    public void attach(CullVolume volume)
    {
    }

    /**
     * Load tiles from raw data.
     * 
     * @param fm
     *            Map data.
     * @return true if any batch holds sprites
     */
    public boolean loadTiles(final Frame fm)
    {
        try
        {
            // compute grid size
            final int gridSize = fm.getWidth() * fm.getHeight();
            // reset payload reader
            int pIndex = 0;
    
            // generate grid
            for(int i = 0; i < gridSize; i++)
            {
                // render only populated grid cells
                if(fm.isBitSet(fm.getHeader(), i))
                {
                    // fetch type from payload
                    byte tType = fm.getPayload()[pIndex++];
                    // Remapping must happen before the switch and the spritesByType lookup,
                    // because the lookup keys are the remapped codes.
                    tType = mapCode(tType);
                    // setup renderable
                    switch(tType)
                    {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 16:
                        case 17:
                            // initialize model group
                            if(castleBatch == null)
                            {
                                // Castle, forest and hill batches share the icon texture, tower
                                // and road batches the arch texture, and wall batches the resource
                                // texture, matching the atlases their sprites were packed into.
                                castleBatch = new ModelGroup(iconsRegion);
                            }
                            // add renderable
                            castleBatch.addModelTransformed((SceneNode) spritesByType.get(Byte.valueOf(tType)), tilePosition(i));
                            break;
                        case 10:
                        case 11:
                        case 12:
                            // initialize model group
                            if(forestBatch == null)
                            {
                                forestBatch = new ModelGroup(iconsRegion);
                            }
                            // add renderable
                            forestBatch.addModelTransformed((SceneNode) spritesByType.get(Byte.valueOf(tType)), tilePosition(i));
                            break;
                        case 13:
                        case 14:
                        case 15:
                            // create renderable
                            Renderable symbol = new Renderable((Renderable) spritesByType.get(Byte.valueOf(tType)));
                            symbol.getMaterial().setTextureByName("etcfaf");
                            // disable face culling (hud element)
                            symbol.getFlags().cullDisabled = true;
                            // setup renderable position
                            symbol.setTransform(new PointRotationY(((i % fm.getWidth()) + position.getPosition(Axis.X) - (SectorRenderer.getSectorWidth() * 0.5f)) + 0.5f, 0.0f, ((i / fm.getWidth()) + position.getPosition(Axis.Z) - (SectorRenderer.getSectorHeight() * 0.5f)) + 0.5f, 0.0f));
                            symbol.attach(new Wobble(1.10f, 0.3f, 0.0f, 0.001f));
                            extraSprites.add(symbol);
                            break;
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            // initialize model group
                            if(hillBatch == null)
                            {
                                hillBatch = new ModelGroup(iconsRegion);
                            }
                            // add renderable
                            hillBatch.addModelTransformed((SceneNode) spritesByType.get(Byte.valueOf(tType)), tilePosition(i));
                            break;
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                            // initialize model group
                            if(towerBatch == null)
                            {
                                towerBatch = new ModelGroup(archRegion);
                            }
                            // add renderable
                            towerBatch.addModelTransformed((SceneNode) spritesByType.get(Byte.valueOf(tType)), tilePosition(i));
                            break;
                        // render these objects individually
                        case 28:
                        case 29:
                        case 30:
                        case 31:
                        case 32:
                        case 35:
                            // create renderable
                            Renderable army = new Renderable((Renderable) spritesByType.get(Byte.valueOf(tType)));
                            // disable face culling (hud element)
                            army.getFlags().cullDisabled = true;
                            // Type 35 uses the etcfaf shader like the icon-atlas batches. The
                            // other individually drawn types use faf.
                            if(tType != 35)
                            {
                                army.getMaterial().setTextureByName("faf");
                            }
                            else
                            {
                                army.getMaterial().setTextureByName("etcfaf");
                            }
                            // setup renderable position
                            army.setTransform(new PointRotationY(((i % fm.getWidth()) + position.getPosition(Axis.X) - (SectorRenderer.getSectorWidth() * 0.5f)) + 0.5f, 0.0f, ((i / fm.getWidth()) + position.getPosition(Axis.Z) - (SectorRenderer.getSectorHeight() * 0.5f)) + 0.5f, 0.0f));
                            army.attach(new Wobble(1.10f, 0.3f, 0.0f, 0.001f));
                            extraSprites.add(army);
                            break;
                        case 33:
                        case 34:
                            // initialize model group
                            if(roadBatch == null)
                            {
                                roadBatch = new ModelGroup(archRegion);
                            }
                            // add renderable
                            roadBatch.addModelTransformed((SceneNode) spritesByType.get(Byte.valueOf(tType)), tilePosition(i));
                            break;
                        case 36:
                        case 37:
                        case 38:
                        case 39:
                            // initialize model group
                            if(wallBatch == null)
                            {
                                wallBatch = new ModelGroup(resRegion);
                            }
                            // add renderable
                            wallBatch.addModelTransformed((SceneNode) spritesByType.get(Byte.valueOf(tType)), tilePosition(i));
                            break;
                        // unknown types are skipped
                        default:
                            break;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // compile model groups
        boolean loaded = false;
        if(castleBatch != null && castleBatch.getMaterial().getFlags() > 0)
        {
            // build batch
            castleBatch.flushBuffers();
            // compute textures coordinates
            castleBatch.getFlags().texCoords.setPosition(0);
            // disable face culling (hud element)
            castleBatch.getFlags().cullDisabled = true;
            // give proper shader name for mixing
            castleBatch.getMaterial().setTextureByName("etcfaf");
            // mark as loaded
            loaded = true;
        }
        if(roadBatch != null && roadBatch.getMaterial().getFlags() > 0)
        {
            // build batch
            roadBatch.flushBuffers();
            // compute textures coordinates
            roadBatch.getFlags().texCoords.setPosition(0);
            // disable face culling (hud element)
            roadBatch.getFlags().cullDisabled = true;
            // give proper shader name for mixing
            roadBatch.getMaterial().setTextureByName("faf");
            // mark as loaded
            loaded = true;
        }
        if(forestBatch != null && forestBatch.getMaterial().getFlags() > 0)
        {
            // build batch
            forestBatch.flushBuffers();
            // compute textures coordinates
            forestBatch.getFlags().texCoords.setPosition(0);
            // disable face culling (hud element)
            forestBatch.getFlags().cullDisabled = true;
            // give proper shader name for mixing
            forestBatch.getMaterial().setTextureByName("etcfaf");
            // mark as loaded
            loaded = true;
        }
        if(hillBatch != null && hillBatch.getMaterial().getFlags() > 0)
        {
            // build batch
            hillBatch.flushBuffers();
            // compute textures coordinates
            hillBatch.getFlags().texCoords.setPosition(0);
            // disable face culling (hud element)
            hillBatch.getFlags().cullDisabled = true;
            // give proper shader name for mixing
            hillBatch.getMaterial().setTextureByName("etcfaf");
            // mark as loaded
            loaded = true;
        }
        if(towerBatch != null && towerBatch.getMaterial().getFlags() > 0)
        {
            // build batch
            towerBatch.flushBuffers();
            // compute textures coordinates
            towerBatch.getFlags().texCoords.setPosition(0);
            // disable face culling (hud element)
            towerBatch.getFlags().cullDisabled = true;
            // give proper shader name for mixing
            towerBatch.getMaterial().setTextureByName("faf");
            // mark as loaded
            loaded = true;
        }
        if(wallBatch != null && wallBatch.getMaterial().getFlags() > 0)
        {
            // build batch
            wallBatch.flushBuffers();
            // compute textures coordinates
            wallBatch.getFlags().texCoords.setPosition(0);
            // disable face culling (hud element)
            wallBatch.getFlags().cullDisabled = true;
            // give proper shader name for mixing
            wallBatch.getMaterial().setTextureByName("faf");
            // mark as loaded
            loaded = true;
        }

        return loaded;
    }

    public void onTap(final float x, final float y)
    {
        if(buttons != null)
        {
            // init buttons
            if(WorldScreen.getInstance().getViewMode() == 0)
            {
                final float tapX = buttons[0].getTransform().getPosition(Axis.X);
                final float tapY = buttons[0].getTransform().getPosition(Axis.Z);
                // bounding box check of the button row
                if(x < tapX - tileSize * 0.5f || x > tapX + tileSize * 3.5f || y < tapY - tileSize * 0.5f || y > tapY + tileSize * 0.5f)
                {
                    return;
                }
                // Button b covers anchor + (b - 1) * tileSize up to anchor + b * tileSize. For b =
                // 0 that is tapX - 0.5 tile to tapX + 0.5 tile, which is centred on the button.
                float anchor = tapX + tileSize * 0.5f;
                for(int b = 0; b < buttons.length; b++)
                {
                    if(x < anchor + (b - 1) * tileSize || x > anchor + b * tileSize)
                    {
                        buttons[b].getMaterial().setTextureHandle(iconsOffId);
                    }
                    else
                    {
                        // press button
                        if(buttons[b].getMaterial().getTextureHandle() == iconsOnId)
                        {
                            buttons[b].getMaterial().setTextureHandle(iconsOffId);
                            activeGroup = 4;
                        }
                        else
                        {
                            buttons[b].getMaterial().setTextureHandle(iconsOnId);
                            activeGroup = b;
                        }
                    }
                }
            }
            else
            {
                // In the other view modes all buttons share one row, so a single Z test rejects
                // taps above or below them before checking each X.
                if(y < buttons[0].getTransform().getPosition(Axis.Z) - tileSize * 0.5f || y > buttons[0].getTransform().getPosition(Axis.Z) + tileSize * 0.5f)
                {
                    return;
                }
                // activate necessary buttons
                for(int b = 0; b < buttons.length; b++)
                {
                    if(x > buttons[b].getTransform().getPosition(Axis.X) - tileSize * 0.5f && x < buttons[b].getTransform().getPosition(Axis.X) + tileSize * 0.5f)
                    {
                        // press button
                        if(buttons[b].getMaterial().getTextureHandle() == iconsOnId)
                        {
                            buttons[b].getMaterial().setTextureHandle(iconsOffId);
                            activeGroup = 4;
                        }
                        else
                        {
                            buttons[b].getMaterial().setTextureHandle(iconsOnId);
                            activeGroup = b;
                        }
                    }
                    else
                    {
                        buttons[b].getMaterial().setTextureHandle(iconsOffId);
                    }
                }
            }
        }
    }

    @Override
    public void render(final AndroidGL20 gl, final Camera cam, final Light light)
    {
        // render tiles
        if(loaded)
        {
            // scale up map
            if(WorldScreen.getInstance().isFocused())
            {
                // The overlay shrinks as the camera target moves away from the selection point. At
                // distance 0 the scale is 1.0, and at one sector width it is 0.65. Beyond one
                // sector width it keeps shrinking.
                final float scale = 1.0f - (Vec3.difference(cam.target, WorldScreen.getInstance().getSelectionPoint()).length() / SectorRenderer.getSectorWidth());
                position.setScale(0.65f + scale * 0.35f);
            }
            else
            {
                position.setScale(1.0f);
            }
    
            // classic rendering
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // render model groups
            if(castleBatch != null && (activeGroup == 4 || activeGroup == 0))
            {
                castleBatch.getFlags().draw(gl, castleBatch.getMaterial(), position, cam, light);
            }
            if(roadBatch != null && (activeGroup == 4 || activeGroup == 0))
            {
                roadBatch.getFlags().draw(gl, roadBatch.getMaterial(), position, cam, light);
            }
            if(forestBatch != null && (activeGroup == 4 || activeGroup == 1))
            {
                forestBatch.getFlags().draw(gl, forestBatch.getMaterial(), position, cam, light);
            }
            if(hillBatch != null && (activeGroup == 4 || activeGroup == 2))
            {
                hillBatch.getFlags().draw(gl, hillBatch.getMaterial(), position, cam, light);
            }
            if(wallBatch != null && (activeGroup == 4 || activeGroup == 2))
            {
                wallBatch.getFlags().draw(gl, wallBatch.getMaterial(), position, cam, light);
            }
            if(towerBatch != null && (activeGroup == 4 || activeGroup == 3))
            {
                towerBatch.getFlags().draw(gl, towerBatch.getMaterial(), position, cam, light);
            }
            if(!extraSprites.isEmpty())
            {
                for(int s = 0; s < extraSprites.size(); s++)
                {
                    extraSprites.get(s).render(gl, cam, light);
                }
            }
            // render buttons
            if(position != null && !WorldScreen.getInstance().isFocused())
            {
                // compute buttons transform
                layoutButtons();
                // render each button
                for(int b = 0; b < buttons.length; b++)
                {
                    buttons[b].render(gl, cam, light);
                }
            }
            // render switch on top of all
            if(dragging && dragAxis != null || moved)
            {
                dragHandle.render(gl, cam, light);
                dragArrow.render(gl, cam, light);
            }
        }
    }

    @Override
    public void setTransform(Transform t)
    {
    }

    /**
     * End touch event.
     */
    public void endDrag()
    {
        dragging = false;
    }

    /**
     * Extract current X origin from raw form.
     */
    public int getMapX()
    {
        return map.getLeft();
    }

    /**
     * Extract current Y origin from raw form.
     */
    public int getMapY()
    {
        return map.getTop();
    }

    @Override
    public MeshRenderer getFlags()
    {
        return null;
    }

    @Override
    public RenderState getMaterial()
    {
        return null;
    }

    @Override
    public void update()
    {
        // update model groups
        if(castleBatch != null)
        {
            castleBatch.update();
        }
        if(roadBatch != null)
        {
            roadBatch.update();
        }
        if(forestBatch != null)
        {
            forestBatch.update();
        }
        if(hillBatch != null)
        {
            hillBatch.update();
        }
        if(towerBatch != null)
        {
            towerBatch.update();
        }
        if(wallBatch != null)
        {
            wallBatch.update();
        }
        if(!extraSprites.isEmpty())
        {
            for(int s = 0; s < extraSprites.size(); s++)
            {
                extraSprites.get(s).update();
            }
        }
    }

    @Override
    public Transform getTransform()
    {
        return null;
    }
}
