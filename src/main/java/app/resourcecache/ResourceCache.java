/*
 * Keeps one shared map of decoded resources keyed by name, with a clock stamp on each, and fills
 * misses from built-in assets, from two versioned record stores or from network fetches.
 * getResource and getImage look up a name after rewriting '#' and fallback names; on a miss
 * loadResource tries each source in turn and may queue the name. The worker thread started by the
 * constructor moves queued names into loadingNames and fetches them. handleMessage and saveToStore
 * then persist each result and move it from loadingNames into entries under lock. evictStale
 * advances the clock and drops entries that have not been touched recently.
 */
package app.resourcecache;

import Platform.Browser.C_Canvas;
import Platform.cache.RollingCache;
import Platform.cache.AsyncMemoryCache;
import Platform.Images.DecodedImage;
import Platform.AssetStreams;
import Platform.service.FileStreamHandler;

import app.codec.DebugUtil;
import app.expr.eval.Element2;
import app.expr.eval.ObjectCodec;
import app.expr.eval.Persistable;
import app.expr.eval.Flagged;
import app.expr.eval.Loadable;
import app.expr.value.StringValue;
import app.event.ActionCodes;
import app.view.Widget;
import app.codec2.FormatException;
import app.codec2.VersionedReader;
import app.codec2.VersionedWriter;
import app.layout.NamedSize;
import app.layout.SizeRule;
import protocol.Compressor;
import protocol.EventSource;
import protocol.PlatformInfo;
import com.ralretro.net.FileFetcher;
import errorlog.ErrorFile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentSkipListSet;

public class ResourceCache extends EventSource implements Runnable {
   public static byte[] buffer;
   public static String basePath = null;
   public static Map queryParams = new HashMap();
   public static long loadedBytes = 0L;
   public static long savedBytes = 0L;
   public static final ResourceCache instance = new ResourceCache();
   /**
    * Lower bounds of the screen-size bands used by selectSizeLevel; the index of the matching band
    * becomes the image folder number.
    */
   public static final int[] sizeThresholds = new int[]{0, 200, 295, 325, 440, 660, 1000};
   private static boolean startPending = true;
   /**
    * Started only once, by the first preload call that adds a name.
    */
   private static Thread loaderThread = new Thread(new QueueWorker());
   static final List queuedNames = new ArrayList();
   public static int loadMode = -1;
   public static Widget listener = null;
   private AsyncMemoryCache recordStore;
   private RollingCache recordStoreX;
   /**
    * Holds resolved resources; a name that is in loadQueue or loadingNames is not here yet.
    */
   private final Map entries = new ConcurrentHashMap();
   /**
    * Guards the check-then-add on loadQueue and the move of a name from loadingNames into entries,
    * so a name is never queued again while it is being stored.
    */
   private final Object lock = new Object();
   Queue loadQueue = new ConcurrentLinkedQueue();
   Set loadingNames = new ConcurrentSkipListSet();
   /**
    * Fixes each '#' alias to the size level chosen on its first lookup; later screen changes do
    * not move it.
    */
   Map imagePathCache = new HashMap();
   Map fallbackNames = new HashMap();
   /**
    * Advanced once per evictStale call; touch copies it into CacheEntry.lastUsed.
    */
   long clock = 0L;
   boolean dirty = false;

   /**
    * The singleton's own thread runs run(), which polls loadQueue for as long as the process
    * lives.
    */
   private ResourceCache() {
      (new Thread(this)).start();
   }

   private void openStores(byte version) {
      // A store is rebuilt when the remote protocol version changes; the X store is also cleared
      // when rebuilt, so its old records are dropped.
      if(this.recordStore == null || this.recordStore.version != version) {
         this.recordStore = new AsyncMemoryCache("RMSFILE1", version);
      }

      if(this.recordStoreX == null || this.recordStoreX.version != version) {
         this.recordStoreX = new RollingCache("RMSFILE1X", version);
         this.recordStoreX.clear();
      }

   }

   private void storeEntry(String key, Persistable value) {
      // Marks that entries changed, so the next evictStale call scans the map.
      this.dirty = true;
      this.entries.put(key, new CacheEntry(this, key, value));
   }

   void downloadFile(String dataInfo, String xsFileName, int downloadMode) {
      (new FileFetcher(dataInfo, new ResourceFetchCallback(this, xsFileName, downloadMode, dataInfo), "DataInfo", "DataInfoSize", "DataInfoEnd")).connectTimeout(5000).readTimeout(7000).execute();
   }

   /**
    * Decodes the fetched bytes as an image, persists a flagged record when a multiplexer is
    * present, and publishes the image even if persisting was skipped.
    */
   void saveToStore(String name, byte[] data, byte format) {
      try {
         DecodedImage e = new DecodedImage(data, 2048, 2048);
         e.setFormat(format);
         if(e instanceof Loadable && multiplexer != null) {
            this.openStores(multiplexer.getRemoteVersion());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            VersionedWriter writer = new VersionedWriter(baos, multiplexer.getRemoteVersion());
            writer.writeString(name);
            ObjectCodec.write(writer, e);
            writer.flush();
            baos.flush();
            byte[] headerBytes = writer.toBytes();
            byte[] bodyBytes = baos.toByteArray();
            // leading flag byte 0 marks the record as not compressed
            byte[] combined = new byte[headerBytes.length + 1 + bodyBytes.length];
            // Flag byte 0 is what loadResource reads as "not compressed"; the record then holds
            // the writer's output followed by the stream bytes.
            combined[0] = 0;
            System.arraycopy(headerBytes, 0, combined, 1, headerBytes.length);
            System.arraycopy(bodyBytes, 0, combined, headerBytes.length + 1, bodyBytes.length);
            // Format 1 records go to the primary store; every other format goes to the X store.
            if(e.getFormat() == 1) {
               this.recordStore.put(name, combined);
            } else {
               this.recordStoreX.put(name, combined);
            }
         }

         synchronized(this.lock) {
            this.loadingNames.remove(name);
            this.storeEntry(name, e);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A rule that names no image of its own (a MaxSize, say) has nothing to wait for; its inner
    * images are queued when it is drawn and wait in the pending count.
    */
   public static boolean isImageLoaded(SizeRule rule) {
      boolean flag = true;
      if(rule instanceof NamedSize) {
         flag = isResourceReady(((NamedSize)rule).name);
      }
      return flag;
   }

   /**
    * Returns true only when the image is already held; otherwise the name is added once to
    * queuedNames, and the first such add starts the daemon loader thread.
    */
   public static boolean preload(String name) {
      boolean flag = false;
      // Passing false checks without putting the name on loadQueue.
      if (!checkStored(name, false)) {
         List vector = queuedNames;
         synchronized (vector) {
            if (!queuedNames.contains(name)) {
               queuedNames.add(name);
               if(startPending) {
                  startPending = false;
                  loaderThread.setDaemon(true);
                  loaderThread.start();
               }
            }
         }
      } else {
         flag = true;
      }
      return flag;
   }

   public static boolean checkStored(String name, boolean ready) {
      DecodedImage img = instance.getImage(name, ready);
      return img != null && img.hasData();
   }

   /**
    * Changes only the first min(source, mask) bytes; for example a 4-byte source with a 2-byte
    * mask keeps its last two bytes. When copy is false the source array itself is changed and
    * returned.
    */
   public static byte[] xorBytes(byte[] source, byte[] mask, boolean copy) {
      byte[] result = copy ? Arrays.copyOfRange(source, 0, source.length) : source;
      int len = Math.min(source.length, mask.length);

      for (int i = 0; i < len; ++i) {
         result[i] ^= mask[i];
      }

      return result;
   }

   public static boolean isResourceReady(String name) {
      return checkStored(name, true);
   }

   /**
    * Tries, in order, a built-in asset for '!' names, then the two record stores, then, when queue
    * is set, a later fetch; returns null unless the resource is ready now.
    */
   private Persistable loadResource(String name, boolean queue) {
      try {
         Persistable e;
         
         if(name.charAt(0) == '!') {
            if(name.charAt(1) == '!') {
               // The camera buffer is returned directly and never stored in entries.
               if(name.equals("!!Camera")) {
                  e = FileStreamHandler.getBuffer();
                  return e;
               }
            }
            e = ObjectCodec.createForFile(name);

            try {
               if(e != null) {
                  if(e instanceof Flagged) {
                     ((Flagged)e).parseLink(name.substring(1));
                  } else if(e instanceof Loadable) {
                     ((Loadable)e).load(name.substring(1));
                  } else {
                     InputStream is = AssetStreams.openStream("/" + name.substring(1));
                     e.readFields(new VersionedReader(is, PlatformInfo.maxVersion()));
                     is.close();
                  }
               }
               // The result is stored even when createForFile returned null.
               this.storeEntry(name, e);
               return e;
            } catch (Exception ex) {
               // On a failed asset load the name is mapped to itself minus the '!', so getResource
               // looks it up under that name from then on; this call goes on to try the record
               // stores.
               this.fallbackNames.put(name, name.substring(1));
            }
         }

         if(multiplexer != null) {
            this.openStores(multiplexer.getRemoteVersion());
            byte[] buf = this.recordStore.get(name);
            if(buf == null) {
               buf = this.recordStoreX.get(name);
            }

            if(buf != null) {
               ByteArrayInputStream bais = null;
               try {
                  try {
                     bais = new ByteArrayInputStream(buf);
                     VersionedReader reader = new VersionedReader(bais, multiplexer.getRemoteVersion());
                     // a set leading flag means the rest of the record is compressed
                     if (multiplexer.getRemoteVersion() >= 17 && reader.readBoolean()) {
                        bais.close();
                        byte[] stripped = new byte[buf.length - 1];
                        System.arraycopy(buf, 1, stripped, 0, stripped.length);
                        byte[] decompressed = Compressor.decompress(stripped);
                        bais = new ByteArrayInputStream(decompressed);
                        reader = new VersionedReader(bais, multiplexer.getRemoteVersion());
                     }

                     reader.readTables();
                     // From version 18 the record holds the name before the object; it is read
                     // here only to skip it.
                     if (reader.version >= 18) {
                        reader.readString();
                     }
                     e = ObjectCodec.read(reader);
                     this.storeEntry(name, e);
                     return e;
                  } finally {
                     if(bais != null) {
                        bais.close();
                     }
                  }
               } catch (IOException ex) {
                  ex.printStackTrace();
                  ErrorFile.logger.record(ex);
               }

            }
         }

         if(queue) {
            synchronized(this.lock) {
               // A name is queued at most once: not when it is already held, waiting or being
               // fetched.
               if(this.entries.get(name) == null && !this.loadQueue.contains(name) && !this.loadingNames.contains(name)) {
                  this.loadQueue.add(name);
               }
            }
         }

         return null;
      } catch (Exception e) {
         DebugUtil.logErrorWithMessage(this, e, "Ошибка загрузки с ресурса. sFileName=" + name);
         return null;
      }
   }

   /**
    * Uses the shorter screen side: 480x800 gives 480, which falls in [440, 660), so the level is
    * 4. A side of 1000 or more, or one below every band, gives the top level, 6.
    */
   public static int selectSizeLevel() {
      int width = C_Canvas.screenSize.x;
      int height = C_Canvas.screenSize.y;
      int dim = height < width? height : width;
      int level = -1;

      for(int i = 1; i < sizeThresholds.length; ++i) {
         if(dim >= sizeThresholds[i - 1] && dim < sizeThresholds[i]) {
            level = i - 1;
            break;
         }
      }

      if(level < 0) {
         level = sizeThresholds.length - 1;
      }

      return level;
   }

   public Persistable getResource(String key, int sizePref, boolean queue) {
      Persistable result;
      // '#' names resolve to the image folder matching the screen size
      if(key.charAt(0) == '#') {
         String aliased = (String)this.imagePathCache.get(key);
         if(aliased == null) {
            aliased = "!img" + selectSizeLevel() + "/" + key.substring(1);
            this.imagePathCache.put(key, aliased);
         }

         key = aliased;
      }

      String fallback = (String)this.fallbackNames.get(key);
      if(fallback != null) {
         key = fallback;
      }

      try {
         CacheEntry p = (CacheEntry)this.entries.get(key);
         if(p == null) {
            // A name already queued or being fetched returns null without a new load attempt.
            if (!this.loadQueue.contains(key) && !this.loadingNames.contains(key)) {
               result = this.loadResource(key, queue);
            } else {
               result = null;
            }
         } else {
            // A hit refreshes lastUsed, which keeps the entry through the next evictStale.
            result = p.touch();
         }
      } catch (Exception e) {
         DebugUtil.logErrorWithMessage(this, e, "Data xsFileName=" + key);
         result = null;
      }

      return result;
   }

   @Override
   protected void handleMessage(byte[] body, VersionedReader reader) throws IOException {
      // Messages below version 18 carry no file name, so they cannot be matched to a request.
      if(reader.version < 18) {
         throw new RuntimeException("bufIx.bProtocol < 18. not readname.");
      } else {
         String rawName = reader.readString();
         if(rawName == null) {
            throw new FormatException("file name=null");
         } else {
            // The first character of the sent name is dropped to get the key that run() put in
            // loadingNames.
            String name = rawName.substring(1);
            if(!this.loadingNames.contains(name)) {
               DebugUtil.logMessage(this, "Input fileName=" + name + " vecNameLoad=" + this.loadingNames.toString());
               // An unrequested object is still read, so the reader moves past it, and is then
               // thrown away.
               ObjectCodec.read(reader);
               return;
            }

            Persistable value = ObjectCodec.read(reader);
            if(value instanceof Loadable && multiplexer != null) {
               this.openStores(multiplexer.getRemoteVersion());
               if(((Loadable)value).getFormat() == 1) {
                  // The whole message body is stored as the record, so loadResource later reads it
                  // through the same flag and name layout.
                  this.recordStore.put(name, body);
               } else {
                  this.recordStoreX.put(name, body);
               }
            }

            synchronized(this.lock) {
               this.loadingNames.remove(name);
               this.storeEntry(name, value);
            }
         }
      }
   }

   public DecodedImage getImage(String key, boolean queue) {
      DecodedImage result;
      try {
          if (key == null) {
              result = null;
          } else {
              result = (DecodedImage) this.getResource(key, 0, queue);
          }
      } catch (Exception e) {
         DebugUtil.logErrorWithMessage(this, e, "Image xsFileName=" + key);
         result = null;
      }

      return result;
   }

   public void clearQueues() {
      this.loadQueue.clear();
      this.loadingNames.clear();
   }

   /**
    * A name that run() is moving between the two collections can briefly be counted twice.
    */
   public int getPendingCount() {
      return this.loadQueue.size() + this.loadingNames.size();
   }

   public long getTotalBytes() {
      return loadedBytes + savedBytes;
   }

   /**
    * Removes entries whose lastUsed is below clock - 1. With clock 5, an entry last used at 3
    * goes, one used at 4 stays. The scan runs only when something was stored since the last call,
    * but the clock always advances.
    */
   public void evictStale() {
      long ttl = 1L;
      if(this.dirty) {
         this.dirty = false;

         for(CacheEntry entry : (Collection<CacheEntry>) this.entries.values()) {
            if(entry.lastUsed < this.clock - ttl) {
               this.entries.remove(entry.key);
            }
         }
      }

      ++this.clock;
   }

   @Override
   public void run() {
      while(true) {
         try {
            Thread.sleep(80L);

            while(true) {
               if(this.loadQueue.isEmpty()) {
                  break;
               }

               String key = (String)this.loadQueue.peek();
               // The name is added to loadingNames before it leaves loadQueue, so getResource
               // never sees it in neither collection and never starts a second load.
               this.loadingNames.add(key);
               this.loadQueue.remove(key);
               // Keys that are already URLs are fetched as given.
               boolean isHttp = key.startsWith("http://");
               if(!isHttp) {
                  isHttp = key.startsWith("savehttp://");
               }

               if(isHttp) {
                  this.downloadFile(key, key, loadMode);
               } else {
                  String url = "!" + key;
                  // Builds basePath + "/!" + key and appends queryParams in the map's iteration
                  // order. For example, base "B", key "a.png" and {v=2} give "B/!a.png?v=2".
                  if (basePath != null) {
                     StringBuilder sb = new StringBuilder();
                     sb.append(basePath);
                     sb.append('/').append(url);
                     boolean first = true;

                     Iterator iterator = queryParams.entrySet().iterator();
                     while (iterator.hasNext()) {
                        Map.Entry entry = (Map.Entry)iterator.next();
                        if (first) {
                           sb.append('?');
                           first = false;
                        } else {
                           sb.append('&');
                        }

                        sb.append((String)entry.getKey()).append('=');
                        sb.append((String)entry.getValue());
                     }

                     this.downloadFile(sb.toString(), key, loadMode);
                  } else {
                     // With no base path, the request goes as a file-get event carrying the
                     // '!'-prefixed name.
                     Element2.defaultTarget.handleEvent(new Element2(Element2.defaultTarget, ActionCodes.ACTION_FILES, ActionCodes.ACTION_GETFIL, new StringValue(url)));
                  }
               }
            }
         } catch (Exception e) {
            // A failure is logged, and the loop resumes polling after the next sleep.
            DebugUtil.logError(this, e);
         }
      }

   }

   @Override
   public String toString() {
      return "CLASS{90}";
   }
}
