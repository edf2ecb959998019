/*
 * Builds a VideoDiscovery from a JSON object by mapping the candidates, choices and issues arrays
 * element by element. A missing array gives an empty list and a missing excluded flag gives false.
 */
package app.mdm.mobile.core

import org.json.JSONObject

data class VideoDiscovery(
    val excluded: Boolean,
    val candidates: List<VideoCandidate>,
    val choices: List<VideoChoice>,
    val issues: List<String>
) {
    companion object {
        /**
         * getJSONObject throws if an element is not an object, so one malformed candidate or
         * choice fails the whole parse, unlike the lenient opt reads.
         */
        fun from(o: JSONObject): VideoDiscovery = VideoDiscovery(
            excluded = o.optBoolean("excluded"),
            candidates = o.optJSONArray("candidates").let { arr ->
                if (arr == null) emptyList() else List(arr.length()) { i ->
                    arr.getJSONObject(i).let {
                        VideoCandidate(
                            url = it.optString("url"),
                            format = it.optString("format"),
                            mimeType = it.optString("mime_type")
                        )
                    }
                }
            },
            choices = o.optJSONArray("choices").let { arr ->
                if (arr == null) emptyList() else List(arr.length()) { i ->
                    VideoChoice.from(arr.getJSONObject(i))
                }
            },
            issues = o.optJSONArray("issues").let { arr ->
                if (arr == null) emptyList() else List(arr.length()) { i -> arr.optString(i) }
            }
        )
    }
}
