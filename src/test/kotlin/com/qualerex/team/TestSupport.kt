package com.qualerex.team

import android.content.Context
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.server.ApiServer

/**
 * The API stand-in on a free port, with the app's base URL setting pointed at it. Put it outside
 * the compose rule so the setting is written before MainActivity starts:
 * `@get:Rule val rules: RuleChain = RuleChain.outerRule(standIn).around(compose)`.
 */
class StandIn : ExternalResource() {
    lateinit var server: ApiServer
    val state get() = server.state

    override fun before() {
        server = ApiServer(0).start()
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
            .edit().putString("api_base_url", server.url).commit()
    }

    override fun after() = server.close()
}
