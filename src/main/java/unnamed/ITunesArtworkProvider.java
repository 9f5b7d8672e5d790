/*
 * Finds album artwork by querying the iTunes search service with the album name and taking the
 * first result whose artist matches. The return value has three meanings. It is null when the
 * lookup couldn't run or failed: missing or unknown names, encoding, network or JSON errors. It is
 * an empty string when the search answered but gave no usable match, and otherwise it is an
 * artwork URL. Artist artwork always comes back as an empty string.
 */
package unnamed;

import android.text.TextUtils;

import com.free.music.model.Album;
import com.free.music.model.Artist;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ITunesArtworkProvider implements ArtworkUrlProvider {
	@Override
	public String getAlbumArtUrl(Album album) {
		String url = null;

		if (album == null) return null;
		String albumName = album.name;
		String artistName = album.artist;

		// Make sure album name and artist is available
		if (!TextUtils.isEmpty(albumName) && !TextUtils.isEmpty(artistName) && !"<unknown>".equals(artistName)) {
			if (AppLog.debugEnabled) {
				AppLog.markTime();
			}

			String uri = null;
			try {
				// A system property named artwork.search.url can replace the search template; its
				// {0} receives the URL-encoded album name.
				uri = MessageFormat.format(System.getProperty("artwork.search.url", "https://itunes.apple.com/search?media=music&entity=album&attribute=albumTerm&limit=20&term={0}"), URLEncoder.encode(albumName, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				if (AppLog.debugEnabled) {
					AppLog.errorWithoutThrowable("Error when encode string: {0}", albumName);
				}
			}

			if (uri != null) {
				final String response = HttpUtils.httpGet(uri, null, null);

				if (response != null) {
					try {
						JSONObject result = new JSONObject(response);
						JSONArray arr = result.getJSONArray("results");

						final int len = arr.length();

						if (len > 0) {

							for (int i = 0; i < len; i++) {
								JSONObject releaseObj = arr.getJSONObject(i);

								// Artist names are compared ignoring case, and the loop stops at
								// the first match even when that entry has no artwork.
								if (artistName.equalsIgnoreCase(releaseObj.optString("artistName"))) {
									url = releaseObj.optString("artworkUrl100", null);

									if (url != null) {
										if (AppLog.debugEnabled) {
											AppLog.info("Album found for [{0}] and artist [{1}] from iTunes.", albumName, artistName);
										}
										// Asks for a larger image by rewriting the size in the
										// URL, so …/100x100.jpg becomes …/640x640.jpg.
										url = url.replace("100x100", "640x640");
									} else {
										if (AppLog.debugEnabled) {
											AppLog.warn("Album image not found for [{0}] and artist [{1}] from iTunes.", albumName, artistName);
										}
										url = "";
									}
									break;
								}
							}
						}

						// Empty results and no matching artist both end here, giving an empty
						// string rather than null.
						if (url == null) {
							if (AppLog.debugEnabled) {
								AppLog.warn("No album found for album [{0}] and artist [{1}] from Spotify.", albumName, artistName);
							}
							url = "";
						}

					} catch (JSONException e) {
						if (AppLog.debugEnabled) {
							AppLog.errorWithoutThrowable("Error when parse json response {0}: {1}", response, e.getMessage());
						}
						url = null;
					} finally {
						if (AppLog.debugEnabled) {
							AppLog.logElapsed("iTunes Query Album");
						}
					}
				}
			}
		}

		return url;
	}

	@Override
	public String getArtistArtUrl(Artist artist) {
		return "";
	}
}
