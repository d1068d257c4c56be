/*
 * Shows the cached user's profile, lets the user edit the name, open the password change screen
 * and replace the profile picture from the camera or gallery. Network calls go through ApiUtil,
 * and results arrive through the EventBus handlers onUploadComplete and onUpdateComplete, which
 * close the progress dialog shown before each call. The picture flows from an image click to a
 * permission check, the source chooser, the camera or gallery, onActivityResult, and then
 * setImageToView, which compresses and uploads it. mProfilePicturePath and mProfilePictureUri are
 * set before the camera starts and read back when its result returns.
 */
package com.solnemex.lastanswer.fragments

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.annotation.RequiresApi
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.solnemex.lastanswer.PasswordChangeActivity
import com.solnemex.lastanswer.R
import com.solnemex.lastanswer.Retrofit.ApiUtil
import com.solnemex.lastanswer.activity.MainActivity
import com.solnemex.lastanswer.customviews.CustomDialog
import com.solnemex.lastanswer.model.ImageUploadModel
import com.solnemex.lastanswer.model.UpdateProfileModel
import com.solnemex.lastanswer.util.PrefUtil
import com.solnemex.lastanswer.util.Util

import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions

import de.hdodenhof.circleimageview.CircleImageView

import id.zelory.compressor.Compressor

import java.io.File
import java.io.IOException

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.alert

class ProfileFragment : Fragment() {

    /**
     * Assigned in onCreateView; the rest of the class reaches views through requireView instead.
     */
    lateinit var mView:View
    /**
     * The picked picture, set by onActivityResult from either the camera path or the resolved
     * gallery path, and read by setImageToView.
     */
    private var mSavedFile:File? = null
    private var mSavedFilePath: String = ""
    /**
     * Both request codes only need to differ so onActivityResult can tell a camera result from a
     * gallery result.
     */
    val CAMERA_REQUEST_CODE: Int = 222
    val GALLERY_REQUEST_CODE: Int = 333
    /**
     * Set in openBackCamera before the camera starts, because the camera result branch reads the
     * file from this path rather than from the returned Intent.
     */
    private var mProfilePicturePath: String? = null
    private var mProfilePictureUri: Uri? = null
    /**
     * Progress dialog shown before every request; both event handlers dereference it with !!, so
     * it must be assigned before either handler runs.
     */
    private var mCustomDialog: CustomDialog? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
       mView=inflater.inflate(R.layout.fragment_profile,container,false)
       return mView
    }

    // The support library's Fragment has no requireView()
    private fun requireView(): View = view!!

    /**
     * Registration is guarded because EventBus rejects registering the same subscriber twice, and
     * onViewCreated can run again while the fragment instance lives on until onDestroy unregisters
     * it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }

        setData()
        requireView().findViewById<TextView>(R.id.change_textview).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
               val intent=Intent(activity,PasswordChangeActivity::class.java)
                startActivity(intent)
            }

        })

        requireView().findViewById<TextView>(R.id.update_textview).setOnClickListener(object :View.OnClickListener{
            override fun onClick(p0: View?) {
               // Name is checked first, then password; only when both are non-empty is the
               // progress dialog shown and updateProfile called with mobile, name and password in
               // that order.
               if(requireView().findViewById<EditText>(R.id.name_edittext).text.toString().length>0){
                   if(requireView().findViewById<EditText>(R.id.password_edittext).text.toString().length>0){
                       mCustomDialog=CustomDialog.showDialog(activity)
                       ApiUtil.updateProfile(requireView().findViewById<EditText>(R.id.mobile_editetxt).text.toString()
                               ,requireView().findViewById<EditText>(R.id.name_edittext).text.toString()
                               ,requireView().findViewById<EditText>(R.id.password_edittext).text.toString())
                   }else{
                       requireView().findViewById<EditText>(R.id.password_edittext).error=getString(R.string.blank_error)
                   }
               }else{
                   requireView().findViewById<EditText>(R.id.name_edittext).error=getString(R.string.blank_error)
               }
            }

        })

        requireView().findViewById<CircleImageView>(R.id.profile_imageview).setOnClickListener(object:View.OnClickListener{
            override fun onClick(p0: View?) {
                // Camera and storage permissions are requested together; the chooser opens only
                // from onGranted, so the camera file in openBackCamera is never created without
                // them.
                Permissions.check(activity, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), "Camera and storage permissions are required for uploading images,videos and Files."
                        , Permissions.Options().setSettingsDialogTitle("Warning!").setRationaleDialogTitle("Permssion"),
                        object : PermissionHandler() {
                            override fun onGranted() {
                                setImageDialog()
                            }

                            // On denial the user gets a dialog whose OK button leads to the app's
                            // settings page, since the permissions must then be granted there.
                            override fun onDenied(context: Context?, deniedPermissions: ArrayList<String>?) {
                                super.onDenied(context, deniedPermissions)
                                val builder = AlertDialog.Builder(activity!!)
                                builder.setTitle("Need Permission")
                                builder.setMessage("You don't have permission, Please grant permission through setting -> LastAns->permissions.")

                                // Opens the app's system settings page so the user can grant the permissions
                                builder.setPositiveButton("OK", object : DialogInterface.OnClickListener{
                                    override fun onClick(p0: DialogInterface?, p1: Int) {
                                        val intent = Intent()
                                        intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                                        val uri = Uri.fromParts("package", activity!!.packageName, null)
                                        intent.data = uri
                                        startActivity(intent)
                                    }

                                })
                                builder.setNegativeButton("CANCEL", object :DialogInterface.OnClickListener{

                                    override fun onClick(dialog: DialogInterface?, which: Int) {
                                        dialog!!.dismiss()
                                    }

                                })

                                val dialog = builder.create()
                                dialog.show()                  }
                        })

            }

        })


    }

    /**
     * Fills the fields from the user stored in PrefUtil; the same stored mobile and name are later
     * sent with picture uploads.
     */
    private fun setData() {
       var user=PrefUtil.getInstance(activity).user
        requireView().findViewById<EditText>(R.id.name_edittext).setText(user.name)
        requireView().findViewById<EditText>(R.id.password_edittext).setText(user.password)
        requireView().findViewById<EditText>(R.id.mobile_editetxt).setText(user.mobile)

        // Mobile number and password are shown read-only
        requireView().findViewById<EditText>(R.id.mobile_editetxt).keyListener = null
        requireView().findViewById<EditText>(R.id.password_edittext).keyListener = null

        // An empty image string skips Glide, so the view keeps its layout image.
        if(user.image.length>0) {
            Glide.with(this).load(user.image)
                    .asBitmap().dontAnimate().centerCrop().approximate()
                    .placeholder(R.drawable.ic_logo)
                    .into(requireView().findViewById<CircleImageView>(R.id.profile_imageview))
        }
    }


    /**
     * The tapped item is matched by its text; indexes 0, 1 and 2 lead to camera, gallery and
     * dismissal.
     */
    fun setImageDialog() {
        val items = arrayOf<CharSequence>("Take a Photo", "Choose from Gallery", "Cancel")
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle("Add Photo")
        builder.setItems(items, object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {

                if (items[which] == "Take a Photo") {
                    openBackCamera()
                } else if (items[which] == "Choose from Gallery") {
                    galleryIntent()
                } else if (items[which] == "Cancel") {
                    dialog!!.dismiss()
                }

            }

        })
        builder.show()
    }

    /**
     * The target file and its Uri are created before launch so the camera can write the full-size
     * photo there.
     */
    private fun openBackCamera() {
        val photoFile = Util.getCaptureImageOrVideoFilePath(activity, "image")
        mProfilePicturePath = photoFile.absolutePath
        mProfilePictureUri = Util.getUriFromFile(activity, photoFile)
        Util.launchCamera(activity, CAMERA_REQUEST_CODE, mProfilePictureUri)
    }

    private fun galleryIntent() {
        Util.launchGalleryIntent(activity, GALLERY_REQUEST_CODE)
    }

    @RequiresApi(Build.VERSION_CODES.KITKAT)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A camera result needs RESULT_OK and a Uri prepared by openBackCamera; the file is then
        // rebuilt from the stored path.
        if (requestCode == CAMERA_REQUEST_CODE) {
            if (resultCode == RESULT_OK && mProfilePictureUri != null) {
                mSavedFile = File(mProfilePicturePath)
                mSavedFilePath = mSavedFile!!.absolutePath
                setImageToView(mSavedFile!!)
            }
        }
        else if (requestCode == GALLERY_REQUEST_CODE && data != null && data.data != null) {
            mSavedFile = File(Util.getPath(activity, data.data))
            if (mSavedFile!!.exists()) {
                mSavedFilePath = mSavedFile!!.absolutePath
                setImageToView(mSavedFile!!)
            }
        }
    }

    /**
     * Shows the picked image at once, then compresses it and uploads it as multipart field "image"
     * under the original file name, together with the stored mobile and name. It reads mSavedFile,
     * which onActivityResult set just before calling.
     */
    private fun setImageToView(file: File) {
        mCustomDialog=CustomDialog.showDialog(activity)
        try {
            Glide.with(this).load(mSavedFile!!.absolutePath)
                    .asBitmap().dontAnimate().centerCrop().approximate()
                    .placeholder(R.drawable.ic_logo)
                    .into(requireView().findViewById<CircleImageView>(R.id.profile_imageview))

            val compressedFile = Compressor(activity).compressToFile(mSavedFile)
            val requestFile = RequestBody.create(MediaType.parse("image/*"), compressedFile)
            val body = MultipartBody.Part.createFormData("image", mSavedFile!!.name, requestFile)
            val user=PrefUtil.getInstance(activity!!).user;
            ApiUtil.uploadProfilePicture(user.mobile,user.name,body)

        } catch (e: IOException) {
            e.printStackTrace()
            onUploadComplete(ImageUploadModel(false, getString(R.string.genric_error), ""))
        }

    }

    /**
     * Success shows a short toast; failure shows an alert that touching outside cannot close.
     */
    @Subscribe
    fun onUploadComplete(userResponse: ImageUploadModel) {
        if(mCustomDialog!!.isShowing){
            mCustomDialog!!.dismiss()
        }
        if (userResponse.status) {
            Toast.makeText(activity!!, userResponse.message, Toast.LENGTH_SHORT).show()
        } else {
            activity!!.alert(userResponse.message, null) {
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                }
            }.show().setCanceledOnTouchOutside(false)
        }
    }

    /**
     * On success the response user replaces the stored one and the MainActivity header is
     * refreshed; this cast requires the host activity to be MainActivity. Pressing OK then goes
     * back.
     */
    @Subscribe
    fun onUpdateComplete(userResponse: UpdateProfileModel) {
        if(mCustomDialog!!.isShowing){
            mCustomDialog!!.dismiss()
        }
        if (userResponse.status) {
            val pref=PrefUtil.getInstance(activity)
            pref.user=userResponse.data
            (activity as MainActivity).setHeaderData(userResponse.data!!.name,userResponse.data!!.image)

            activity!!.alert(userResponse.message, null) {
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                    activity!!.onBackPressed()
                }
            }.show().setCanceledOnTouchOutside(false)
        } else {
            activity!!.alert(userResponse.message, null) {
                positiveButton(android.R.string.yes) {
                    it.dismiss()
                }
            }.show().setCanceledOnTouchOutside(false)
        }
    }

    /**
     * Paired with the guarded register in onViewCreated, so events stop once the fragment is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
