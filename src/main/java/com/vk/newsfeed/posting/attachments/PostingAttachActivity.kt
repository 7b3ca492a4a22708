package com.vk.newsfeed.posting.attachments

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.FrameLayout
import com.vk.attachpicker.AttachResulter
import com.vk.core.util.KeyboardUtils
import sova.x.R
import sova.x.VKActivity

/**
 * Hosts one of the post editor's attachment screens (gallery, mentions) and hands the chosen item
 * back to the editor as its result.
 */
class PostingAttachActivity : VKActivity(), AttachResulter {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val content = FrameLayout(this)
        content.id = R.id.fragment_wrapper
        setContentView(content)
        if (savedInstanceState == null) {
            val fragment = Fragment.instantiate(this, intent.getStringExtra(EXTRA_FRAGMENT), intent.getBundleExtra(EXTRA_ARGS))
            fragmentManager.beginTransaction().add(R.id.fragment_wrapper, fragment).commit()
        }
    }

    override fun onResult(data: Intent?) {
        setResult(Activity.RESULT_OK, data)
        finish()
    }

    override fun onOptionsItemSelected(item: android.view.MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A tab of the screen was switched: the keyboard of the previous tab's search goes away.
     */
    fun onPageChanged() {
        KeyboardUtils.hideKeyboard(this)
    }

    companion object {
        private const val EXTRA_FRAGMENT = "fragment"
        private const val EXTRA_ARGS = "args"

        fun intent(context: Context, fragment: Class<out Fragment>, args: Bundle?): Intent =
                Intent(context, PostingAttachActivity::class.java).putExtra(EXTRA_FRAGMENT, fragment.name).putExtra(EXTRA_ARGS, args)
    }
}
