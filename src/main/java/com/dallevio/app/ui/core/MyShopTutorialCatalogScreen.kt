/*
 * Shows a scrolling tutorial catalog for either business or customer accounts and opens the chosen
 * YouTube link. MyShopTutorialCatalogScreen picks one of two fixed video lists and a playlist URL
 * by kind, then lays out a hero card, one TutorialVideoCard per video and a footer note in a
 * LazyColumn. Every tap, on the playlist link or on a video card, goes through openMyShopTutorial,
 * which checks the link's scheme and host before trying the YouTube app and then a browser. The
 * languageBangla flag is passed down unchanged and selects Bangla or English text at each level.
 */
package com.dallevio.app.ui.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Targets for the hero card's playlist link; each must pass the https and host check in
 * openMyShopTutorial, or the user only sees the invalid-link toast.
 */
private const val BUSINESS_TUTORIAL_PLAYLIST_URL = "https://www.youtube.com/playlist?list=PLPP8Eog1GBLI"
private const val CUSTOMER_TUTORIAL_PLAYLIST_URL = "https://www.youtube.com/playlist?list=PLamq_MdbWY6E"

/**
 * Business videos in display order; a video's position in this list plus one becomes its number
 * badge, so B1 shows as 1. Each code is also a LazyColumn item key, so codes must stay unique
 * within the list and differ from the hero and footer keys, because Compose throws on duplicate
 * keys.
 */
private val businessTutorialVideos = listOf(
    MyShopTutorialVideo(
        "B1",
        "রেজিস্ট্রেশন ও প্রোফাইল সেটআপ",
        "Registration & Profile Setup",
        "Business account তৈরি, OTP ও প্রোফাইল সম্পন্ন করুন।",
        "Create your Business Account, verify OTP and complete your profile.",
        "👤",
        "https://youtube.com/shorts/uPaHTUf3f64?feature=share",
        Color(0xFF22A06B)
    ),
    MyShopTutorialVideo(
        "B2",
        "প্রথম Shop তৈরি ও Plan নির্বাচন",
        "Create Shop & Choose a Plan",
        "প্রথম Shop তৈরি করে উপযুক্ত Plan নির্বাচন করুন।",
        "Create your first Shop and choose a plan.",
        "🏪",
        "https://youtube.com/shorts/Al9Stn_3yUg?feature=share",
        Color(0xFFDA9B24)
    ),
    MyShopTutorialVideo(
        "B3",
        "Dashboard ও Shop পরিচালনা",
        "Dashboard & Shop Management",
        "Dashboard, Shop status ও ব্যবস্থাপনা বুঝুন।",
        "Understand the dashboard, Shop status and management.",
        "📊",
        "https://youtu.be/bwu2TXrFz48",
        Color(0xFF2386D1)
    ),
    MyShopTutorialVideo(
        "B4",
        "Customer ও Order পরিচালনা",
        "Customer & Order Management",
        "Customer এবং উপলভ্য Order workflow শিখুন।",
        "Learn customer management and the available order workflow.",
        "👥",
        "https://youtube.com/shorts/0dillL8Ecno?feature=share",
        Color(0xFF7357D8)
    ),
    MyShopTutorialVideo(
        "B5",
        "Sale, Receive Due ও Reports",
        "Sale, Receive Due & Reports",
        "নতুন Sale, বকেয়া গ্রহণ ও রিপোর্ট দেখুন।",
        "Review sales, receive due payments and view reports.",
        "🧾",
        "https://youtube.com/shorts/ZYtxdmamFqc?feature=share",
        Color(0xFFE84112)
    ),
    MyShopTutorialVideo(
        "B6",
        "Offline Transaction ও Automatic Sync",
        "Offline Transactions & Automatic Sync",
        "Offline কাজ ও সংযোগ ফিরে এলে sync বোঝুন।",
        "Understand offline work and syncing after connectivity returns.",
        "🔄",
        "https://youtube.com/shorts/tvgyV4cCe7U?feature=share",
        Color(0xFF0F9E9A)
    )
)

/**
 * Customer videos, five entries, so the hero badge reads 5 videos for this kind; as with the
 * business list, each URL must use https on an accepted host to open at all.
 */
private val customerTutorialVideos = listOf(
    MyShopTutorialVideo(
        "C1",
        "Customer Registration ও Profile Setup",
        "Customer Registration & Profile Setup",
        "Customer account তৈরি, OTP ও প্রোফাইল সম্পন্ন করুন।",
        "Register your Customer Account, verify OTP and complete your profile.",
        "👤",
        "https://youtube.com/shorts/4Ov3j33H374?feature=share",
        Color(0xFF2386D1)
    ),
    MyShopTutorialVideo(
        "C2",
        "Shop Connect ও QR Scanner",
        "Connect Shops & QR Scanner",
        "Shop-এর QR scan করে connected shop যুক্ত করুন।",
        "Scan a Shop QR code to connect with a shop.",
        "▦",
        "https://youtube.com/shorts/fr_7VPFNYxY?feature=share",
        Color(0xFF0F9B8E)
    ),
    MyShopTutorialVideo(
        "C3",
        "Purchase, Transaction History ও Due",
        "Purchase, Transaction History & Due",
        "Purchase history, transaction history ও due দেখুন।",
        "View purchase history, transaction history and due information.",
        "🧾",
        "https://youtube.com/shorts/nsLVv_5ugxI?feature=share",
        Color(0xFF7357D8)
    ),
    MyShopTutorialVideo(
        "C4",
        "Order Request, Notifications ও Support",
        "Order Requests, Notifications & Support",
        "উপলভ্য order request, update ও support সম্পর্কে জানুন।",
        "Learn about available order requests, updates and support.",
        "🛒",
        "https://youtube.com/shorts/V0Wl-USyDao?feature=share",
        Color(0xFFDA9B24)
    ),
    MyShopTutorialVideo(
        "C5",
        "My QR, Referral ও Withdrawal",
        "My QR, Referral & Withdrawal",
        "QR, referral এবং commission withdrawal flow জানুন।",
        "Explore your QR, referral features and commission withdrawal flow.",
        "🎁",
        "https://youtube.com/shorts/xv_pPbcBp20?feature=share",
        Color(0xFF22A06B)
    )
)

// Opens only https links on known YouTube hosts: first in the YouTube app, then in a browser.
internal fun openMyShopTutorial(
    context: Context,
    url: String,
    languageBangla: Boolean
) {
    // If parsing fails, uri is null; if the link has no host, host is left blank. In both cases
    // host matches no entry in the set below, so the link is refused.
    val uri = runCatching { Uri.parse(url) }.getOrNull()
    val host = uri?.host?.lowercase().orEmpty()
    // The scheme is compared exactly to https, so an http link is refused. Hosts must match
    // exactly: m.youtube.com passes, but an unlisted subdomain such as music.youtube.com does not.
    val isTrustedYouTube = uri?.scheme == "https" && host in setOf(
        "youtube.com",
        "www.youtube.com",
        "m.youtube.com",
        "youtu.be",
        "www.youtu.be"
    )

    // Rejected links stop here with a localized toast, so no intent is fired for them.
    if (!isTrustedYouTube) {
        Toast.makeText(
            context,
            if (languageBangla) "ভিডিওর লিংকটি সঠিক নয়।" else "This tutorial link is invalid.",
            Toast.LENGTH_LONG
        ).show()
        return
    }

    // Setting the package makes the intent resolve only to the YouTube app. When that app is
    // missing or disabled, startActivity throws ActivityNotFoundException, and runCatching turns
    // that into a failure instead of a crash.
    val youtubeApp = Intent(Intent.ACTION_VIEW, uri).apply {
        setPackage("com.google.android.youtube")
    }
    val openedInYouTube = runCatching { context.startActivity(youtubeApp) }.isSuccess
    // Returning here keeps the browser from also opening the same link after the app has opened
    // it.
    if (openedInYouTube) return

    // The fallback sets no package, so any activity that handles a browsable VIEW of this https
    // link may be chosen. If none resolves, the failure is reported by toast rather than thrown.
    val browser = Intent(Intent.ACTION_VIEW, uri).apply {
        addCategory(Intent.CATEGORY_BROWSABLE)
    }
    if (runCatching { context.startActivity(browser) }.isFailure) {
        Toast.makeText(
            context,
            if (languageBangla) {
                "YouTube বা Browser-এ ভিডিও খোলা যায়নি।"
            } else {
                "Could not open the video in YouTube or a browser."
            },
            Toast.LENGTH_LONG
        ).show()
    }
}

/**
 * Kind decides the list, playlist, title and subtitle, and everything below only reads these
 * derived values. Any kind other than BUSINESS is shown as the customer catalog.
 */
@Composable
fun MyShopTutorialCatalogScreen(
    kind: MyShopTutorialKind,
    languageBangla: Boolean
) {
    // The click lambdas run outside composition and cannot read LocalContext there, so the context
    // is read here and captured by them.
    val context = LocalContext.current
    val isBusiness = kind == MyShopTutorialKind.BUSINESS
    val videos = if (isBusiness) businessTutorialVideos else customerTutorialVideos
    val playlistUrl = if (isBusiness) {
        BUSINESS_TUTORIAL_PLAYLIST_URL
    } else {
        CUSTOMER_TUTORIAL_PLAYLIST_URL
    }
    // Branch order matters: the combined business-and-Bangla case must be tested before plain
    // isBusiness, or Bangla business users would get the English title. The subtitle below relies
    // on the same order.
    val title = when {
        isBusiness && languageBangla -> "Business Account ও Shop-এর গাইড"
        isBusiness -> "Business Account & Shop Tutorials"
        languageBangla -> "Customer Account-এর গাইড"
        else -> "Customer Account Tutorials"
    }
    val subtitle = when {
        isBusiness && languageBangla -> "Registration থেকে Offline Transaction পর্যন্ত ধাপে ধাপে শিখুন।"
        isBusiness -> "Learn step by step, from registration to offline transactions."
        languageBangla -> "Shop connect করা থেকে history ও referral—সব শিখুন।"
        else -> "Learn from shop connection to history and referral features."
    }

    // Holds three kinds of items: one hero, one card per video and one footer, all separated by
    // the same gap.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            horizontal = myShopCompactDp(12f),
            vertical = myShopCompactDp(12f)
        ),
        verticalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))
    ) {
        // A fixed string key keeps the hero distinct from the video codes, so item state stays
        // with the right row.
        item(key = "tutorial_hero") {
            TutorialHeroCard(
                isBusiness = isBusiness,
                heading = title,
                subtitle = subtitle,
                count = videos.size,
                languageBangla = languageBangla,
                onPlaylistClick = {
                    openMyShopTutorial(context, playlistUrl, languageBangla)
                }
            )
        }

        // index is zero-based, so the first card is passed 1. With six business videos the badges
        // run 1 to 6, matching the count shown in the hero.
        itemsIndexed(videos, key = { _, video -> video.code }) { index, video ->
            TutorialVideoCard(
                index = index + 1,
                video = video,
                languageBangla = languageBangla,
                onClick = { openMyShopTutorial(context, video.url, languageBangla) }
            )
        }

        // The footer describes the browser fallback that openMyShopTutorial performs when the
        // YouTube app cannot be started.
        item(key = "tutorial_footer") {
            Text(
                text = if (languageBangla) {
                    "যে ভিডিওটি দেখতে চান সেটিতে tap করুন। YouTube app না থাকলে ফোনের browser-এ খোলার চেষ্টা হবে।"
                } else {
                    "Tap a video to watch. If the YouTube app is unavailable, MyShop will try your phone's browser."
                },
                modifier = Modifier.fillMaxWidth().padding(
                    horizontal = myShopCompactDp(4f),
                    vertical = myShopCompactDp(5f)
                ),
                color = Color(0xFF64748B),
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/**
 * Header card with an icon tile, a heading block holding the playlist link, and a count badge.
 * count is displayed as given, so the caller must pass the size of the list actually rendered.
 */
@Composable
private fun TutorialHeroCard(
    isBusiness: Boolean,
    heading: String,
    subtitle: String,
    count: Int,
    languageBangla: Boolean,
    onPlaylistClick: () -> Unit
) {
    // Surface clips its content to its rounded shape, so the gradient painted on the inner Row
    // gets the same 22 dp corners.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFFEAF9EE),
        shadowElevation = 1.dp
    ) {
        Row(
            modifier = Modifier
                .background(
                    Brush.linearGradient(
                        colors = listOf(Color(0xFFE9FAEF), Color(0xFFD5F5E2))
                    )
                )
                .padding(
                    horizontal = myShopCompactDp(13f),
                    vertical = myShopCompactDp(16f)
                ),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tile has a fixed 68 dp size, so the emoji keeps the same footprint however long
            // the heading is.
            Box(
                modifier = Modifier
                    .size(68.dp)
                    .clip(RoundedCornerShape(19.dp))
                    .background(Color.White.copy(alpha = 0.86f)),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = if (isBusiness) "🏪" else "👤",
                    fontSize = myShopCompactFontSize(34f)
                )
            }

            Spacer(Modifier.width(12.dp))

            // The weight makes this column take the width left after the tile, spacers and badge.
            // A long heading then wraps and ellipsizes at 2 lines, and the subtitle at 3, instead
            // of pushing the count badge off screen.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
            ) {
                Text(
                    text = heading,
                    color = Color(0xFF102A43),
                    fontWeight = FontWeight.ExtraBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = subtitle,
                    color = Color(0xFF365B55),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                    style = MaterialTheme.typography.bodySmall
                )
                // clip comes before clickable so the press ripple stays inside the 8 dp corners.
                // Only this row, not the whole hero card, opens the playlist.
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable(onClick = onPlaylistClick)
                        .padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
                ) {
                    Text(
                        text = "▶",
                        color = Color(0xFF087443),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.ExtraBold
                    )
                    Text(
                        text = if (languageBangla) {
                            "সম্পূর্ণ Playlist দেখুন"
                        } else {
                            "Watch Full Playlist"
                        },
                        color = Color(0xFF087443),
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            Spacer(Modifier.width(6.dp))

            // The count badge sits after the weighted column, so it keeps its natural width. With
            // count 6 the English label reads 6 videos.
            Surface(
                shape = CircleShape,
                color = Color(0xFFC8F4D6)
            ) {
                Text(
                    text = if (languageBangla) "${count}টি ভিডিও" else "$count videos",
                    modifier = Modifier.padding(
                        horizontal = myShopCompactDp(9f),
                        vertical = myShopCompactDp(7f)
                    ),
                    color = Color(0xFF087443),
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelMedium
                )
            }
        }
    }
}

/**
 * One row card per video. index is shown exactly as passed, so callers supply a one-based
 * position, and a tap anywhere on the surface calls onClick.
 */
@Composable
internal fun TutorialVideoCard(
    index: Int,
    video: MyShopTutorialVideo,
    languageBangla: Boolean,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(19.dp),
        color = Color.White,
        shadowElevation = 2.dp
    ) {
        Row(
            modifier = Modifier.padding(myShopCompactDp(10f)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(10f))
        ) {
            // The tile background is the video's own tint at 14 percent opacity, so each card's
            // tile colour follows its list entry.
            Box(
                modifier = Modifier
                    .size(66.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(video.tint.copy(alpha = 0.14f)),
                contentAlignment = Alignment.Center
            ) {
                Text(video.icon, fontSize = myShopCompactFontSize(28f))
                // Aligning to BottomEnd inside the parent Box overlays the 23 dp play badge on the
                // corner of the 66 dp tile, rather than placing it beside the emoji.
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(23.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF064E3B)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "▶",
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // The weight lets the text block fill the space between the tile and the chevron; both
            // title and description stop at two lines with an ellipsis.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(myShopCompactDp(5f))
            ) {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(myShopCompactDp(7f))
                ) {
                    // Circle of fixed 23 dp size holding the one-based position, so numbers up to
                    // two digits fit without changing the row layout.
                    Surface(
                        modifier = Modifier.size(23.dp),
                        shape = CircleShape,
                        color = Color(0xFFD9F7E3)
                    ) {
                        Box(contentAlignment = Alignment.Center) {
                            Text(
                                text = index.toString(),
                                color = Color(0xFF087443),
                                fontSize = 11.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                        }
                    }
                    // The title is picked by the language flag, and its weight lets it wrap beside
                    // the fixed-size number badge instead of squeezing it.
                    Text(
                        text = if (languageBangla) video.titleBn else video.titleEn,
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF102A43),
                        fontWeight = FontWeight.ExtraBold,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                        style = MaterialTheme.typography.titleSmall
                    )
                }
                Text(
                    text = if (languageBangla) video.descriptionBn else video.descriptionEn,
                    color = Color(0xFF58677D),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The trailing chevron is only visual; taps are handled by the clickable on the
            // enclosing Surface.
            Text(
                text = "›",
                color = Color(0xFF1E3A5F),
                fontSize = myShopCompactFontSize(27f),
                fontWeight = FontWeight.Normal
            )
        }
    }
}
