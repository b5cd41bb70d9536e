/*
 * Shows theme preview images in a RecyclerView, one row per drawable, each with an action button.
 * A row's list position is the theme index saved in PrefManager.selectedTheme. The row matching
 * the saved index gets the "in use" label. Tapping a button saves that position, navigates the
 * settings screen to itself and has the hosting MainActivity reload its background.
 */
package com.obledor.qnote.ui.fragments

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.obledor.qnote.MainActivity
import com.obledor.qnote.R
import com.obledor.qnote.utils.PrefManager

/**
 * base supplies both the NavController and the activity used on click; the order of themesDrawable
 * fixes which index each theme is saved under.
 */
class ThemesAdopter(var base : SettingFragment,private val themesDrawable:ArrayList<Drawable?>)
    : RecyclerView.Adapter<ThemesAdopter.ViewHolder>()  {
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        var themeImage : ImageView =itemView.findViewById(R.id.themeImageView)
        var themeAction : Button =itemView.findViewById(R.id.themeActionBtn)
    }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.theme_node,parent,false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return themesDrawable.size

    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.themeImage.setImageDrawable( themesDrawable.get(position))
        // A fresh PrefManager is read on every bind, so the label reflects the saved value at bind
        // time.
        if (position == PrefManager(holder.itemView.context).selectedTheme){
            holder.themeAction.text = holder.itemView.context.getString(R.string.theme_in_use)
        }
        holder.themeAction.setOnClickListener{
            // The index is saved before navigating and reloading, so both steps read the new
            // selection. Showing the settings destination again rebinds the rows with the new "in
            // use" label.
            PrefManager(holder.itemView.context).selectedTheme = position
            base.findNavController().navigate(R.id.action_nav_setting_self)
            (base.activity as MainActivity?)!!.loadTheBackGround()

        }

    }
}
