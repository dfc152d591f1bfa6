/*
 * Caches audio tracks by id in a shared memory buffer and drives music and effect playback through
 * static methods. acquire loads a track on demand, either in full through SoundSlot when its ".we"
 * resource is available or as an outline that only keeps playing and paused flags, then adds it to
 * the cache and charges its size to MemoryManager. Kind 1 tracks follow musicVolume and kind 2
 * tracks follow effectVolume, and muted forces both to 0. preload builds tracks that updatePending
 * later swaps into the cache under the pendingQueue lock. initCache must run before acquire or the
 * volume methods, since they use cache without a null check.
 */
package app.engine;

import app.ResourceLoader;
import app.SoundSlot;
import app.render.CodecUtil;
import app.render.ManagedBlock;
import app.render.MemoryBuffer;
import app.script.table.IntKey;
import app.script.table.LinkedDeque;

import java.io.DataInputStream;

public final class MusicTrack implements ManagedBlock {
   public int id;
   public int kind;
   /**
    * Restart count at the last acquire or install; isEvictable compares it with GameLoop's current
    * count.
    */
   public int lastUsed;
   public int memorySize;
   public SoundSlot stream;
   /**
    * True for outline tracks, which have no stream; start, pause, stop and the state queries then
    * work on the playing and paused flags instead.
    */
   public boolean direct;
   public boolean playing;
   public boolean paused;
   public static MemoryBuffer cache;
   public static MusicTrack current;
   public static int musicVolume = 100;
   public static int effectVolume = 100;
   public static boolean muted;
   public static IntKey keys = new IntKey(0);
   public static LinkedDeque pendingQueue = new LinkedDeque();
   /**
    * Ids started by playEffect since the last resetPlayingCount; playingCount is the number of
    * entries in use.
    */
   public static int[] playingIds = new int[16];
   public static int playingCount;

   public MusicTrack(int id, int kind) {
      try {
         String fileName = CodecUtil.toFileName(id, ".we");
         DataInputStream input = new DataInputStream(ResourceLoader.openStream(fileName));
         CodecUtil.touchFile(fileName);
         // memorySize is the available byte count before the rate int is read, and that size is
         // charged to MemoryManager by acquire.
         this.memorySize = input.available();
         int rate = input.readInt();
         byte[] data = new byte[input.available() - 4];
         input.readFully(data);
         input.close();
         this.stream = SoundSlot.create(rate, data, kind == 1);
         this.id = id;
         this.kind = kind;
      } catch (Exception e) {
         e.printStackTrace(System.out);
         throw new EngineException("Don't load music " + id, e);
      }
   }

   public MusicTrack(int id, int kind, boolean outline) {
      try {
         String fileName = CodecUtil.toFileName(id, ".we");
         DataInputStream input = new DataInputStream(ResourceLoader.openStream(fileName));
         int rate = input.readInt();
         // Only 44100 and 22050 are accepted; the Error thrown here is not an Exception, so the
         // catch below does not wrap it and acquire does not turn it into null.
         if (rate != 44100 && rate != 22050) {
            throw new Error("Don't support rate" + id);
         }

         // An outline loads no sample data, so its size comes from the second int in the file.
         this.memorySize = input.readInt();
         this.direct = true;
         input.close();
         CodecUtil.writeValue(fileName, String.valueOf(kind));
         this.id = id;
         this.kind = kind;
      } catch (Exception e) {
         e.printStackTrace(System.out);
         throw new EngineException("Don't load music outline " + id, e);
      }
   }

   public static MusicTrack acquire(int id, int kind) {
      MusicTrack track = (MusicTrack)cache.find(keys.setValue(id));
      if (track == null) {
         try {
            if (ResourceLoader.isAvailable(CodecUtil.toFileName(id, ".we"), false)) {
               track = new MusicTrack(id, kind);
            } else {
               track = new MusicTrack(id, kind, true);
            }

            cache.add(track);
            MemoryManager.allocate(track.memorySize);
         } catch (Exception e) {
            System.out.println(e.getMessage());
            return null;
         }
      }

      // lastUsed is refreshed on every acquire, cached or new, which keeps the track unevictable
      // until the restart count advances.
      track.lastUsed = GameLoop.getRestartCount();
      return track;
   }

   public static void resetPlayingCount() {
      playingCount = 0;
   }

   public static void play(int id) {
      MusicTrack track = acquire(id, 1);
      if (track != null) {
         // Asking for the track that is already current does not restart it; only a different id
         // stops the old track and starts the new one, while the volume below is reapplied either
         // way.
         if (track != current) {
            if (current != null) {
               current.stop();
            }

            current = track;
            track.start();
         }

         track.setVolume(muted ? 0.0F : (float)musicVolume);
      }
   }

   public static void preload(String fileName, String kind) {
      // The id is the first four characters of the file name, so "0012.we" gives 12; a shorter
      // name or a non-numeric prefix throws.
      int id = Integer.parseInt(fileName.substring(0, 4));
      int trackKind = Integer.parseInt(kind);
      MusicTrack track = new MusicTrack(id, trackKind);
      track.lastUsed = GameLoop.getRestartCount();

      synchronized(pendingQueue) {
         pendingQueue.addLast(track);
      }
   }

   public static void setMuted(boolean mute) {
      muted = mute;
      setMusicVolume(musicVolume);
      setEffectVolume(effectVolume);
   }

   public static void updatePending() {
      synchronized(pendingQueue) {
         while(pendingQueue.size() > 0) {
            MusicTrack track = (MusicTrack)pendingQueue.removeFirst();
            // The previous entry is read before it is removed, so its play state and its place as
            // current can carry over to the new track.
            MusicTrack previous = (MusicTrack)cache.find(keys.setValue(track.id));
            cache.removeItem(keys.setValue(track.id));
            cache.add(track);
            MemoryManager.allocate(track.memorySize);
            int now = GameLoop.getRestartCount();
            // keep playing if the replaced track was playing recently
            if (previous != null && previous.playing && now - track.lastUsed < 15) {
               track.start();
               track.setVolume(muted ? 0.0F : (track.kind == 1 ? (float)musicVolume : (float)effectVolume));
            }

            track.lastUsed = now;
            // Redirects current to the replacement so stopCurrent, pauseCurrent and isEvictable
            // act on the track that is now cached.
            if (current == previous && previous != null) {
               current = track;
            }
         }

      }
   }

   public static void playEffect(int id) {
      // An id already started since the last resetPlayingCount is ignored, so each effect id
      // starts at most once per round.
      for(int index = 0; index < playingCount; ++index) {
         if (playingIds[index] == id) {
            return;
         }
      }

      MusicTrack track = acquire(id, 2);
      if (track != null) {
         playingIds[playingCount++] = id;
         track.start();
         track.setVolume(muted ? 0.0F : (float)effectVolume);
      }
   }

   public static void clearAll() {
      if (cache != null) {
         cache.clear();
      }

      current = null;
      synchronized(pendingQueue) {
         pendingQueue.clear();
      }
   }

   public static void setMusicVolume(int volume) {
      // The requested level is stored even while muted, which lets setMuted restore it later.
      musicVolume = volume;
      int effective = muted ? 0 : volume;
      LinkedDeque items = cache.getItems();

      for(int index = 0; index < items.size(); ++index) {
         MusicTrack track = (MusicTrack)items.get(index);
         if (track.kind == 1) {
            track.setVolume((float)effective);
         }
      }

   }

   public static int getCurrentId() {
      return current != null ? current.id : 0;
   }

   public static void setEffectVolume(int volume) {
      effectVolume = volume;
      int effective = muted ? 0 : volume;
      LinkedDeque items = cache.getItems();

      for(int index = 0; index < items.size(); ++index) {
         MusicTrack track = (MusicTrack)items.get(index);
         if (track.kind == 2) {
            track.setVolume((float)effective);
         }
      }

   }

   public static void initCache() {
      // MusicMemory is in kilobytes, and 0 means 2048; for 2048 the buffer receives 1048576 and
      // 2097152.
      int memory = Config.getInt("MusicMemory") == 0 ? 2048 : Config.getInt("MusicMemory");
      memory *= 1024;
      cache = new MemoryBuffer("music", memory / 2, memory);
      MemoryManager.registerEntry(cache);
   }

   public static void release(int id) {
      cache.removeItem(keys.setValue(id));
   }

   public static void resumeCurrent() {
      // Only a paused track is restarted.
      if (current != null && current.isPaused()) {
         current.start();
      }

   }

   /**
    * When the host plays the audio, pausing and resuming only set the current track's play state.
    */
   public static void setPlaying(boolean playing) {
      if (current != null) {
         current.playing = playing;
         current.paused = !playing;
      }
   }

   public static void stopCurrent() {
      if (current != null) {
         current.stop();
         current = null;
      }

   }

   public static void stopEffects() {
      LinkedDeque items = cache.getItems();

      for(int index = 0; index < items.size(); ++index) {
         MusicTrack track = (MusicTrack)items.get(index);
         if (track.kind == 2) {
            track.stop();
         }
      }

   }

   public static void pauseCurrent() {
      if (current != null && current.isPlaying()) {
         current.pause();
      }

      stopEffects();
   }

   @Override
   public boolean isEvictable() {
      // The current track is never evictable; any other track becomes evictable once the restart
      // count passes its lastUsed, for example lastUsed 7 while the count is 8.
      if (current == this) {
         return false;
      } else {
         return this.lastUsed < GameLoop.getRestartCount();
      }
   }

   @Override
   public int size() {
      return this.memorySize;
   }

   @Override
   public void dispose() {
      if (this.stream != null) {
         SoundSlot.destroy(this.stream);
         this.stream = null;
      }

      MemoryManager.returnMemory(this.memorySize);
      // Zeroing the size makes a repeated dispose return no further memory.
      this.memorySize = 0;
   }

   @Override
   public boolean equals(Object other) {
      // Accepts a track or an IntKey so that cache lookups can pass the shared key; any other
      // argument type raises ClassCastException.
      int otherId = other instanceof MusicTrack ? ((MusicTrack)other).id : ((IntKey)other).value;
      return this.id == otherId;
   }

   public void setVolume(float volume) {
      if (!this.direct && this.stream != null) {
         this.stream.setVolume(volume);
      }

   }

   @Override
   public int hashCode() {
      return this.id;
   }

   public boolean isPaused() {
      if (!this.direct) {
         return this.stream != null && this.stream.isPaused();
      } else {
         return this.paused;
      }
   }

   public boolean isPlaying() {
      if (!this.direct) {
         return this.stream != null && this.stream.hasRefs();
      } else {
         return this.playing;
      }
   }

   public void pause() {
      if (!this.direct) {
         if (this.stream != null) {
            this.stream.pause();
         }
      } else {
         this.playing = false;
         this.paused = true;
      }

   }

   public void start() {
      if (this.direct) {
         this.playing = true;
         this.paused = false;
      } else if (this.stream != null) {
         this.stream.start();
      }

   }

   public void stop() {
      if (this.direct) {
         this.playing = false;
         this.paused = false;
      } else if (this.stream != null) {
         // For a full track, stopping calls syncThreads on its stream, and the playing flags stay
         // untouched.
         this.stream.syncThreads();
      }

   }
}
