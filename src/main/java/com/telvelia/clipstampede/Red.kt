/*
 * Lists the networks a video can go to: id goes into Intermediario paths and return links, and
 * nombre goes into messages shown to the user.
 */
package com.telvelia.clipstampede

enum class Red(val id: String, val nombre: String) {
    YOUTUBE("youtube", "YouTube"),
    FACEBOOK("facebook", "Facebook"),
    TIKTOK("tiktok", "TikTok"),
}
