package vn.selvobex.ekyc.mrz

import android.graphics.Color
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MrzActivityTest {

    @Test
    fun opensWithWhiteTextsAndBackFinishes() {
        val activity = Robolectric.buildActivity(MrzActivity::class.java).setup().get()
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.tvTitle)!!.currentTextColor)
        assertEquals(Color.WHITE, activity.findViewById<TextView>(R.id.tvInstruction)!!.currentTextColor)
        activity.findViewById<TextView>(R.id.btnBack)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
