/*
 * Carries out copies, moves and deletions of storage SDK paths, and moves bytes between those
 * paths, parcel file descriptors and caller-given pipeline stages. Every byte transfer goes
 * through one shared PipelineExecutor, which pairs a reader stage with a writer stage and asks a
 * progress predicate whether to go on. Tree work runs over StorageEntry items: walkPaths hands
 * them to a CopyVisitor and collectPaths deletes them. Both gather failures as (path, error)
 * pairs, which the public entry points wrap in a SearchResultsParcel.
 */
package com.galmefen.storage_sdk;

import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicReference;

import records.RecordBase;

final class StorageCopier {
   /**
    * Shared by every transfer in this class and, through getCopier, by CopyVisitor.
    */
   private static final PipelineExecutor copier = new PipelineExecutor();

   // Tries a direct move first; across volumes it copies the tree and then removes the source.
   private static List<Pair<String, StorageError>> copyPathEntries(String source, String target, boolean overwrite, ProgressStatus progress) {
      StorageError error = StorageBridge.moveEntry(source, target);
      if(error.isDifferentVolumes()) {
         // Copies recursively and keeps times. Any failure returns here, so the source stays in
         // place.
         List<Pair<String, StorageError>> results = walkPaths(new String[]{source}, target, overwrite, true, true, progress);
         if(!results.isEmpty()) {
            return results;
         }

         // The source tree is deleted only after a clean copy, and deletion failures are returned
         // instead of an empty list.
         results = collectPaths(new String[]{source}, progress);
         if(!results.isEmpty()) {
            return results;
         }
      } else if(!error.isOk()) {
         // Any other move failure is reported against the source path. A successful move yields an
         // empty list.
         return new LinkedList<>(Collections.singletonList(new Pair<>(source, error)));
      }

      return new LinkedList<>();
   }

   /**
    * Clears the way for writing to path. It returns true when the caller must stop, with the
    * reason already added to results: the entry exists and overwrite is false, or deleting it
    * failed. When overwriting, existing receives the old entry's first info before deletion. A
    * failed lookup counts as a free path and returns false.
    */
   private static boolean collectSingleFile(String path, boolean overwrite, List<Pair<String, StorageError>> results, AtomicReference<FileInfo> existing, ProgressStatus progress) {
      FolderInfo info = StorageBridge.getEntryInfo(path);
      if(info.getError().isOk()) {
         if(!overwrite) {
            results.add(new Pair<>(path, StorageError.exist()));
            return true;
         }

         if(info.getInfos() != null && info.getInfos().length != 0) {
            existing.set(info.getInfos()[0]);
         }

         List<Pair<String, StorageError>> removed = collectPaths(new String[]{path}, progress);
         if(!removed.isEmpty()) {
            results.addAll(removed);
            return true;
         }
      }

      return false;
   }

   static PipelineExecutor getCopier() {
      return copier;
   }

   static FileInfo toAttributes(FileInfo info) {
      return buildAttributes(info);
   }

   static FileInfo toTimes(FileInfo info) {
      return buildTimes(info);
   }

   static boolean isSameName(String first, String second) {
      return namesEqual(first, second);
   }

   static boolean collectSingle(String path, boolean overwrite, List results, AtomicReference existing, ProgressStatus progress) {
      return collectSingleFile(path, overwrite, results, existing, progress);
   }

   /**
    * Copies without keeping times. Failures come from the visitor, and the source entries are left
    * in place.
    */
   static SearchResultsParcel copyListResult(String[] sources, String target, boolean overwrite, boolean recursive, ProgressStatus progress) {
      return SearchResultsParcel.fromPairs(walkPaths(sources, target, overwrite, recursive, false, progress), BatchProgress.prepare());
   }

   /**
    * Builds a record of the same type that carries only the file name and the seven attribute
    * flags, with no sizes or times.
    */
   private static FileInfo buildAttributes(FileInfo info) {
      FileInfo.AttributeFlag archive = FileInfo.AttributeFlag.ARCHIVE;
      boolean isArchive = info.getAttribute(archive);
      FileInfo.AttributeFlag compressed = FileInfo.AttributeFlag.COMPRESSED;
      boolean isCompressed = info.getAttribute(compressed);
      FileInfo.AttributeFlag hidden = FileInfo.AttributeFlag.HIDDEN;
      boolean isHidden = info.getAttribute(hidden);
      FileInfo.AttributeFlag normal = FileInfo.AttributeFlag.NORMAL;
      boolean isNormal = info.getAttribute(normal);
      FileInfo.AttributeFlag system = FileInfo.AttributeFlag.SYSTEM;
      boolean isSystem = info.getAttribute(system);
      FileInfo.AttributeFlag encrypted = FileInfo.AttributeFlag.ENCRYPTED;
      boolean isEncrypted = info.getAttribute(encrypted);
      FileInfo.AttributeFlag readOnly = FileInfo.AttributeFlag.READ_ONLY;
      boolean isReadOnly = info.getAttribute(readOnly);
      FileInfo.Builder builder = FileInfo.Builder.forType(info.getType());
      FileInfo.StringField nameField = FileInfo.StringField.FILE_NAME;
      String name = info.getString(nameField);
      return builder.setString(nameField, name).setAttribute(archive, isArchive).setAttribute(compressed, isCompressed).setAttribute(hidden, isHidden).setAttribute(normal, isNormal).setAttribute(system, isSystem).setAttribute(encrypted, isEncrypted).setAttribute(readOnly, isReadOnly).build();
   }

   /**
    * Copies the bytes behind descriptor into path, and null arguments give invalidArgument. For an
    * existing path the space check runs before overwrite is looked at, so a full volume reports
    * noFreeSpace even when overwrite is false. With overwrite, the old entry takes info's
    * attributes; a new path is first created from info. If the transfer fails, the target is
    * removed whether it was new or overwritten.
    */
   static StorageError copyFromDescriptor(ParcelFileDescriptor descriptor, FileInfo info, String path, boolean overwrite, ProgressStatus progress) {
      StorageError error = StorageError.invalidArgument();
      if(descriptor != null && info != null && path != null) {
         FolderInfo existing = StorageBridge.getEntryInfo(path);
         if(existing.getError().isOk()) {
            SpaceCheck check = new SpaceCheck(info, path) {
               @Override
               Pair<StorageError, StorageVolume> queryVolumes(String target) {
                  return fromVolumes(StorageBridge.getVolumes(target));
               }
            };
            FileInfo[] infos = existing.getInfos();
            FileInfo current = null;
            // conflictsWith receives the existing entry's first info, or null when the bridge
            // returned no array.
            if(infos != null) {
               current = existing.getInfos()[0];
            }

            if(check.conflictsWith(current)) {
               return StorageError.noFreeSpace();
            }

            if(!overwrite) {
               return StorageError.exist();
            }

            error = StorageBridge.updateAttributes(path, info);
         } else {
            SpaceCheck check = new SpaceCheck(info, path) {
               @Override
               Pair<StorageError, StorageVolume> queryVolumes(String target) {
                  return fromVolumes(StorageBridge.getVolumes(target));
               }
            };
            if(check.conflicts()) {
               return StorageError.noFreeSpace();
            }

            error = StorageBridge.createEntry(path, info);
         }

         if(error.isOk()) {
            ParcelReadChannel reader = new ParcelReadChannel(descriptor);
            WriteFileChannel writer = new WriteFileChannel(path);
            BatchProgress batch = BatchProgress.prepare();
            error = copier.copy(reader, info, writer, batch, state -> isCopyProgressStopped(progress, state));
            if(!error.isOk()) {
               StorageBridge.removeEntry(path);
            }
         }
      }

      return error;
   }

   /**
    * Writes input's bytes into path, and null arguments give invalidArgument. When createEntry
    * reports isExist and overwrite is false, that error is returned unchanged. With overwrite, the
    * existing entry's attributes are updated from info.
    */
   static StorageError copyFromChannel(PipelineExecutor.IoStage input, FileInfo info, String path, boolean overwrite, ProgressStatus progress) {
      StorageError error = StorageError.invalidArgument();
      if(input != null && info != null && path != null) {
         error = StorageBridge.createEntry(path, info);
         if(error.isExist() && overwrite) {
            error = StorageBridge.updateAttributes(path, info);
         }

         // A size of zero moves no bytes, so the result is that of the create or update step. A
         // failed transfer removes the target.
         if(error.isOk() && info.getLong(FileInfo.LongField.SIZE_FILE) > 0L) {
            WriteStreamChannel writer = new WriteStreamChannel(path);
            BatchProgress batch = BatchProgress.prepare();
            error = copier.copy(input, info, writer, batch, state -> isDeleteProgressStopped(progress, state));
            if(!error.isOk()) {
               StorageBridge.removeEntry(path);
            }
         }
      }

      return error;
   }

   /**
    * Streams path into descriptor, with the first info of the lookup describing the entry. If the
    * lookup reports an error, that error is returned and the descriptor is not touched.
    */
   static StorageError copyToDescriptor(String path, ParcelFileDescriptor descriptor, ProgressStatus progress) {
      FolderInfo info = StorageBridge.getEntryInfo(path);
      if(info.getError().isOk() && info.getInfos() != null) {
         ReadStreamChannel reader = new ReadStreamChannel(path);
         ParcelWriteChannel writer = new ParcelWriteChannel(descriptor);
         BatchProgress batch = BatchProgress.prepare();
         return copier.copy(reader, info.getInfos()[0], writer, batch, state -> isMoveProgressStopped(progress, state));
      } else {
         StorageError error = info.getError();
         return error;
      }
   }

   /**
    * Works like copyToDescriptor, but reads with ReadFileChannel and writes to the caller's stage.
    */
   static StorageError copyToChannel(String path, PipelineExecutor.IoStage output, ProgressStatus progress) {
      FolderInfo info = StorageBridge.getEntryInfo(path);
      if(info.getError().isOk() && info.getInfos() != null) {
         ReadFileChannel reader = new ReadFileChannel(path);
         return copier.copy(reader, info.getInfos()[0], output, BatchProgress.prepare(), state -> isBatchProgressStopped(progress, state));
      } else {
         StorageError error = info.getError();
         return error;
      }
   }

   /**
    * Source entries are looked up once by StorageEntry.fromPaths. An entry whose lookup failed
    * carries null attributes, which CopyVisitor reports as notFound when it reaches it.
    */
   private static List<Pair<String, StorageError>> walkPaths(String[] sources, String target, boolean overwrite, boolean recursive, boolean keepTimes, ProgressStatus progress) {
      LinkedList<Pair<String, StorageError>> results = new LinkedList<>();
      CopyVisitor visitor = new CopyVisitor(progress, overwrite, results, keepTimes, target);
      visitor.transfer(StorageEntry.fromPaths(sources), StoragePath.ofStorageSdk(target), recursive);
      return results;
   }

   /**
    * Counterpart of buildAttributes for the four time fields. The result carries the type, the
    * name and these times only.
    */
   private static FileInfo buildTimes(FileInfo info) {
      FileInfo.LongField reffField = FileInfo.LongField.TIME_REFF;
      long reff = info.getLong(reffField);
      FileInfo.LongField modificationField = FileInfo.LongField.TIME_MODIFICATION;
      long modification = info.getLong(modificationField);
      FileInfo.LongField changeField = FileInfo.LongField.TIME_CHANGE;
      long change = info.getLong(changeField);
      FileInfo.LongField creationField = FileInfo.LongField.TIME_CREATION;
      long creation = info.getLong(creationField);
      FileInfo.Builder builder = FileInfo.Builder.forType(info.getType());
      FileInfo.StringField nameField = FileInfo.StringField.FILE_NAME;
      String name = info.getString(nameField);
      return builder.setString(nameField, name).setLong(reffField, reff).setLong(modificationField, modification).setLong(changeField, change).setLong(creationField, creation).build();
   }

   /**
    * Deletes every given path through collectPaths, recursively for directories, and wraps the
    * failures it recorded.
    */
   static SearchResultsParcel listFiles(String[] paths, ProgressStatus progress) {
      return SearchResultsParcel.fromPairs(collectPaths(paths, progress), BatchProgress.prepare());
   }

   // Removes the given paths, files first and each directory after its content, and returns the failures.
   private static List<Pair<String, StorageError>> collectPaths(String[] paths, ProgressStatus progress) {
      List<Pair<String, StorageError>> results = new LinkedList<>();
      TreeWalker walker = new TreeWalker() {
         // Holds the paths of entered directories. Each is popped and deleted in onLeaveDirectory,
         // which relies on directories being left in reverse order of entry.
         final Stack<String> stack = new Stack<>();

         @Override
         protected boolean shouldContinue(int done, int total) {
            boolean proceed = true;

            try {
               ProgressStatus callback = progress;
               if(callback != null && !callback.onProgress(done, total)) {
                  proceed = false;
               }
            } catch (RemoteException e) {
            }

            return proceed;
         }

         @Override
         protected boolean onEnterDirectory(StorageItem item) {
            // Items that aren't StorageEntry get false and are never pushed, so they are never
            // deleted here.
            if(item instanceof StorageEntry) {
               this.stack.push(((StorageEntry)item).getPath());
               return true;
            } else {
               return false;
            }
         }

         @Override
         protected void onFile(StorageItem item) {
            if(item instanceof StorageEntry) {
               String path = ((StorageEntry)item).getPath();
               // A failed file removal is recorded, and the walk goes on with the remaining items.
               StorageError error = StorageBridge.removeEntry(path);
               if(!error.isOk()) {
                  results.add(new Pair<>(path, error));
               }
            }
         }

         @Override
         protected void onLeaveDirectory(StorageItem item) {
            // The empty check keeps an unmatched leave from throwing EmptyStackException.
            if(!this.stack.empty()) {
               String path = this.stack.pop();
               StorageError error = StorageBridge.removeEntry(path);
               if(!error.isOk()) {
                  results.add(new Pair<>(path, error));
               }
            }
         }
      };
      walker.walk(StorageEntry.fromPaths(paths));
      return results;
   }

   private static String baseName(String path) {
      // 47 is the code of '/'. "/a/b.txt" gives "b.txt", a path without a slash comes back whole,
      // and "/a/" gives an empty string.
      int slash = path.lastIndexOf(47);
      if(-1 != slash) {
         int start = slash + 1;
         path = path.substring(start);
      }

      return path;
   }

   private static boolean namesEqual(String first, String second) {
      // Plain string equality, so "/a" and "/a/" count as different.
      return first.equals(second);
   }

   /**
    * Returns true only when a callback exists and answers false for the batch size and the entry's
    * file size. A RemoteException counts as carrying on.
    */
   private static boolean isBatchProgressStopped(ProgressStatus progress, BatchProgress batch) {
      boolean stopped = false;
      if(progress != null) {
         try {
            if(!progress.onProgress(batch.getSize(), batch.getEntry().getLong(FileInfo.LongField.SIZE_FILE))) {
               stopped = true;
            }
         } catch (RemoteException e) {
         }
      }

      return stopped;
   }

   /**
    * Same rule as isBatchProgressStopped, used by copyToDescriptor.
    */
   private static boolean isMoveProgressStopped(ProgressStatus progress, BatchProgress batch) {
      boolean stopped = false;
      if(progress != null) {
         try {
            if(!progress.onProgress(batch.getSize(), batch.getEntry().getLong(FileInfo.LongField.SIZE_FILE))) {
               stopped = true;
            }
         } catch (RemoteException e) {
         }
      }

      return stopped;
   }

   /**
    * Same rule as isBatchProgressStopped, used by copyFromChannel.
    */
   private static boolean isDeleteProgressStopped(ProgressStatus progress, BatchProgress batch) {
      boolean stopped = false;
      if(progress != null) {
         try {
            if(!progress.onProgress(batch.getSize(), batch.getEntry().getLong(FileInfo.LongField.SIZE_FILE))) {
               stopped = true;
            }
         } catch (RemoteException e) {
         }
      }

      return stopped;
   }

   /**
    * Same rule as isBatchProgressStopped, used by copyFromDescriptor.
    */
   private static boolean isCopyProgressStopped(ProgressStatus progress, BatchProgress batch) {
      boolean stopped = false;
      if(progress != null) {
         try {
            if(!progress.onProgress(batch.getSize(), batch.getEntry().getLong(FileInfo.LongField.SIZE_FILE))) {
               stopped = true;
            }
         } catch (RemoteException e) {
         }
      }

      return stopped;
   }

   /**
    * Moves each source onto target, or into target as a directory when singleTarget is false, and
    * returns the failures for each path. A directory target is created when it can't be accessed,
    * and failing to create it ends the call at once. For an existing destination, the branch
    * depends on the overwrite flag, on whether either path sits directly under the root, and on
    * whether a directory would land on a regular file.
    */
   static SearchResultsParcel copyPaths(String[] sources, String target, boolean overwrite, boolean singleTarget, ProgressStatus progress) {
      List<Pair<String, StorageError>> results = new LinkedList<>();
      if(!singleTarget && !StorageBridge.checkAccess(target, 0).isOk()) {
         FileInfo.Builder builder = FileInfo.Builder.forType(FileInfo.FileType.FT_DIRECTORY);
         StorageError error = StorageBridge.createEntry(target, builder.build());
         if(!error.isOk()) {
            results.add(new Pair<>(target, error));
            return SearchResultsParcel.fromPairs(results, BatchProgress.prepare());
         }
      }

      int processed = 0;
      for(String source : sources) {
         // processed only counts while a callback exists. A false answer stops the loop, and the
         // results gathered so far are still returned; a RemoteException counts as carrying on.
         if(progress != null) {
            try {
               if(!progress.onProgress((long)processed, sources.length)) {
                  break;
               }
            } catch (RemoteException e) {
            }

            processed++;
         }

         String destination;
         if(singleTarget) {
            destination = target;
         } else {
            // For example, target "/dst" and source "/src/a.txt" give "/dst/a.txt".
            destination = target + "/" + baseName(source);
         }

         StorageError entryError = StorageBridge.checkAccess(destination, 0);
         // Entries placed directly under the root, such as "/name".
         boolean destinationAtRoot = destination.lastIndexOf("/") == 0 && destination.length() > 1;
         // Same test for the source. The length check keeps "/" alone from counting.
         boolean sourceAtRoot = source.lastIndexOf("/") == 0 && source.length() > 1;

         if(!entryError.isOk()) {
            // Destination missing: a plain move, which falls back to copy and delete across
            // volumes.
            results.addAll(copyPathEntries(source, destination, overwrite, progress));
         } else if(!overwrite) {
            // Existing destination without overwrite: only an exist error is recorded, and nothing
            // changes.
            results.add(new Pair<>(destination, StorageError.exist()));
         } else if(destinationAtRoot && !sourceAtRoot) {
            // Replace the content of the existing root entry with the content of the source.
            List<Pair<String, StorageError>> merged = new LinkedList<>();
            // For example, singleTarget with target "/music" and source "/sd/music": every child
            // of "/music" is deleted, then each child of the source is moved in with overwrite.
            FileInfo[] targetChildren = StorageBridge.listDirectory(destination).getInfos();
            if(targetChildren != null) {
               for(FileInfo child : targetChildren) {
                  merged.addAll(collectPaths(new String[]{destination + "/" + child.getName()}, progress));
               }
            }

            FileInfo[] sourceChildren = StorageBridge.listDirectory(source).getInfos();
            if(sourceChildren != null) {
               for(FileInfo child : sourceChildren) {
                  merged.addAll(copyPathEntries(source + "/" + child.getName(), destination + "/" + child.getName(), true, progress));
               }
            }

            // Any failure keeps the source folder and reports the collected errors. Only an
            // error-free merge removes the emptied source.
            if(!merged.isEmpty()) {
               results.addAll(merged);
            } else {
               List<Pair<String, StorageError>> removed = collectPaths(new String[]{source}, progress);
               if(!removed.isEmpty()) {
                  results.addAll(removed);
               }
            }
         } else if(!namesEqual(source, destination)) {
            FolderInfo sourceInfo = StorageBridge.getEntryInfo(source);
            FolderInfo destinationInfo = StorageBridge.getEntryInfo(destination);
            FileInfo[] sourceInfos = sourceInfo.getInfos();
            FileInfo[] destinationInfos = destinationInfo.getInfos();
            // A directory source over an existing regular file is refused with isDirectory.
            if(sourceInfos != null && sourceInfos.length > 0 && sourceInfos[0].getType() == FileInfo.FileType.FT_DIRECTORY && destinationInfos != null && destinationInfos.length > 0 && destinationInfos[0].getType() == FileInfo.FileType.FT_REGULAR_FILE) {
               results.add(new Pair<>(destination, StorageError.isDirectory()));
            } else if(destinationAtRoot && sourceAtRoot) {
               // Both paths sit directly under the root: a single removeEntry of the destination,
               // then the move.
               StorageError removeError = StorageBridge.removeEntry(destination);
               if(!removeError.isOk()) {
                  results.add(new Pair<>(destination, removeError));
               } else {
                  results.addAll(copyPathEntries(source, destination, overwrite, progress));
               }
            } else {
               // In every other case the destination is deleted recursively first. Any deletion
               // failure skips the move for this source.
               List<Pair<String, StorageError>> removed = collectPaths(new String[]{destination}, progress);
               if(!removed.isEmpty()) {
                  results.addAll(removed);
               } else {
                  results.addAll(copyPathEntries(source, destination, overwrite, progress));
               }
            }
         }
      }

      return SearchResultsParcel.fromPairs(results, BatchProgress.prepare());
   }

   /**
    * Pairs a path with the attributes looked up for it. Null attributes mean the lookup failed,
    * and such an entry is not a directory.
    */
   static final class StorageEntry extends RecordBase implements StorageItem {
      private final String path;
      private final FileInfo attributes;

      private StorageEntry(String path, FileInfo attributes) {
         this.path = path;
         this.attributes = attributes;
      }

      /**
       * Requires exactly this class, then compares path and attributes with Arrays.equals, so the
       * attributes compare through FileInfo.equals.
       */
      private boolean contentEquals(Object other) {
         if(other == null) {
            return false;
         }
         Class otherClass = other.getClass();
         if(StorageEntry.class != otherClass) {
            return false;
         }
         return Arrays.equals(this.fields(), ((StorageEntry)other).fields());
      }

      private Object[] fields() {
         return new Object[]{this.path, this.attributes};
      }

      /**
       * Attributes are the lookup's first info, or null when the lookup failed or returned no
       * array.
       */
      private static StorageEntry fromPath(String path) {
         FolderInfo info = StorageBridge.getEntryInfo(path);
         FileInfo attributes;
         if(info.getError().isOk() && info.getInfos() != null) {
            attributes = info.getInfos()[0];
         } else {
            attributes = null;
         }

         return new StorageEntry(path, attributes);
      }

      /**
       * Joins parent and each name with '/', so parent "/d" and name "x" give "/d/x". A null array
       * gives no entries.
       */
      static StorageEntry[] childrenOf(String parent, FileInfo[] infos) {
         String prefix = parent + "/";
         StorageEntry[] entries;
         if(infos != null) {
            int count = infos.length;
            entries = new StorageEntry[count];
            for(int i = 0; i < count; ++i) {
               entries[i] = new StorageEntry(prefix + infos[i].getName(), infos[i]);
            }
         } else {
            entries = new StorageEntry[0];
         }

         return entries;
      }

      static StorageEntry[] fromPaths(String[] paths) {
         int count = paths.length;
         StorageEntry[] entries = new StorageEntry[count];

         for(int i = 0; i < count; ++i) {
            entries[i] = fromPath(paths[i]);
         }

         return entries;
      }

      public FileInfo getAttributes() {
         return this.attributes;
      }

      public String getPath() {
         return this.path;
      }

      @Override
      public boolean isDirectory() {
         FileInfo info = this.attributes;
         return info != null && info.isDirectory();
      }

      @Override
      public StorageItem[] getChildren() {
         // Lists the directory on every call, with nothing cached. A failed listing looks like an
         // empty directory.
         FolderInfo info = StorageBridge.listDirectory(this.path);
         if(info.getError().isOk()) {
            return childrenOf(this.path, info.getInfos());
         }

         return new StorageItem[0];
      }

      @Override
      public final boolean equals(Object other) {
         return this.contentEquals(other);
      }

      @Override
      public String getName() {
         // Same rule as baseName: the text after the last '/', or the whole path when there is
         // none.
         int slash = this.path.lastIndexOf(47);
         String name;
         if(-1 == slash) {
            name = this.path;
         } else {
            String fullPath = this.path;
            int start = slash + 1;
            name = fullPath.substring(start);
         }

         return name;
      }

      @Override
      public final int hashCode() {
         // Built from the same fields as equals, which keeps the two consistent.
         return HashCodeHelper.hash(StorageEntry.class, this.fields());
      }

      @Override
      public final String toString() {
         return ToStringHelper.format(this.fields(), StorageEntry.class, "a;b");
      }
   }
}
