/*
 * Hosts the app's screens: after DBCollections.init it links the toolbar, side drawer and bottom
 * bar to one NavController, loads ads, and keeps the drawer header in step with
 * DBCollections.userPointsDoc through a Firestore snapshot listener added in onCreate and removed
 * in onDestroy. Drawer items either navigate or run actions such as about, share, rate, picking an
 * image or logging out, and the top menu offers the guide, refresh, settings and exit. A picked
 * gallery image comes back through onActivityResult and is handed to QRTools.scanQRImage. Logging
 * out signs out with AuthUI, terminates the Firestore client and restarts at LoginHandler.
 */
package com.obledor.qnote

import android.app.AlertDialog
import android.app.SearchManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.navigateUp
import androidx.navigation.ui.setupActionBarWithNavController
import androidx.navigation.ui.setupWithNavController
import com.firebase.ui.auth.AuthUI
import com.google.android.gms.ads.MobileAds
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.firestore.ListenerRegistration
import com.obledor.qnote.database.AdsManager
import com.obledor.qnote.database.DBCollections
import com.obledor.qnote.database.PointHelper
import com.obledor.qnote.ui.WelcomeSlider
import com.obledor.qnote.ui.users.LoginHandler
import com.obledor.qnote.utils.AppInfo
import com.obledor.qnote.utils.QRTools
import com.squareup.picasso.Picasso
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {

    private lateinit var appBarConfiguration: AppBarConfiguration
    private lateinit var mFirebaseAnalytics: FirebaseAnalytics
    /**
     * Keeps the registration made in onCreate so onDestroy can detach it; it stays null until
     * onCreate registers the listener.
     */
    private var pointsListener: ListenerRegistration? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before DBCollections.userPointsDoc and DBCollections.appUser are read further
        // down, and before the layout creates the notes list, which reads the signed-in user's notes.
        DBCollections.init()
        // The toolbar, drawer and nav host lookups below all need this layout inflated first.
        setContentView(R.layout.activity_main)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        MobileAds.initialize(this)

        // These load after MobileAds.initialize, so the SDK is set up before any ad request is
        // made.
        AdsManager.loadPointsRewordAds(this)
        AdsManager.loadInterstitialAd(this)


        val drawerLayout: DrawerLayout = findViewById(R.id.drawer_layout)
        val navViewButtom : BottomNavigationView = findViewById(R.id.nav_view_bottom)
        val navView: NavigationView = findViewById(R.id.nav_view)
        val navController = findNavController(R.id.NavHostFragment)
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        appBarConfiguration = AppBarConfiguration(
            setOf(
                R.id.nav_home_fragment,
                R.id.nav_add_fragment,
                R.id.nav_scan_fragment
            ), drawerLayout
        )


        // Reads appBarConfiguration, so that must be built first; on the three top-level ids the
        // toolbar shows the drawer icon instead of an Up arrow.
        setupActionBarWithNavController(navController, appBarConfiguration)
        navView.setupWithNavController(navController)
        // The drawer and the bottom bar follow the same controller, so their selected items stay
        // in step with the current destination.
        navViewButtom.setupWithNavController(navController)
        // setNavigationItemSelectedListener replaces the listener that setupWithNavController
        // installed on navView, so it must run after that call for the custom drawer handling to
        // take effect.
        drawerItemsControl(navView, navController, drawerLayout)
        //FireStore user database Listener
        val topNavView:View = navView.getHeaderView(0)

        // show Ads and get Points
        val getPointsButton : Button = topNavView.findViewById(R.id.nav_header_getPointsbtn)
        // The label shows the points read before the rewarded ad is shown; later changes to
        // DBCollections.userPointsDoc reach the header through the snapshot listener below.
        getPointsButton.setOnClickListener {
            CoroutineScope(Dispatchers.Main).launch {
                topNavView.findViewById<TextView>(R.id.nav_header_userPoints).text ="${PointHelper.getPoints()} Points"
            }.start()
            AdsManager.showPointsRewordAds(this)
        }


        // Firestore calls this once with the current document right after registration and again
        // on each change; value and error are not used, because the header rereads
        // DBCollections.appUser and PointHelper.
        pointsListener = DBCollections.userPointsDoc.addSnapshotListener { value, error ->
            // Refresh the drawer header whenever the user's points document changes.
            updateUIByFireStore(topNavView)

        }
        loadTheBackGround()

    }

    override fun onDestroy() {
        // This screen's header is gone, so it stops following the points document.
        pointsListener?.remove()
        super.onDestroy()
    }

    /**
     * Sets appContentMainLayout's background to whatever AppInfo.getAppBackgroundImage returns for
     * this context; it can be called again to refresh it.
     */
    fun loadTheBackGround() {
        val mainLayout = findViewById<ConstraintLayout>(R.id.appContentMainLayout)
        mainLayout.background = AppInfo.getAppBackgroundImage(this)
    }

    /**
     * The listener's return value decides whether the drawer marks the item as selected. Action
     * items, and scan, return false so no highlight moves to them. Navigation items and unknown
     * ids fall through, close the drawer and return true.
     */
    private fun drawerItemsControl(navViewDrawer: NavigationView, navController:NavController, drawerLayout: DrawerLayout) {
        navViewDrawer.setNavigationItemSelectedListener {
            when(it.itemId){
                R.id.nav_aboutApp -> {
                    try {
                        // Any error from the about dialog is swallowed, and the drawer still
                        // closes.
                        AppInfo.showAboutInfoAlert(this)
                    }catch (_:Exception){}

                    drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener false
                }

                R.id.nav_add_fragment ->  navController.navigate(R.id.nav_add_fragment)

                R.id.nav_home_fragment ->  navController.navigate(R.id.nav_home_fragment)

                R.id.nav_scan_fragment ->  {
                    navController.navigate(R.id.nav_scan_fragment)
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener false
                }

                R.id.nav_setting -> navController.navigate(R.id.nav_setting)

                R.id.nav_shareApp -> {
                    shareApp()
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener false
                }

                R.id.nav_logout -> {
                    checkUserTypeAndAlert()
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener false
                }

                R.id.nav_read_Photo -> {
                    val gallary = Intent(Intent.ACTION_PICK)
                    gallary.type = "image/*"
                    startActivityForResult(gallary, IMAGE_PICK_CODE)
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener false
                }

                R.id.nav_rateUs->{

                        try {
                            // A failure shows a toast instead of ending the activity.
                            AppInfo.askRatings(this)
                        }catch (_:Exception){
                            Toast.makeText(this, "Error in Rating", Toast.LENGTH_SHORT).show()
                        }
                    drawerLayout.closeDrawer(GravityCompat.START)
                    return@setNavigationItemSelectedListener false
                }
            }
            drawerLayout.closeDrawer(GravityCompat.START)
        true
        }
    }

    /**
     * Opens the export screen with the gift note's QR JSON under "JsonInput" and "gift" set to
     * true; these keys must match what nav_export_fragment reads.
     */
    private fun shareApp() {

        val bundle = bundleOf("JsonInput" to AppInfo.giftNote.qrJson,"gift" to true)
        findNavController(R.id.NavHostFragment).navigate(R.id.nav_export_fragment,bundle)

    }

    /**
     * Fills the header only for a signed-in, non-anonymous user. Otherwise every snapshot event
     * shows the "No Account" toast again. Any exception, such as a missing view id, is swallowed
     * and the header keeps its old content.
     */
    fun updateUIByFireStore(topNavView:View){
        try {
            val userName = topNavView.findViewById<TextView>(R.id.nav_header_userName)
            val userEmail= topNavView.findViewById<TextView>(R.id.nav_header_userEmail)
            val userPoints= topNavView.findViewById<TextView>(R.id.nav_header_userPoints)
            val userImage = topNavView.findViewById<ImageView>(R.id.nav_header_userImage)

            val user = DBCollections.appUser

            if (user != null && (user.isAnonymous == false)){

                userName.text = user.displayName
                userEmail.text= user.email
                CoroutineScope(Dispatchers.Main).launch {
                    userPoints.text = "${PointHelper.getPoints()} Points"
                }.start()
                //Load user Image
                val url = user.photoUrl
                // Picasso shows the placeholder while the photo loads and qnote_icon if loading
                // fails.
                Picasso.get()
                    .load(url)
                    .placeholder(R.drawable.ic_baseline_cloud_upload_24)
                    .error(R.drawable.qnote_icon)
                    .into(userImage)
            }else {
                Toast.makeText(this, "No Account", Toast.LENGTH_SHORT).show()
            }
        }catch (_:Exception){ }
    }


    /**
     * Yes leads to logoutUser; No runs the home-to-home action, which reloads the home screen.
     */
    private fun checkUserTypeAndAlert(){
        AlertDialog.Builder(this)
            .setTitle("Are you sure ?")
            .setMessage("Log Out ?")
            .setPositiveButton("Yes")
            {dialogInterface: DialogInterface, i: Int ->
                // go next
                logoutUser()
            }
            .setNegativeButton("No"){dialogInterface, i->
                // come back
                findNavController(R.id.NavHostFragment).navigate(R.id.action_nav_home_self)
            }
            .show()
    }

    //Logout User
    private fun logoutUser(){

        // terminate leaves the current Firestore instance unusable, so nothing here may touch it
        // after this callback; finish removes this activity so Back does not return to it.
        AuthUI.getInstance()
            .signOut(this)
            .addOnCompleteListener {
                DBCollections.firebaseController.terminate()
                startActivity(Intent(this,LoginHandler::class.java))
                finish()
            }
    }

    //Logout User And Delete Account
    fun logoutAndDeleteUser(){
        // Requires a signed-in user; a null appUser throws here before sign-out starts. Sign-out
        // waits for the deletion, and a failed one is shown.
        DBCollections.appUser!!.delete().addOnCompleteListener { deleted ->
            if (!deleted.isSuccessful)
                Toast.makeText(this, "Failed ${deleted.exception?.message}", Toast.LENGTH_LONG).show()
            logoutUser()
        }
    }



    //Top App Bar Menu region
    /******************************************************************************/
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_menu, menu)

        // Associate searchable configuration with the SearchView
        val searchManager = getSystemService(Context.SEARCH_SERVICE) as SearchManager
        val menuItem =menu.findItem(R.id.topMenu_app_bar_search)
        // The menu must declare an android.widget.SearchView as this item's action view, or the
        // cast throws.
        val searchView = menuItem.actionView as SearchView
        searchView.setSearchableInfo(searchManager.getSearchableInfo(componentName))
        // Both callbacks return false, so the SearchView does its default work: a submit sends the
        // search to the searchable activity set just above.
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                return false
            }
            override fun onQueryTextSubmit(query: String): Boolean {
                return false
            }
        })

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        when (item.itemId) {



            // finish removes this activity, so the guide replaces it instead of opening on top of
            // it.
            R.id.topMenu_howToUse -> {
                //Guide to Use APP
                startActivity(Intent(this, WelcomeSlider::class.java))
                finish()
            }

            // Navigating home to itself through this action rebuilds the home screen, which
            // reloads the notes.
            R.id.topMenu_refreshNotesItem -> {
                findNavController(R.id.NavHostFragment).navigate(R.id.action_nav_home_self)
                Toast.makeText(this, "Refresh", Toast.LENGTH_SHORT).show()
            }

            R.id.topMenu_setting -> {findNavController(R.id.NavHostFragment).navigate(R.id.nav_setting)}
            R.id.exitMenuItem ->{this.finish() }
        }
        return super.onOptionsItemSelected(item)
    }
    /******************************************************************************/
    //end top App Bar Menu region


    override fun onSupportNavigateUp(): Boolean {
        val navController = findNavController(R.id.NavHostFragment)
        // At a top-level destination navigateUp opens the drawer given in appBarConfiguration, and
        // elsewhere it pops back; the default Up handling runs only if navigateUp does neither.
        return navController.navigateUp(appBarConfiguration)
                || super.onSupportNavigateUp()
    }
    companion object{
       /**
        * Request code linking the gallery pick in the drawer to the check in onActivityResult.
        */
       private const val IMAGE_PICK_CODE = 1000
        //Permission Code
        private const val PERMISSION_CODE = 1001

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled picks and other request codes are ignored.
        if (resultCode == RESULT_OK && requestCode == IMAGE_PICK_CODE){
            // Decodes the picked content Uri into a Bitmap, which QRTools.scanQRImage then reads
            // for a QR code.
            val selectedImage = MediaStore.Images.Media.getBitmap(this.contentResolver,data?.data)
            QRTools.scanQRImage(this,selectedImage)
        }
    }



}
