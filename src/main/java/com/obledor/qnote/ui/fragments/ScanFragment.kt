/*
 * Runs a one-shot QR scan. A newly created fragment checks the camera permission and asks for it
 * if it is missing; otherwise it starts the system camera for a picture. If the permission is
 * granted, the answer starts that same camera request; if it is denied, the fragment shows a toast
 * and pops back home. A successful camera result goes to QRTools.scanQRImage, and the fragment
 * pops home whether or not the capture succeeded. Both callbacks ignore request codes other than
 * the two fields, and the fragment draws no content of its own.
 */
package com.obledor.qnote.ui.fragments

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.obledor.qnote.R
import com.obledor.qnote.utils.QRTools

/**
 * The scan screen: takes one camera picture, reads its QR through QRTools and goes back home.
 * Covers the deprecated startActivityForResult and requestPermissions calls used here.
 */
@Suppress("DEPRECATION")
class ScanFragment : Fragment() {

    /**
     * These codes tie the two callbacks to this fragment's own calls, and each callback returns
     * early on any other code.
     */
    private val cameraRequestCode = 21
    private val cameraPermissionRequestCode = 22

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a fresh fragment starts the capture; a restored one waits for its pending result.
        if (savedInstanceState != null) return
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), cameraPermissionRequestCode)
        } else {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraRequestCode)
        }
    }

    /**
     * An empty FrameLayout, because the screen only hosts the capture flow and the camera or the
     * home screen is what the user sees.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = FrameLayout(inflater.context)

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != cameraRequestCode) return
        // The small thumbnail under "data" is enough for a QR filling the picture.
        if (resultCode == Activity.RESULT_OK)
            QRTools.scanQRImage(requireActivity(), data!!.extras!!.get("data") as Bitmap)
        goHome()
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != cameraPermissionRequestCode) return
        // An empty grantResults array counts as a denial, just like an explicit refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), cameraRequestCode)
        } else {
            Toast.makeText(requireContext(), "camera permission denied", Toast.LENGTH_LONG).show()
            goHome()
        }
    }

    private fun goHome() {
        // With inclusive false, the home destination stays on the back stack and everything above
        // it, including this scan screen, is popped.
        findNavController().popBackStack(R.id.nav_home_fragment, false)
    }
}
