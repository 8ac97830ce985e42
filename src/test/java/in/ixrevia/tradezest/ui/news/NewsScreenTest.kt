/*
 * Drives the news list end to end: a view model over a repository that talks to the freshly reset
 * test backend, rendered through NewsScreen. The test waits for a first batch of items, scrolls to
 * pull in the rest, and checks that paging has stopped. It then taps the last article and checks
 * the intent the app tried to start, which Robolectric records on the application's shadow instead
 * of launching.
 */
package `in`.ixrevia.tradezest.ui.news

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.test.core.app.ApplicationProvider
import `in`.ixrevia.tradezest.TestBackend
import `in`.ixrevia.tradezest.data.api.NetworkModule
import `in`.ixrevia.tradezest.data.local.TokenStore
import `in`.ixrevia.tradezest.data.repository.TradeZestRepository
import `in`.ixrevia.tradezest.ui.screens.news.NewsScreen
import `in`.ixrevia.tradezest.ui.viewmodel.NewsViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class NewsScreenTest {
    @get:Rule val compose = createComposeRule()

    @Test
    fun pagesLoadASecondFollowsAndAnArticleOpens() {
        val server = TestBackend.reset()
        val app = ApplicationProvider.getApplicationContext<Application>()
        val store = TokenStore(app)
        val vm = NewsViewModel(TradeZestRepository(NetworkModule.createApi(store), store))
        compose.setContent { NewsScreen(vm) }
        // waitForIdle inside the predicate lets pending recompositions and coroutine results
        // settle before each check of the view model state.
        compose.waitUntil(15_000) { compose.waitForIdle(); vm.state.value.items.size >= 3 }
        // The test relies on this scroll to make the screen ask for more items; the next wait
        // expects five in all, after which hasMore must be false.
        compose.onNode(hasScrollAction()).performScrollToNode(hasText("Bitcoin swings around 98,000 ahead of US data"))
        compose.waitUntil(15_000) { compose.waitForIdle(); vm.state.value.items.size == 5 }
        assertFalse(vm.hasMore)

        val last = "Crude oil slips on higher inventory estimates"
        compose.onNode(hasScrollAction()).performScrollToNode(hasText(last))
        compose.onNodeWithText(last).performClick()
        // The expected link is built from the reset backend's port, so it only matches if the
        // article's URL came from that same backend.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://localhost:${server.port}/files/news-n5.html", opened.dataString)
    }
}
