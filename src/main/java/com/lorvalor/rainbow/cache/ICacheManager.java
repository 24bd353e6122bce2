package com.lorvalor.rainbow.cache;

import com.android.volley.Cache;
import com.google.gson.JsonArray;
import com.google.gson.TypeAdapter;
import com.lorvalor.rainbow.model.BundleManifest;
import com.lorvalor.rainbow.model.IndexModel;
import com.lorvalor.rainbow.model.ResourceManifest;
import com.lorvalor.rainbow.model.Section;
import com.lorvalor.rainbow.model.SectionLayout;
import com.lorvalor.rainbow.model.SuperJson;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipFile;

/** Common interface for cache. */
public interface ICacheManager {
  /**
   * Puts a cache entry into the manager's cache.
   *
   * @param key The key to store the entry in.
   * @param entry The cache entry to insert.
   */
  void put(String key, Cache.Entry entry);

  /**
   * Retrieve an entry from the cache.
   *
   * @param key Cache key.
   * @param allowStale allow cache entry to be stale. want to allow stale for emergency situations
   *     like no network.
   * @return A cached entry for {@code key} or null otherwise.
   */
  Cache.Entry get(String key, boolean allowStale);

  /**
   * Processes json data and stores the results in the cache. Adds metadata to the cache for each
   * item that is successfully processed.
   *
   * @param data Json data.
   * @param adapter Item deserializer.
   * @param dataToLoad Keys that are used to determine which items should be loaded into the cache.
   * @param namespace Namespace for the item.
   * @param pubdate Publish date of the parent object.
   * @param route The route that the data was retrieved from.
   */
  void processData(
      JsonArray data,
      TypeAdapter<NativeContent> adapter,
      Set<String> dataToLoad,
      String namespace,
      String pubdate,
      String route);

  /**
   * Takes the same bundle inputs as processVideo: an open bundle zip, its resource manifest and an
   * entry name.
   */
  void processImage(ZipFile bundle, ResourceManifest manifest, String name);

  void processVideo(ZipFile bundle, ResourceManifest manifest, String name);

  /**
   * Generates a set of keys for data objects that do not already exist in the cache.
   *
   * @param superJsonData Json collection of IndexModel objects.
   * @param typeAdapter Item deserializer.
   * @return Set of keys for data that can be loaded from the remote server.
   */
  Set<String> determineDataEntriesToLoad(JsonArray superJsonData, TypeAdapter<IndexModel> typeAdapter);

  /** Removes FileEntry objects that are expired and any associated files. @return Datasize of the files removed. */
  double removeGarbage();

  /**
   * Removes FileEntry objects before the cutoff date, as well as their associated file(s).
   *
   * @param cutoffDateInclusive Predicate used to select files to remove from the cache.
   * @return Datasize of files deleted.
   */
  double deleteFileEntryAndFilesBeforeDate(Date cutoffDateInclusive);

  /**
   * Purges a list of sections from cache.
   *
   * @param sectionUrls List of section urls that should be purged.
   * @return Datasize of files that were deleted.
   */
  double reapSections(Collection<String> sectionUrls);

  /** Deletes all data in the cache. @return Number of entries deleted. */
  int flushAllData();

  /** Destroys story state related entries. @param bufferDate Does not purge FileEntries LMTed after this time. */
  void purgeOldStoryStates(long bufferDate);

  /**
   * Loads and stores in memory SectionLayouts that are associated with the input ids.
   *
   * @param layoutIds Ids of SectionLayouts to be loaded into memory.
   * @return List of SectionLayouts that were loaded into memory.
   */
  List<SectionLayout> getLayouts(Iterable<String> layoutIds);

  /**
   * Given a key, retrieve the BundleManifest object that was processed into the cache.
   *
   * @param key Key to search for.
   * @return BundleManifest object or null.
   */
  BundleManifest getBundleManifest(String key);

  /**
   * Deletes existing metadata entries for bundle manifests and adds metadata entries for the input bundle manifest. If
   * a header is active, it blocks any interference with reaping lmt information.
   *
   * @param manifest Bundle manifest.
   * @param header Section.
   */
  void addBundleManifest(BundleManifest manifest, Section header);

  /**
   * Loads all fileentries into memory as superjsons.
   *
   * @return List of SuperJson objects.
   */
  List<SuperJson> getSuperJson();

  /** Clears list of new SuperJson objects that were processed during this session. */
  void clearSuperJsons();

  /**
   * Stores a map of SectionLayouts into the cache. Will be written to disk later by a background thread.
   *
   * @param layouts Map of id => SectionLayout.
   */
  void putLayoutsIntoMap(Map<String, SectionLayout> layouts);

  /**
   * Saves an individual layout into memory. Will be written to disk by a background thread.
   *
   * @param id Layout id.
   * @param layout Layout to store.
   */
  void putLayoutIntoMap(String id, SectionLayout layout);

  /** Removes a collection of layouts from memory and disk. */
  void removeLayoutsFromMap(Collection<String> ids);

  /**
   * The layout put methods above keep layouts in memory; writing them to disk happens separately.
   */
  void writeLayoutToDb();

  /**
   * The raw json text is passed alongside the parsed SuperJson.
   */
  void insertSuperJson(SuperJson superJson, String rawData, long lastModDate);

  List<Section> getRainbowToolSections();

  void insertRainbowToolSections(List<Section> sections, String namespace);
}
