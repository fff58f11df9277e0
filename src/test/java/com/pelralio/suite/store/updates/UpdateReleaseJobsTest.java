/*
 * Drives the update-release HTTP endpoints end to end through MockMvc, with mvc and jdbc inherited
 * from IntegrationTest. It covers one-request multipart publishing, the chunked init, chunk,
 * complete and status sequence, lookup of the latest release and the update list, and download
 * with byte ranges. The tests build requests with the publish and chunk helpers and parse JSON
 * answers with body. version() and bytes() supply random version numbers and contents. One test
 * calls UpdateVersionComparator directly with no HTTP involved.
 */
package com.pelralio.suite.store.updates;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelralio.suite.store.IntegrationTest;
import com.pelralio.suite.store.ShopFixture;
import com.pelralio.suite.store.services.UpdateVersionComparator;

import java.util.Arrays;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Publishing a release (whole file or 5 MB chunks), the apps asking for the latest one and downloading it.
 * Releases are global, so each test uses a version number of its own and reads back its own rows.
 */
class UpdateReleaseJobsTest extends IntegrationTest {

    private static final String RELEASES = "/api/update-config/releases";

    @Test
    void publishedZipBecomesLatestAndDownloadsWithRanges() throws Exception {
        // Both values are "9." plus a random number, so their numeric order is not fixed; the
        // checks below rely on the second publish being reported as latest.
        String older = version();
        String newer = version();
        byte[] bytes = bytes(3000);
        JsonNode first = body(publish("java", "zip", older, bytes(10), "app.zip").andExpect(status().isOk()));
        // Platform and extension are sent in upper case here while the latest lookup uses lower
        // case, so the same release has to be found either way.
        JsonNode second = body(publish("JAVA", "ZIP", newer, bytes, "app.zip").andExpect(status().isOk()));

        mvc.perform(get(RELEASES + "/latest").param("app", "java").param("extension", "zip"))
                .andExpect(jsonPath("$.id").value(second.get("id").asText()))
                .andExpect(jsonPath("$.isNewUpdate").value(true));
        // After the second publish, the earlier row must have its is_new_update flag cleared in
        // the database.
        assertThat(jdbc.queryForObject("SELECT is_new_update FROM update_config WHERE id = ?", Boolean.class,
                first.get("id").asText())).isFalse();
        JsonNode updates = body(mvc.perform(get("/api/update-config/get-update")).andExpect(status().isOk()));
        // findValuesAsText collects every "id" field at any depth of the answer, so the list's
        // exact shape does not matter.
        assertThat(updates.findValuesAsText("id")).contains(second.get("id").asText())
                .doesNotContain(first.get("id").asText());

        String file = "/api/update-config/file/" + second.get("fileName").asText();
        assertThat(mvc.perform(get(file)).andExpect(status().isOk()).andReturn().getResponse().getContentAsByteArray())
                .isEqualTo(bytes);
        // A resumed download asks for the rest of the file.
        byte[] part = mvc.perform(get(file).header("Range", "bytes=100-199")).andExpect(status().isPartialContent())
                .andExpect(header().string("Content-Range", "bytes 100-199/3000"))
                .andReturn().getResponse().getContentAsByteArray();
        // The header range is inclusive, 100 to 199 giving 100 bytes, while copyOfRange excludes
        // its end, so 100 to 200 selects the same bytes.
        assertThat(part).isEqualTo(Arrays.copyOfRange(bytes, 100, 200));
        // A 3000-byte file ends at index 2999, so a range starting at 3000 lies wholly past the
        // end and must get 416.
        mvc.perform(get(file).header("Range", "bytes=3000-")).andExpect(status().isRequestedRangeNotSatisfiable());
    }

    @Test
    void chunkedUploadRefusesGapsAndIncompleteFileThenPublishes() throws Exception {
        int chunk = 5 * 1024 * 1024;
        // At 5,242,880 bytes per chunk, 5,243,880 bytes make one full chunk plus a 1000-byte last
        // chunk, hence totalChunks of 2.
        byte[] bytes = bytes(chunk + 1000);
        String v = version();
        String id = body(mvc.perform(post(RELEASES + "/upload/init").param("file_name", "Setup.EXE")
                        .param("file_size", String.valueOf(bytes.length)).param("platform", "windows")
                        .param("extension", "exe").param("version_name", "Version " + v).param("version_number", v))
                .andExpect(jsonPath("$.totalChunks").value(2))).get("uploadId").asText();

        // Chunk 1 is refused while chunk 0 is missing, and completing early is refused too.
        chunk(id, 1, Arrays.copyOfRange(bytes, chunk, bytes.length)).andExpect(status().isBadRequest());
        mvc.perform(post(RELEASES + "/upload/complete").param("upload_id", id)).andExpect(status().isBadRequest());
        chunk(id, 0, Arrays.copyOfRange(bytes, 0, chunk)).andExpect(jsonPath("$.nextChunkIndex").value(1));
        // A resent chunk (lost answer) is accepted without rewriting.
        chunk(id, 0, Arrays.copyOfRange(bytes, 0, chunk)).andExpect(jsonPath("$.bytesReceived").value(chunk));
        // nextChunkIndex reaching 2, equal to totalChunks, means every chunk is in.
        chunk(id, 1, Arrays.copyOfRange(bytes, chunk, bytes.length)).andExpect(jsonPath("$.nextChunkIndex").value(2));

        JsonNode release = body(mvc.perform(post(RELEASES + "/upload/complete").param("upload_id", id)).andExpect(status().isOk()));
        // The release's app is the platform in upper case.
        assertThat(release.get("app").asText()).isEqualTo("WINDOWS");
        assertThat(mvc.perform(get("/api/update-config/file/" + release.get("fileName").asText()))
                .andReturn().getResponse().getContentAsByteArray()).isEqualTo(bytes);
        // Once completed, the upload id is no longer known to the status endpoint.
        mvc.perform(get(RELEASES + "/upload/status").param("upload_id", id)).andExpect(status().isBadRequest());
        // EXE releases are downloadable but never offered as automatic updates.
        assertThat(mvc.perform(get("/api/update-config/get-update")).andReturn().getResponse().getContentAsString())
                .doesNotContain(release.get("id").asText());
    }

    @Test
    void publishingRefusesWrongPairsAndFilesAndTheLegacyRoute() throws Exception {
        // Android with zip is an unaccepted platform and extension pair, and windows with exe
        // still needs a file name ending to match.
        publish("android", "zip", version(), bytes(10), "app.zip").andExpect(status().isBadRequest());
        publish("windows", "exe", version(), bytes(10), "setup.zip").andExpect(status().isBadRequest());
        // A file name with a "../" part is refused at init.
        mvc.perform(post(RELEASES + "/upload/init").param("file_name", "../app.zip").param("file_size", "10")
                .param("platform", "java").param("extension", "zip").param("version_name", "x")
                .param("version_number", "1")).andExpect(status().isBadRequest());
        ShopFixture.call(mvc, HttpMethod.POST, "/api/update-config/save-update-config", "{\"app\":\"JAVA\"}", 410);
        // Download refuses a file name with an extension no release uses.
        mvc.perform(get("/api/update-config/file/notes.txt")).andExpect(status().isBadRequest());
    }

    /** The shop server picks the release to install by numeric version parts, not text order. */
    @Test
    void versionComparisonIsNumeric() {
        // Plain text order would rank "1.10.0" below "1.9.5"; comparing parts as numbers, 10
        // exceeds 9, so the second argument counts as newer.
        assertThat(UpdateVersionComparator.isNewer("1.9.5", "1.10.0")).isTrue();
        assertThat(UpdateVersionComparator.isNewer("1.10.0", "1.9.5")).isFalse();
        assertThat(UpdateVersionComparator.isNewer("v2.0", "2.0.0-beta")).isFalse();
        // A version with no numeric part is never reported as newer.
        assertThat(UpdateVersionComparator.isNewer("2.0", "snapshot")).isFalse();
        // Installed 2.1 is at or above 2.0.9 part by part, so it covers that release.
        assertThat(UpdateVersionComparator.installedCovers("2.1", "2.0.9")).isTrue();
    }

    private ResultActions publish(String platform, String ext, String v, byte[] content, String name) throws Exception {
        // The content type is left null, and the note and version name are derived from the
        // version so each release's rows differ.
        return mvc.perform(multipart(RELEASES + "/upload").file(new MockMultipartFile("file", name, null, content))
                .param("platform", platform).param("extension", ext).param("version_name", "Version " + v)
                .param("version_number", v).param("release_note", "notes " + v));
    }

    private ResultActions chunk(String id, int index, byte[] content) throws Exception {
        return mvc.perform(multipart(RELEASES + "/upload/chunk").file(new MockMultipartFile("chunk", "part", null, content))
                .param("upload_id", id).param("chunk_index", String.valueOf(index)));
    }

    private static JsonNode body(ResultActions result) throws Exception {
        // Reads the whole response as text and parses it as JSON, so it only suits endpoints that
        // answer with a JSON body.
        return ShopFixture.JSON.readTree(result.andReturn().getResponse().getContentAsString());
    }

    private static String version() {
        // Yields values such as "9.48213", the suffix ranging from 0 to 999999.
        return "9." + ThreadLocalRandom.current().nextInt(1_000_000);
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Random content makes an offset or truncation error in a download show up as a byte
        // mismatch.
        ThreadLocalRandom.current().nextBytes(b);
        return b;
    }
}
