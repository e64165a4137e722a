/*
 * Base screen: inflates its view binding as the content view, then sets up views, actions and
 * their look, once each.
 */
package vn.kalapa.ekyc.capture.base

import android.os.Bundle
import android.view.LayoutInflater
import androidx.activity.ComponentActivity
import androidx.viewbinding.ViewBinding

abstract class BaseActivity<VB : ViewBinding>(
    private val inflate: (LayoutInflater) -> VB
) : ComponentActivity() {

    protected lateinit var binding: VB

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = inflate(layoutInflater)
        setContentView(binding.root)
        setupViews()
        setupActions()
        customizeViews()
    }

    protected abstract fun setupViews()

    protected abstract fun setupActions()

    protected abstract fun customizeViews()
}
