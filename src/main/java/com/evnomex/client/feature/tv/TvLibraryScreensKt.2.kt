package com.evnomex.client.feature.tv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.evnomex.client.core.model.MetadataSection
import com.evnomex.client.core.model.PersonDetailResponse
import com.evnomex.client.di.AppGraph

// Renders the metadata sections of a TV library item, each section as a row of
// focusable items, plus the person detail dialog, its loading dialog and the trailer overlay.
@Composable
private fun TvMetadataSections(
  graph: AppGraph,
  federatedId: String,
  sections: List<MetadataSection>,
  firstItemFocusRequester: FocusRequester? = null,
  onFilter: (filter: String, value: String) -> Unit = { _, _ -> },
  onActorPpkey: (name: String, tmdbId: String) -> Unit = { _, _ -> },
  onOpenMedia: (
    mediaKey: String,
    libraryViewId: Long,
    routingLibraryViewId: Long,
    routingTmdbId: String,
  ) -> Unit = { _, _, _, _ -> },
) {
  val scope = rememberCoroutineScope()
  var personDetail by remember { mutableStateOf<PersonDetailResponse?>(null) }
  var personLoading by remember { mutableStateOf(false) }
  var previewUrl by remember { mutableStateOf<String?>(null) }
  // Reordering is redone only when the sections list changes.
  val orderedSections = remember(sections) { orderedTvMetadataSections(sections) }
  Column(
    verticalArrangement = Arrangement.spacedBy(18.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The section index is kept so that only the first card of the first section takes the initial
    // focus requester.
    orderedSections.forEachIndexed { sectionIndex, section ->
      Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        // A blank label hides the header, but the row is still shown.
        if (section.label.isNotBlank()) {
          Text(section.label, color = tvText, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        LazyRow(
          contentPadding = PaddingValues(start = 8.dp, top = 6.dp, end = 36.dp, bottom = 9.dp),
          horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
          // Lazy row keys must be unique within the row, so items without an id fall back to
          // section key, title and subtitle. For example, a "genres" item titled "Drama" with no
          // subtitle gets "genres:Drama:null". Clicks are routed by section key, and unknown keys
          // do nothing. Actor or director items without a TMDB id, and trailers without a preview
          // URL, also do nothing.
          itemsIndexed(
            items = section.items,
            key =
            { _, item -> item.id ?: "${section.key}:${item.title}:${item.subtitle}" },
          ) { index, item ->
            TvFocusableCard(
              onClick =
              {
                when (section.key) {
                  "director",
                  "actors",
                  -> item.tmdbId?.let { onActorPpkey(item.title, it) }
                  "genres",
                  "tags",
                  "content_ratings",
                  "studios",
                  -> onFilter(section.key, item.title)
                  "similar",
                  "collections",
                  "extras",
                  -> openTvMetadataItem(item, onOpenMedia)
                  "trailers",
                  -> item.previewUrl?.let { previewUrl = it }
                }
              },
              modifier =
              Modifier
                .width(170.dp)
                .height(96.dp)
                .focusOnStart(sectionIndex == 0 && index == 0, firstItemFocusRequester),
            ) {
              Column(
                verticalArrangement =
                Arrangement.spacedBy(5.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.fillMaxSize().padding(12.dp),
              ) {
                Text(
                  item.title,
                  color = tvText,
                  fontSize = 14.sp,
                  fontWeight = FontWeight.Bold,
                  maxLines = 2,
                )
                if (!item.subtitle.isNullOrBlank()) {
                  Text(item.subtitle, color = tvMuted, fontSize = 11.sp, maxLines = 2)
                }
              }
            }
          }
        }
      }
    }
  }
  // Dismissing only clears the loading flag. It does not touch any person detail already set.
  if (personLoading) {
    Dialog(onDismissRequest = { personLoading = false }) { loadingDialogContent() }
  }
  // The dialog stays open while a person detail is held, and dismissing clears it.
  personDetail?.let { person ->
    Dialog(onDismissRequest = { personDetail = null }) {
      // The height cap together with vertical scrolling keeps long biographies inside a 430 dp
      // dialog. The padding sits outside the scroll, so it stays fixed.
      Column(
        modifier =
        Modifier
          .width(620.dp)
          .heightIn(max = 430.dp)
          .background(Color(0xFF0D1620), RoundedCornerShape(14.dp))
          .padding(22.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        // The name falls back from the local person to the TMDB record, and then to a fixed label.
        Text(
          person.person?.name ?: person.tmdb?.name ?: "출연진",
          color = tvText,
          fontSize = 24.sp,
          fontWeight = FontWeight.Bold,
        )
        person.tmdb?.knownForDepartment?.let { department ->
          Text(
            department,
            color = tvOrange,
            fontSize = 12.sp,
            modifier = Modifier.padding(top = 4.dp),
          )
        }
        person.tmdb?.biography?.takeIf { it.isNotBlank() }?.let { bio ->
          Text(
            bio,
            color = tvText.copy(alpha = 0.88f),
            fontSize = 13.sp,
            lineHeight = 19.sp,
            modifier = Modifier.padding(top = 14.dp),
          )
        }
        if (person.localCredits.isNotEmpty()) {
          Text(
            "라이브러리 출연작",
            color = tvText,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 18.dp, bottom = 7.dp),
          )
          // At most 12 library credits are listed.
          person.localCredits.take(12).forEach { credit ->
            val libraryViewId = credit.routingLibraryViewId
            // Only credits with a routing library view id are clickable. That id is passed as both
            // view ids, with an empty media key and TMDB id, and the dialog closes after opening
            // it. Credits without it show as muted, non-focusable text.
            if (libraryViewId != null) {
              TvFocusableCard(
                onClick =
                {
                  onOpenMedia("", libraryViewId, libraryViewId, "")
                  personDetail = null
                },
                modifier =
                Modifier
                  .fillMaxWidth()
                  .height(42.dp),
                borderColor = tvBlue,
              ) {
                // Null parts are dropped before joining. For example, title "A", year 2010 and no
                // role give "A · 2010".
                Text(
                  listOfNotNull(
                    credit.title,
                    credit.year?.toString(),
                    credit.roleLabel,
                  )
                    .joinToString(" · "),
                  color = tvText,
                  fontSize = 12.sp,
                  modifier = Modifier.padding(horizontal = 10.dp),
                )
              }
            } else {
              Text(
                listOfNotNull(
                  credit.title,
                  credit.year?.toString(),
                  credit.roleLabel,
                )
                  .joinToString(" · "),
                color = tvMuted,
                fontSize = 12.sp,
                modifier = Modifier.padding(vertical = 3.dp),
              )
            }
          }
        }
      }
    }
  }
  // The overlay is shown while a preview URL is held, and closing it clears the URL.
  previewUrl?.let { url ->
    TvTrailerOverlay(url = url, onClose = { previewUrl = null })
  }
}
