/*
 * Lets the user create or edit a note with a title, body text, background color and an optional
 * image, then saves it and returns to the home screen. Arguments supply a JSON-encoded note and a
 * mood code, and onViewCreated rebuilds the note, fills the views and wires the color picker, the
 * attachment buttons, the save button and the back press. Pictures arrive through
 * startActivityForResult from the gallery or the camera, the camera only after a runtime
 * permission check, and land in attachImageToNote, which scales the bitmap and encodes it as a
 * string. The fields attachMood, payloadString, imageBitmap and inColor hold that state until
 * saveBtn checks it and saveNote adds or updates the note.
 */
package com.obledor.qnote.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.flask.colorpicker.ColorPickerView
import com.flask.colorpicker.builder.ColorPickerDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.obledor.qnote.R
import com.obledor.qnote.database.AttachmentHandler
import com.obledor.qnote.model.Note
import com.obledor.qnote.utils.LinedEditText
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

@Suppress("DEPRECATION")
class AddFragment : Fragment() {

    /**
     * Note being edited, rebuilt from the JSON argument; its id decides in saveNote whether the
     * note is updated or added.
     */
    var inputNote: Note? = null

    /**
     * Current background color; setBackgroundColor overwrites it on every call, so the color
     * picker's choice is what gets saved.
     */
    var inColor = 0
    /**
     * Tracks whether the attachment buttons are slid out, so the master button knows whether to
     * open or close them.
     */
    var isFABOpen = false
    /**
     * Moods name (TEXT or IMAGE) stored with the note; IMAGE lets saveBtn accept empty content and
     * re-encode imageBitmap.
     */
    var attachMood = Note.Moods.TEXT.name
    /**
     * Encoded image stored as the note payload; an empty string means the note carries no picture.
     */
    var payloadString = ""
    /**
     * Scaled picture kept in memory so saveBtn can encode it again on save.
     */
    var imageBitmap: Bitmap? = null
    /**
     * Mood code read from the arguments; a value of 1 reveals the attachment box for image notes.
     */
    private var mood = 0

    /**
     * Request codes let onActivityResult and onRequestPermissionsResult tell the gallery, camera
     * and permission replies apart.
     */
    private val imageFromPhoneUploadRequestCode = 10
    private val imageFromCameraUploadRequestCode = 11
    private val cameraPermissionRequestCode = 12
    private val audioUploadRequestCode = 13

    /**
     * Shown while a save runs and hidden again on both the early return and the finished save.
     */
    private lateinit var progressBar: ProgressBar

    //arguments
    private var inputNoteJson = ""
    /**
     * Argument keys under which the caller passes the note JSON and the mood code.
     */
    private val argFragmentNoteFragmentID = "InputNoteJson"
    private val argMoodCode = "MoodCode"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Needed so onCreateOptionsMenu is called for this fragment, where the menu is emptied.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_add, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing the menu hides every option item while this screen is shown.
        menu.clear()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = this.arguments
        if (bundle != null) {
            // The string template turns a missing key into the text "null", which is then handed
            // to createNoteFromJson.
            inputNoteJson = "${bundle.getString(argFragmentNoteFragmentID)}"
            mood = bundle.getInt(argMoodCode, 0)
        }

        // build the note passed in as json
        inputNote = Note.createNoteFromJson(view.context, inputNoteJson)

        // Tied to viewLifecycleOwner so the callback goes away with this view.
        activity?.onBackPressedDispatcher?.addCallback(
            viewLifecycleOwner, object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    Toast.makeText(view.context, "Saving", Toast.LENGTH_SHORT).show()
                    saveBtn(view)
                    // After one press the callback disables itself, so a later back press, for
                    // example after saveBtn returned early on empty content, falls through to the
                    // default handling.
                    isEnabled = false
                }
            }
        )

        progressBar = view.findViewById(R.id.progressBarAdd)
        val title = view.findViewById<TextView>(R.id.inputTitle)
        val content = view.findViewById<LinedEditText>(R.id.inputContent)
        val imageView = view.findViewById<ImageView>(R.id.uploadedImageView)
        val deleteImageBtn = requireView().findViewById<Button>(R.id.deleteImageBtn)
        val attachBox = requireView().findViewById<LinearLayout>(R.id.attachBoxLayout)
        // Sky blue is the default, replaced below only when the loaded note has a nonzero color.
        inColor = resources.getColor(R.color.noteColorSkyBlue, null)
        attachMood = Note.Moods.TEXT.name
        if (inputNote != null) {
            title.text = inputNote?.title
            content.setText(inputNote?.content)
            // A color of 0 is treated as no saved color, so the default stays.
            if (inputNote?.color != 0) {
                setBackgroundColor(view, inputNote?.color!!)
                inColor = inputNote?.color!!
            }
            payloadString = inputNote?.payload!!
            // A non-empty payload holds an encoded image, which is decoded both into imageBitmap
            // and for the image view.
            if (payloadString != "") {
                imageBitmap = inputNote?.getImage(requireContext())
                imageView.setImageBitmap(AttachmentHandler.stringToBitmap(requireContext(), payloadString))
            }
            (activity as AppCompatActivity?)!!.supportActionBar!!.title = inputNote?.title
            // Keeps the loaded note's mood, so re-saving an image note without changes still takes
            // the IMAGE path in saveBtn.
            attachMood = inputNote?.mood!!
        }

        if (mood == 1) {
            when (inputNote!!.mood) {
                Note.Moods.IMAGE.name -> {
                    imageBitmap = inputNote?.getImage(requireContext())
                    attachBox.visibility = View.VISIBLE
                }
            }
        }

        colorPickerHandler(view)
        // Applies either the default or the note's color, which also sets the matching text color.
        setBackgroundColor(view, inColor)
        fabHandler()

        view.findViewById<Button>(R.id.saveBtn).setOnClickListener {
            saveBtn(view)
        }

        deleteImageBtn.setOnClickListener {
            // Hides the box, switches back to TEXT and drops the picture, so the next save needs
            // content and stores no image.
            attachBox.visibility = View.GONE
            attachMood = Note.Moods.TEXT.name
            payloadString = ""
        }
    }

    private fun colorPickerHandler(view: View) {
        view.findViewById<ImageView>(R.id.colorsPickerBtn).setOnClickListener {
            ColorPickerDialogBuilder
                .with(context)
                .setTitle("Choose color")
                .initialColor(resources.getColor(R.color.noteColorSkyBlue, null))
                .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                .density(10)
                .setPositiveButton("ok") { _, selectedColor, _ ->
                    setBackgroundColor(
                        view,
                        selectedColor
                    )
                }
                .setNegativeButton("cancel") { _, _ -> }
                .build()
                .show()
        }
    }

    private fun fabHandler() {
        val fab = requireView().findViewById<FloatingActionButton>(R.id.attach_fb_master)
        val fabImage = requireView().findViewById<FloatingActionButton>(R.id.attach_fb_image)
        val fabCam = requireView().findViewById<FloatingActionButton>(R.id.attach_fb_cam)
        val fabAudio = requireView().findViewById<FloatingActionButton>(R.id.attach_fb_audio)

        fab.setOnClickListener {
            if (!isFABOpen)
                openFABList(fabImage, fabCam, fabAudio)
            else
                closeFABList(fabImage, fabCam, fabAudio)
        }
        fabImage.setOnClickListener {
            uploadImageHandler()
            closeFABList(fabImage, fabCam, fabAudio)
        }
        fabCam.setOnClickListener {
            uploadCamPicHandler()
            closeFABList(fabImage, fabCam, fabAudio)
        }
        fabAudio.setOnClickListener {
            uploadAudioHandler()
            closeFABList(fabImage, fabCam, fabAudio)
        }
    }

    private fun closeFABList(
        fabImage: FloatingActionButton,
        fabCam: FloatingActionButton,
        fabAudio: FloatingActionButton
    ) {
        isFABOpen = false
        // Moving each button back to translationY 0 stacks it under the master button again.
        fabImage.animate().translationY(0f)
        fabCam.animate().translationY(0f)
        fabAudio.animate().translationY(0f)
    }

    private fun openFABList(
        fabImage: FloatingActionButton,
        fabCam: FloatingActionButton,
        fabAudio: FloatingActionButton
    ) {
        isFABOpen = true;
        // Negative translation moves the buttons up, each by its own dimension, so they fan out
        // above the master button.
        fabImage.animate().translationY(-resources.getDimension(R.dimen.fab_1))
        fabCam.animate().translationY(-resources.getDimension(R.dimen.fab_2))
        fabAudio.animate().translationY(-resources.getDimension(R.dimen.fab_3))
    }

    private fun uploadCamPicHandler(){
        // Without the camera permission it is requested first, and onRequestPermissionsResult
        // launches the camera if the user grants it.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED){
            this.requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
        }else{
            val toCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // Without an output URI, the capture intent returns a small bitmap in the "data"
            // extra, read in onActivityResult.
            startActivityForResult(toCamera, imageFromCameraUploadRequestCode)
        }
    }

    private fun uploadAudioHandler() {
        Toast.makeText(requireContext(), "Soon", Toast.LENGTH_SHORT).show()
    }

    private fun uploadImageHandler() {
        val toGallery = Intent(Intent.ACTION_PICK)
        toGallery.type = "image/*"
        startActivityForResult(toGallery, imageFromPhoneUploadRequestCode)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Gallery picks return a content URI, which AttachmentHandler turns into a bitmap.
        if (resultCode == Activity.RESULT_OK && requestCode == imageFromPhoneUploadRequestCode && data?.data != null) {
            attachImageToNote(AttachmentHandler.getBitmapFromURL(requireActivity().contentResolver, data.data!!))
        }
        if (resultCode == Activity.RESULT_OK && requestCode == imageFromCameraUploadRequestCode) {

            attachImageToNote(data!!.extras!!.get("data") as Bitmap)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == cameraPermissionRequestCode) {
            // An empty result array counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(requireContext(), "camera permission granted", Toast.LENGTH_LONG)
                    .show()
                val toCamera = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                startActivityForResult(toCamera, imageFromCameraUploadRequestCode)
            } else {
                Toast.makeText(requireContext(), "camera permission denied", Toast.LENGTH_LONG)
                    .show()
            }
        }
    }

    private fun attachImageToNote(bitmap: Bitmap) {
        val attachBox = requireView().findViewById<LinearLayout>(R.id.attachBoxLayout)
        val deleteImageBtn = requireView().findViewById<Button>(R.id.deleteImageBtn)
        val uploadedImageView = requireView().findViewById<ImageView>(R.id.uploadedImageView)
        //resize img, max size is 2000 width x 2000 height
        var width = bitmap.width
        var height = bitmap.height

        // Only images with a side above 2000 are scaled, keeping the aspect ratio; 4000x3000 gives
        // ratio 1.333 and becomes 2000x1500, 1500x3000 gives ratio 0.5 and becomes 1000x2000, and
        // a 3000x3000 square takes the else branch and becomes 2000x2000.
        if (width > 2000 || height > 2000) {
            val ratio = width.toFloat() / height
            if (ratio > 1) {
                width = 2000
                height = (width / ratio).toInt()
            } else {
                height = 2000
                width = (ratio * height).toInt()
            }
        }

        imageBitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        // The encoded string becomes the payload that saveNote stores.
        payloadString = AttachmentHandler.bitmapToString(imageBitmap!!)
        if (attachBox.visibility == View.GONE) attachBox.visibility = View.VISIBLE
        uploadedImageView.setImageBitmap(imageBitmap)
        uploadedImageView.visibility = View.VISIBLE
        deleteImageBtn.visibility = View.VISIBLE
        // A timestamp with unpadded month, day, year, hour and minute fields becomes the title
        // only when the user has not typed one.
        val dateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("M-d-y H:m:ss"))
        val title = requireView().findViewById<TextView>(R.id.inputTitle)
        if (title.text.isEmpty()) {
            title.text = dateTime
        }
        // Switching to IMAGE lets the note be saved with empty content.
        attachMood = Note.Moods.IMAGE.name
    }

    //set screen backgrounds and text color, depend on photometric luminance formula result
    fun setBackgroundColor(view: View, color: Int) {
        inColor = color
        val mTitle = view.findViewById<TextView>(R.id.inputTitle)
        val mContent = view.findViewById<LinedEditText>(R.id.inputContent)
        val mLayout = view.findViewById<LinearLayout>(R.id.fragmentTopLayout)
        view.setBackgroundColor(color)
        mContent.setBackgroundColor(color)
        mLayout.setBackgroundColor(color)
        // Weighted brightness of the color turned around so dark colors score high; white gives 1
        // - 255/255 = 0 and gets black text, pure red gives 1 - 0.299 = 0.701 and gets white text,
        // and black gives 1 and gets white text.
        val lum = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(
            color
        )) / 255
        if (lum < 0.5) {
            mTitle.setTextColor(Color.BLACK)
            mContent.setTextColor(Color.BLACK)
        } else {
            mTitle.setTextColor(Color.WHITE)
            mContent.setTextColor(Color.WHITE)
        }
    }

    private fun saveBtn(view: View) {
        progressBar.visibility = View.VISIBLE
        val mTitle = view.findViewById<TextView>(R.id.inputTitle)
        val mContent = view.findViewById<LinedEditText>(R.id.inputContent)
        var title = mTitle.text.toString().trim()
        val content = mContent.text.toString().trim()
        // Image notes skip the empty-content check and re-encode imageBitmap into the payload;
        // text notes with blank content stop here, and the progress bar is hidden again.
        if (attachMood == Note.Moods.IMAGE.name) {
            payloadString = AttachmentHandler.bitmapToString(imageBitmap!!)
        } else if (content.isEmpty()) {
            Toast.makeText(view.context, "Can't add Empty Note", Toast.LENGTH_SHORT).show()
            progressBar.visibility = View.INVISIBLE
            return
        }

        // A blank title falls back to the note_no_title string resource.
        if (title.isEmpty()) {
            title = resources.getString(R.string.note_no_title)
        }

        // The payload passed is payloadString, which is empty unless an image was attached or
        // loaded.
        saveNote(true, title, content, payloadString)
    }

    // add the note to the database
    fun saveNote(saveState: Boolean, title: String, content: String, payload: String?) {
        // Builds the note from inColor and attachMood plus the given texts, updating when the
        // loaded note had an id and adding otherwise, then navigates to the home screen.
        if (saveState) {
            val inid = inputNote?.id
            val inNote =
                Note(inid, title, content, null, false, inColor, mood = attachMood, payload = payload)
            if (inid != null) {
                // Note already exists in your database
                inNote.update(requireContext())
            } else {
                // Note doesn't exist in your database
                Note.add(requireContext(), inNote)
            }
            progressBar.visibility = View.INVISIBLE
            findNavController().navigate(R.id.action_nav_add_fragment_to_nav_home_fragment)
        } else {
            // With saveState false nothing is stored; the user only sees a failure message.
            progressBar.visibility = View.INVISIBLE
            Toast.makeText(requireContext(), "Upload Failed Try again", Toast.LENGTH_SHORT).show()
        }
    }
}
