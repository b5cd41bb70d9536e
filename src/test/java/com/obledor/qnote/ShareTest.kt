/*
 * Robolectric tests of the note QR features: showing a note's QR, sharing and printing its saved
 * picture, the point cost of a locked note's QR, the app's gift QR, and reading QRs back from a
 * photo or a camera result. Each test drives the app through AppHost, then decodes the shown or
 * saved picture with ZXing and compares the text with the note's qrJson. The helpers only read
 * state or feed input: points() reads the drawer header, export() and shownQr() read the current
 * ExportFragment, and pick() hands a file to the photo reader.
 */
package com.obledor.qnote

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.obledor.qnote.database.AdsManager
import com.obledor.qnote.database.PointHelper
import com.obledor.qnote.ui.fragments.ExportFragment
import com.obledor.qnote.ui.fragments.HomeFragment
import com.obledor.qnote.utils.AppInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Native graphics mode gives bitmaps real pixels and real PNG encoding and decoding, which every
 * QR read-back below depends on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {
    /**
     * JUnit builds a new ShareTest for each test, so no AppHost is shared between tests.
     */
    private val host = AppHost()

    /** Robolectric's MediaStore answers getBitmap with a blank 100x100 picture; Android reads the picked one. */
    @Implements(MediaStore.Images.Media::class)
    private class PickedPicture {
        companion object {
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, uri: Uri): Bitmap = cr.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        }
    }

    /**
     * Gives the header text as shown, for example "20 Points", so tests compare whole strings.
     */
    private fun points(main: MainActivity) = main.findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        .findViewById<TextView>(R.id.nav_header_userPoints).text.toString()

    /**
     * The cast makes a test fail at once if the current fragment is not the export screen.
     */
    private fun export(main: MainActivity) = host.fragment(main) as ExportFragment

    private fun shownQr(main: MainActivity) =
        (export(main).requireView().findViewById<ImageView>(R.id.qrImg).drawable as BitmapDrawable).bitmap

    /**
     * Copies the ARGB pixels row by row (stride = width, so a 300x300 picture gives 90,000 ints),
     * turns them to luminance and binarizes them, then lets ZXing try every format; if no code is
     * found, decode throws and the test fails.
     */
    private fun decode(b: Bitmap): String {
        val pixels = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        return MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, pixels)))).text
    }

    /**
     * A saved picture must keep the size of its background drawable, decoded here from the same
     * resources, and still carry the QR text.
     */
    private fun assertOn(background: Int, picture: Bitmap, json: String) {
        val bg = BitmapFactory.decodeResource(host.app.resources, background)
        assertEquals(bg.width to bg.height, picture.width to picture.height)
        assertEquals(json, decode(picture))
    }

    private fun pick(main: MainActivity, png: File) {
        host.drawer(main, R.id.nav_read_Photo)
        host.answer(main, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
    }

    @Test
    fun showQrShowsTheNotesQrOnItsPictureSharesTheSavedPictureAndPrintsIt() {
        val main = host.main("qr-show@example.com")
        host.add(main, "plan", "meet at noon")
        val note = host.notes(main).single()
        // Leaving before the picture is saved does not crash the app.
        var crash: Throwable? = null
        // Records an uncaught exception from another thread so that assertNull can report it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crash = e }
        host.cardMenu(main, 0, "Show QR")
        main.onBackPressedDispatcher.onBackPressed()
        host.idle(500)
        assertNull(crash)
        host.cardMenu(main, 0, "Show QR")
        assertEquals(note.qrJson, decode(shownQr(main)))
        // Lets the export save its picture before Share is pressed; the photo test idles the same
        // way before reading imgFile.
        host.idle(500)
        export(main).requireView().findViewById<Button>(R.id.shareBtn).performClick()
        // Robolectric records the started intent instead of opening another app, so the intent can
        // be inspected here.
        val send = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/png", send.type)
        // The receiving app reads it through the content uri it is lent.
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content", uri.scheme)
        val saved = host.app.contentResolver.openInputStream(uri)!!.use { BitmapFactory.decodeStream(it) }
        assertOn(R.drawable.send_pic, saved, note.qrJson)
        // Robolectric has no print service: PrintManager.print only logs that printing is unavailable.
        export(main).requireView().findViewById<Button>(R.id.printBtn).performClick()
        assertEquals(listOf("Feature android.software.print not available"), ShadowLog.getLogsForTag("PrintManager").map { it.msg })
    }

    @Test
    fun aLockedNotesQrCostsOnePointAndIsRefusedWithOnePointLeft() {
        val main = host.main("qr-locked@example.com")
        host.add(main, "secret", "the code is 42")
        host.cardMenu(main, 0, "Lock/Unlock")
        host.password("pass")
        assertEquals("20 Points", points(main))
        host.cardMenu(main, 0, "Show QR")
        assertTrue(host.fragment(main) is ExportFragment)
        // 20 - 1 = 19: opening a locked note's QR costs one point.
        assertEquals("19 Points", points(main))
        host.idle(500)
        main.onBackPressedDispatcher.onBackPressed()
        // 19 - 18 = 1; with one point left, the next Show QR is refused, the screen stays on Home
        // and the count stays at 1.
        PointHelper.addPoints(main, -18)
        host.idle()
        host.cardMenu(main, 0, "Show QR")
        assertEquals("No Points for Encrypted Notes QR", ShadowToast.getTextOfLatestToast())
        assertTrue(host.fragment(main) is HomeFragment)
        assertEquals("1 Points", points(main))
    }

    @Test
    fun shareTheAppShowsTheGiftQrOnTheGiftPictureAndNeverAnInterstitial() {
        val main = host.main("qr-gift@example.com")
        var ads = 0
        // The ads stub calls onAdClosed inside show(), so ads counts every interstitial shown
        // while the drawer item is opened.
        AdsManager.mInterstitialAd.adListener = object : AdListener() { override fun onAdClosed() { ads++ } }
        // A non-gift export shows one about half the time: 8 opens would miss that 1 time in 256.
        repeat(8) { host.drawer(main, R.id.nav_shareApp) }
        assertEquals(0, ads)
        assertEquals(AppInfo.giftNote.qrJson, decode(shownQr(main)))
        assertOn(R.drawable.gift_pic, export(main).bitmap!!, AppInfo.giftNote.qrJson)
    }

    @Test
    @Config(shadows = [PickedPicture::class])
    fun aNoteQrReadFromAPhotoAddsACopyForAnotherUserAndAPictureWithoutQrChangesNothing() {
        var main = host.main("qr-owner@example.com")
        host.add(main, "plan", "meet at noon")
        host.cardMenu(main, 0, "Show QR")
        host.idle(500)
        // The owner's saved PNG becomes the input for the other account; !! fails the test if
        // nothing was saved.
        val png = export(main).imgFile!!
        main = host.main("qr-reader@example.com")
        pick(main, png)
        // Notes are compared as title and content pairs, so no other field is checked.
        assertEquals(listOf("plan" to "meet at noon"), host.notes(main).map { it.title to it.content })

        val blank = File(main.cacheDir, "blank.png")
        blank.outputStream().use {
            // Plain white holds no QR; PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        pick(main, blank)
        assertEquals("No QR code found in the picture", ShadowToast.getTextOfLatestToast())
        assertEquals(1, host.notes(main).size)
    }

    @Test
    fun aGiftQrScannedWithTheCameraGivesBothUsersTenPointsOnlyOnce() {
        var main = host.main("gift-sender@example.com")
        host.drawer(main, R.id.nav_shareApp)
        val qr = shownQr(main)
        main = host.main("gift-scanner@example.com")
        assertEquals("20 Points", points(main))
        // Two scans of one gift: the first takes the scanner from 20 to 30 points, and the second
        // must leave it at 30.
        repeat(2) {
            main.findViewById<BottomNavigationView>(R.id.nav_view_bottom).selectedItemId = R.id.nav_scan_fragment
            host.idle()
            // Permission is granted only in the first round; the second relies on it still being
            // held.
            if (it == 0) host.permit(main, true)
            // The QR bitmap goes in the "data" extra, where a camera capture without an output uri
            // puts its thumbnail.
            host.answer(main, Activity.RESULT_OK, Intent().putExtra("data", qr))
            assertTrue(host.fragment(main) is HomeFragment)
            assertEquals("30 Points", points(main))
        }
        main = host.main("gift-sender@example.com")
        assertEquals("30 Points", points(main))
    }
}
