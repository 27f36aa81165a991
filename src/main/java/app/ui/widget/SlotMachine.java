/*
 * Runs a slot-machine widget: script events drive an AnimationPlayer, each paint draws the
 * player's output, and the widget's configuration is read from and written to a versioned stream.
 * handleEvent turns events addressed to this widget into reel commands. ACTION_ALL sizes the
 * widget from the first frame image. ACTION_PAINT draws the backgrounds, symbols, overlays and
 * handle quads, then fires a deferred event once no reel is active. The engine is built lazily
 * from slotLayout and reelOffsets, which only readFields sets, so fields must be read before the
 * first addressed event or paint; readFields and writeFields share one field order.
 */
package app.ui.widget;

import java.io.IOException;
import java.util.ArrayList;

import app.anim2.AnimationPlayer;
import app.anim2.AnimationSpec;
import app.anim2.Channel;
import app.anim2.Curve;
import app.anim2.Event;
import app.anim2.Handle;
import app.anim2.Logger;
import app.anim2.Output;
import app.anim2.Point;
import app.anim2.Segment;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.event.ActionCodes;
import app.expr.eval.ClipCanvas;
import app.expr.eval.Element2;
import app.expr.eval.ScrollUndo;
import app.expr.eval.ValueList;
import app.expr.value.IntValue;
import app.format.Style;
import app.game.GameMain;
import app.layout.BlankSize;
import app.layout.NamedSize;
import app.layout.SizeRule;
import app.proto.ChannelSet;
import app.proto.MessageCommand;
import app.proto.ScriptBlock;
import app.resourcecache.ResourceCache;
import app.serial.NamedWidget;
import Platform.Browser.C_Canvas;
import Platform.Images.DecodedImage;

public class SlotMachine extends NamedWidget {
  
  /**
   * Action type codes, compared against e.type in handleEvent to choose a reel command.
   */
  public static final int ssStartCode = ActionCodes.encode("sstart");
  
  public static final int ssShiftCode = ActionCodes.encode("sshift");
  
  public static final int ssStopCode = ActionCodes.encode("sstop");
  
  public static final int lsStartCode = ActionCodes.encode("lstart");

  public static final int lsStopCode = ActionCodes.encode("lstop");
  
  public static final int ss8MsgCode = ActionCodes.encode("ss8msg");

  /**
   * Built in readFields; getCycles() is used as the row count and getSegments().length as the
   * column count for layout and painting.
   */
  AnimationSpec slotLayout = null;
  /**
   * Passed to the AnimationPlayer constructor and stored as a byte count followed by varints.
   */
  int[] reelOffsets;
  
  /**
   * Given to engine.update on every paint, so the engine's messages reach C_Canvas.log.
   */
  static Logger canvasLogger = new Logger() {
    @Override
    public void log(String message) {
      C_Canvas.log(message);
    }
  };
  
  AnimationPlayer engine;
  
  /**
   * Static, so one flag is shared by every SlotMachine: sstop sets it, sstart clears it, and
   * sshift checks it to decide whether new targets apply at once.
   */
  public static boolean stopRequested = false;
  
  int defaultCount = 11;
  
  /**
   * Set by ss8msg or sshift, dispatched during a paint once the engine reports no active reel,
   * then cleared so it fires only once.
   */
  ChannelSet pendingEvent = null;
  
  /** Рисовать фон под каждой ячейкой отдельно, а не одним куском на всё поле. */
  boolean clipped = true;
  
  String overlayPath = null;
  String backgroundPath = "!SlotMachine/background.png";
  String imageDir = "!SlotMachine/";
  String imageExt = ".png";
  /**
   * Fraction of width3 by which the overlay extends past each side; for example 0.1 with width3
   * 300 draws it 360 wide starting 30 px left of left2.
   */
  float slideFactor;
  
  /**
   * SizeRule entries read in readFields and indexed by the symbol and overlay numbers in engine
   * output; entry 0 is also cast to NamedSize to measure the cell.
   */
  private ArrayList frames = new ArrayList();
  
  private BlankSize overlayImage;
  private BlankSize backgroundImage;
  private ArrayList cachedImages = new ArrayList();
  
  /**
   * ArrayList.get throws for an index outside 0..size-1, so every symbol and overlay index the
   * engine emits must name an existing frame.
   */
  private SizeRule setLimit(int i) {
    return (SizeRule)frames.get(i);
  }
  
  /**
   * Stream layout is start, end and period as longs, then slot as an int, the same order
   * readSpinLine uses.
   */
  private void writeSpinLine(VersionedWriter builder,
      Event spinLine) throws IOException {
    builder.writeLong(spinLine.start);
    builder.writeLong(spinLine.end);
    builder.writeLong(spinLine.period);
    builder.writeInt(spinLine.slot);
  }

  /**
   * Grows the list until it holds frameNo + 2 entries, naming each by its position, e.g.
   * "!SlotMachine/" + 3 + ".png" gives "!SlotMachine/3.png"; entries stay cached for later paints.
   */
  private BlankSize getCachedImage(int frameNo) {
    while (cachedImages.size() <= (frameNo + 1)) {
      cachedImages.add(new BlankSize(imageDir + cachedImages.size() + imageExt));
    }
    return (BlankSize)cachedImages.get(frameNo);
  }
  
  /**
   * Java evaluates constructor arguments left to right, so the stream order is in-curve, length,
   * out-curve, targets, matching writeSpinBlock.
   */
  public Segment readSpinBlock(VersionedReader reader) throws IOException {
    return new Segment(
      readTimedSamples(reader),
      reader.readLong(),
      readTimedSamples(reader),
      readIntArray(reader));
  }

  /**
   * Writes the period, then the sample count as a char, then each float; readTimedSamples reads
   * them back in the same order.
   */
  public void writeTimedSamples(VersionedWriter builder,
      Curve animationCurve) throws IOException {
    builder.writeLong(animationCurve.getPeriod());
    float[] samples = animationCurve.getSamples();
    builder.writeChar(samples.length);
    for (int i = 0; i < samples.length; i++) {
      builder.writeFloat(samples[i]);
    }
  }

  public void writeSpinBlock(VersionedWriter builder,
      Segment animationSegment) throws IOException {
    writeTimedSamples(builder, animationSegment.getInCurve());
    builder.writeLong(animationSegment.getLength());
    writeTimedSamples(builder, animationSegment.getOutCurve());
    writeIntArray(builder, animationSegment.getTargets());
  }

  /**
   * Only the four corners and imageIndex are stored; readSymbolSpec passes the same nine values to
   * the Handle constructor.
   */
  public void writeSymbolSpec(VersionedWriter builder,
      Handle animationHandle) throws IOException {
    builder.writeFloat(animationHandle.x1);
    builder.writeFloat(animationHandle.y1);
    builder.writeFloat(animationHandle.x2);
    builder.writeFloat(animationHandle.y2);
    builder.writeFloat(animationHandle.x3);
    builder.writeFloat(animationHandle.y3);
    builder.writeFloat(animationHandle.x4);
    builder.writeFloat(animationHandle.y4);
    builder.writeInt(animationHandle.imageIndex);
  }
  
  /**
   * Writes the weight, then three char-counted arrays in the order cells, handles, events, which
   * readReel expects.
   */
  public void writeReel(VersionedWriter builder, Channel animationChannel)
      throws IOException {
    Point[] cells = animationChannel.getPoints();
    Handle[] symbols = animationChannel.getHandles();
    Event[] channel = animationChannel.getEvents();
    
    builder.writeFloat(animationChannel.getWeight());
    
    builder.writeChar(cells.length);
    for (int i = 0; i < cells.length; i++) {
      writeSymbolCell(builder, cells[i]);
    }
    builder.writeChar(symbols.length);
    for (int i = 0; i < symbols.length; i++) {
      writeSymbolSpec(builder, symbols[i]);
    }
    builder.writeChar(channel.length);
    for (int i = 0; i < channel.length; i++) {
      writeSpinLine(builder, channel[i]);
    }
  }
  
  /**
   * Char count followed by one varint per element, the layout readIntArray reads.
   */
  public void writeIntArray(VersionedWriter builder, int[] array) throws IOException {
    builder.writeChar(array.length);
    for (int i = 0; i < array.length; i++) {
      builder.writeVarInt(array[i]);
    }
  }

  /**
   * Order x, y, min, max, phase, frequency, slot must match the Point constructor arguments in
   * readSymbolCell.
   */
  public void writeSymbolCell(VersionedWriter builder,
      Point cell) throws IOException {
    builder.writeInt(cell.getX());
    builder.writeInt(cell.getY());
    builder.writeFloat(cell.getMin());
    builder.writeFloat(cell.getMax());
    builder.writeLong(cell.getPhase());
    builder.writeFloat(cell.getFrequency());
    builder.writeInt(cell.getSlot());
  }

  public Curve readTimedSamples(VersionedReader reader) throws IOException {
    long period = reader.readLong();
    float[] samples = new float[reader.readChar()];
    for (int i = 0; i < samples.length; i++) {
      samples[i] = reader.readFloat();
    }
    return new Curve(period, samples);
  }

  /** Отображаемый размер ячейки. */
  int symbolWidth, symbolHeight;

  /** Отображаемый размер поля. */
  int visibleHeight;
  
  /** Вертикальный сдвиг, центрирующий изображение символа в ячейке. */
  float verticalOffset = 0f;

  public SlotMachine(Style style) {
    super(style);
  }
  
  @Override
  public void handleEvent(Element2 e) {
    super.handleEvent(e);
    
    // Only events whose code names this widget, "this" or "all" reach the reel commands; the
    // ACTION_ALL and ACTION_PAINT branches below check only the type.
    if ((e.code == this.nameCode)
        || (e.code == ActionCodes.ACTION_UNDERSCORE_THIS)
        || e.code == ActionCodes.ACTION_UNDERSCORE_ALL) {
      if (engine == null) {
        engine = new AnimationPlayer(slotLayout, reelOffsets);
      }
      
      // Clearing the shared stop flag first means a later sshift only sets targets instead of
      // refreshing immediately.
      if (e.type == ssStartCode) {
        stopRequested = false;
        engine.startIfIdle();
      }
      if (e.type == lsStartCode) {
        // A null value targets every reel, an IntValue one reel, and any other value is cast to a
        // ValueList of reel indices.
        if (e.value == null) {
          engine.activateAll();
        } else {
          if (e.value instanceof IntValue) {
          engine.activate(((IntValue)e.value).value);
          } else {
            ValueList vl = (ValueList)e.value;
            for (int j = 0; j < vl.size(); j++) {
              engine.activate(vl.getInteger(j).intValue());
            }
          }
        }
      }
      if (e.type == lsStopCode) {
        if (e.value == null) {
          engine.deactivateAll();
        } else {
          if (e.value instanceof IntValue) {
          engine.deactivate(((IntValue)e.value).value);
          } else {
            ValueList vl = (ValueList)e.value;
            for (int j = 0; j < vl.size(); j++) {
              engine.deactivate(vl.getInteger(j).intValue());
            }
          }
        }
      }
      // Each list element is cast to MessageCommand and bundled into a ScriptBlock, wrapped as a
      // click-typed ChannelSet to run after the reels stop.
      if (e.type == ss8MsgCode) {
        ValueList vl = (ValueList)e.value;
        ScriptBlock sb = new ScriptBlock();
        for (int j = 0; j < vl.size(); j++) {
          sb.add((MessageCommand)vl.get(j));
        }
        pendingEvent = new ChannelSet(ActionCodes.ACTION_MCLICK, sb);
      }
      // The first list element is the event to fire later and the rest are targets; for example
      // [ev, 3, 7, 1] yields targets {3, 7, 1}.
      if (e.type == ssShiftCode) {
        ValueList vl = (ValueList)e.value;
        pendingEvent = (ChannelSet)vl.get(0);

        int[] targets = new int[vl.size() - 1];
  
        for (int j = 1; j < vl.size(); j++) {
          targets[j - 1] = vl.getInteger(j);
        }
  
        engine.setTargets(targets);
        
        // If a stop came before the targets, refreshAll applies them immediately instead of
        // waiting for the next stop.
        if (stopRequested) {
          engine.refreshAll();
        }
      }
      if (e.type == ssStopCode) {
        stopRequested = true;
        engine.refreshAll();
      }
    }
    
    // When the first frame image is not loaded, a 100×100 cell is assumed; the widget is one cell
    // wide per segment, so a 120 px symbol with 5 segments gives width3 600.
    if (e.type == app.event.ActionCodes.ACTION_ALL) {
      String name = ((NamedSize)setLimit(0)).name;
      DecodedImage image = ResourceCache.instance.getImage(name, true);
      if (image == null) {
        symbolWidth = 100;
        symbolHeight = 100;
        GameMain.stateCode = 635;
      } else {
        symbolWidth = image.getX();
        symbolHeight = image.getY();
      }
      int reelNumber = slotLayout.getSegments().length;
      width3 = symbolWidth * reelNumber;

      height4 = super.alignedHeightOf(e);
      
      visibleHeight = symbolHeight * slotLayout.getCycles();
      // Spare height per row, halved to centre the symbol: height4 400, 3 cycles and 120 px
      // symbols give visibleHeight 360 and an offset of 40 / 3 / 2 ≈ 6.67, truncated to 6 when
      // drawn.
      verticalOffset = (float)(height4 - visibleHeight) / slotLayout.getCycles() / 2;
    }
    
    if (e.type == ActionCodes.ACTION_PAINT) {
      ClipCanvas act = e.getView();
      // Loads every frame image into the canvas before any drawing.
      for (int i = 0; i < frames.size(); i++) {
        String name = ((NamedSize)frames.get(i)).name;
        DecodedImage image = ResourceCache.instance.getImage(name, true);
        act.preloadGlyph(image, name);
      }
      
      // Undone in the finally block so the canvas scroll state is restored even if drawing throws.
      ScrollUndo undo = e.createScroller(this);
      try {
      if (engine == null) {
        engine = new AnimationPlayer(slotLayout, reelOffsets);
      }
      
      // Pixels per column and per row; width3 600 over 5 segments gives x_factor 120.
      float x_factor = (float)width3 / (float)slotLayout.getSegments().length;
      float y_factor = (float)height4
          / (float)slotLayout.getCycles();
      
      Output[] output = engine.update(canvasLogger);
      
      // When clipped, a background tile is drawn under each output cell; otherwise one background
      // covers the whole field.
      if (clipped) {
        for (int i = 0; i < output.length; i++) {
          act.drawElementAt(backgroundImage,
              (int) (output[i].column * x_factor),
              (int) (output[i].row * y_factor), (int)x_factor, (int)y_factor);
        }
      } else {
        act.drawElementAt(backgroundImage,
            0, 0, width3, height4);
      }
  
      // Extend grows a cell around its centre: column 2 with extend 0.25 and x_factor 120 starts
      // at 1.75 × 120 = 210 and is 1.5 symbols wide; only the symbol uses symbolWidth/Height and
      // verticalOffset.
      for (int i = 0; i < output.length; i++) {
        float extendSize = output[i].extend;
        
        act.drawElementAt(setLimit(output[i].symbol),
            (int) ((output[i].column - extendSize) * x_factor),
            (int) ((output[i].row - extendSize) * y_factor) + (int)verticalOffset,
            (int)((1 + extendSize + extendSize) * symbolWidth),
            (int)((1 + extendSize + extendSize) * symbolHeight));
        
        // An overlay of -1 means none; alpha follows extend, so extend 0.5 draws at 127, and alpha
        // is reset to 255 afterwards.
        if (output[i].overlay != -1) {
          act.setAlpha((int) (output[i].extend * 255f));
          act.drawElementAt(setLimit(output[i].overlay),
              (int) ((output[i].column - extendSize) * x_factor),
              (int) ((output[i].row - extendSize) * y_factor),
              (int)((1 + extendSize + extendSize) * x_factor),
              (int)((1 + extendSize + extendSize) * y_factor));
          act.setAlpha(255);
        }
      }
  
      // Null handle slots are skipped; each quad's image comes from getCachedImage by imageIndex
      // and is sampled from 0.1 to 0.9 horizontally and over its full height.
      Handle[] symbols = engine.getHandles();
      for (int i = 0; i < symbols.length; i++) {
        Handle animationsSymbol = symbols[i];
        if (animationsSymbol != null) {
          String name = getCachedImage(animationsSymbol.imageIndex).name;
          DecodedImage image = ResourceCache.instance.getImage(name, true);
          if (image != null) {
            act.setAlpha((int) (animationsSymbol.alpha * 255f));
            act.drawQuad(
                animationsSymbol.x1 * x_factor,
                animationsSymbol.y1 * y_factor,
                animationsSymbol.x2 * x_factor,
                animationsSymbol.y2 * y_factor,
                animationsSymbol.x3 * x_factor,
                animationsSymbol.y3 * y_factor,
                animationsSymbol.x4 * x_factor,
                animationsSymbol.y4 * y_factor,
                0.1f, 0.f, 0.9f, 1.f, image, name);
          }
          // Reset even when the image was not loaded, so the next handle or cell starts fully
          // opaque.
          act.setAlpha(255);
        }
      }
      
      if (e.type == ActionCodes.ACTION_PAINT) {
        // Fires the deferred event as an "all"-addressed click only once no reel is active, then
        // clears it.
        if (!engine.isAnyActive() && pendingEvent != null) {
          pendingEvent.handleEvent(new Element2(e,
              ActionCodes.ACTION_UNDERSCORE_ALL,
              ActionCodes.ACTION_MCLICK, null));
          pendingEvent = null;
        }
      }
      
      } finally {
        undo.run();
      }
      
      // Drawn after undo.run, so the overlay uses the widget's own left2/top2 and is skipped until
      // its image loads or while width3 is still 0.
      boolean overlayLoaded = ResourceCache.instance.getImage(overlayPath, true) != null;
      if (overlayLoaded && width3 != 0) {
        int overlayAddedWidth = (int) (slideFactor * width3);
        act.drawElementAt(overlayImage,
                left2 - overlayAddedWidth,
                top2,
                width3 + 2 * overlayAddedWidth,
                height4);
      }
    }
  }
  
  /**
   * Reads fields in exactly the order writeFields writes them, rebuilds the background and overlay
   * images from the read paths, and replaces slotLayout and reelOffsets.
   */
  @Override
  public void readFields(VersionedReader reader) throws IOException {
    super.readFields(reader);
    
    // Read and discarded; writeFields always writes 0 here.
    reader.readByte();
    
    clipped = reader.readBoolean();
    
    backgroundPath = reader.readString();
    overlayPath = reader.readString();
    slideFactor = reader.readFloat();
    
    int size = reader.readInt();
    // Cleared first so reading again replaces the frame list instead of appending.
    frames.clear();
    for (int i = 0; i < size; i++) {
      frames.add(SizeRule.read(reader));
    }
    
    imageDir = reader.readString();
    // Null directory and extension become empty strings, so getCachedImage never builds a name
    // containing "null".
    if (imageDir == null) {
      imageDir = "";
    }
    imageExt = reader.readString();
    if (imageExt == null) {
      imageExt = "";
    }
    
    backgroundImage = new BlankSize(backgroundPath);
    overlayImage = new BlankSize(overlayPath);
    
    // Becomes the AnimationSpec cycle count, which writeFields stores from getCycles().
    int count = reader.readVarInt();
    
    long duration = reader.readLong();
    // Segment, channel and offset counts are stored as single bytes.
    Segment[] segments = new Segment[reader.readByte()];
    for (int i = 0; i < segments.length; i++) {
      segments[i] = readSpinBlock(reader);
    }
    Channel[] channels = new Channel[reader.readByte()];
    for (int i = 0; i < channels.length; i++) {
      channels[i] = readReel(reader);
    }
    slotLayout = new AnimationSpec(count, duration, segments, channels);
    
    reelOffsets = new int[reader.readByte()];
    for (int i = 0; i < reelOffsets.length; i++) {
      reelOffsets[i] = reader.readVarInt();
    }
  }

  /**
   * Needs slotLayout and reelOffsets, which only readFields sets, so it fails with a
   * NullPointerException when fields were never read.
   */
  @Override
  public void writeFields(VersionedWriter builder) throws IOException {
    super.writeFields(builder);
    
    builder.writeByte(0);
    
    builder.writeBoolean(clipped);
    
    builder.writeString(backgroundPath);
    builder.writeString(overlayPath);
    builder.writeFloat(slideFactor);
    
    builder.writeInt(frames.size());
    for (int i = 0; i < frames.size(); i++) {
      ((SizeRule)frames.get(i)).write(builder);
    }
    
    builder.writeString(imageDir);
    builder.writeString(imageExt);
    
    builder.writeVarInt(slotLayout.getCycles());
    builder.writeLong(slotLayout.getDuration());
    Segment[] segments = slotLayout.getSegments();
    builder.writeByte(segments.length);
    for (int i = 0; i < segments.length; i++) {
      writeSpinBlock(builder, segments[i]);
    }
    Channel[] channels = slotLayout.getChannels();
    builder.writeByte(channels.length);
    for (int i = 0; i < channels.length; i++) {
      writeReel(builder, channels[i]);
    }
    
    builder.writeByte(reelOffsets.length);
    for (int i = 0; i < reelOffsets.length; i++) {
      builder.writeVarInt(reelOffsets[i]);
    }
  }


  /**
   * Char count, then one varint per element, as writeIntArray stores them.
   */
  public int[] readIntArray(VersionedReader reader) throws IOException {
    int[] armMap = new int[reader.readChar()];
    for (int i = 0; i < armMap.length; i++) {
      armMap[i] = reader.readVarInt();
    }
    
    return armMap;
  }

  
  /**
   * Reads weight, cells, handles and events in the order writeReel writes them, each array
   * preceded by its char count.
   */
  public Channel readReel(VersionedReader reader)
      throws IOException {
    float weight = reader.readFloat();
    
    Point[] cells = new Point[reader.readChar()];
    for (int i = 0; i < cells.length; i++) {
      cells[i] = readSymbolCell(reader);
    }
    
    Handle[] symbols = new Handle[reader.readChar()];
    for (int i = 0; i < symbols.length; i++) {
      symbols[i] = readSymbolSpec(reader);
    }
    
    Event[] channel = new Event[reader.readChar()];
    for (int i = 0; i < channel.length; i++) {
      channel[i] = readSpinLine(reader);
    }
    
    return new Channel(weight, cells, symbols, channel);
  }


  public Point readSymbolCell(VersionedReader reader) throws IOException {
    return new Point(
      reader.readInt(),
      reader.readInt(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readLong(),
      reader.readFloat(),
      reader.readInt());
  }


  /**
   * Eight corner floats then the image index; no alpha is read, matching writeSymbolSpec.
   */
  public Handle readSymbolSpec(VersionedReader reader) throws IOException {
    return new Handle(
      reader.readFloat(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readFloat(),
      reader.readInt());
  }

  /**
   * Start, end and period as longs, then slot as an int, mirroring writeSpinLine.
   */
  public Event readSpinLine(VersionedReader reader) throws IOException {
    return new Event(
      reader.readLong(),
      reader.readLong(),
      reader.readLong(),
      reader.readInt());
  }
}
