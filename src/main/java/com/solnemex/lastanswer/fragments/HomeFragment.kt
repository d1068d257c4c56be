/*
 * Runs a single support chat for the current user over Firebase Realtime Database and Firebase
 * Storage. Messages are ChatMessage children pushed under "test". fetchAllRecord loads the user's
 * messages once and keeps those of the stored chat id, and a ChildEventListener on the root then
 * appends each newly pushed message in onChildChanged. sendMessage pushes to an open chat, or,
 * when none exists, asks the server to start one; the StartChatModel reply comes through EventBus
 * to onStartChatComplete, which stores the new chat id and sends the first message. Photos and
 * videos from the camera or gallery return through onActivityResult and are uploaded to Storage,
 * and their download URLs are sent as media messages. A message marked closed leads to onClose,
 * whose dialog clears the list and the stored chat id.
 */
package com.solnemex.lastanswer.fragments

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.fentalix.listener.OnChatClosed
import com.fentalix.listener.OnRecycleItemClick
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.adapter.ChatAdapter
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.ChatMessage
import com.solnemex.lastanswer.model.StartChatModel
import com.solnemex.lastanswer.util.PrefUtil
import com.solnemex.lastanswer.util.Util
import id.zelory.compressor.Compressor
import java.io.File
import java.io.IOException
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.support.v4.alert

/**
 * Request codes passed to the Util launchers and matched again in onActivityResult; each must be
 * distinct so that every result reaches its own branch.
 */
internal const val GALLERY_REQUEST_CODE = 333
internal const val CAMERA_REQUEST_CODE = 222
internal const val GALLERY_VIDEO_CODE = 444
internal const val CAMERA_VIDEO_CODE = 555
// Path and Uri of the file the camera writes its capture to
internal var mCapturePath: String? = null
/**
 * Declared at file level, so the values are shared by every HomeFragment instance in the process
 * rather than held by one fragment.
 */
internal var mCaptureUri: Uri? = null

class HomeFragment : Fragment(),OnRecycleItemClick,OnChatClosed {

    private lateinit var mView: View
    private lateinit var mContext: Context
    /**
     * File picked or captured most recently; onActivityResult sets it before handing it to
     * uploadImage.
     */
    private var mSavedFile: File? = null
    /**
     * Progress dialog shared by the initial fetch, the start-chat request and the uploads; each of
     * these replaces the reference before showing it, and the callbacks dismiss whichever dialog
     * it holds at that time.
     */
    private var mCustomDialog: CustomDialog? = null
    private var mSavedUri: Uri? = null
    private var mSavedFilePath: String = ""
    /**
     * Root reference: the listener is attached here, and messages are pushed under its "test"
     * child.
     */
    private lateinit var mDatabase: DatabaseReference
    private lateinit var storage: FirebaseStorage
    private lateinit var storageReference: StorageReference
    private lateinit var mAdapterChat: ChatAdapter
    /**
     * The same list instance is handed to ChatAdapter in init, so it must be mutated in place
     * afterwards, followed by notifyDataSetChanged.
     */
    private lateinit var mListChatMessage: ArrayList<ChatMessage>
    /**
     * Paths of a multi-image gallery pick, read by index in the uploadMultipleImage chain.
     */
    lateinit var imagesEncodedList: ArrayList<String>

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mView = inflater.inflate(R.layout.fragment_home, container, false)
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this)
        mListChatMessage = ArrayList()
        // Kept so that onClose can still build its dialog from a stored context.
        mContext = activity!!
        return mView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDatabase = FirebaseDatabase.getInstance().reference
        storage = FirebaseStorage.getInstance()
        storageReference = storage.reference
        // Must run before init: it replaces mListChatMessage, and init then gives that new list to
        // ChatAdapter. The fetch result is delivered later on the main thread, when mAdapterChat
        // already exists.
        fetchAllRecord()
        // Listening on the root means that a push under "test" shows up as a change to the root's
        // "test" child, so new messages arrive in onChildChanged rather than onChildAdded.
        mDatabase.addChildEventListener(object : ChildEventListener {
            override fun onChildMoved(p0: DataSnapshot?, p1: String?) {

            }

            override fun onChildChanged(post: DataSnapshot?, s: String?) {
                // The listener is never removed: once this fragment is gone, its view is too
                if (activity == null) return
                Log.d("test", "onChildChanged---->" + mListChatMessage.size)
                // The input is cleared on every change, including changes caused by other
                // participants' messages.
                if (view.findViewById<EditText>(R.id.chat_editetext) != null) {
                    view.findViewById<EditText>(R.id.chat_editetext).setText("")
                }
                val children: Iterable<DataSnapshot> = post!!.children!!
                // Push keys sort by creation time, so the last child is the newest message; only
                // that one message is handled per change.
                val msg: ChatMessage = children.last().getValue(ChatMessage::class.java)!!

                // The time comparison skips the echo of a message already held locally. For
                // example, onStartChatComplete adds its message with time T and pushes it; when
                // the change arrives, the list has size 1 and msg.time equals T, so the message is
                // not added twice.
                if (mListChatMessage.size == 1) {
                    if (msg.time != mListChatMessage[0].time) {
                        // Only messages of the stored chat id are appended; others are ignored,
                        // although the adapter is still refreshed.
                        if (msg.chatid == PrefUtil.getInstance(activity).chatId) {
                            mListChatMessage.add(msg)
                        }
                        // Checked after appending, so a newly arrived closing message opens the
                        // close dialog at once.
                        if (mListChatMessage.isNotEmpty()) {
                            if (mListChatMessage.get(mListChatMessage.size - 1).isChatClosed) {
                                Log.d("test", "1 vlcick")
                                onClose()
                            }
                        }
                    }
                } else if (mListChatMessage.isEmpty()) {
                    if (msg.chatid == PrefUtil.getInstance(activity).chatId) {
                        mListChatMessage.add(msg)

                    }
                } else {
                    if (msg.time != mListChatMessage.get(mListChatMessage.size - 1).time) {
                        if (msg.chatid == PrefUtil.getInstance(activity).chatId) {
                            mListChatMessage.add(msg)
                        }

                        Log.d("test", "onChildChanged after adad ---->" + mListChatMessage.size)
                        if (mListChatMessage.isNotEmpty()) {
                            if (mListChatMessage.get(mListChatMessage.size - 1).isChatClosed) {
                                Log.d("test", "1 vlcick")
                                onClose()
                            }
                        }

                    }
                }


                mAdapterChat.notifyDataSetChanged()
                if (view.findViewById<RecyclerView>(R.id.message_recylerview) != null) {
                    // Scrolling happens only when there are at least two messages; one message is
                    // already visible because of stackFromEnd.
                    if (mListChatMessage.size > 1)
                        view.findViewById<RecyclerView>(R.id.message_recylerview).scrollToPosition(mListChatMessage.size - 1);

                }


            }

            override fun onChildAdded(p0: DataSnapshot?, p1: String?) {

            }

            override fun onCancelled(dbERror: DatabaseError?) {

            }

            override fun onChildRemoved(p0: DataSnapshot?) {

            }

        })

        init()
    }

    private fun init() {
        val mLayoutManager = LinearLayoutManager(activity)
        // stackFromEnd keeps a short conversation at the bottom, next to the input.
        mLayoutManager.stackFromEnd = true
        view!!.findViewById<RecyclerView>(R.id.message_recylerview).setLayoutManager(mLayoutManager)
        // This fragment is both the row-click and the chat-closed listener, so the adapter can
        // call onClick and onClose.
        mAdapterChat = ChatAdapter(activity!!, mListChatMessage, this,this)
        view!!.findViewById<RecyclerView>(R.id.message_recylerview).adapter = mAdapterChat
        view!!.findViewById<ImageView>(R.id.send_imageview).setOnClickListener {
            if (isNetworkConnected()) {
                // Empty input is ignored. The text is not cleared here: onChildChanged or
                // onStartChatComplete clears it later.
                if (view!!.findViewById<EditText>(R.id.chat_editetext).getText().toString().length > 0) {
                    sendMessage(view!!.findViewById<EditText>(R.id.chat_editetext).getText().toString(), false, false)
                }

            } else {
                alert("Please check your internet connection.", null) {
                    positiveButton("OK") { dialog ->
                        dialog.dismiss()
                    }
                }.show()
            }

        }

        view!!.findViewById<EditText>(R.id.chat_editetext).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

                // The camera and video buttons are shown only while a chat has messages and the
                // input is empty; typing hides them.
                if (!mListChatMessage.isEmpty()) {
                    if (s.toString().length > 0) {
                        view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.GONE
                        view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.GONE
                    } else {
                        view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.VISIBLE
                    }
                } else {
                    view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.GONE
                    view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.GONE
                }


            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        view!!.findViewById<ImageView>(R.id.camera_imageview).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Type 0 means photo: permissions are checked first, then the capture-or-gallery
                // chooser is shown.
                setImageDialog(0)
            }

        })


        view!!.findViewById<ImageView>(R.id.video_imageview).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Type 1 opens the video picker directly, without the chooser or a permission
                // check.
                galleryIntent(1)
            }

        })
    }

    fun sendMessage(msg: String, isMedia: Boolean, isVideo: Boolean) {
        if (!mListChatMessage.isEmpty()) {
            // When the last message marks the chat closed, nothing is pushed and the close dialog
            // appears instead.
            if (!mListChatMessage[mListChatMessage.size - 1].isChatClosed) {
                view!!.findViewById<TextView>(R.id.hint_textview).visibility = View.GONE
                // The message field holds either typed text or a Storage download URL, depending
                // on the media flag; the time is the current epoch milliseconds.
                val chatMessage = ChatMessage(true,PrefUtil.getInstance(activity!!).chatId,PrefUtil.getInstance(activity).userPhone,msg,"",Calendar.getInstance().timeInMillis,isMedia,false,isVideo)
                // push creates a time-ordered key; the message then reaches this screen again
                // through onChildChanged, where it is appended.
                mDatabase.child("test").push().setValue(chatMessage)
            } else {
                onClose()
                Log.d("test", "2 vlcick")
            }

        } else {
            view!!.findViewById<TextView>(R.id.hint_textview).visibility = View.VISIBLE
            // A start request is sent only when no chat id is stored; with an empty list and a
            // stored id, nothing is sent.
            if (PrefUtil.getInstance(activity).chatId.length == 0) {
                // no chat yet: ask the server to start one
                mCustomDialog = CustomDialog.showDialog(activity)
                // The reply is handled in onStartChatComplete, which reads the first message from
                // the input field again rather than reusing msg.
                ApiUtil.startChat(PrefUtil.getInstance(activity).userPhone, PrefUtil.getInstance(activity).user.name, msg)
            }
        }

    }

    private fun fetchAllRecord() {
        Log.d("test", "chat id--->" + PrefUtil.getInstance(activity).chatId)
        mCustomDialog = CustomDialog.showDialog(activity)
        // Selects all of the user's messages across chats by customer_mobile; the loop below keeps
        // only those of the stored chat id.
        val checkQuery: Query = FirebaseDatabase.getInstance().getReference().child("test").orderByChild("customer_mobile").equalTo(PrefUtil.getInstance(activity).userPhone)
        // Replaced here before init runs, so the adapter created in init shares this list with the
        // fetch callback.
        mListChatMessage = ArrayList()
        checkQuery.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {

                if (mCustomDialog!!.isShowing()) {
                    mCustomDialog!!.dismiss()
                }
                mListChatMessage.clear()
                for (child in dataSnapshot.children) {
                    val msg = child.getValue(ChatMessage::class.java)
                    if (msg != null) {
                        if (msg.chatid == PrefUtil.getInstance(activity).chatId) {
                            // Open messages are kept. Each closed message found opens a
                            // non-cancelable dialog, and its OK button clears the list and the
                            // stored chat id and hides the media buttons.
                            if (!msg.isChatClosed) {


                        mListChatMessage.add(msg)
                            }else{
                                val builder = AlertDialog.Builder(activity!!)
                                builder.setTitle("LastAns")
                                builder.setMessage("Chat is Closed by LastAns.")
                                builder.setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                                    dialog.dismiss()
                                    mListChatMessage.clear()
                                    mAdapterChat.notifyDataSetChanged()
                                    PrefUtil.getInstance(activity).chatId = ""
                                    view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.GONE
                                    view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.GONE
                                }
                                val dialog = builder.create()
                                dialog.setCancelable(false)
                                dialog.show()
                            }
                        }


                    }
                }
                mAdapterChat.notifyDataSetChanged()
                if (view!!.findViewById<RecyclerView>(R.id.message_recylerview) != null) {
                    if (mListChatMessage.size > 1)
                        view!!.findViewById<RecyclerView>(R.id.message_recylerview).scrollToPosition(mListChatMessage.size - 1);

                }
                // Whether any messages were found decides between the hint and the media buttons:
                // messages hide the hint and show the camera and video buttons, and an empty
                // result does the opposite.
                if (view!!.findViewById<TextView>(R.id.hint_textview) != null) {
                    if (!mListChatMessage.isEmpty()) {
                        view!!.findViewById<TextView>(R.id.hint_textview).visibility = View.GONE
                        view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.VISIBLE
                    } else {
                        view!!.findViewById<TextView>(R.id.hint_textview).visibility = View.VISIBLE
                        view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.GONE
                        view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.GONE
                    }
                }
                Log.d("test", "all ecord")

            }

            override fun onCancelled(databaseError: DatabaseError) {
                if (mCustomDialog!!.isShowing()) {
                    mCustomDialog!!.dismiss()
                }
                Toast.makeText(activity, getString(R.string.genric_error), Toast.LENGTH_SHORT).show()
                Log.d("test", "onCancelled", databaseError.toException())
            }
        })
    }

    @Subscribe
    fun onStartChatComplete(userResponse: StartChatModel) {
        // Dismisses the dialog shown by sendMessage when it requested a new chat.
        if (mCustomDialog!!.isShowing()) {
            mCustomDialog!!.dismiss()
        }
        if (userResponse.status) {
            // Stored first, so that the first message and every later send carry the new chat id.
            PrefUtil.getInstance(activity).chatId = userResponse.chat_id
            val msg=ChatMessage(true,PrefUtil.getInstance(activity).chatId,PrefUtil.getInstance(activity).userPhone,view!!.findViewById<EditText>(R.id.chat_editetext).getText().toString(),"",Calendar.getInstance().timeInMillis,false,false,false)
            mDatabase.child("test").push().setValue(msg)
            view!!.findViewById<EditText>(R.id.chat_editetext).setText("")
            // Added locally with the same time as the pushed copy, so onChildChanged treats the
            // echo as a duplicate and skips it.
            mListChatMessage.add(msg)
            mAdapterChat.notifyDataSetChanged()
            view!!.findViewById<RecyclerView>(R.id.message_recylerview).scrollToPosition(mListChatMessage.size-1);
            if(!mListChatMessage.isEmpty()){
                view!!.findViewById<TextView>(R.id.hint_textview).visibility=View.GONE
                view!!.findViewById<ImageView>(R.id.camera_imageview).visibility=View.VISIBLE
                view!!.findViewById<ImageView>(R.id.video_imageview).visibility=View.VISIBLE
            }else{
                view!!.findViewById<TextView>(R.id.hint_textview).visibility=View.VISIBLE
                view!!.findViewById<ImageView>(R.id.camera_imageview).visibility=View.GONE
                view!!.findViewById<ImageView>(R.id.video_imageview).visibility=View.GONE
            }

        } else {
            Toast.makeText(activity, userResponse.message, Toast.LENGTH_SHORT).show()
            // On failure the stored id is cleared, so the next send asks the server to start a
            // chat again.
            PrefUtil.getInstance(activity).chatId=""
        }
    }

    override fun onClick(pos: Int) {
        // Only media rows react to a tap; for them, message holds the Storage download URL.
        if(mListChatMessage.get(pos).hasMedia){
            if(mListChatMessage.get(pos).isVideo){
                    var intent =  Intent(Intent.ACTION_VIEW);
                // Videos are handed to an external player through ACTION_VIEW with an mp4 type.
                intent.setDataAndType(Uri.parse(mListChatMessage.get(pos).message), "video/mp4");
                    startActivity(intent);
            }else{
                // Images are shown full screen in a dialog and loaded into it with Glide from the
                // download URL.
                val dialog = Dialog(activity, R.style.CustomDialog)
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                dialog.setContentView(R.layout.dialog_image_viewer)
                dialog.show()

                Glide.with(context)
                        .load(mListChatMessage.get(pos).message)
                        .asBitmap()
                        .dontAnimate()
                        .centerCrop()
                        .approximate()
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(R.drawable.placeholder)
                        .into(dialog.findViewById<View>(R.id.fullview_imageview) as ImageView)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)

    }


    private fun setImageDialog(type: Int) {
        // The permission library asks for the camera and storage permissions together; onGranted
        // continues to the chooser.
        Permissions.check(activity,
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                "Camera and storage permissions are required for uploading images,videos and Files.",
                //optional
                Permissions.Options()
                        .setSettingsDialogTitle("Warning!")
                        .setRationaleDialogTitle("Permssion"),
                //optional
                object : PermissionHandler() {
                    override fun onGranted() {
                        showCameraDialog(type)
                    }

                    override fun onDenied(context: Context?, deniedPermissions: java.util.ArrayList<String>?) {
                        super.onDenied(context, deniedPermissions)
                        val builder = AlertDialog.Builder(activity!!)
                        builder.setTitle("Need Permission")
                        builder.setMessage("You don't have permission, Please grant permission through setting -> LastAns->permissions.")
                        // After a denial, the OK button opens this app's system settings page so
                        // the permissions can be granted there.
                        builder.setPositiveButton("OK") { dialog: DialogInterface, _: Int ->
                            val intent = Intent()
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            val uri: Uri = Uri.fromParts("package", activity!!.packageName, null)
                            intent.data = uri
                            startActivity(intent)
                        }
                        builder.setNegativeButton("CANCEL") { dialog: DialogInterface, _: Int ->
                            dialog.dismiss()
                        }
                        val dialog = builder.create()
                        dialog.show()
                    }
                })
    }

    fun showCameraDialog(type: Int) {
        // Type 1 offers video capture and any other type offers photo capture; the chosen item is
        // identified by comparing its text.
        val captureItem = if (type == 1) {
            "Take a Video"
        } else {
            "Take a Photo"
        }
        val items = arrayOf<CharSequence>(captureItem, "Choose from Gallery", "Cancel")
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Add Photo")
        builder.setItems(items) { dialog: DialogInterface, item: Int ->
            if (items[item] == captureItem) {
                openBackCamera(type)
            } else if (items[item] == "Choose from Gallery") {
                galleryIntent(type)
            } else if (items[item] == "Cancel") {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * The target path and Uri are stored before launching, so the CAMERA_REQUEST_CODE and
     * CAMERA_VIDEO_CODE results can find the captured file.
     */
    private fun openBackCamera(type: Int) {
        // Type 0 captures a photo and any other value a video; both store the target path in the
        // file-level mCapturePath and mCaptureUri first.
        if (type == 0) {
            val f = Util.getCaptureImageOrVideoFilePath(activity, "image")
            mCapturePath = f.absolutePath
            mCaptureUri = Util.getUriFromFile(activity, f)
            Util.launchCamera(activity, CAMERA_REQUEST_CODE, mCaptureUri)
        } else {
            val f = Util.getCaptureImageOrVideoFilePath(activity, "video")
            mCapturePath = f.absolutePath
            mCaptureUri = Util.getUriFromFile(activity, f)
            Util.launchCameraForVIDEO(activity, CAMERA_VIDEO_CODE, mCaptureUri)
        }

    }

    private fun galleryIntent(type: Int) {
        if (type == 0) {
            // The limit of four is only enforced after selection, in the GALLERY_REQUEST_CODE
            // result.
            Toast.makeText(activity, "Please select Up to 4 file only.", Toast.LENGTH_SHORT).show()
            // Type 0 opens the image picker, and any other type opens the video picker.
            Util.launchGalleryIntent(activity, GALLERY_REQUEST_CODE)
        } else {
            Util.launchGalleryForVideo(activity, GALLERY_VIDEO_CODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Check which request we're responding to
        when (requestCode) {
            // Matches GALLERY_REQUEST_CODE from launchGalleryIntent. A single pick arrives in
            // data.data, and several picks arrive in clipData.
            GALLERY_REQUEST_CODE -> {
                // Reset on every gallery result, so the upload chain always indexes the latest
                // selection.
                imagesEncodedList = ArrayList()
                if (data != null) {
                    val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)
                    if (data.data != null) {
                        val mImageUri = data.data

                        var imagePath = ""
                        // The part after the colon is used as the MediaStore row id; for example,
                        // "image:42" gives "42".
                        val wholeID = DocumentsContract.getDocumentId(mImageUri)

                        // Split at colon, use second item in the array
                        val id = wholeID.split(":")[1]

                        // where id is equal to
                        val sel = MediaStore.Images.Media._ID + "=?"

                        // Looks up the file path (the DATA column) for that id; imagePath changes
                        // only if a matching row is found.
                        val cursor = context!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                filePathColumn, sel, arrayOf(id), null)

                        val columnIndex = cursor!!.getColumnIndex(filePathColumn[0])
                        if (cursor.moveToFirst()) {
                            imagePath = cursor.getString(columnIndex)
                        }
                        cursor.close()

                        // A single pick goes straight to uploadImage, which compresses the file
                        // and shows its own dialog.
                        uploadImage(File(imagePath), true)
                    } else if (data.clipData != null) {
                        val clipData = data.clipData
                        val mArrayUri = java.util.ArrayList<Uri>()
                        // Each picked URI is resolved to a path; only URIs with a matching row are
                        // added, so imagesEncodedList can hold fewer paths than the count of
                        // picks.
                        val count = clipData!!.itemCount
                        for (i in 0 until count) {
                            val item = clipData.getItemAt(i)
                            val uri = item.uri
                            mArrayUri.add(uri)

                            var imageEncoded = ""

                            val wholeID = DocumentsContract.getDocumentId(uri)

                            // Split at colon, use second item in the array
                            val id = wholeID.split(":")[1]

                            // where id is equal to
                            val sel = MediaStore.Images.Media._ID + "=?"

                            val cursor = context!!.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    filePathColumn, sel, arrayOf(id), null)

                            val columnIndex = cursor!!.getColumnIndex(filePathColumn[0])
                            if (cursor.moveToFirst()) {
                                imageEncoded = cursor.getString(columnIndex)
                                imagesEncodedList.add(imageEncoded)
                            }
                            cursor.close()
                        }
                        Log.v("LOG_TAG", "Selected Images" + imagesEncodedList.size);
                        // More than four paths rejects the whole selection: five picks only show
                        // the toast, while four start the upload chain at index 0.
                        if(imagesEncodedList.size>4){
                            Toast.makeText(activity, "Please select Max 4 file only.", Toast.LENGTH_SHORT).show()
                        }else {
                            if (imagesEncodedList.get(0) != null) {
                                // One dialog covers the whole chain; uploadMultipleImage dismisses
                                // it after the last index.
                                mCustomDialog = CustomDialog.showDialog(activity)
                                uploadMultipleImage(File(imagesEncodedList.get(0)), true, 0)
                            }
                        }
                    }
                }
            }

            // Matches GALLERY_VIDEO_CODE from launchGalleryForVideo. The video is accepted only if
            // its duration is under 20000 ms: for example, 19999 is uploaded and 20000 is
            // rejected. It is uploaded as a video, without compression.
            GALLERY_VIDEO_CODE -> {
                if (data != null && data.getData() != null) {
                    val path = Util.getPath(activity, data.getData())
                    mSavedFile = File(path)
                    if (mSavedFile!!.exists()) {
                        mSavedFilePath = mSavedFile!!.getAbsolutePath()
                        val retriever = MediaMetadataRetriever()
                        retriever.setDataSource(context, Uri.fromFile(mSavedFile))
                        val time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        val timeInMilliseconds = java.lang.Long.parseLong(time)
                        retriever.release()
                        if (timeInMilliseconds < 20000) {

                            uploadImage(mSavedFile, false)
                        } else {
                            Toast.makeText(activity, "Please select Video having less than 20 Sec length.", Toast.LENGTH_SHORT).show()
                        }


                    }
                }
            }
            // Matches CAMERA_REQUEST_CODE from launchCamera. The path comes from mCapturePath, which
            // was set before launch, not from data.
            CAMERA_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK) {
                if (mCaptureUri != null) {
                    mSavedFile = File(mCapturePath)
                    mSavedFilePath = mSavedFile!!.getAbsolutePath()
                    // The captured photo is compressed in uploadImage before it is uploaded.
                    uploadImage(mSavedFile, true)
                }
            }
            CAMERA_VIDEO_CODE -> {
                if (data != null && data.getData() != null) {
                    val path = Util.getPath(activity, data.getData())
                    mSavedFile = File(path)
                    if (mSavedFile!!.exists()) {
                        mSavedFilePath = mSavedFile!!.getAbsolutePath()
                    }

                }
            }
        }
    }

    @Throws(IOException::class)
    private fun uploadImage(filePath: File?, isImage: Boolean) {
        // A null file is ignored and no dialog is shown.
        if (filePath != null) {
            mCustomDialog = CustomDialog.showDialog(activity)
            val ref: StorageReference?
            var file: File?
            if (isImage) {
                // Images are compressed before upload, while videos go up unchanged. The Storage
                // name comes from the source file name, so uploading another file with the same
                // name replaces the earlier object.
                file = Compressor(activity!!).compressToFile(filePath)
                ref = storageReference.child("images/" + filePath.name)
            } else {
                ref = storageReference.child("videos/" + filePath.name)
                file = filePath
            }

            ref.putFile(Uri.fromFile(file))
                    .addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                            // The dialog closes on upload success, before the download URL is
                            // fetched and the message is sent.
                            if (mCustomDialog!!.isShowing) {
                                mCustomDialog!!.dismiss()
                            }
                            ref.downloadUrl.addOnSuccessListener(object : com.google.android.gms.tasks.OnSuccessListener<Uri> {
                                override fun onSuccess(uri: Uri) {
                                    // The download URL is sent as a media message, and the video
                                    // flag is the inverse of isImage.
                                    sendMessage(uri.toString(), true, !isImage)
                                }
                            })
                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(exception: Exception) {
                            if (mCustomDialog!!.isShowing) {
                                mCustomDialog!!.dismiss()
                            }
                            Toast.makeText(activity, "Failed " + exception.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    })


        }
    }

    /**
     * Uploads the image at index cnt and then starts the next index, so the images go one at a
     * time in selection order. For example, with three paths it runs cnt 0, 1 and 2; at 2, 2 + 1 <
     * 3 is false, so the dialog is dismissed.
     */
    fun uploadMultipleImage(filePath: File?, isImage: Boolean, cnt: Int) {
        if (filePath != null) {
            val ref: StorageReference = storageReference.child("images/" + filePath.name)

            ref.putFile(Uri.fromFile(Compressor(activity!!).compressToFile(filePath)))
                    .addOnSuccessListener(object : OnSuccessListener<UploadTask.TaskSnapshot> {
                        override fun onSuccess(taskSnapshot: UploadTask.TaskSnapshot) {
                            ref.downloadUrl.addOnSuccessListener(object : com.google.android.gms.tasks.OnSuccessListener<Uri> {
                                override fun onSuccess(uri: Uri) {
                                    sendMessage(uri.toString(), true, !isImage)
                                    // upload the next selected image, or finish
                                    if (cnt + 1 < imagesEncodedList.size) {
                                        // The next upload starts only after this URL has been
                                        // sent, so the messages arrive in the same order as the
                                        // selection.
                                        uploadMultipleImage(File(imagesEncodedList.get(cnt + 1)), true, cnt + 1)
                                    } else {
                                        if (mCustomDialog!!.isShowing) {
                                            mCustomDialog!!.dismiss()
                                        }
                                    }
                                }
                            })
                        }
                    })
                    .addOnFailureListener(object : OnFailureListener {
                        override fun onFailure(exception: Exception) {
                            // A failed upload still moves on to the next index, with one toast for
                            // each failure.
                            if (cnt + 1 < imagesEncodedList.size) {
                                uploadMultipleImage(File(imagesEncodedList.get(cnt + 1)), true, cnt + 1)
                            } else {
                                if (mCustomDialog!!.isShowing) {
                                    mCustomDialog!!.dismiss()
                                }
                            }
                            Toast.makeText(activity, "Failed " + exception.localizedMessage, Toast.LENGTH_SHORT).show()
                        }
                    })


        }
    }

    private fun isNetworkConnected(): Boolean {
        val cm = activity!!.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The device counts as online whenever an active network is reported.
        return cm.getActiveNetworkInfo() != null
    }

    override fun onClose() {
        Log.d("test","contex--->"+mContext)
        // Shows the dialog only while the fragment is attached and its view still has the camera
        // button.
        if (activity != null && view!!.findViewById<ImageView>(R.id.camera_imageview) != null) {
            val builder = AlertDialog.Builder(mContext)
            builder.setTitle("LastAns")
            builder.setMessage("Chat is Closed by LastAns.")
            // OK resets the screen to the no-chat state: empty list, no stored chat id, media
            // buttons hidden and the hint shown, so the next send starts a new chat.
            builder.setPositiveButton("OK") { dialog: DialogInterface, which: Int ->
                dialog.dismiss()
                mListChatMessage.clear()
                mAdapterChat.notifyDataSetChanged()
                PrefUtil.getInstance(mContext).chatId = ""
                view!!.findViewById<ImageView>(R.id.camera_imageview).visibility = View.GONE
                view!!.findViewById<ImageView>(R.id.video_imageview).visibility = View.GONE
                view!!.findViewById<TextView>(R.id.hint_textview).visibility=View.VISIBLE
            }
            val dialog = builder.create()
            // Not cancelable, so the user can leave only through OK, which runs the reset.
            dialog.setCancelable(false)
            dialog.show()
        }

    }



}
