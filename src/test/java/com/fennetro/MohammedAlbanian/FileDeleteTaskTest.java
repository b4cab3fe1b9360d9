/*
 * Tests how the service removes cached files in three ways: a DELETE intent, a direct
 * deleteCachedFile call, and eviction when a map built with 2 takes a third item. Each test seeds
 * items through cachedFile and then checks three things: the DELETED or ERROR broadcast, whether
 * the file is still on disk, and the item's keep flag and status.
 */
package com.fennetro.MohammedAlbanian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.io.File;

public class FileDeleteTaskTest extends CacheTestBase {

    /**
     * Marks the key as a kept, DOWNLOADED item named fileName, then creates an empty file at the
     * service's path for it. The parent folders are made first so createNewFile does not fail on a
     * cache directory that does not exist yet.
     */
    private File cachedFile(String key, String fileName) throws Exception {
        service.cacheMap.setFileName(key, fileName);
        service.setKeepInCache(key, true);
        service.setItemStatus(key, CacheItem.Status.DOWNLOADED);
        File file = new File(service.getFilePath(key));
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception {
        File file = cachedFile("k", "f");
        Intent delete = new Intent(PREFIX + "AudioCache.action.DELETE");
        delete.putExtra(EXTRA + "FROM_URI", "k");
        // The intent is passed straight to onStartCommand with start id 2, so the service instance
        // under test handles it.
        service.onStartCommand(delete, 0, 2);

        Intent deleted = waitForBroadcast("DELETED");
        assertEquals("k", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(file.exists());
        // The item survives the delete, with keep cleared and status back to READY.
        assertFalse(service.getItem("k").isKeep());
        assertEquals(CacheItem.Status.READY, service.getItem("k").getStatus());
    }

    @Test
    public void aFileThatCannotBeRemovedIsAnErrorAndAnUnsavedKeyIsRefused() throws Exception {
        // The file is swapped for a non-empty folder, which File.delete cannot remove.
        // deleteCachedFile still returns true, and the failure arrives as an ERROR broadcast.
        File folder = cachedFile("k", "folder");
        folder.delete();
        new File(folder, "inside").mkdirs();

        assertTrue(service.deleteCachedFile("k"));
        Intent error = waitForBroadcast("ERROR");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()), error.getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.isItemSaved("k"));

        // A key that has only a READY status is not saved, so it is refused, as null is.
        service.setItemStatus("unsaved", CacheItem.Status.READY);
        assertFalse(service.deleteCachedFile("unsaved"));
        assertFalse(service.deleteCachedFile(null));
    }

    @Test
    public void aFullMapDropsAndDeletesItsOldestUnkeptItem() throws Exception {
        AudioCacheService.registerCacheMap("small", new AudioCacheMap(2, null));
        service.switchCache("small", false);
        File kept = cachedFile("kept", "f0");
        File oldest = cachedFile("oldest", "f1");
        // The older "kept" item stays kept, so "oldest" is the first unkept item and the one
        // dropped.
        service.setKeepInCache("oldest", false);
        File newer = cachedFile("newer", "f2");

        Intent deleted = waitForBroadcast("DELETED");
        assertEquals("oldest", deleted.getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(oldest.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(oldest.exists());
        assertFalse(service.containsItem("oldest"));
        assertTrue(kept.exists() && newer.exists() && service.containsItem("kept") && service.containsItem("newer"));
        // Registers null under the same name again so the small map does not carry into other
        // tests.
        AudioCacheService.registerCacheMap("small", null);
    }
}
