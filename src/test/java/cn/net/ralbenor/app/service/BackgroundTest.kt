/*
 * Runs the article poll worker, MainActivity and MinduUpdateService under Robolectric, and checks
 * the notifications they post and the periodic work they enqueue. The tests call the worker
 * directly through poll(), add posts through the stub POST endpoint, and read posted notifications
 * from the shadow NotificationManager. tearDown resets the stub's posts and closes the WorkManager
 * test database, so no test sees another's posts or scheduled work. The notification test hands
 * the tap's saved intent to MainActivity's private parser, so it covers the whole path from a new
 * post to the article the tap opens.
 */
package cn.net.ralbenor.app.service

import android.app.NotificationManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import cn.net.ralbenor.app.MainActivity
import cn.net.ralbenor.app.data.MinduRepository
import cn.net.ralbenor.app.model.AppLaunchCommand
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * The `!!` makes construction fail at once if the context has no NotificationManager.
     */
    private val nm = context.getSystemService(NotificationManager::class.java)!!

    @After
    fun tearDown() {
        // The stub is reset before the work database closes, so the next test starts with no added
        // posts.
        stub("/__stub/reset", "")
        WorkManagerTestInitHelper.closeWorkDatabase()
    }

    /**
     * Writes the form as the raw request body. Reading inputStream completes the request, and it
     * throws on an error status, so a failed stub call fails the test.
     */
    private fun stub(path: String, form: String): String {
        val c = URL("https://www.portal.example$path").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(form.toByteArray()) }
        return c.inputStream.bufferedReader().readText()
    }

    /**
     * Builds a new worker on every call and runs doWork synchronously through runBlocking. The
     * returned Result is ignored; the tests check only its side effects.
     */
    private fun poll() = runBlocking { TestListenableWorkerBuilder<MinduArticlePollWorker>(context).build().doWork() }

    @Test
    fun pollWorkerNotifiesOnlyANewPostAndTheTapOpensIt() {
        // The first poll lets the worker record the current posts. cancelAll clears whatever that
        // poll posted, so the second poll must post nothing when no post was added.
        poll()
        nm.cancelAll()
        poll()
        assertEquals("nothing new, nothing posted", 0, shadowOf(nm).allNotifications.size)

        // The stub answers with the created post as JSON, and its id is what the notification and
        // the tap must carry.
        val newId = JSONObject(stub("/__stub/posts", "title=%E6%96%B0%E6%96%87%E7%AB%A0&content=%3Cp%3Ex%3C%2Fp%3E&categories=101")).getInt("id")
        poll()
        // single() fails on zero or several notifications, so only the new post may be announced.
        val posted = shadowOf(nm).allNotifications.single()
        assertEquals("mindu_article_updates", posted.channelId)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(newId, tap.getIntExtra("notify_article_id", 0))
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).get()
        // Reflection reaches the private parser. The cast below fails if the tap does not become
        // an OpenArticle command.
        val parse = MainActivity::class.java.getDeclaredMethod("parseIntentToCommand", Intent::class.java).apply { isAccessible = true }
        assertEquals(newId, (parse.invoke(activity, tap) as AppLaunchCommand.OpenArticle).postId)
    }

    @Test
    fun mainActivityEnqueuesThePeriodicPoll() {
        Robolectric.buildActivity(MainActivity::class.java).create()
        // The unique work name has to match the one MainActivity uses when it enqueues, or the
        // list comes back empty and single() fails.
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("mindu_article_poll_periodic_15m").get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }

    @Test
    fun noNotificationWhenSwitchedOff() {
        // The switch is stored before the post is added and the worker runs, so the worker reads
        // it as off.
        MinduRepository.setNotificationEnabled(context, false)
        stub("/__stub/posts", "title=quiet&content=x&categories=101")
        poll()
        assertEquals(0, shadowOf(nm).allNotifications.size)
    }

    @Test
    fun updateServiceSchedulesThePollAndStopsOnTrimMemory() {
        // startCommand(0, 1) delivers flags 0 and start id 1, which is enough for the service to
        // enqueue the poll.
        val controller = Robolectric.buildService(MinduUpdateService::class.java).create().startCommand(0, 1)
        assertEquals(1, WorkManager.getInstance(context).getWorkInfosForUniqueWork("mindu_article_poll_periodic_15m").get().size)
        // TRIM_MEMORY_UI_HIDDEN is expected to make the service call stopSelf, which the shadow
        // records.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
    }
}
