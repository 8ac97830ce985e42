/*
 * Maps each MainTab to an outline icon that is built anew from SVG path strings on every call.
 * strokeIcon turns the strings into one ImageVector on a 24-unit viewport, stroking every path in
 * black at 1.7 units with round caps and joins and no fill. Because the when has no else branch, a
 * new MainTab value will not compile until it gets its own branch here.
 */
package `in`.ixrevia.tradezest.ui.screens.main

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

import `in`.ixrevia.tradezest.ui.navigation.MainTab

/**
 * Each branch passes the tab's own name, which becomes the ImageVector's name.
 */
fun MainTab.siteIcon(): ImageVector =
    when (this) {
        MainTab.Watchlist ->
            strokeIcon(
                "watchlist",
                "M12 3.4 14.6 8.7l5.85.85-4.23 4.12 1 5.8L12 16.7l-5.22 2.77 1-5.8L3.55 9.55l5.85-.85L12 3.4Z",
            )
        MainTab.Signal ->
            strokeIcon(
                "signal",
                "M4.75 18.25h14.5",
                "M6 18.25V9.9a6 6 0 0 1 12 0v8.35",
                "M12 2.35v2.1",
                "M2.85 8.2c.75-2.05 1.95-3.55 3.3-4.4",
                "M21.15 8.2c-.75-2.05-1.95-3.55-3.3-4.4",
                "M10.15 20.85a2.05 2.05 0 0 0 3.7 0",
            )
        MainTab.Position ->
            strokeIcon(
                "position",
                "M4.5 8.25h12.25A2.75 2.75 0 0 1 19.5 11v6.25A2.75 2.75 0 0 1 16.75 20H6.25A2.75 2.75 0 0 1 3.5 17.25V9.5A1.25 1.25 0 0 1 4.75 8.25Z",
                "M4.5 8.25V7.4A2.4 2.4 0 0 1 6.9 5h8.35",
                "M15.25 14h3.1a1.15 1.15 0 0 0 0-2.3h-3.1",
            )
        MainTab.News ->
            strokeIcon(
                "news",
                "M7.25 4.5h9.5a3 3 0 0 1 3 3v9a3 3 0 0 1-3 3h-9.5a3 3 0 0 1-3-3v-9a3 3 0 0 1 3-3z",
                "M8 10h8",
                "M8 14h5.5",
            )
        MainTab.History ->
            strokeIcon(
                "history",
                "M4.35 7.15A8.25 8.25 0 1 1 3.75 12",
                "M4.35 3.6v3.55H7.9",
                "M12 8.1v4.15l2.85 1.7",
            )
        MainTab.Profile ->
            strokeIcon(
                "profile",
                "M12 3.75a8.25 8.25 0 1 0 0.01 0",
                "M12 7.4a2.6 2.6 0 1 0 0.01 0",
                "M7.7 17.35c1.05-1.7 2.55-2.55 4.3-2.55s3.25.85 4.3 2.55",
            )
    }

/**
 * Each vararg string becomes a separate path, so multi-stroke icons such as signal keep strokes
 * that do not join one another; the 24dp default size matches the 24f viewport, giving 1dp per
 * path unit.
 */
private fun strokeIcon(name: String, vararg paths: String): ImageVector =
    ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).apply {
        paths.forEach { pathData ->
            addPath(
                pathData = PathParser().parsePathString(pathData).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
    }.build()
