/*
 * Robolectric tests of ResourceManager. They cover the string cipher round trip, where a lesson's
 * text and media files are found and how their storage is reported, a move to SD that throws on a
 * device without a card and leaves the file in place, and deletion. Part builds the collection as
 * the server payload arrives, gzipped and then encrypted with GetCipher, and hands it to
 * PartData.LoadCollection.
 */
package com.manage

import com.database.PartData
import com.talvelio.common.util.FileManager
import com.talvelio.common.util.ZApplication
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourceManagerTest {
    // a part with one lesson (text and one audio) as the server sends it: gzipped, then encrypted
    private fun Part(): PartData.PartCollection {
        // The same three thumbnail entries serve both the collection and its lesson.
        val thumb = """"thumbnail_url":{"square":"s.png","wide":"w.png","tall":"t.png"}"""
        // Lesson 7 has a text_url and one txt child that carries the media_url.
        val json = """{"id":1,$thumb,"children":[{"id":7,$thumb,"text_url":"t7.bin","children":[{"type":"txt","media_url":"a7.mp3"}]}]}"""
        val zipped = ByteArrayOutputStream().also { o -> GZIPOutputStream(o).use { it.write(json.toByteArray()) } }.toByteArray()
        return PartData.LoadCollection(ResourceManager.GetCipher(Cipher.ENCRYPT_MODE).doFinal(zipped), 2)
    }

    /**
     * Writes a one-character file, creating its parent folders first, so the lookups find a file
     * at that path.
     */
    private fun Create(relPath: String) = File(FileManager.getStorageDirectories(ZApplication.appContext)[0], relPath).apply { parentFile!!.mkdirs(); writeText("x") }

    @Test
    fun sharedLoginStringRoundTrip() {
        val text = """{"username":"ana","pwd":"pässword"}"""
        val hidden = ResourceManager.GetEncryptedString(text)
        // The non-ASCII character in the text checks that the round trip keeps characters beyond
        // ASCII.
        assertNotEquals(text, hidden)
        assertEquals(text, ResourceManager.GetDecryptedString(hidden))
    }

    @Test
    fun lessonFilesAreLocatedAndDeletedAndSdNeedsACard() {
        val part = Part()
        val lesson = part.children!![0] as PartData.PartLesson
        val media = lesson.children!![0] as PartData.PartContent
        ResourceManager.DeleteResource(lesson) // the storage may outlive a test run
        // The whole part counts as stored only once all of its files are present, so it starts at
        // NONE.
        assertEquals(ResourceManager.Storage.NONE, ResourceManager.ResourceStorage(part))
        Create(ResourceManager.ResourceDownloadPath(lesson))
        assertEquals(ResourceManager.Storage.EXTERNAL, ResourceManager.ResourceLocation(lesson))
        // With only the text file in place, the media slot of ResourceAvailable is null.
        assertNull(ResourceManager.ResourceAvailable(lesson, 0)[PartData.INDEX_MEDIA])
        assertEquals(ResourceManager.Storage.NONE, ResourceManager.ResourceStorage(part)) // media still missing
        Create(ResourceManager.ResourceDownloadPath(lesson, 0))
        assertEquals(ResourceManager.Storage.EXTERNAL, ResourceManager.ResourceStorage(part))
        // a Leitner address names the media by app number and file name
        assertEquals(ResourceManager.GetResourcePath(lesson, 0), ResourceManager.GetResourcePath(2, media.GetResourceName(lesson.id)))
        // A path outside the storage directories is reported as NONE.
        assertEquals(ResourceManager.Storage.NONE, ResourceManager.ResourceLocation("/elsewhere/text7.bin"))

        // this device has no second storage: moving to SD fails and the file stays
        assertThrows(ResourceManager.SDCardException::class.java) { ResourceManager.MoveResourceToStorage(lesson, ResourceManager.Storage.SD) }
        // The failed move leaves the lesson where it was.
        assertEquals(ResourceManager.Storage.EXTERNAL, ResourceManager.ResourceLocation(lesson))

        ResourceManager.DeleteResource(lesson)
        assertEquals(ResourceManager.Storage.NONE, ResourceManager.ResourceLocation(lesson))
        assertEquals(ResourceManager.Storage.NONE, ResourceManager.ResourceLocation(lesson, 0))
    }
}
