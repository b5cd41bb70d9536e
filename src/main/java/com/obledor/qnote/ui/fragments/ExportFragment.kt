/*
 * Turns the text passed in the arguments into a QR code, places it on a background picture and
 * offers it for sharing and printing. onViewCreated reads the text and the gift flag, then calls
 * createQR, which sets bitmap to the composed picture and starts a delayed save that sets imgFile.
 * Share works only once imgFile is set, and Print only once bitmap is set. Non-gift opens may also
 * show an interstitial ad.
 */
package com.obledor.qnote.ui.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.print.PrintHelper

import com.obledor.qnote.R
import com.obledor.qnote.database.AdsManager
import com.obledor.qnote.utils.AppInfo

import java.io.File
import java.io.FileOutputStream

import kotlin.random.Random

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import net.glxn.qrgen.android.QRCode

class ExportFragment : Fragment() {
    // Non-UI
    private val argFragmentExportJsonName = "JsonInput"
    /**
     * Stays as the text to encode when no arguments bundle is passed.
     */
    private var jsonCode = "Error"
    /**
     * Holds the composed picture, background plus QR, not the bare code; it is read by Print and
     * by the delayed save.
     */
    var bitmap: Bitmap? = null
    /**
     * Set only by a successful saveBitMapToFile.
     */
    var imgFile: File? = null
    /**
     * When true, the gift background and a smaller QR are used and the ad is skipped.
     */
    var isGift = false

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Needed so onCreateOptionsMenu is called, where the menu is emptied.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_export, container, false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Clearing removes any items the host activity has added, so this screen shows no menu
        // actions.
        menu.clear()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Get the Json value
        arguments?.let { it ->
            jsonCode = it.getString(argFragmentExportJsonName).toString()
            // The flag defaults to false. If the bundle lacks the text key, getString gives null
            // and toString turns it into the literal text null, which is then encoded.
            isGift = it.getBoolean("gift", false)
        }


        // Get UI elements
        val shareQRMainRoot = view.findViewById<ConstraintLayout>(R.id.shareQRMainRoot)
        val shareBtn = view.findViewById<Button>(R.id.shareBtn)
        val printButton = view.findViewById<Button>(R.id.printBtn)

        shareQRMainRoot.background = AppInfo.getAppBackgroundImage(view.context)

        // Random.nextBoolean makes the ad appear on about half of non-gift opens.
        if (Random.nextBoolean() && !isGift) AdsManager.showInterstitialAd(requireActivity())

        // Must run after the view exists, because createQR calls requireView.
        createQR(jsonCode)

        shareBtn.setOnClickListener {
            // Create intent to send
            if (imgFile != null) {
                // imgFile is set only after the delayed save succeeds, so Share does nothing until
                // then. The app's file provider lends the receiving app a content uri for it.
                val uri: Uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", imgFile!!)
                val shareIntent = Intent(Intent.ACTION_SEND)
                shareIntent.type = "text/plain"
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri)
                shareIntent.type = "image/png"
                // Grants the receiving app read access to the content uri for this share only.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                startActivity(shareIntent)
            }
        }

        printButton.setOnClickListener {
            val photoPrinter = PrintHelper(requireContext())
            // SCALE_MODE_FIT shrinks or enlarges the whole image to the page without cropping.
            photoPrinter.scaleMode = PrintHelper.SCALE_MODE_FIT
            // Needs createQR to have composed an image. The bitmap stays null when the input was
            // empty, and then nothing is printed.
            bitmap?.let { photoPrinter.printBitmap("QR_Note.jpg - QR print", it) }

        }

    }


    private fun createQR(input: String) {
        // With empty input only a hint is shown: no bitmap is made and nothing is saved, so both
        // buttons stay inert.
        if (input.isEmpty()) {
            Toast.makeText(
                context,
                getString(R.string.hint_enter_text_to_create_barcode),
                Toast.LENGTH_SHORT
            ).show()
            return
        } else {
            val qrImageVIew = requireView().findViewById<ImageView>(R.id.qrImg)
            // Regular pictures get a 1600 px QR; the gift branch replaces it with a 1000 px one.
            var bitmap =
                QRCode.from(input).withSize(1600, 1600).bitmap()

            if (isGift) {
                bitmap = QRCode.from(input).withSize(1000, 1000).bitmap()
                this.bitmap = setQRinGiftPic(bitmap)
            } else {
                this.bitmap = setQRinPic(bitmap)
            }

            // The ImageView shows the bare QR held in the local variable, while this.bitmap holds
            // the composed picture.
            qrImageVIew.setImageBitmap(bitmap)


            // save the composed QR image to a file after a short delay
            viewLifecycleOwner.lifecycleScope.launch {
                // Runs on the main thread after 400 ms, unless the view is gone by then. The imgFile
                // check means only the first successful save happens.
                delay(400)
                if (imgFile == null)
                    // The double-bang is safe here because this.bitmap was assigned just above, on
                    // both branches.
                    saveBitMapToFile(this@ExportFragment.bitmap!!)

            }.start()
            // Hide the keyboard
            val view = requireView()
            val imm =
                requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            // Uses the fragment view's window token to close any open soft keyboard.
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    /**
     * Copies the background into a new bitmap of the same size and config, then draws the QR
     * unscaled with its top-left corner at 8% of the width and 30% of the height. For a 1000 x
     * 2000 background the QR starts at (80, 600), and any part past the edges is clipped.
     */
    private fun setQRinPic(qrImageBitmap: Bitmap): Bitmap {
        val picBg = BitmapFactory.decodeResource(resources, R.drawable.send_pic)
        val bmOverlay: Bitmap = Bitmap.createBitmap(
            picBg.width, picBg.height, picBg.config
        )
        val ratioQR_X = 0.08F
        val ratioQR_Y = 0.3F
        val pushMidX = picBg.width * ratioQR_X
        val pushMidY = picBg.height * ratioQR_Y

        val canvas = Canvas(bmOverlay)

        // An identity Matrix draws the background at the origin without scaling.
        canvas.drawBitmap(picBg, Matrix(), null)
        canvas.drawBitmap(qrImageBitmap, pushMidX, pushMidY, null)

        return bmOverlay
    }

    /**
     * Works like setQRinPic but on the gift background, at 9% of the width and 50% of the height.
     * For a 2000 x 3000 picture the QR starts at (180, 1500).
     */
    private fun setQRinGiftPic(qrImageBitmap: Bitmap): Bitmap {
        val picBg = BitmapFactory.decodeResource(resources, R.drawable.gift_pic)
        val bmOverlay: Bitmap = Bitmap.createBitmap(
            picBg.width, picBg.height, picBg.config
        )
        val ratioQR_X = 0.09F
        val ratioQR_Y = 0.5F
        val pushMidX = picBg.width * ratioQR_X
        val pushMidY = picBg.height * ratioQR_Y

        val canvas = Canvas(bmOverlay)

        canvas.drawBitmap(picBg, Matrix(), null)
        canvas.drawBitmap(qrImageBitmap, pushMidX, pushMidY, null)

        return bmOverlay
    }

    private fun saveBitMapToFile(bitmap: Bitmap): Boolean {
        try {
            // The fixed name qr.png in the app-specific external files directory means each save
            // overwrites the same file.
            val imgFile = File(requireContext().getExternalFilesDir(null), "qr.png")
            // Create the storage directory if it does not exist
            imgFile.parentFile!!.mkdir()
            // The return value is ignored; if the file already exists, the stream below simply
            // overwrites it.
            imgFile.createNewFile()
            // A directory already named qr.png cannot be written, so the method reports it and
            // returns false.
            if (imgFile.isDirectory) {
                Toast.makeText(requireContext(), "its Directory", Toast.LENGTH_SHORT).show()
                return false
            } else {
                //write the bytes in file
                val fos = FileOutputStream(imgFile.path)
                // PNG is a lossless format, the compression factor (100) is ignored
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
                fos.close()
                // Stored only after the write finishes, which is what enables the Share button.
                this.imgFile = imgFile
                return true
            }
        } catch (e: Exception) {
            // Any failure is logged and shown, and imgFile stays null, so Share keeps doing
            // nothing.
            e.printStackTrace()
            Toast.makeText(requireContext(), "Failed ${e.message}", Toast.LENGTH_SHORT).show()
            return false
        }
    }

}
