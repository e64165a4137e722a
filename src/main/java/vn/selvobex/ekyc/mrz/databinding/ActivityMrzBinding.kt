/*
 * What view binding would generate from res/layout/activity_mrz.xml (there is no AGP here).
 */
package vn.selvobex.ekyc.mrz.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.camera.view.PreviewView
import androidx.viewbinding.ViewBinding
import vn.selvobex.ekyc.mrz.R

/**
 * Inflates the MRZ screen layout, whose root must be a FrameLayout, and looks up the preview, back
 * button, title and instruction views once, when constructed. Each lookup is asserted non-null, so
 * a layout lacking one of these ids throws inside inflate. With no parent given, the root stays
 * unattached until a caller adds it.
 */
class ActivityMrzBinding private constructor(private val rootView: FrameLayout) : ViewBinding {

    val previewView: PreviewView = rootView.findViewById(R.id.previewView)!!
    val btnBack: Button = rootView.findViewById(R.id.btnBack)!!
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)!!
    val tvInstruction: TextView = rootView.findViewById(R.id.tvInstruction)!!

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityMrzBinding(inflater.inflate(R.layout.activity_mrz, null, false) as FrameLayout)
    }
}
