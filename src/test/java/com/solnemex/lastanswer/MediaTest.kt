/*
 * Checks photo, gallery and video messages, the profile picture, the permission prompt, the back
 * key and logout on the main screen. FakeMediaStore is set up under the "media" authority, so
 * content Uris of media ids resolve to files the tests wrote into the cache. openChat sets up the
 * provider, permissions, backend and one sent message, after which the camera and video buttons
 * work. Tests tap a button and choose from the dialog list, then answer the started activity with
 * a result and read HomeFragment's private message list by reflection.
 */
package com.solnemex.lastanswer

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import backend.BackendServer
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.fragments.HomeFragment
import com.solnemex.lastanswer.fragments.ProfileFragment
import com.solnemex.lastanswer.model.ChatMessage
import com.solnemex.lastanswer.util.PrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.io.File

/** The phone's media store: answers the data column (the file path) for a media id. */
class FakeMediaStore : ContentProvider() {
    companion object {
        /**
         * Maps media ids to files; being in the companion object, it is shared by the provider
         * Robolectric creates and by the tests that fill it.
         */
        val files = HashMap<String, File>()
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { addRow(arrayOf(files[selectionArgs?.get(0) ?: uri.lastPathSegment]!!.path)) }

    /**
     * Returning true tells the framework the provider started.
     */
    override fun onCreate() = true
    /**
     * The other operations do nothing and report no rows changed.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MediaTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by openChat; reading it before that throws UninitializedPropertyAccessException.
     */
    private lateinit var server: BackendServer

    /**
     * Writes a 64 by 64 red JPEG into the cache, records it under the id and returns the file.
     */
    private fun picture(id: String) = File(app.cacheDir, "picked-$id.jpg").apply {
        outputStream().use { Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        FakeMediaStore.files[id] = this
    }

    /**
     * A documents Uri whose id is "image:" plus the media id, with the colon written as %3A; id 3
     * ends in image%3A3.
     */
    private fun document(id: String) = Uri.parse("content://com.android.providers.media.documents/document/image%3A$id")

    /** A chat with one message, whose camera and video buttons then show. */
    private fun openChat(mobile: String, grant: Boolean = true): MainActivity {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        // With grant false, camera and storage permissions stay denied.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        server = freshBackend()
        val activity = openMainScreen(server, mobile)
        activity.type(R.id.chat_editetext, "Hello")
        activity.click(R.id.send_imageview)
        waitUntil("the chat") { messages(activity).size == 1 }
        return activity
    }

    @Suppress("UNCHECKED_CAST")
    private fun messages(activity: MainActivity) = HomeFragment::class.java.getDeclaredField("mListChatMessage")
            .apply { isAccessible = true }.get(activity.currentFragment()) as List<ChatMessage>

    private fun chooseItem(position: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, position, 0)
        idle()
    }

    private fun MainActivity.answer(result: Intent?) {
        // Takes the latest activity started for a result and answers it with RESULT_OK and the
        // given data.
        val request = shadowOf(this).nextStartedActivityForResult
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, result)
        idle()
    }

    private fun MainActivity.pickPictures(vararg ids: String) {
        click(R.id.camera_imageview)
        chooseItem(1)
        // The first id is the ClipData's main item and each later id is added after it; at least
        // one id is needed.
        answer(Intent().apply {
            clipData = ClipData.newRawUri("", document(ids[0])).apply { ids.drop(1).forEach { addItem(ClipData.Item(document(it))) } }
        })
    }

    @Test
    fun cameraPhotoIsStoredAndSentAsAMediaMessage() {
        val activity = openChat("9300000001")
        activity.click(R.id.camera_imageview)
        chooseItem(0)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val output = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Does what the capture app would: writes a picture into the file named by the output Uri,
        // inside the Pictures folder that Util uses for images.
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.lastPathSegment!!).writeBytes(picture("c").readBytes())
        // The result carries no data, since the photo is read from its own file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null)
        waitUntil("the photo message") { messages(activity).size == 2 }
        val photo = messages(activity)[1]
        assertTrue(photo.hasMedia && !photo.isVideo)
        // The message text is a Uri of the stored photo, and that file exists.
        assertTrue(File(Uri.parse(photo.message).path!!).exists())

        activity.view<RecyclerView>(R.id.message_recylerview).row(1).performClick()
        idle()
        // Tapping a photo row opens a dialog with the full-size image.
        assertTrue(ShadowDialog.getLatestDialog().findViewById<android.view.View>(R.id.fullview_imageview).isShown)
    }

    @Test
    fun galleryPicturesAreSentInOrderAndMoreThanFourRefused() {
        val activity = openChat("9300000002")
        val pictures = listOf("1", "2", "3").map { picture(it) }
        activity.pickPictures("1", "2", "3")
        waitUntil("three picture messages") { messages(activity).size == 4 }
        // The three pictures arrive in the order they were picked.
        assertEquals(pictures.map { it.name }, messages(activity).drop(1).map { Uri.parse(it.message).lastPathSegment })

        (4..8).forEach { picture("$it") }
        activity.pickPictures("4", "5", "6", "7", "8")
        // Five picks are refused as a whole: a toast, and the count stays at four.
        assertEquals("Please select Max 4 file only.", latestToast())
        assertEquals(4, messages(activity).size)
    }

    @Test
    fun onlyAVideoUnderTwentySecondsIsSent() {
        val activity = openChat("9300000003")
        // A 25 second video comes first, then a 5 second one; only the second may be sent.
        for ((id, millis) in listOf("25" to "25000", "5" to "5000")) {
            val video = File(app.cacheDir, "video$id.mp4").apply { writeBytes(ByteArray(100)) }
            FakeMediaStore.files[id] = video
            // Sets the duration the retriever reports for this file, in milliseconds.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(video)),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, millis)
            activity.click(R.id.video_imageview)
            activity.answer(Intent().setData(Uri.parse("content://media/external/video/media/$id")))
        }
        waitUntil("the video message") { messages(activity).size == 2 }
        assertTrue(messages(activity)[1].isVideo)
        assertTrue(messages(activity)[1].message.endsWith("video5.mp4"))

        activity.view<RecyclerView>(R.id.message_recylerview).row(1).performClick()
        // Tapping a video row starts an outside viewer for video/mp4.
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("video/mp4", viewer.type)
    }

    @Test
    fun deniedPermissionsAskForThem() {
        val activity = openChat("9300000004", grant = false)
        // Without the permissions, the camera button shows an alert instead of the chooser.
        activity.click(R.id.camera_imageview)
        assertEquals("You don't have permission, Please grant permission through setting -> LastAns->permissions.",
                ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun profilePictureFromTheGalleryReachesTheServer() {
        val activity = openChat("9300000005")
        activity.openDrawerItem(R.id.nav_profile)
        assertTrue(activity.currentFragment() is ProfileFragment)
        activity.click(R.id.profile_imageview)
        chooseItem(1)
        picture("7")
        // The gallery answer points at media id 7, which the provider resolves to the picture just
        // written.
        activity.answer(Intent().setData(Uri.parse("content://media/external/images/media/7")))
        waitUntil("the toast") { latestToast() == "Profile picture saved." }
        // The user's image on the server is now a URL on the local server.
        assertTrue(server.post("getUserData", "mobile" to "9300000005").contains("\"image\":\"http://localhost:"))
    }

    @Test
    fun drawerLogoutAndBackTwice() {
        val activity = openChat("9300000006")
        activity.openDrawerItem(R.id.nav_profile)
        activity.openDrawerItem(R.id.nav_home)
        // Waits until the home fragment is back and its dialog has closed.
        waitUntil("the chat screen") { activity.currentFragment() is HomeFragment && !ShadowDialog.getLatestDialog().isShowing }
        activity.onBackPressed()
        // The first back press leaves the activity open and only the second finishes it.
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        activity.openDrawerItem(R.id.nav_logout)
        // Cancelling logout keeps the home screen.
        pressDialogButton(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(activity.currentFragment() is HomeFragment)
        activity.openDrawerItem(R.id.nav_logout)
        pressDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Confirming logout clears the login flag and starts LoginActivity.
        assertFalse(PrefUtil.getInstance(app).isLoggedIn)
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
