/*
 * Lists the library sort keys, each with the value sent to the server, a display label and the
 * direction it starts in.
 */
package com.evnomex.client.core.library

enum class LibrarySortOrder(
    val apiValue: String,
    val label: String,
    val showOnly: Boolean = false,
    val defaultDir: SortDirection = SortDirection.DESC,
) {
    TITLE("title", "제목", defaultDir = SortDirection.ASC),
    YEAR("year", "연도"),
    RELEASED_AT("released_at", "출시일"),
    RATING("rating", "평점"),
    ADDED("added", "추가된 날짜"),
    LATEST_EPISODE("latest_episode", "최근 추가된 에피소드", showOnly = true);

    companion object {
        /**
         * With isShow true every entry is returned in declaration order; otherwise LATEST_EPISODE,
         * the only showOnly entry, is dropped.
         */
        fun options(isShow: Boolean): List<LibrarySortOrder> {
            return entries.filter { isShow || !it.showOnly }
        }
    }
}
