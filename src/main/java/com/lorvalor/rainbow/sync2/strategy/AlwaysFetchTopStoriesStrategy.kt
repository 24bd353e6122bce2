/*
 * Supplies the section list for a sync, and falls back to one built-in Top Stories section when
 * the wrapped strategy yields nothing. run reads the wrapped strategy's promise, so that strategy
 * must already have produced its result. If that list is null or empty, one of two embedded JSON
 * tables of contents is parsed with Gson into a RainbowToolResponse, and its sections are returned
 * as a mutable list. Phone and tablet fallbacks carry different section ids, and the sync
 * context's device type picks which one is used.
 */
package com.lorvalor.rainbow.sync2.strategy

import com.google.gson.Gson
import com.lorvalor.rainbow.model.RainbowToolResponse
import com.lorvalor.rainbow.model.Section
import com.lorvalor.rainbow.sync2.Syncer2

class AlwaysFetchTopStoriesStrategy(private val rTSG: Syncer2.SyncerStrategy<MutableList<Section>?>) : Syncer2.SyncerStrategy<MutableList<Section>?>() {
    /**
     * Fallback table of contents for phones: one section with id topweb, the id
     * BundleFreeSectionFilterStrategy keeps when only the top section is synced.
     */
    private val phoneTopStoriesTOC = "{\n" +
            "    \"sections\": [\n" +
            "        {\n" +
            "            \"id\": \"topweb\",\n" +
            "            \"display_name\": \"Top Stories\",\n" +
            "            \"background_color\": \"#231f20\",\n" +
            "            \"from_gradient\": \"#3071f2\",\n" +
            "            \"to_gradient\": \"#f2385b\",\n" +
            "            \"font_color\": \"#ffffff\",\n" +
            "            \"sponsored\": false,\n" +
            "            \"commercial_node\": \"top\",\n" +
            "            \"availability\": [\n" +
            "                \"all\"\n" +
            "            ],\n" +
            "            \"min_compatible_version\": 1,\n" +
            "            \"layout\": {\n" +
            "                \"last_modified_date\": \"2018-10-03T00:34:51.074Z\",\n" +
            "                \"lmt\": 1538526891074,\n" +
            "                \"url\": \"http://tool.private.example/pb/topweb/\",\n" +
            "                \"public_url\": \"https://api-a.example/data-service/section/topweb/layout.json\",\n" +
            "                \"section_image_url\": null\n" +
            "            }\n" +
            "        }\n" +
            "    ]\n" +
            "}"
    /**
     * Tablet counterpart with id top; it differs from the phone entry only in the id and the
     * layout block.
     */
    private val tabletTopStoriesTOC = "{\n" +
            "    \"sections\": [\n" +
            "        {\n" +
            "            \"id\": \"top\",\n" +
            "            \"display_name\": \"Top Stories\",\n" +
            "            \"background_color\": \"#231f20\",\n" +
            "            \"from_gradient\": \"#3071f2\",\n" +
            "            \"to_gradient\": \"#f2385b\",\n" +
            "            \"font_color\": \"#ffffff\",\n" +
            "            \"sponsored\": false,\n" +
            "            \"commercial_node\": \"top\",\n" +
            "            \"availability\": [\n" +
            "                \"all\"\n" +
            "            ],\n" +
            "            \"min_compatible_version\": 1,\n" +
            "            \"layout\": {\n" +
            "                \"last_modified_date\": \"2018-10-03T01:26:08.420Z\",\n" +
            "                \"lmt\": 1538529968420,\n" +
            "                \"url\": \"http://tool.private.example/pb/top/\",\n" +
            "                \"public_url\": \"https://api-a.example/data-service/section/top/layout.json\",\n" +
            "                \"section_image_url\": \"http://images.example/production/content/top_1538526960671_822/image/1d112429-1a79-4351-aead-a98fcade83fb_p.jpeg?ts=1538526960769\"\n" +
            "            }\n" +
            "        }\n" +
            "    ]\n" +
            "}"

    override fun run(syncer2: Syncer2): MutableList<Section>? {
        // A non-empty list from the wrapped strategy is returned unchanged, and neither fallback
        // is parsed.
        var result: MutableList<Section>? = rTSG.getPromise()
        // Null and empty are handled the same way, so the caller gets either the wrapped list or
        // the one-section fallback.
        if (result == null || result.isEmpty()) {
            // The device type decides the section id: a phone gets topweb and anything else gets
            // top.
            if (syncer2.syncContext.isPhone) {
                // A new Gson instance is built for each fallback parse, and the parsed sections
                // are copied into a mutable list to match the declared return type.
                result = Gson().fromJson<RainbowToolResponse>(phoneTopStoriesTOC, RainbowToolResponse::class.java).sections.toMutableList()
            } else {
                result = Gson().fromJson<RainbowToolResponse>(tabletTopStoriesTOC, RainbowToolResponse::class.java).sections.toMutableList()
            }
        }
        return result
    }
}
