/*
 * Holds one video result returned by StudioApi.search.
 */
package com.zenretec.magicaldance

data class YouTubeReference(val videoId: String, val title: String, val channelTitle: String, val thumbnail: String)
