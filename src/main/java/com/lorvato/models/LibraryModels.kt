/*
 * Data classes mirroring JSON shapes for sermon search, library sync, complimentary sermons and
 * playlists; wrapper classes hold their payload in a data field, or in query for search.
 */
package com.lorvato.models

import java.util.Date

object LibraryModels {

    // Search Json Result
    data class Result(val query: Query)
    data class Query(val searchinfo: SearchInfo)
    /**
     * The hit count is reached as Result.query.searchinfo.totalhits.
     */
    data class SearchInfo(val totalhits: Int)

    // Library Json Result

    data class LibDiffResult(val data: LibDiffSkuCodes)
    data class LibDiffSkuCodes(val sku_codes: List<String>)

    data class LibItemResult(val data: List<Sermon>)
    /**
     * Reuses LibDiffSkuCodes, so it has the same sku_codes list shape as LibDiffResult.
     */
    data class RevokedSermons(val data: LibDiffSkuCodes)

    data class ComplimentaryAudioSermonResult(val data: ComplimentarySermonProducts)
    data class ComplimentarySermonProducts(val products: List<Sermon>)

    data class ComplimentaryVideoSermonResult(val data: Sermon)
    data class UserLibraryRequest(val sku_codes: List<String>)
    /**
     * Uses the key local_sku_codes, unlike sku_codes in UserLibraryRequest.
     */
    data class UserLibraryDiffRequest(val local_sku_codes: List<String>)

    //******************************models for playlists**************************************//
    data class Playlist(
            val id: String = "",
            val title: String = "",
            val created_at: Date? = null,
            val deleted_at: Date? = null,
            val audio_count: Int = 0,
            val video_count: Int = 0
    )

    /**
     * Every field has a default, so Kotlin also generates a no-argument constructor; sort_order is
     * the only mutable field.
     */
    data class PlaylistItem(
            val id: String = "",
            val sku_code: String = "",
            var sort_order: Double = 1.0,
            val track_number: Int = 1
    )

}
