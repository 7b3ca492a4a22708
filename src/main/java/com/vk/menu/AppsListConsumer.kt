/*
 * Fills adapter section 1 from the loaded application list and replaces whatever the section held
 * before. An empty list becomes a single services row flagged 6, which stands alone. Otherwise a
 * header comes first, then one row flagged 1 per app.
 */
package com.vk.menu

import io.reactivex.functions.Consumer
import sova.x.R
import sova.x.data.ApiApplication

internal class AppsListConsumer(private val fragment: MenuFragment) : Consumer<List<ApiApplication>> {

    override fun accept(response: List<ApiApplication>) {
        val apps = ArrayList<MenuViewItem>()
        if (response.isEmpty()) {
            val services = MenuViewItem(8, 0, R.string.menu_apps)
            services.position = 6
            apps.add(services)
            fragment.adapter?.removeSection(1)
            fragment.adapter?.addSection(1, apps)
        } else {
            val header = MenuViewItem(7, 0, null)
            header.position = 2
            apps.add(header)
            for (item in response) {
                val app = MenuViewItem(6, 0, item)
                app.position = 1
                apps.add(app)
            }
            // The last app row is re-flagged 4. With two apps the section reads header(2), app(1),
            // app(4).
            apps[apps.size - 1].position = 4
            fragment.adapter?.removeSection(1)
            fragment.adapter?.addSection(1, apps)
        }
    }
}
