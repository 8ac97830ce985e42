/*
 * Hosts the news route by handing its view model straight to the news screen.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.runtime.Composable

import `in`.ixrevia.tradezest.ui.screens.news.NewsScreen
import `in`.ixrevia.tradezest.ui.viewmodel.NewsViewModel

@Composable
fun NewsRouteContent(newsVm: NewsViewModel) { NewsScreen(newsVm) }
