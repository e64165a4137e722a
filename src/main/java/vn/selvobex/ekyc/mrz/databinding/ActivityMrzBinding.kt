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

class ActivityMrzBinding private constructor(
    private val rootView: FrameLayout,
    val previewView: PreviewView,
    val btnBack: Button,
    val tvTitle: TextView,
    val tvInstruction: TextView
) : ViewBinding {

    override fun getRoot(): FrameLayout = rootView

    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): ActivityMrzBinding {
            val root = inflater.inflate(R.layout.activity_mrz, null, false) as FrameLayout
            return ActivityMrzBinding(
                root,
                root.findViewById(R.id.previewView)!!,
                root.findViewById(R.id.btnBack)!!,
                root.findViewById(R.id.tvTitle)!!,
                root.findViewById(R.id.tvInstruction)!!
            )
        }
    }
}
